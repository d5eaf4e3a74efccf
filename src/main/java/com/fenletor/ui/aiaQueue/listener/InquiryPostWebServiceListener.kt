/*
 * Reports an inquiry call: flag and ticket on success, or failure.
 */
package com.fenletor.ui.aiaQueue.listener

import com.fenletor.model.inquiryticket.InquiryTicket

interface InquiryPostWebServiceListener {
    fun onInquirySuccess(resultFlag: Int, result: InquiryTicket)

    fun onInquiryFail()
}
