/*
 * Paints a coloured horizontal band behind a calendar day cell. The band's vertical slot comes
 * from the period's position in the QueueConfig period list, and its colour comes from
 * QueueCustomization: the full-book colour or the has-events colour.
 */
package com.fenletor.usher.ui.calendar;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.style.LineBackgroundSpan;

import com.fenletor.usher.common.QueueConfig;
import com.fenletor.usher.common.QueueCustomization;
import com.fenletor.usher.model.Period;

import java.util.List;

public class QuotaSpan implements LineBackgroundSpan {

    String periodCode;
    boolean fullBook;

    public QuotaSpan(String periodCode, boolean fullBook) {
        this.periodCode = periodCode;
        this.fullBook = fullBook;
    }

    @Override
    public void drawBackground(Canvas c, Paint p,
                               int left, int right,
                               int top, int baseline, int bottom,
                               CharSequence text, int start, int end,
                               int lineNumber) {

        List<Period> periodList = QueueConfig.getInstance().getPeriodList();
        // If no period has this code, index stays 0 and the band takes the top slot.
        int index = 0;
        for (int i=0; i<periodList.size(); i++) {
            Period period = periodList.get(i);
            if (period.getCode().equals(periodCode)) {
                index = i;
                break;
            }
        }

        QueueCustomization queueCustomization = QueueCustomization.getInstance();
        if (fullBook) {
            // Color.parseColor throws IllegalArgumentException if the configured string is not a
            // colour it can parse.
            p.setColor(Color.parseColor(queueCustomization.getCalendarFullBookBackground()));
        } else {
            p.setColor(Color.parseColor(queueCustomization.getCalendarHasEventsBackground()));
        }

        // Each period gets its own horizontal band, stacked by its position in the period list
        float centerX = (left + right) / 2;
        // The sums are halved in integer arithmetic before conversion, so odd totals round down.
        float centerY = (top + bottom) / 2;
        float width = centerX / 3*2;
        // Example with left 0, right 90, top 0, bottom 90 and three periods: centre 45, width 30,
        // gap 20. Index 1 then draws x 15 to 75 and y 35 to 55, and the bands together span
        // 2*width centred on the cell.
        float gap = 2*width / periodList.size();
        float startY = (centerY - width) + index*gap;

        c.drawRect(centerX - width, startY, centerX + width, startY + gap, p);
    }
}
