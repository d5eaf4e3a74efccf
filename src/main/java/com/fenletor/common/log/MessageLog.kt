/*
 * Holds one log entry; toString joins level and message, e.g. "6:text".
 */
package com.fenletor.common.log

class MessageLog (val level: Int, val message: String) {
    override fun toString(): String {
        return "$level:$message"
    }
}
