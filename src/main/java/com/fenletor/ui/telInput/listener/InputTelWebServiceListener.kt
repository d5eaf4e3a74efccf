/*
 * Reports the outcome of a request: a flag with a TelInputResult, or failure.
 */
package com.fenletor.ui.telInput.listener

import com.fenletor.model.TelInput.TelInputResult

interface InputTelWebServiceListener {
    fun onInputTelSuccess(resultFlag: Int, result: TelInputResult)
    fun onInputTelFail()
}
