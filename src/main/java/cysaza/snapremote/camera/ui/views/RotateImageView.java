/*
 * ImageView whose image is drawn through a RotationDelegate at an angle set by setDegree
 * (animated) or setDegreeInstant. Each image setter rebuilds the delegate around the new drawable
 * and applies the stored degree instantly. Once setTargetSize has been called, onDraw first
 * shrinks the canvas about its centre so that an image larger than the target is drawn within it.
 */
package cysaza.snapremote.camera.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RotateImageView extends ImageView implements Rotatable {
    private RotationDelegate rotator;

    private int degree;
    /**
     * -1 means no target size; both values must be set before any scaling happens.
     */
    private int targetWidth = -1;
    private int targetHeight = -1;

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rotator = new RotationDelegate(this, getDrawable());
    }

    private void updateRotator() {
        rotator = new RotationDelegate(this, getDrawable());
        rotator.snapTo(degree);
    }

    public void setTargetSize(int width, int height) {
        targetWidth = width;
        targetHeight = height;
    }

    public int getDegree() {
        return degree;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if(targetWidth != -1 && targetHeight != -1 && rotator.getDrawable() != null) {
            float vScale = 1;
            float hScale = 1;

            // Scaling only shrinks, and each axis is handled on its own, so the aspect ratio can
            // change. For example, a 200x100 image with a 100x100 target gives hScale 0.5 and
            // vScale 1.
            if(rotator.getDrawable().getIntrinsicWidth() > targetWidth){
                hScale = (float)targetWidth/rotator.getDrawable().getIntrinsicWidth();
            }
            if(rotator.getDrawable().getIntrinsicHeight() > targetHeight){
                vScale = (float)targetHeight/rotator.getDrawable().getIntrinsicHeight();
            }
            // The pivot is the canvas centre, which keeps the shrunken image centred where the
            // delegate draws it.
            canvas.scale(hScale, vScale, canvas.getWidth()/2, canvas.getHeight()/2);
        }
        rotator.draw(canvas);
    }

    public void setDegree(int degree) {
        this.degree = degree;
        rotator.animateTo(this.degree);
    }

    public void setDegreeInstant(int degree) {
        this.degree = degree;
        rotator.snapTo(degree);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        updateRotator();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateRotator();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        updateRotator();
    }
}
