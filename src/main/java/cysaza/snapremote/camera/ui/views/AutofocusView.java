/*
 * Draws a square outline that marks a focus point. focusAt centres a box with half-side focusSize
 * on the given point, and hideFocus clears it. onDraw strokes the box only when the view was
 * measured with a definite size and the box is not empty.
 */
package cysaza.snapremote.camera.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.camera.util.DensityUtil;

public class AutofocusView extends View {

    /**
     * Half the side of the focus box, so the drawn square is 60dp across.
     */
    private int focusSize = DensityUtil.dpToPx(30);
    private int viewHeight, viewWidth;

    private Rect focusRect = new Rect();
    private Paint paint = new Paint();


    public AutofocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DensityUtil.dpToPx(1));
    }

    public void hideFocus(){
        focusRect.setEmpty();
        invalidate();
    }

    public void focusAt(int x, int y) {
        // For example, with a focusSize of 90 px, a tap at (100, 200) gives the box (10, 110, 190,
        // 290).
        focusRect.set(x - focusSize, y - focusSize, x + focusSize, y + focusSize);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if( viewWidth == 0 || viewHeight == 0 ) return;
        if( focusRect.isEmpty() ) return;

        canvas.drawRect(focusRect, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // An UNSPECIFIED measure mode stores 0, and onDraw then draws nothing.
        viewWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? 0 : MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? 0 : MeasureSpec.getSize(heightMeasureSpec);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }
}
