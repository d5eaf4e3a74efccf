/*
 * Reports a print call: flag and ticket on success, or failure.
 */
package com.fenletor.ui.aiaQueue.listener

import com.fenletor.model.inquiryticket.InquiryTicket

interface PrintPostWebServiceListener {
    fun onPrintSuccess(resultFlag: Int, result: InquiryTicket)

    fun onPrintFail()
}
