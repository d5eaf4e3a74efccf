/*
 * Gives each calendar day inside a date range one pixel font size and colour; it pairs with the
 * out-of-range decorator, which tests the same bounds the other way.
 */
package com.fenletor.usher.booking

import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade

class MaterialCalendarInRangeDecorator(private val startDate: CalendarDay,
                                       private val endDate: CalendarDay,
                                       private val fontSize: Int,
                                       private val fontColor: Int): DayViewDecorator {
    override fun shouldDecorate(day: CalendarDay?): Boolean {
        // Null days are never decorated; otherwise the answer is CalendarDay.isInRange against the
        // bounds fixed at construction.
        return day?.isInRange(this.startDate, this.endDate) ?: false
    }

    override fun decorate(view: DayViewFacade?) {
        view?.addSpan(AbsoluteSizeSpan(this.fontSize, false))
        view?.addSpan(ForegroundColorSpan(this.fontColor))
    }
}
