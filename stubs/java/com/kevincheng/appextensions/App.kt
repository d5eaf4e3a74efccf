// Stand-in for com.kevincheng.appextensions.App (the com.kevincheng appextensions library, not
// served by any registry): the app's launch intent, installing an update APK and restarting.
package com.kevincheng.appextensions

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Process
import androidx.core.content.FileProvider
import java.io.File

class App {
    companion object {
        /** The launcher intent of this package, as a new task. */
        fun getLaunchIntent(): Intent {
            val context = applicationContext
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
            return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }

        /**
         * Hands the APK to the system package installer, as a content URI of the app's
         * FileProvider ("<package>.fileprovider"): the installer takes no file URI from an app
         * that targets API 24 or later.
         */
        fun update(apk: File) {
            val context = applicationContext
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileProvider.getUriForFile(context, context.packageName + ".fileprovider", apk), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(intent)
        }

        /** Schedules the launch intent half a second ahead, then ends this process. */
        fun restart() {
            val context = applicationContext
            val pendingIntent = PendingIntent.getActivity(context, 0, getLaunchIntent(), PendingIntent.FLAG_CANCEL_CURRENT)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pendingIntent)
            Process.killProcess(Process.myPid())
        }
    }
}
