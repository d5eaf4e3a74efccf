/*
 * Runs after a request to create a booking fails: it calls the panel's disableButtons(false) and
 * builds an alert with the new-booking failure message and a single OK button. Before showing the
 * alert, it passes it to the FragmentBooking tagged "booking" for setup, if the context is the
 * MainActivity and that fragment exists.
 */
package com.fenletor.usher.booking

import com.fenletor.usher.R
import com.fenletor.usher.common.AlertBuilder
import com.fenletor.usher.ui.FragmentBooking
import com.fenletor.usher.ui.MainActivity

class NewBookingRequestFailRunnable(private val weakSelf: BookingDetailPanel): Runnable {
    override fun run() {
        weakSelf.disableButtons(false)
        val builder = AlertBuilder(weakSelf.context)
        builder.setMessage(weakSelf.context.getString(R.string.error_new_booking_request_fail))
            .setPositiveButton(weakSelf.context.getString(R.string.dialog_ok), null)
        val alertDialog = builder.create()
        // Without a MainActivity context or a fragment tagged "booking", the alert is shown
        // without the fragment's configDialog call.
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
