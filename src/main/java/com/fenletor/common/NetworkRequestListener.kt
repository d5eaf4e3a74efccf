/*
 * Callback that receives the Task of a finished request, through onSuccess or onFail.
 */
package com.fenletor.common

interface NetworkRequestListener {
    fun onSuccess(task: Network.Task)
    fun onFail(task: Network.Task)
}
