/*
 * Receives a print run result, which SunmiPrinterICallback sends as 1 or 0.
 */
package com.fenletor.usher.printer.sunmi

interface SunmiPrinterICallbackListener {
    fun onPrintResult(result: Int)
}
