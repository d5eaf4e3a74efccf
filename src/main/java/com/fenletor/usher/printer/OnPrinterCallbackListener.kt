/*
 * Callbacks for a print attempt; a failure reports a string error code.
 */
package com.fenletor.usher.printer

interface OnPrinterCallbackListener {
    fun onPrintSuccess()

    fun onPrintFailure(errorCode: String)
}
