/*
 * Image button that draws its image through a RotationDelegate, so setDegree animates to an angle
 * and setDegreeInstant jumps to it. It also darkens the image with black SRC_ATOP filters for the
 * disabled, pressed and focused states. setImageDrawable builds a new delegate holding the new
 * drawable, applies the stored degree without animation and mutates the drawable.
 * drawableStateChanged applies tints only if that mutate succeeded. The state field records the
 * last tint applied, so a filter is set only when the state changes.
 */
package cysaza.snapremote.camera.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class RotateImageButton extends ImageButton
        implements Rotatable {
    public enum ButtonState {
        UNDEFINED,
        NORMAL,
        DISABLED,
        FOCUSED,
        PRESSED;
    }

    private int degree = 0;
    private RotationDelegate rotator;
    /**
     * Starts as NORMAL, which matches a drawable with no colour filter.
     */
    protected ButtonState state = ButtonState.NORMAL;
    protected Drawable drawable;
    protected boolean tintEnabled;

    public RotateImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Uses the drawable field, which holds whatever setImageDrawable has stored so far; the
        // delegate draws nothing while it is null.
        rotator = new RotationDelegate(this, drawable);
    }

    protected void applyDisabledTint() {
        // SRC_ATOP darkens only the image's opaque pixels. Of the three tints, disabled has the
        // highest black alpha, then pressed, then focused.
        drawable.setColorFilter(0x8B000000, PorterDuff.Mode.SRC_ATOP);
        state = ButtonState.DISABLED;
        invalidate();
    }

    protected void applyFocusedTint() {
        drawable.setColorFilter(0x4A000000, PorterDuff.Mode.SRC_ATOP);
        state = ButtonState.FOCUSED;
        invalidate();
    }

    protected void applyNormalTint() {
        drawable.setColorFilter(null);
        state = ButtonState.NORMAL;
        invalidate();
    }

    protected void applyPressedTint() {
        drawable.setColorFilter(0x7B000000, PorterDuff.Mode.SRC_ATOP);
        state = ButtonState.PRESSED;
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        // The order of the checks sets priority: disabled over pressed over focused over normal.
        if (tintEnabled) {
            if (!isEnabled()) {
                if (state != ButtonState.DISABLED) {
                    applyDisabledTint();
                }
            } else if (isPressed()) {
                if (state != ButtonState.PRESSED) {
                    applyPressedTint();
                }
            } else if (isFocused()) {
                if (state != ButtonState.FOCUSED) {
                    applyFocusedTint();
                }
            } else {
                if (state != ButtonState.NORMAL) {
                    applyNormalTint();
                }
            }
        }
        super.drawableStateChanged();
    }

    protected void mutateDrawable() {
        try {
            // Mutating keeps the colour filter from reaching other drawables that share this one's
            // state. A null drawable throws here, and tinting then stays off.
            drawable.mutate();
            tintEnabled = true;
        } catch (Exception e) {
            tintEnabled = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so the delegate's rotated drawing replaces ImageView's own
        // drawing of the image.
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
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new delegate starts at 0 degrees; snapTo lets the next draw show the stored degree at
        // once instead of turning to it.
        rotator = new RotationDelegate(this, drawable);
        rotator.snapTo(degree);
        this.drawable = getDrawable();
        mutateDrawable();
        invalidate();
    }

    @Override
    public void setImageResource(int resId) {
        // Routing through setImageDrawable gives resources the same delegate and tint setup.
        setImageDrawable(getResources().getDrawable(resId));
    }
}
