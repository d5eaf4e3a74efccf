/*
 * Holds an object weakly; the suspending invoke returns it, or throws CancellationException once
 * it has been collected, so callers treat a cleared object like cancellation.
 */
package com.fenletor.common

import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class Reference<T : Any>(obj: T) {
    private val weakReference: WeakReference<T> = WeakReference(obj)

    suspend operator fun invoke(): T {
        return suspendCoroutine { continuation ->
            continuation.resume(weakReference.get() ?: throw CancellationException())
        }
    }
}
