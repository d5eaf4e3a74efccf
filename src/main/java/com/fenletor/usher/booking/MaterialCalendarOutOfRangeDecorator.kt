/*
 * Styles calendar days that fall outside a date range with one pixel font size and colour, the
 * exact complement of the in-range decorator for non-null days.
 */
package com.fenletor.usher.booking

import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade

class MaterialCalendarOutOfRangeDecorator(private val startDate: CalendarDay,
                                          private val endDate: CalendarDay,
                                          private val fontSize: Int,
                                          private val fontColor: Int): DayViewDecorator {
    override fun shouldDecorate(day: CalendarDay?): Boolean {
        // A null day is left undecorated rather than counted as out of range, so neither decorator
        // touches it.
        return if (day == null) false else !day.isInRange(this.startDate, this.endDate)
    }

    override fun decorate(view: DayViewFacade?) {
        // The false flag makes fontSize pixels, not density-independent units.
        view?.addSpan(AbsoluteSizeSpan(this.fontSize, false))
        view?.addSpan(ForegroundColorSpan(this.fontColor))
    }
}
