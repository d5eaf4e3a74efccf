/*
 * Reports a back-queue call: flag and ticket on success, or failure.
 */
package com.fenletor.ui.aiaQueue.listener

import com.fenletor.model.inquiryticket.InquiryTicket

interface BackQueueWebServiceListener {
    fun onBackQueueSuccess(resultFlag: Int, result: InquiryTicket)

    fun onBackQueueFail()
}
