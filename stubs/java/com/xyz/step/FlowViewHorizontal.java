/* Stand-in for the com.xyz.step step-view library, which no registry serves here. */
package com.xyz.step;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of maxStep dots joined by a line; the first progress dots, and the line up to them, are
 * drawn in the done colour. Titles and times are not drawn.
 */
public class FlowViewHorizontal extends View {
    private static final int DONE_COLOR = Color.rgb(0xE6, 0x5C, 0x00);
    private static final int TODO_COLOR = Color.LTGRAY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    int progress;
    int maxStep;

    public FlowViewHorizontal(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(int progress, int maxStep, String[] titles, String[] times) {
        this.progress = progress;
        this.maxStep = maxStep;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (maxStep <= 0) {
            return;
        }
        float gap = (float) getWidth() / maxStep;
        float y = getHeight() / 2f;
        float radius = Math.min(gap, getHeight()) / 4;
        paint.setStrokeWidth(radius / 2);
        for (int i = 0; i < maxStep; i++) {
            float x = gap * (i + 0.5f);
            paint.setColor(i < progress ? DONE_COLOR : TODO_COLOR);
            if (i > 0) {
                canvas.drawLine(x - gap, y, x, y, paint);
            }
            canvas.drawCircle(x, y, radius, paint);
        }
    }
}
