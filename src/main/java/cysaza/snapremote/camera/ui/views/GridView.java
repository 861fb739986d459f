/*
 * Draws a rule-of-thirds grid: two vertical and two horizontal 2dp bars in semi-transparent light
 * grey. onMeasure records the view size, and onDraw derives the spacing from that size each time
 * it runs.
 */
package cysaza.snapremote.camera.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.camera.util.DensityUtil;

public class GridView extends View {
    private int viewHeight = 0;
    private int viewWidth = 0;
    /**
     * Each bar starts at its third line and extends this far to the right or downward, so bars are
     * not centred on the line.
     */
    private static final int lineWidth = DensityUtil.dpToPx(2);

    private Rect lineRect = new Rect(0,0,0,0);
    private Paint linePaint = new Paint();
    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.parseColor("#D4D4D4"));
        // Alpha is set after the colour, so the parsed opaque grey is drawn at 200 of 255.
        linePaint.setAlpha(200);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT);
        // Integer division: a width of 1080 gives a step of 360, so the vertical bars start at x =
        // 360 and x = 720.
        int hStep = viewWidth / 3;
        int vStep = viewHeight / 3;
        for (int hPos = 1; hPos < 3; hPos++) {
            lineRect.set(hPos * hStep, 0, hPos * hStep + lineWidth, viewHeight);
            canvas.drawRect(lineRect, linePaint);
         }
        for (int vPos = 1; vPos < 3; vPos++){
            lineRect.set(0, vPos * vStep, viewWidth, vPos * vStep + lineWidth);
            canvas.drawRect(lineRect, linePaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // An UNSPECIFIED mode gives 0, which makes both steps 0 and puts every bar at the top or
        // left edge.
        int widthSize = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? 0 : MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? 0 : MeasureSpec.getSize(heightMeasureSpec);
        this.viewWidth = widthSize;
        this.viewHeight = heightSize;
        this.lineRect.set(0, 0, lineWidth, heightSize);
    }
}
