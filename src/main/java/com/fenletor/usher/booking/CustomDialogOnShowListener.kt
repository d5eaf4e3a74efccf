/*
 * Counterpart to CustomDialogOnDismissListener: when a dialog is shown, calls
 * disableUserInteraction(true, false) on the booking fragment, reached through a WeakReference and
 * skipped if the fragment is gone.
 */
package com.fenletor.usher.booking

import android.content.DialogInterface

import com.fenletor.usher.ui.FragmentBooking

import java.lang.ref.WeakReference

class CustomDialogOnShowListener(bookingFragment: FragmentBooking): DialogInterface.OnShowListener {
    private val bookingFragmentWeakReference: WeakReference<FragmentBooking> = WeakReference(bookingFragment)

    override fun onShow(dialog: DialogInterface?) {
        val weakReference = bookingFragmentWeakReference.get()
        if (weakReference != null) {
            weakReference.disableUserInteraction(true, false)
        }
    }
}
