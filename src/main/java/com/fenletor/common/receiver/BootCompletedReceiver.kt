/*
 * Reacts to a broadcast by scheduling the app's launch intent as a one-shot alarm after a delay
 * taken from preferences.
 */
package com.fenletor.common.receiver

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.kevincheng.appextensions.App
import com.kevincheng.appextensions.Preferences
import com.kevincheng.extensions.setAlarm
import com.fenletor.usher.R

class BootCompletedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return
        // The preference is stored as a string, and toLong throws if it is not a whole number.
        val delaySeconds = Preferences.getString(R.string.pref_delay_seconds_at_startup, R.string.def_delay_seconds_at_startup).toLong()
        val pendingIntent = PendingIntent.getActivity(context, 0, App.getLaunchIntent(), PendingIntent.FLAG_ONE_SHOT)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The time is measured on the elapsed-realtime clock, so a delay of 30 fires 30000 ms from
        // now, and the WAKEUP alarm type wakes the device if it is asleep.
        val triggerAt = SystemClock.elapsedRealtime() + delaySeconds * 1000
        alarmManager.setAlarm(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent)
    }
}
