// Stand-in for the setAlarm extension of the com.kevincheng extensions library (not served by any
// registry): sets an exact alarm with the most precise call the SDK level offers.
package com.kevincheng.extensions

import android.app.AlarmManager
import android.app.PendingIntent
import android.os.Build

fun AlarmManager.setAlarm(type: Int, triggerAtMillis: Long, operation: PendingIntent) {
    when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> setExactAndAllowWhileIdle(type, triggerAtMillis, operation)
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT -> setExact(type, triggerAtMillis, operation)
        else -> set(type, triggerAtMillis, operation)
    }
}
