/*
 * Marks the first day of a multi-day range in range mode with a HighlightSpan whose left edge is
 * inset, so the band begins under that day's circle.
 */
package com.fenletor.usher.ui.calendar

import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade

class DecoratorLeftPaddingHighlight(
    private val startDay: CalendarDay,
    private val endDay: CalendarDay,
    var displayAll: Boolean,
    private val color: Int
) : DayViewDecorator {

    override fun shouldDecorate(day: CalendarDay?): Boolean {
        // The day must equal startDay but not endDay, so a one-day range gets no bar. The
        // isInRange check also rejects startDay when it lies after endDay.
        if (day != null && displayAll && day.isInRange(startDay, endDay) && day == startDay && day != endDay) {
            return true
        }
        return false
    }

    override fun decorate(view: DayViewFacade?) {
        if (view != null)
            view.addSpan(HighlightSpan(HighlightSpan.PaddingOrientation.Left, color))
    }
}
