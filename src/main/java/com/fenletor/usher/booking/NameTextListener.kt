/*
 * Rebuilds the full name from the text around and including the changed span, then stores it in
 * the panel's deep-copied booking. It then tells the panel a value has changed.
 */
package com.fenletor.usher.booking

import com.orhanobut.logger.Logger
import com.fenletor.usher.common.TextViewListener
import java.lang.ref.WeakReference

class NameTextListener(private val weakSelf: WeakReference<BookingDetailPanel>): TextViewListener() {
    override fun onTextChanged(before: String?, old: String?, aNew: String?, after: String?) {
        weakSelf.get()?.also { panel ->
            val name = before + aNew + after
            Logger.d(name)
            // If deepCopyBooking is null the new name is not stored, but didValueHasChanged still
            // runs.
            panel.deepCopyBooking?.also {
                it.name = name
            }
            panel.didValueHasChanged()
        }
    }
}
