/*
 * Draws a coloured band behind a calendar day, one horizontal slot per configured period, so marks
 * for several periods stack in one cell. The slot comes from the period's position in the
 * configured period list and the colour from whether the day is fully booked.
 */
package com.fenletor.goqueue_usher.ui.calendar;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.style.LineBackgroundSpan;

import com.fenletor.goqueue_usher.common.QueueConfig;
import com.fenletor.goqueue_usher.common.QueueCustomization;
import com.fenletor.goqueue_usher.model.Period;

import java.util.List;

public class QuotaSpan implements LineBackgroundSpan {
    String periodCode;
    boolean fullBook;

    public QuotaSpan(String periodCode,
                     boolean fullBook) {
        this.periodCode = periodCode;
        this.fullBook = fullBook;
    }

    @Override
    public void drawBackground(Canvas c, Paint p,
                               int left, int right, int top,
                               int baseline, int bottom, CharSequence text,
                               int start, int end, int lnum) {
        QueueConfig queueConfig = QueueConfig.getInstance();
        List<Period> periodList = queueConfig.getPeriodList();
        // The first matching code wins; with no match pos stays 0 and the band takes the first
        // slot.
        int pos = 0;
        for (int i = 0; i < periodList.size(); i++) {
            Period period = periodList.get(i);
            if (period.getCode().matches(periodCode)) {
                pos = i;
                break;
            }
        }

        QueueCustomization queueCustomization = QueueCustomization.getInstance();
        if (fullBook) {
            p.setColor(Color.parseColor(queueCustomization.getCalendarFullBookBackground()));
        } else {
            p.setColor(Color.parseColor(queueCustomization.getCalendarHasEventsBackground()));
        }

        // Sums are halved in int arithmetic before widening to float, so an odd sum loses its
        // half. radius is two thirds of the horizontal midpoint, giving a square of side 2*radius
        // split into one band per period. Example: left 0, right 90, top 0, bottom 90, 3 periods,
        // pos 1: midpoints 45, radius 30, square x 15 to 75, band height 20, band y 35 to 55.
        float midHorizontalPoint = (left + right) / 2;
        float midVerticalPoint = (top + bottom) / 2;
        float radius = ((midHorizontalPoint / 3) * 2);
        float squareLeft = midHorizontalPoint - radius;
        float squareRight = midHorizontalPoint + radius;
        float markHeight = (radius * 2) / periodList.size();
        float squareTop = midVerticalPoint - radius + (markHeight * pos);

        c.drawRect(squareLeft, squareTop, squareRight, squareTop + markHeight, p);
    }
}
