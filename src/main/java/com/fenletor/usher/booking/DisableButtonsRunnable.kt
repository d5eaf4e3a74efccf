/*
 * Sets the enabled state of the cancel and confirm buttons to isEnable, skipping any button whose
 * weak reference has already been cleared. Despite the class name, passing true enables the
 * buttons.
 */
package com.fenletor.usher.booking

import java.lang.ref.WeakReference

class DisableButtonsRunnable(
    private val isEnable: Boolean,
    private val cancelButtonReference: WeakReference<BookingDetailCancelButton>,
    private val confirmButtonReference: WeakReference<BookingDetailConfirmButton>): Runnable {
    override fun run() {
        cancelButtonReference.get()?.also { it.isEnabled = isEnable }
        confirmButtonReference.get()?.also { it.isEnabled = isEnable }
    }
}
