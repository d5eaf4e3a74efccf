/*
 * Calls updateBooking on weakSelf with the deep-copied booking read from handler.owner, which need
 * not be the same panel as weakSelf.
 */
package com.fenletor.usher.booking

// UI Update
class UpdateBookingRunnable(private val handler: ConfirmBookingResultHandler, private val weakSelf: BookingDetailPanel) : Runnable {
    override fun run() {
        weakSelf.updateBooking(handler.owner.deepCopyBooking)
    }
}
