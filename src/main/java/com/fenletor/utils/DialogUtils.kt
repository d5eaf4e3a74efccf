/*
 * Shows platform AlertDialogs whose title, message and button labels may each be a string resource
 * id (Int) or a literal String, and closes queue dialogs that were recreated without a request.
 * showDialog picks the builder overload by each argument's runtime type, then creates and shows
 * the dialog.
 */
package com.fenletor.utils

import android.app.AlertDialog
import android.content.DialogInterface
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.fenletor.usher.R
import com.fenletor.usher.common.QueueConfig

class DialogUtils {
    companion object {
        /**
         * For a queue dialog that the system recreated without its request: it closes instead of
         * showing, and frees the groups that were locked for the request, as its Cancel does.
         * Called from the dialog's onCreate.
         */
        fun closeWithoutRequest(dialog: DialogFragment) {
            // Re-enabling every queue type in the shared QueueConfig singleton is what frees the
            // locked groups.
            QueueConfig.getInstance().queueTypeList.forEach { it.isEnable = true }
            // With showsDialog off, dismiss removes the fragment without a dialog window being
            // shown.
            dialog.showsDialog = false
            dialog.dismiss()
        }

        /**
         * Returns the shown dialog, or null if building or showing threw. The listener goes only
         * on the positive button; the negative button just closes the dialog.
         */
        fun showDialog(activity: FragmentActivity, dialogTitle: Any?, dialogMessage: Any?, dialogPositiveButtonText: Any? = null, cancellable: Boolean = false, onClickListener: DialogInterface.OnClickListener? = null, dialogNegativeButtonText: Any? = null): AlertDialog? {
            try {
                val builder = AlertDialog.Builder(activity, R.style.MyDialogTheme).setCancelable(cancellable)

                if (dialogPositiveButtonText is Int) {
                    builder.setPositiveButton(dialogPositiveButtonText, onClickListener)
                } else if (dialogPositiveButtonText is String && !dialogPositiveButtonText.isBlank()) {
                    builder.setPositiveButton(dialogPositiveButtonText, onClickListener)
                } else {
                    // Any other positive label, blank or null included, gets a fixed default
                    // label, so a positive button is always added.
                    builder.setPositiveButton("確認", onClickListener)
                }


                if (dialogNegativeButtonText is Int) {
                    builder.setNegativeButton(dialogNegativeButtonText, null)
                } else if (dialogNegativeButtonText is String?) {
                    if (!dialogNegativeButtonText.isNullOrBlank()) {
                        builder.setNegativeButton(dialogNegativeButtonText, null)
                    }
                } else if (dialogNegativeButtonText is Boolean) {
                    if(dialogNegativeButtonText) {
                        builder.setNegativeButton("取消", null)
                    }
                }

                // A title or message of any other type, null included, is left unset.
                if (dialogTitle is Int) {
                    builder.setTitle(dialogTitle)
                } else if (dialogTitle is String) {
                    builder.setTitle(dialogTitle)
                }

                if (dialogMessage is Int) {
                    builder.setMessage(dialogMessage)
                } else if (dialogMessage is String) {
                    builder.setMessage(dialogMessage)
                }

                val alertDialog = builder.create()
                alertDialog.show()
                return alertDialog
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }
    }
}
