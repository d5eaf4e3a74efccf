/*
 * In single-day mode (displayAll false), draws a filled SelectedSpan circle behind the day equal
 * to selectedDay. The caller changes selectedDay and displayAll as the selection changes.
 */
package com.fenletor.usher.ui.calendar

import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade

class DecoratorSelected(
    var selectedDay: CalendarDay,
    var displayAll: Boolean,
    private val color: Int
) : DayViewDecorator {

    override fun shouldDecorate(day: CalendarDay?): Boolean {
        // The check on displayAll hands the circles over to the start/end decorator in range mode.
        if (!displayAll && day!= null && day == selectedDay) {
            return true
        }
        return false
    }

    override fun decorate(view: DayViewFacade?) {
        if (view != null)
            view.addSpan(SelectedSpan(color))
    }
}
