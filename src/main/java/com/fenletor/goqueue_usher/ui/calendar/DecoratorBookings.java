/*
 * Marks every calendar day found in the shared booking list's booking days with an EventSpan.
 */
package com.fenletor.goqueue_usher.ui.calendar;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.fenletor.goqueue_usher.booking.BookingListInstance;

public class DecoratorBookings implements DayViewDecorator {
    public DecoratorBookings() {
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // The singleton is read on each check, so marks reflect the booking days at the moment the
        // calendar is decorated.
        return BookingListInstance.getInstance().getBookingDays().contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(new EventSpan());
    }
}
