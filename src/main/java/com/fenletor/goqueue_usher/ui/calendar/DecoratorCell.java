/*
 * Styles calendar days inside a fixed date range with 24-pixel text in the customization's
 * standard font colour.
 */
package com.fenletor.goqueue_usher.ui.calendar;

import android.graphics.Color;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.fenletor.goqueue_usher.common.QueueCustomization;

public class DecoratorCell implements DayViewDecorator {
    private CalendarDay minDate;
    private CalendarDay maxDate;

    public DecoratorCell(CalendarDay minDate, CalendarDay maxDate) {
        this.minDate = minDate;
        this.maxDate = maxDate;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // isInRange includes both ends, so minDate and maxDate themselves are styled.
        return day.isInRange(minDate, maxDate);
    }

    @Override
    public void decorate(DayViewFacade view) {
        // The false flag makes 24 an absolute pixel size rather than density-independent pixels.
        view.addSpan(new AbsoluteSizeSpan(24, false));
        QueueCustomization qc = QueueCustomization.getInstance();
        // Color.parseColor throws IllegalArgumentException if the configured string is not a valid
        // colour such as #RRGGBB.
        view.addSpan(new ForegroundColorSpan(Color.parseColor(qc.getCalendarStandardFont())));
    }
}
