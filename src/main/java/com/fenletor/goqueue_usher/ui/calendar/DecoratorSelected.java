/*
 * Highlights the single selected day, today at first, in 24-pixel text with the customization's
 * selected font colour.
 */
package com.fenletor.goqueue_usher.ui.calendar;

import android.graphics.Color;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.fenletor.goqueue_usher.common.QueueCustomization;

public class DecoratorSelected implements DayViewDecorator {
    private CalendarDay selected;

    public DecoratorSelected() {
        selected = CalendarDay.today();
    }

    /**
     * Passing null turns the highlight off, because shouldDecorate then matches no day.
     */
    public void setSelected(CalendarDay selected) {
        this.selected = selected;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // CalendarDay equality compares the date, so a separately created day with the same date
        // still matches.
        return selected != null && day.equals(selected);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(new AbsoluteSizeSpan(24, false));
        QueueCustomization qc = QueueCustomization.getInstance();
        view.addSpan(new ForegroundColorSpan(Color.parseColor(qc.getCalendarSelectedFont())));
    }
}
