/*
 * Styles with the given size and colour any day that lies outside the inclusive range, or whose
 * month is not currentMonth.
 */
package com.fenletor.usher.ui.calendar

import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade

class DecoratorOutOfRange(
    private val startDate: CalendarDay,
    private val endDate: CalendarDay,
    var currentMonth: Int,
    private val fontSize: Int,
    private val fontColor: Int
) : DayViewDecorator {

    override fun shouldDecorate(day: CalendarDay?): Boolean {
        // Either condition is enough. For example, a day inside the range that is shown on the
        // page as a trailing day of a different month still gets the out-of-range style.
        if (day != null && (!day.isInRange(startDate, endDate) || day.month != currentMonth)) {
            return true
        }
        return false
    }

    override fun decorate(view: DayViewFacade?) {
        if (view != null) {
            // The false flag makes fontSize a pixel size.
            view.addSpan(AbsoluteSizeSpan(fontSize, false))
            view.addSpan(ForegroundColorSpan(fontColor))
        }
    }
}
