package com.fenletor.usher.common

import android.os.Build
import android.view.View
import java.util.concurrent.atomic.AtomicInteger

// support generate view id on ver < 17

object ViewIdGenerator {
    private val sNextGeneratedId = AtomicInteger(1)
    fun generateViewId(): Int {
        // Below API 17 this object hands out ids from its own counter; from API 17 on,
        // View.generateViewId() does it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            while (true) {
                val result = sNextGeneratedId.get()
                // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
                var newValue = result + 1
                if (newValue > 0x00FFFFFF) newValue = 1 // Roll over to 1, not 0.
                // Retry if another thread moved the counter first, so concurrent callers never get
                // the same id.
                if (sNextGeneratedId.compareAndSet(result, newValue)) {
                    return result
                }
            }
        } else {
            return View.generateViewId()
        }
    }
}
