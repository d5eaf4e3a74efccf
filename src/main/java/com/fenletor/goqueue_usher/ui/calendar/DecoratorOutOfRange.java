/*
 * Greys out days outside the allowed range or outside the month being shown, using 24-pixel text
 * in the customization's disabled font colour.
 */
package com.fenletor.goqueue_usher.ui.calendar;

import android.graphics.Color;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.fenletor.goqueue_usher.common.QueueCustomization;

public class DecoratorOutOfRange implements DayViewDecorator {
    private CalendarDay minDate;
    private CalendarDay maxDate;
    /**
     * month starts as today's month; shouldDecorate compares every day against it, so setMonth
     * must be called whenever another month is shown, or that month's days count as out of range.
     */
    private int month;

    public DecoratorOutOfRange(CalendarDay minDate, CalendarDay maxDate) {
        this.minDate = minDate;
        this.maxDate = maxDate;
        this.month = CalendarDay.today().getMonth();
    }

    public void setMonth(int month) {
        this.month = month;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // Either test is enough: a day inside the range but in another month is still greyed. Only
        // the month is compared, so the same month of another year passes that test.
        return !day.isInRange(minDate, maxDate)
                || day.getMonth() != month;
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(new AbsoluteSizeSpan(24, false));
        QueueCustomization qc = QueueCustomization.getInstance();
        view.addSpan(new ForegroundColorSpan(Color.parseColor(qc.getCalendarDisabledFont())));
    }
}
