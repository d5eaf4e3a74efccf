/*
 * Reports a jump-queue call: flag and ticket on success, or failure.
 */
package com.fenletor.ui.aiaQueue.listener

import com.fenletor.model.inquiryticket.InquiryTicket

interface JumpQueueWebServiceListener {
    fun onJumpQueueSuccess(resultFlag: Int, result: InquiryTicket)

    fun onJumpQueueFail()
}
