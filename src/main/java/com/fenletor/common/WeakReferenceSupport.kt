/*
 * Wraps any non-null receiver in a Reference that holds it weakly.
 */
package com.fenletor.common

fun <T : Any> T.asWeakReference(): Reference<T> {
    return Reference(this)
}
