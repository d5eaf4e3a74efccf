/*
 * Shows a dialog that takes a typed room for a QueueRequest and returns the request to the target
 * fragment. newInstance puts the request in a plain field, onCreate takes the target fragment as
 * the listener, and onCreateDialog builds buttons that call that listener and then dismiss. The
 * request is not kept in arguments or saved state, so it exists only when newInstance made the
 * fragment.
 */
package com.fenletor.ui.aiaQueue

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.fenletor.model.inquiryticket.Info
import com.fenletor.usher.R
import com.fenletor.usher.model.QueueRequest
import com.fenletor.utils.DialogUtils

class DialogRoomSelectFragment : DialogFragment() {
    /**
     * Null after the system recreates the fragment; onCreateDialog and both click handlers
     * dereference it with !!.
     */
    var queueRequest: QueueRequest? = null
    var dialogListener: DialogRoomSelectListener? = null

    companion object {
        @JvmStatic
        fun newInstance(queueRequest: QueueRequest) : DialogRoomSelectFragment {
            return DialogRoomSelectFragment().apply {
                this.queueRequest = queueRequest
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dialog that the system recreated has lost its request.
        if (queueRequest == null) DialogUtils.closeWithoutRequest(this)
        try {
            // If the target fragment is missing or does not implement the listener, the cast
            // throws and is only printed, so dialogListener stays null.
            dialogListener = targetFragment as DialogRoomSelectListener
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity!!)
        // Get the layout inflater
        val inflater = activity!!.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_queue_confirm, null)
        builder.setView(dialogView)
        val descView = dialogView.findViewById<TextView>(R.id.textview_room_select_desc)
        // With ticketColumn "A" the label reads " <room_select_desc> - A", with a leading space.
        var s = " ${getString(R.string.room_select_desc)} - "
        s += queueRequest!!.ticketColumn
        descView.text = s

        dialogView.findViewById<Button>(R.id.button_confirm).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var room = dialogView.findViewById<EditText>(R.id.edittext_room_input).text
                // A new Info replaces any existing one, so after a confirm it holds only roomInfo.
                queueRequest!!.info = Info()
                // Empty input is stored as an empty string; nothing is validated here.
                queueRequest!!.info.roomInfo = room.toString()
                // The listener runs before dismiss, so it gets the request while the dialog is
                // still showing.
                dialogListener!!.onDialogConfirmButtonClick(queueRequest!!)
                this@DialogRoomSelectFragment.dismiss()
            }
        })
        dialogView.findViewById<Button>(R.id.button_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialogListener!!.onDialogCancelButtonClick()
                this@DialogRoomSelectFragment.dismiss()
            }
        })

        val dialog = builder.create()
        return dialog

    }

    /**
     * The target fragment must implement this to receive either button's result.
     */
    interface DialogRoomSelectListener {
        fun onDialogConfirmButtonClick(queueRequest: QueueRequest)
        fun onDialogCancelButtonClick()
    }
}
