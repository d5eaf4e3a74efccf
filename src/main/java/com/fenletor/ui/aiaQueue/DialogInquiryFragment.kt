/*
 * Shows a queue-ticket inquiry dialog whose text and buttons depend on the status, number, ticket
 * and token stored by newInstance, using the labels from QueueConfig. The reprint button starts a
 * print job through PrinterAdapter, and the jump-queue and back-queue buttons send web service
 * requests. This fragment passes itself as the listener for each of these, so results come back
 * through onStatusChanged and the queue success and fail callbacks. A successful print, jump or
 * back-queue call notifies the target fragment through DialogListener, and each of these outcomes
 * then dismisses the dialog. The fields must be set before onCreateDialog runs, because the layout
 * reads them only once, when it is built.
 */
package com.fenletor.ui.aiaQueue

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.fenletor.common.printer.PrinterAdapter
import com.fenletor.common.printer.PrinterInstance
import com.fenletor.model.backqueue.BackQueueRequest
import com.fenletor.model.inquiryticket.InquiryTicket
import com.fenletor.model.jumpqueue.JumpQueueRequest
import com.fenletor.ui.aiaQueue.listener.BackQueueWebServiceListener
import com.fenletor.ui.aiaQueue.listener.JumpQueueWebServiceListener
import com.fenletor.usher.R
import com.fenletor.usher.common.QueueConfig
import com.fenletor.usher.common.WebService
import com.fenletor.usher.queue.Ticket
import com.fenletor.utils.DialogUtils

/**
 * Implements the three listener interfaces so it can hand itself to the printer and to both web
 * service requests as the callback target.
 */
class DialogInquiryFragment : DialogFragment(), BackQueueWebServiceListener, JumpQueueWebServiceListener, PrinterInstance.PrintJobListener {

    /**
     * Read by the reprint, jump and back buttons; the jump and back buttons assert it is non-null.
     */
    var ticket: Ticket? = null
    /**
     * Raw status key, matched against the literal keys in onCreateDialog; any other value, null
     * included, is shown as having no ticket.
     */
    var ticketStatus: String? = null
    /**
     * Null or empty hides the ticket number and every action button, and stops the back button
     * from notifying the listener.
     */
    var ticketNumber: String? = null
    /**
     * Passed as-is to PrinterAdapter with each reprint.
     */
    var token: String? = null
    var dialogListener: DialogListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // If targetFragment is null or does not implement DialogListener, the exception is
            // caught and dialogListener stays null, so later callbacks only log.
            dialogListener = targetFragment as DialogListener
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        // Inflated with no parent because the AlertDialog builder takes the view directly.
        val view = activity!!.layoutInflater.inflate(R.layout.fragment_dialog_inquiry, null)

        var ticketStatusText = ""
        // Maps the key to its configured label, for example "noShow" becomes noShow.labelTC shown
        // after the queue_ticket_status prefix; the else branch shows no_ticket with no prefix.
        when (ticketStatus) {
            "waiting" -> {
                ticketStatusText = QueueConfig.getInstance().status.status.waiting.labelTC.toString()
                view.findViewById<TextView>(R.id.textview_ticket_status).text = getString(R.string.queue_ticket_status) + " " + ticketStatusText
            }
            "handling" -> {
                ticketStatusText = QueueConfig.getInstance().status.status.handling.labelTC.toString()
                view.findViewById<TextView>(R.id.textview_ticket_status).text = getString(R.string.queue_ticket_status) + " " + ticketStatusText

            }
            "noShow" -> {
                ticketStatusText = QueueConfig.getInstance().status.status.noShow.labelTC.toString()
                view.findViewById<TextView>(R.id.textview_ticket_status).text = getString(R.string.queue_ticket_status) + " " + ticketStatusText

            }
            "completed" -> {
                ticketStatusText = QueueConfig.getInstance().status.status.completed.labelTC.toString()
                view.findViewById<TextView>(R.id.textview_ticket_status).text = getString(R.string.queue_ticket_status) + " " + ticketStatusText

            }
            else -> {
                ticketStatusText = getString(R.string.no_ticket)
                view.findViewById<TextView>(R.id.textview_ticket_status).text = ticketStatusText
            }
        }
        // The number text is GONE, but the action buttons are INVISIBLE, so they still keep their
        // space in the layout.
        if (ticketNumber == null || ticketNumber!!.isEmpty()) {
            view.findViewById<TextView>(R.id.textview_ticket_no).visibility = View.GONE
            view.findViewById<Button>(R.id.button_reprint).visibility = View.INVISIBLE
            view.findViewById<Button>(R.id.button_jump_queue).visibility = View.INVISIBLE
            view.findViewById<Button>(R.id.button_back_queue).visibility = View.INVISIBLE
        } else {
            val completedLabel = QueueConfig.getInstance().status.status.completed
            val handlingLabel = QueueConfig.getInstance().status.status.handling
            val waitingLabel = QueueConfig.getInstance().status.status.waiting

            // Completed or handling tickets can no longer be reprinted or moved in the queue
            if (ticketStatusText == completedLabel.labelTC.toString() || ticketStatusText == handlingLabel.labelTC.toString()) {
                view.findViewById<Button>(R.id.button_reprint).visibility = View.INVISIBLE
                view.findViewById<Button>(R.id.button_jump_queue).visibility = View.INVISIBLE
                view.findViewById<Button>(R.id.button_back_queue).visibility = View.INVISIBLE
                view.findViewById<TextView>(R.id.textview_ticket_no).text = getString(R.string.queue_ticket_no) + " " + ticketNumber
            } else {
                // Compares label text, not the raw key: a waiting ticket loses only back-queue and
                // keeps reprint and jump, while a noShow ticket keeps all three buttons.
                if (ticketStatusText == waitingLabel.labelTC.toString()) {
                    view.findViewById<Button>(R.id.button_back_queue).visibility = View.GONE
                }
                view.findViewById<TextView>(R.id.textview_ticket_no).text = getString(R.string.queue_ticket_no) + " " + ticketNumber
            }
        }
        builder.setView(view)
        // Notifies the listener only when a ticket number exists, but dismisses in every case.
        view.findViewById<Button>(R.id.button_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (ticketNumber != null && ticketNumber!!.isNotEmpty()) {
                    if (dialogListener != null) {
                        dialogListener!!.onDialogButtonClick()
                    } else {
                        Log.i("dialogListener", "NO DIALOG LISTENER AR!!!!!!!!!!!!")
                    }
                }
                dismiss()
            }
        })
        view.findViewById<Button>(R.id.button_reprint).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Copied to a local so the null check covers the call; with no ticket the click
                // does nothing.
                val currentTicket = ticket
                if (currentTicket != null) {
                    PrinterAdapter.shared.printTicket(token, currentTicket,
                            this@DialogInquiryFragment as PrinterInstance.PrintJobListener)
                }
            }
        })
        view.findViewById<Button>(R.id.button_jump_queue).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val jumpQueueRequest = JumpQueueRequest()
                // The prefix and ticket number are parsed with toInt, which throws if either text
                // is not a plain integer.
                jumpQueueRequest.group = ticket!!.prefix.toInt()
                jumpQueueRequest.ticketNo = ticket!!.ticketNumber.toInt()
                jumpQueueRequest.jumpQueueListener = this@DialogInquiryFragment
                Log.i("jumpQueueRequest", jumpQueueRequest.group.toString() + " + " + jumpQueueRequest.ticketNo.toString())
                // The task runs the request, and its outcome comes back through onJumpQueueSuccess
                // or onJumpQueueFail on this fragment.
                WebService.getInstance(activity).JumpQueueWebServiceTask().execute(jumpQueueRequest)
            }
        })
        view.findViewById<Button>(R.id.button_back_queue).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val backQueueRequest = BackQueueRequest()
                // Same integer parsing as the jump request; the result arrives through
                // onBackQueueSuccess or onBackQueueFail.
                backQueueRequest.group = ticket!!.prefix.toInt()
                backQueueRequest.ticketNo = ticket!!.ticketNumber.toInt()
                backQueueRequest.backQueueListener = this@DialogInquiryFragment
                Log.i("backQueueRequest", backQueueRequest.group.toString() + " + " + backQueueRequest.ticketNo.toString())
                WebService.getInstance(activity).BackQueueWebServiceTask().execute(backQueueRequest)
            }
        })
        return builder.create()
    }

    companion object {
        @JvmStatic
        fun newInstance(ticketStatus: String, ticketNumber: String?, ticket: Ticket?, token: String?): DialogInquiryFragment {
            val dialogInquiryFragment = DialogInquiryFragment()
            dialogInquiryFragment.ticketNumber = ticketNumber
            dialogInquiryFragment.ticketStatus = ticketStatus
            dialogInquiryFragment.ticket = ticket
            dialogInquiryFragment.token = token
            return dialogInquiryFragment
        }
    }

    /**
     * Implemented by the target fragment and called after the back button (when a number exists),
     * a successful print, or a successful jump or back-queue call.
     */
    interface DialogListener {
        fun onDialogButtonClick()

    }

    /**
     * Dismissal is posted to the UI thread and skipped when the fragment has no activity; statuses
     * other than success and error are ignored.
     */
    override fun onStatusChanged(printJob: PrinterInstance.PrintJob) {
        when (printJob.status) {
            is PrinterInstance.PrintJobStatus.PrintSuccessful -> {
                // Returns early once detached, because runOnUiThread needs the activity.
                activity ?: return
                activity!!.runOnUiThread(object : Runnable {
                    override fun run() {
                        clearData()
                        dismiss()
                    }
                })
            }
            is PrinterInstance.PrintJobStatus.Error -> {
                // Errors dismiss without calling clearData, so the listener is not notified.
                activity ?: return
                activity!!.runOnUiThread(object : Runnable {
                    override fun run() {
                        dismiss()
                    }
                })
            }
            else -> {}
        }
    }

    /**
     * resultFlag and result are not read; a success only shows the message, notifies the listener
     * and dismisses.
     */
    override fun onJumpQueueSuccess(resultFlag: Int, result: InquiryTicket) {
        // The message is skipped if the fragment is already detached when the web service answers.
        activity?.let { DialogUtils.showDialog(it, null, "置頂成功") }
        if (dialogListener != null) {
            dialogListener?.onDialogButtonClick()
        } else {
            Log.i("dialogListener", "NO DIALOG LISTENER !!!!!!!!!!!!")
        }
        dismiss()
    }

    /**
     * A failure shows its message and dismisses without notifying the listener.
     */
    override fun onJumpQueueFail() {
        activity?.let { DialogUtils.showDialog(it, null, "置頂失敗") }
        dismiss()
    }

    /**
     * Mirrors onJumpQueueSuccess for the back-queue request.
     */
    override fun onBackQueueSuccess(resultFlag: Int, result: InquiryTicket) {
        activity?.let { DialogUtils.showDialog(it, null, "歸隊成功") }
        if (dialogListener != null) {
            dialogListener?.onDialogButtonClick()
        } else {
            Log.i("dialogListener", "NO DIALOG LISTENER !!!!!!!!!!!!")
        }
        dismiss()
    }

    /**
     * Like onJumpQueueFail, it leaves the listener unnotified.
     */
    override fun onBackQueueFail() {
        activity?.let { DialogUtils.showDialog(it, null, "歸隊失敗") }
        dismiss()
    }

    /**
     * Only forwards to the listener; onStatusChanged calls it before dismissing after a successful
     * print.
     */
    fun clearData() {
        if (dialogListener != null) {
            dialogListener?.onDialogButtonClick()
        } else {
            Log.i("dialogListener", "NO DIALOG LISTENER !!!!!!!!!!!!")
        }
    }
}
