/*
 * Styles the calendar days that fall between two fixed dates. The calendar view calls
 * shouldDecorate for each day, and the days that match get a fixed text size and a font color read
 * from the shared QueueCustomization instance.
 */
package com.fenletor.usher.ui.calendar;

import android.graphics.Color;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.fenletor.usher.common.QueueCustomization;

public class DecoratorCell implements DayViewDecorator {

    private CalendarDay minDate;
    private CalendarDay maxDate;

    public DecoratorCell(CalendarDay minDate, CalendarDay maxDate) {
        this.minDate = minDate;
        this.maxDate = maxDate;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return day.isInRange(minDate, maxDate);
    }

    @Override
    public void decorate(DayViewFacade view) {

        // The false flag makes the size 24 pixels rather than density-independent pixels.
        view.addSpan(new AbsoluteSizeSpan(24,false));
        QueueCustomization qc = QueueCustomization.getInstance();
        // Color.parseColor throws IllegalArgumentException if the configured string is not a color
        // it can parse, such as "#RRGGBB".
        int color = Color.parseColor(qc.getCalendarStandardFont());
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
        view.addSpan(foregroundColorSpan);
    }
}
