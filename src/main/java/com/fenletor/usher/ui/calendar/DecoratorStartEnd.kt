/*
 * In range mode, draws a filled SelectedSpan circle behind both startDay and endDay. When the two
 * are the same day, that day gets a single circle and no bar.
 */
package com.fenletor.usher.ui.calendar

import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade

class DecoratorStartEnd(
    private val startDay: CalendarDay,
    private val endDay: CalendarDay,
    var displayAll: Boolean,
    private val color: Int
) : DayViewDecorator {

    override fun shouldDecorate(day: CalendarDay?): Boolean {
        if (displayAll && day != null && (day == startDay || day == endDay)) {
            return true
        }
        return false
    }

    override fun decorate(view: DayViewFacade?) {
        if (view != null)
            view.addSpan(SelectedSpan(color))
    }
}
