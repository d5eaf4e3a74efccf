/*
 * Runs a batch of booking requests on a private background HandlerThread and records a success
 * flag per task, calling the completion callback once every expected result has arrived.
 * execute(list) stores the expected count and posts one runnable per request, and each runnable
 * picks a WebService task by request type. The onSuccess and onFail listener callbacks feed
 * checkIn, which fills the shared results map and compares its size with the stored count. When
 * the batch finishes, the looper is quit, so the background thread stops.
 */
package com.fenletor.common.network

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import com.fenletor.common.Network
import com.fenletor.common.NetworkRequestListener
import com.fenletor.usher.common.WebService
import java.lang.ref.WeakReference

class NetworkRequestChain(context: Context, private val completion: (HashMap<Network.Task, Boolean>) -> Unit) : NetworkRequestListener {
    private val contextWeakReference: WeakReference<Context> = WeakReference(context)
    private val results = HashMap<Network.Task, Boolean>()
    /**
     * Starting at -1 means no results size can match before execute has set the real count.
     */
    private var requestCount = -1

    private val looper: Looper
    private val handler: Handler

    init {
        val backgroundThread = HandlerThread("NetworkRequestChain-BackgroundThread", Process.THREAD_PRIORITY_BACKGROUND)
        backgroundThread.start()
        looper = backgroundThread.looper
        handler = Handler(looper)
    }

    fun execute(requests: ArrayList<Network.Request>) {
        // An empty list has nothing to post, so completion is called straight away.
        requestCount = requests.size
        if (requests.isEmpty()) {
            completion(results)
            looper.quitSafely()
            return
        }
        requests.forEach{
            handler.post(NetworkRequestRunnable(it))
        }
    }

    private fun execute(request: Network.Request) {
        // If the context has already been collected, this request is silently skipped and nothing
        // is run for it.
        val context = contextWeakReference.get() ?: return
        if (request is Network.Request.BookingRequest) {
            // A non-empty id selects the edit task, and an empty id selects the add task.
            if (request.id.isNotEmpty()) {
                WebService.getInstance(context).EditBookingWebServiceTask().execute(request)
            } else {
                WebService.getInstance(context).AddBookingWebServiceTask().execute(request)
            }
        } else if (request is Network.Request.MarkBookingStatus) {
            WebService.getInstance(context).MarkBookingStatusWebServiceTask().execute(request)
        }
    }

    private fun checkIn(task: Network.Task, success: Boolean) {
        results[task] = success
        // Results are keyed by task, so a repeated report for the same task overwrites its entry
        // and does not bring completion closer. For example, with three requests completion fires
        // on the third distinct task.
        if (requestCount != results.count()) {
            return
        }
        completion(results)
        // quitSafely lets messages already due in the queue finish before the thread ends.
        looper.quitSafely()
    }

    override fun onSuccess(task: Network.Task) {
        checkIn(task, true)
    }

    override fun onFail(task: Network.Task) {
        checkIn(task, false)
    }

    private inner class NetworkRequestRunnable(val request: Network.Request) : Runnable {
        override fun run() {
            this@NetworkRequestChain.execute(request)
        }
    }
}
