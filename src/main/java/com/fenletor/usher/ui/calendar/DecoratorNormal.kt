/*
 * Applies the normal font size and text colour to every day within the inclusive range from
 * startDate to endDate.
 */
package com.fenletor.usher.ui.calendar

import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade

class DecoratorNormal(
    private val startDate: CalendarDay,
    private val endDate: CalendarDay,
    private val fontSize: Int,
    private val fontColor: Int
) : DayViewDecorator {

    override fun shouldDecorate(day: CalendarDay?): Boolean {
        // isInRange counts both ends, so startDate and endDate also get the normal style.
        if (day != null && day.isInRange(startDate, endDate)) {
            return true
        }
        return false
    }

    override fun decorate(view: DayViewFacade?) {
        if (view != null) {
            // The false flag makes fontSize a pixel size rather than a density-independent one.
            view.addSpan(AbsoluteSizeSpan(fontSize, false))
            view.addSpan(ForegroundColorSpan(fontColor))
        }
    }
}
