package com.fenletor.usher.booking

import com.fenletor.common.ui.stickyrecyclerview.StickyData
import com.prolificinteractive.materialcalendarview.CalendarDay
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * One booking of the bookings list. date is "yyyy-MM-dd" and time "HH:mm"; specialRequest holds
 * the special-request indexes joined by ","; status is "waiting", "arrived", "cancelled" or
 * "noShow"; onlineId is -1 for a locally made booking; called is 1 after a successful call, -1
 * after a failed one, else 0. index is the 1-based position within its day, -1 for a new booking.
 *
 * Equality and hashCode come from all the values, so a booking with unchanged values keeps its
 * RecyclerView id across refreshes.
 */
data class Booking(
        var index: Int = -1,
        var refNo: String = "",
        var id: String = "",
        var name: String = "",
        var title: String = "",
        var tel: String = "",
        var ppl: Int = 0,
        var date: String = "",
        var time: String = "",
        var category: String = "",
        var memberLevel: String = "",
        var specialRequest: String = "",
        var status: String = "",
        var editted: Boolean = false,
        var onlineId: Int = -1,
        var cancelledOnline: Boolean = false,
        var called: Int = 0
) : StickyData {

    /**
     * The "yyyy-MM-dd" date as a CalendarDay (whose month is 0-based).
     */
    val dateAsCalendarDay: CalendarDay
        get() {
            val dateSplit = date.split("-")
            return CalendarDay.from(dateSplit[0].toInt(), dateSplit[1].toInt() - 1, dateSplit[2].toInt())
        }

    /**
     * The name, with the title ("mr", "mrs", "ms" shown as "Mr", "Mrs", "Ms") in front of it when
     * withTitle is true and the booking has a title.
     */
    fun getFullName(withTitle: Boolean): String {
        if (!withTitle || title.isEmpty()) return name
        return title.substring(0, 1).uppercase() + title.substring(1) + " " + name
    }

    /**
     * All values are immutable, so a copy of the values is a deep copy.
     */
    fun deepCopy(): Booking = copy()

    companion object {
        /**
         * A new booking: no id, index -1, dated today.
         */
        @JvmStatic
        fun emptyBooking(): Booking {
            return Booking(date = SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().time))
        }
    }
}
