/*
 * Holds one sticky header for the bookings list, typed as a date or period header by the companion
 * constants, and reports its type and layout through StickyHeaderData; hashCode combines all five
 * properties.
 */
package com.fenletor.usher.booking

import com.fenletor.common.ui.stickyrecyclerview.StickyHeaderData

import java.util.Objects

class BookingsStickyHeader (val type: Int, val layout: Int, val date: String, val numberOfPeople: Int, val period: String): StickyHeaderData {

    companion object {
        const val HEADER_TYPE_DATE = 1
        const val HEADER_TYPE_PERIOD = 2
    }

    override fun getHeaderType(): Int {
        return type
    }

    override fun getHeaderLayout(): Int {
        return layout
    }

    override fun hashCode(): Int {
        return Objects.hash(type, layout, date, numberOfPeople, period)
    }
}
