/*
 * Sits between AIAQueueFragment and the WebService. It builds inquiry and phone input requests,
 * makes the fragment their result listener and runs them as web service tasks. It also opens the
 * inquiry, room select and phone dialogs. Each dialog targets the fragment, is shown through the
 * fragment's manager under a fixed tag, and cannot be cancelled.
 */
package com.fenletor.ui.aiaQueue

import androidx.fragment.app.FragmentActivity
import android.util.Log
import com.fenletor.BasePresenter
import com.fenletor.model.TelInput.TelInputRequest
import com.fenletor.model.inquiryticket.InquiryTicketRequest
import com.fenletor.ui.telInput.DialogPhoneFragment
import com.fenletor.usher.common.WebService
import com.fenletor.usher.model.QueueRequest
import com.fenletor.usher.queue.Ticket
import com.fenletor.usher.queue.TicketGroup

class AIAQueuePresenter(private val aiaView: AIAQueueFragment): BasePresenter{

    /**
     * Not read or written inside this class; it only holds a group for callers.
     */
    var curGroup: TicketGroup? = null

    fun callGetInquiryTicket(ticketGroup: Number, ticketNumber: Number, activity: FragmentActivity) {

        val request: InquiryTicketRequest = InquiryTicketRequest()
        request.ticket = ticketNumber
        request.group = ticketGroup
        Log.i("TEST", "${request.ticket} + ${request.group}")
        // The response goes straight to the fragment, not back through this presenter.
        request.inquiryListener = aiaView

        WebService.getInstance(activity).InquiryTicketWebServiceTask().execute(request)
    }

    fun showDialog(status: String, number: String?, ticket: Ticket?, token: String?)
    {
        val inquiryDialogFragment = DialogInquiryFragment.newInstance(status, number, ticket, token)
        // The target fragment with request code 0 gives the dialog a way to reach
        // AIAQueueFragment.
        inquiryDialogFragment.setTargetFragment(aiaView, 0)
        // The !! throws if the fragment is not attached to a fragment manager when this is called.
        inquiryDialogFragment.show(aiaView.fragmentManager!!, "inquiryDialog")
        // show only schedules a transaction, so setting this afterwards still applies: back
        // presses and outside taps won't close the dialog.
        inquiryDialogFragment.isCancelable = false
    }

    fun showRoomSelectDialog(queueRequest: QueueRequest)
    {
        val roomDialogFragment = DialogRoomSelectFragment.newInstance(queueRequest)
        roomDialogFragment.setTargetFragment(aiaView, 0)
        roomDialogFragment.show(aiaView.fragmentManager!!, "roomSelectDialog")
        roomDialogFragment.isCancelable = false
    }

    fun showTelInputDialog(queueRequest: QueueRequest)
    {
        val phoneDialogFragment = DialogPhoneFragment.newInstance(queueRequest, false)
        phoneDialogFragment.setTargetFragment(aiaView, 0)
        phoneDialogFragment.show(aiaView.fragmentManager!!, "phoneDialog")
        phoneDialogFragment.isCancelable = false
    }

    fun getTelInputStatus(group: Number)
    {
        val inputTelRequest: TelInputRequest = TelInputRequest()
        Log.i("GROUPNUMBER" , "$group")
        inputTelRequest.group = group
        // As with the inquiry, the fragment receives the phone input status result.
        inputTelRequest.inputTelWebServiceListener = aiaView

        WebService.getInstance(aiaView.activity).InputTelWebServiceTask().execute(inputTelRequest)
    }
}
