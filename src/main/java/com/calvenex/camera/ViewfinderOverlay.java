/*
 * A transparent view that draws two vertical and two horizontal lines at the thirds of the centred
 * 9:16 frame, recomputed from the view's current size on each draw. setGridVisible stores the flag
 * and invalidates so the change shows on the next draw.
 */
package com.calvenex.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Rule-of-thirds guides inside the centred 9:16 stream frame. Draws nothing while hidden and
 * never handles touches, so the preview below receives them.
 */
final class ViewfinderOverlay extends View {
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean grid;

    ViewfinderOverlay(Context context) {
        super(context);
        // Half-transparent white; the stroke width equals the display density, so lines are one dp
        // wide.
        line.setColor(0x80ffffff);
        line.setStrokeWidth(context.getResources().getDisplayMetrics().density);
    }

    boolean gridVisible() { return grid; }

    void setGridVisible(boolean visible) {
        grid = visible;
        invalidate();
    }

    /** Same frame as MainActivity.fitHud: width = min(w, round(h·9/16)), height = width·16/9. */
    @Override protected void onDraw(Canvas canvas) {
        if (!grid) return;
        // E.g. 1080×2400 gives width 1080, height 1920 and top 240, so lines fall at x 360 and 720
        // and at y 880 and 1520.
        int width = Math.min(getWidth(), Math.round(getHeight() * 9f / 16f));
        int height = Math.round(width * 16f / 9f);
        int left = (getWidth() - width) / 2;
        int top = (getHeight() - height) / 2;
        // Only thirds 1 and 2 are drawn; the frame's own edges are not.
        for (int third = 1; third < 3; third++) {
            float x = left + width * third / 3f;
            float y = top + height * third / 3f;
            canvas.drawLine(x, top, x, top + height, line);
            canvas.drawLine(left, y, left + width, y, line);
        }
    }
}
