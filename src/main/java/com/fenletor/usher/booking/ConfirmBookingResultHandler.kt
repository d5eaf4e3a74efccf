/*
 * Receives the per-task results of a confirm-booking network call and, while the panel is still
 * reachable, schedules the follow-up on the main looper. When every task reports true,
 * UpdateBookingRunnable applies the edited booking; if any task reports false, the progress bar is
 * hidden through EventBus and the failure alert is posted.
 */
package com.fenletor.usher.booking

import android.os.Handler
import android.os.Looper
import com.fenletor.common.Network
import com.fenletor.usher.ui.FragmentBooking
import java.lang.ref.WeakReference
import org.greenrobot.eventbus.EventBus

class ConfirmBookingResultHandler(
    val owner: BookingDetailPanel,
    private val reference: WeakReference<BookingDetailPanel>) :
    ((HashMap<Network.Task, Boolean>) -> Unit) {

    override fun invoke(results: HashMap<Network.Task, Boolean>) {
        // Nothing at all happens once the weakly held panel has been collected.
        reference.get()?.also { panel ->
            val hasFalse = results.entries.map{ (_, value) -> value}.contains(false)

            // UI Update
            val handler = Handler(Looper.getMainLooper())
            // An empty results map contains no false, so it is treated as success.
            if(!hasFalse) {

                handler.post(UpdateBookingRunnable(this, panel))
            } else {
                EventBus.getDefault().post(FragmentBooking.Event.ShowProgressBar(false))
                handler.post(BookingRequestFailRunnable(panel))
            }
        }
    }
}
