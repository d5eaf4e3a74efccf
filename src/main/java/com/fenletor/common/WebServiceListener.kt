/*
 * Callback that is told whether a web call succeeded or failed, tagged with its task kind.
 */
package com.fenletor.common

interface WebServiceListener {
    fun onSuccess(task: WebServiceTask)
    fun onFail(task: WebServiceTask)
}
