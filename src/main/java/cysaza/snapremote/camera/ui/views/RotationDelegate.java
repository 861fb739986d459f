/*
 * Holds a view and a drawable, and draws the drawable rotated about the centre of the view's
 * padded area. animateTo starts a turn along the shorter way at 540 degrees per second. snapTo
 * sets a target that the next draw reaches at once. draw computes currentDegree from elapsed
 * animation time and invalidates the view until endTime passes, so repeated draws drive the
 * animation.
 */
package cysaza.snapremote.camera.ui.views;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AnimationUtils;

public class RotationDelegate implements Rotatable {

    private View view;
    private Drawable drawable;

    private int currentDegree = 0;
    private int startDegree = 0;
    private int targetDegree = 0;
    private boolean clockwise = false;
    private long startTime = 0;
    private long endTime = 0;

    public RotationDelegate(View view, Drawable drawable) {
        this.view = view;
        this.drawable = drawable;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void animateTo(int degree) {
        // Negative angles wrap upward, for example -90 becomes 270.
        if (degree >= 0) {
            degree %= 360;
        } else {
            degree = degree % 360 + 360;
        }

        // Asking for the current target again does nothing and leaves any running turn as it is.
        if (degree != targetDegree) {
            targetDegree = degree;
            startDegree = currentDegree;
            startTime = AnimationUtils.currentAnimationTimeMillis();

            // Example: current 350 and target 10 give -340, then 20, so the turn is clockwise.
            // Current 10 and target 350 give 340, then -20, so the turn is counter-clockwise.
            int diff = targetDegree - currentDegree;
            diff = diff >= 0 ? diff : 360 + diff; // make it in range [0, 359]

            // Make it in range [-179, 180]. That's the shortest distance between the
            // two angles
            diff = diff > 180 ? diff - 360 : diff;

            clockwise = diff >= 0;
            // Duration in milliseconds from the angle: a 20-degree turn takes 37 ms and a
            // 180-degree turn takes 333 ms.
            endTime = startTime + Math.abs(diff) * 1000 / 540; // speed = 540 degrees / second

            // Invalidating causes a draw, and draw advances the animation.
            view.invalidate();
        }
    }

    public void draw(Canvas canvas) {

        Drawable drawable = this.drawable;
        // A missing drawable or empty bounds return early without drawing or advancing the
        // animation.
        if (drawable == null) return;

        Rect bounds = drawable.getBounds();
        int w = bounds.right - bounds.left;
        int h = bounds.bottom - bounds.top;

        if (w == 0 || h == 0) {
            return; // nothing to draw
        }

        if (currentDegree != targetDegree) {
            long time = AnimationUtils.currentAnimationTimeMillis();
            if (time < endTime) {
                int delta = (int) (time - startTime);
                // Elapsed milliseconds are converted to degrees with integer arithmetic: 100 ms
                // gives 54 degrees, added or subtracted according to the direction.
                int degree = startDegree + (clockwise ? delta : -delta) * 540 / 1000;
                currentDegree = degree >= 0 ? degree % 360 : degree % 360 + 360;
                // Asks for another frame so the turn keeps moving until endTime.
                view.invalidate();
            } else {
                // Once the time is up, the angle lands exactly on the target rather than on a
                // rounded step.
                currentDegree = targetDegree;
            }
        }

        int left = view.getPaddingLeft();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int bottom = view.getPaddingBottom();

        int width = view.getWidth() - left - right;
        int height = view.getHeight() - top - bottom;

        // Saving and restoring the canvas keeps these transforms from affecting later drawing on
        // the same canvas.
        int saveCount = canvas.save();
        // Moves the origin to the centre of the padded area, rotates by the negated angle, then
        // shifts back by half the drawable's size so that its centre sits on the pivot.
        canvas.translate(left + width / 2, top + height / 2);
        canvas.rotate(-currentDegree);
        canvas.translate(-w / 2, -h / 2);
        drawable.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    public void snapTo(int degree) {
        if (degree >= 0) {
            degree %= 360;
        } else {
            degree = degree % 360 + 360;
        }
        if (degree != targetDegree) {
            targetDegree = degree;
            startDegree = currentDegree;
            startTime = AnimationUtils.currentAnimationTimeMillis();

            int diff = targetDegree - currentDegree;
            diff = diff >= 0 ? diff : 360 + diff; // make it in range [0, 359]

            // Make it in range [-179, 180]. That's the shortest distance between the
            // two angles
            diff = diff > 180 ? diff - 360 : diff;

            clockwise = diff >= 0;
            // With endTime equal to startTime, the next draw takes the else branch and sets
            // currentDegree to the target at once.
            endTime = startTime;
            view.invalidate();
        }
    }
}
