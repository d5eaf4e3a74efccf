/*
 * Decides which calendar days get the booking dot, and attaches a BookingsSpan to those days. A
 * day qualifies when it is in the booking days of the BookingListInstance singleton and falls in
 * currentMonth. In range mode (displayAll) the range ends are skipped; otherwise the selected day
 * is skipped. The var fields are read on every shouldDecorate call, so new values apply the next
 * time the calendar checks its decorators.
 */
package com.fenletor.usher.ui.calendar

import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade
import com.fenletor.usher.booking.BookingListInstance

class DecoratorBookings(
    private val startDate: CalendarDay,
    private val endDate: CalendarDay,
    var selectedDay: CalendarDay,
    var displayAll: Boolean,
    var currentMonth: Int,
    private val radius: Float,
    private val color: Int
) : DayViewDecorator {

    override fun shouldDecorate(day: CalendarDay?): Boolean {
        if (day != null) {
            // The booking list is fetched again for every day checked, so the days always reflect
            // the singleton's current contents.
            val bookings = BookingListInstance.getInstance().getBookingDays()
            // The ends and the selected day are left out because other decorators draw a filled
            // circle there. For example, with displayAll=false, a booked day that equals
            // selectedDay returns false.
            if (bookings.contains(day)
                && day.month == currentMonth && (
                        (displayAll && day != startDate && day != endDate) || (!displayAll && day != selectedDay) ) )
            {
                return true
            }
        }
        return false
    }

    override fun decorate(view: DayViewFacade?) {
        if (view != null)
            view.addSpan(BookingsSpan(radius, color))
    }
}
