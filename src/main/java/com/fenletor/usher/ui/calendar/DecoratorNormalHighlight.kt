/*
 * Fills the days strictly between the two ends of a range with a full-width HighlightSpan, but
 * only in range mode.
 */
package com.fenletor.usher.ui.calendar

import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade

class DecoratorNormalHighlight(
    private val startDay: CalendarDay,
    private val endDay: CalendarDay,
    var displayAll: Boolean,
    private val color: Int
) : DayViewDecorator {

    override fun shouldDecorate(day: CalendarDay?): Boolean {
        // These interior cells use no inset, so neighbouring bars join. The left and right padding
        // decorators then cap the bar at startDay and endDay.
        if (day != null && displayAll && day.isInRange(startDay, endDay) && day != startDay && day != endDay) {
            return true
        }
        return false
    }

    override fun decorate(view: DayViewFacade?) {
        if (view != null)
            view.addSpan(HighlightSpan(HighlightSpan.PaddingOrientation.None, color))
    }
}
