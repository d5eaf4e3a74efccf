/*
 * Handles the per-task results of a create-booking network call, but only while the panel is still
 * reachable. When every task succeeds, it posts an EventBus event that dismisses the detail panel.
 * Otherwise it hides the progress bar and posts the new-booking failure alert to the main looper.
 */
package com.fenletor.usher.booking

import android.os.Handler
import android.os.Looper
import com.fenletor.common.Network
import com.fenletor.usher.ui.FragmentBooking
import java.lang.ref.WeakReference
import org.greenrobot.eventbus.EventBus

class NewBookingResultHandler(private val reference: WeakReference<BookingDetailPanel>): ((HashMap<Network.Task, Boolean>) -> Unit) {

    override fun invoke(results: HashMap<Network.Task, Boolean>) {
        reference.get()?.also { panel ->

            val hasFalse = results.entries.map { (_, v) -> v }.contains(false)

            // UI Update
            val handler = Handler(Looper.getMainLooper())
            // An empty results map counts as success. On success the dismiss event is posted to
            // EventBus from the calling thread, not through the Handler.
            if(!hasFalse) {
                EventBus.getDefault().post(FragmentBooking.Event.DismissBookingDetailPanel())
            } else {
                EventBus.getDefault().post(FragmentBooking.Event.ShowProgressBar(false))
                handler.post(NewBookingRequestFailRunnable(panel))
            }

        }
    }
}
