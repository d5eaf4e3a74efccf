/*
 * Wraps a SunmiPrinterICallbackListener in a printer ICallback binder stub. Only onRunResult
 * reaches the listener, as 1 for success and 0 for failure; exceptions and print results are only
 * logged, and returned strings are ignored.
 */
package com.fenletor.usher.printer.sunmi

import android.util.Log
import woyou.aidlservice.jiuiv5.ICallback

class SunmiPrinterICallback {

    companion object {
        fun generateWithCallbackListener(
            sunmiPrinterICallbackListener: SunmiPrinterICallbackListener
        ): ICallback {
            return object : ICallback.Stub() {
                override fun onRunResult(isSuccess: Boolean) {
                    var result = 0
                    if (isSuccess) result = 1
                    sunmiPrinterICallbackListener.onPrintResult(result)
                }

                override fun onReturnString(result: String?) {}

                override fun onRaiseException(code: Int, msg: String?) {
                    // The code and message are logged only, and the listener hears nothing here.
                    Log.d("SunmiPrinterICallback", "$code $msg")
                }

                override fun onPrintResult(code: Int, msg: String?) {
                    Log.d("SunmiPrinterICallback", "$code $msg")
                }

            }
        }
    }
}
