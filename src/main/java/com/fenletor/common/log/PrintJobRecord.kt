/*
 * Tracks one print job; as a data class only token drives equals, so list lookups match by token
 * alone.
 */
package com.fenletor.common.log

data class PrintJobRecord(val token: String) {
    var status: String? = null
    var createdTime: String? = null
    var lastUpdatedTime: String? = null
    var hasError: Boolean = false
    var elapsedTime: String? = null
}
