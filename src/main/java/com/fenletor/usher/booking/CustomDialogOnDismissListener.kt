/*
 * When a dialog is dismissed, calls disableUserInteraction(false, false) on the booking fragment,
 * which is held through a WeakReference so the listener never keeps it alive and does nothing once
 * it is collected.
 */
package com.fenletor.usher.booking

import android.content.DialogInterface

import com.fenletor.usher.ui.FragmentBooking

import java.lang.ref.WeakReference

class CustomDialogOnDismissListener(bookingFragment: FragmentBooking): DialogInterface.OnDismissListener {
    private val bookingFragmentWeakReference: WeakReference<FragmentBooking> = WeakReference(bookingFragment)

    override fun onDismiss(dialog: DialogInterface?) {
        val weakReference = bookingFragmentWeakReference.get()
        if (weakReference != null) {
            weakReference.disableUserInteraction(false, false)
        }
    }

}
