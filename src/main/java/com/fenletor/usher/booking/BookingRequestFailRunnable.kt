/*
 * Runs after a booking update request fails: it calls the panel's disableButtons(false) and builds
 * an alert with the update-failure message and a single OK button. Before showing the alert, it
 * hands it to the FragmentBooking tagged "booking" for extra setup, if the panel's context is the
 * MainActivity and that fragment is found.
 */
package com.fenletor.usher.booking

import com.fenletor.usher.R
import com.fenletor.usher.common.AlertBuilder
import com.fenletor.usher.ui.FragmentBooking
import com.fenletor.usher.ui.MainActivity

class BookingRequestFailRunnable(private val weakSelf: BookingDetailPanel): Runnable {
    override fun run() {
        weakSelf.disableButtons(false)
        val builder = AlertBuilder(weakSelf.context)
        builder.setMessage(weakSelf.context.getString(R.string.error_booking_request_fail))
            .setPositiveButton(weakSelf.context.getString(R.string.dialog_ok), null)
        val alertDialog = builder.create()
        // If the context is not a MainActivity, or no fragment carries the "booking" tag, the
        // dialog is still shown, just without the fragment's configDialog setup.
        weakSelf.context.also { context ->
            if (context is MainActivity) {
                context.supportFragmentManager.findFragmentByTag("booking").also { fragment ->
                    if (fragment is FragmentBooking) {
                        fragment.configDialog(alertDialog)
                    }
                }
            }
        }
        alertDialog.show()
    }
}
