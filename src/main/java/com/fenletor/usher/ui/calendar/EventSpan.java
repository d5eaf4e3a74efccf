/*
 * Paints a filled circle behind a line of text, using the color configured in the shared
 * customization settings for calendar days that have events, centered in the line's bounds.
 */
package com.fenletor.usher.ui.calendar;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.style.LineBackgroundSpan;

import com.fenletor.usher.common.QueueCustomization;

public class EventSpan implements LineBackgroundSpan {

    private final int DIVISION = 3;
    private final float SCALE = 2;

    @Override
    public void drawBackground(
                               Canvas canvas,
                               Paint paint,
                               int left,
                               int right,
                               int top,
                               int baseline,
                               int bottom,
                               CharSequence charSequence,
                               int start,
                               int end,
                               int lineNumber) {
        // The color string is parsed on every draw, and Color.parseColor throws
        // IllegalArgumentException if the string is not recognized.
        int color = Color.parseColor(QueueCustomization.getInstance().getCalendarHasEventsBackground());
        paint.setColor(color);

        // The sums are divided as integers before becoming floats, so an odd total truncates: left
        // 0 and right 101 give centerX 50.
        float centerX = (left + right) / 2;
        float centerY = (top + bottom) / 2;
        // The radius comes from centerX rather than the line width, as two thirds of it: centerX
        // 60 gives 20, which scales to 40.
        float radius = centerX / DIVISION;
        radius = radius * SCALE;
        canvas.drawCircle(centerX, centerY, radius, paint);
    }
}
