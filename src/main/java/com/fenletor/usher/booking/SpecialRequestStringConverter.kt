/*
 * Turns a special-request item into text by calling toString on its value.
 */
package com.fenletor.usher.booking

import com.fenletor.common.ui.BookingFieldSpecialRequestItem

object SpecialRequestStringConverter: ((BookingFieldSpecialRequestItem) -> String) {
    override fun invoke(item: BookingFieldSpecialRequestItem): String = item.value.toString()
}
