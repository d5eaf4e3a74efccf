/*
 * Shows a dialog that asks for room information before a queue ticket is printed. Create it
 * through newInstance so the request is set. onCreate then takes the target fragment as the cancel
 * listener. Confirm copies the typed room text into the request's info and starts the print-ticket
 * web task, while cancel notifies the listener. Both buttons then dismiss the dialog.
 */
package com.fenletor.ui.aiaQueue

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.fenletor.model.inquiryticket.Info
import com.fenletor.usher.R
import com.fenletor.usher.common.WebService
import com.fenletor.usher.model.QueueRequest
import com.fenletor.utils.DialogUtils

class DialogQueueConfirmFragment : DialogFragment() {
    /**
     * Set only by newInstance and not saved in the bundle, so it is null after the system
     * recreates the fragment.
     */
    var queueRequest : QueueRequest? = null
    var dialogListener: DialogCancelListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dialog that the system recreated has lost its request.
        if (queueRequest == null) DialogUtils.closeWithoutRequest(this)

        try {
            // The cast throws when the target fragment is null or does not implement the listener;
            // the exception is only printed, so the listener stays null.
            dialogListener = targetFragment as DialogCancelListener
        } catch (e:Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(queueRequest: QueueRequest): DialogQueueConfirmFragment {
            val fragment = DialogQueueConfirmFragment()
            fragment.queueRequest = queueRequest

            return fragment
        }
    }

    interface DialogCancelListener {
        fun onDialogCancelButtonClick()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity!!)
        val inflater = activity!!.layoutInflater
        val contentView = inflater.inflate(R.layout.dialog_queue_confirm, null)
        builder.setView(contentView)

        contentView.findViewById<TextView>(R.id.textview_room_select_desc).text =
                " ${getString(R.string.room_select_desc)} - ${queueRequest!!.ticketColumn}"

        contentView.findViewById<Button>(R.id.button_confirm).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                var roomInfo = contentView.findViewById<EditText>(R.id.edittext_room_input).text

                // A new Info replaces any earlier one before the room text is stored in it.
                queueRequest!!.info = Info()
                queueRequest!!.info.roomInfo = roomInfo.toString()

                // The web service instance is obtained with the hosting activity as its Context.
                val task = WebService.getInstance(activity as Context).RequestPrintTicketWebServiceTask()
                task.execute(queueRequest)

                dismiss()
            }
        })

        contentView.findViewById<Button>(R.id.button_cancel).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                dialogListener!!.onDialogCancelButtonClick()

                dismiss()
            }
        })

        return builder.create()
    }
}
