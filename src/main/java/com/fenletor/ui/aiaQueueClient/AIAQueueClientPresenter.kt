package com.fenletor.ui.aiaQueueClient

import com.fenletor.BasePresenter
import com.fenletor.ui.telInput.DialogPhoneFragment
import com.fenletor.usher.model.QueueRequest

/**
 * Class Name: AIAQueueClientPresenter
 * Function: logic for AIAQueueClientFragment
 * Extends: BasePresenter
 */
class AIAQueueClientPresenter(private val aiaViewClient: AIAQueueClientFragment) :BasePresenter {

    /**
     * Function Name: showTelInputDialog
     * Input: QueueRequest
     * Output: void
     * Description: open dialog DialogPhoneFragment to input country code and tel number
     */
    fun showTelInputDialog(queueRequest: QueueRequest){
        val dialogPhoneFragment = DialogPhoneFragment.newInstance(queueRequest, true)
        // The target lets DialogPhoneFragment report back to aiaViewClient. The request code is 0.
        dialogPhoneFragment.setTargetFragment(aiaViewClient, 0)
        dialogPhoneFragment.show(aiaViewClient.fragmentManager!!,"phoneDialog")
        // This still takes effect after show(), because show() only commits a transaction and the
        // dialog is built later.
        dialogPhoneFragment.isCancelable = false
    }
}
