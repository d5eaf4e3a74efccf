/*
 * Sets up logging when the process starts and relaunches the app after an uncaught crash. onCreate
 * stores the application context, adds a logcat adapter plus a CSV disk adapter whose writes run
 * on a dedicated HandlerThread, and installs itself as the default uncaught-exception handler.
 * rebuildLogger drops the adapters and that thread, then repeats the setup. On a crash the handler
 * logs the throwable, waits for queued disk writes, schedules the package's launch intent two
 * seconds later and exits the process.
 */
package com.fenletor.common

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.support.multidex.MultiDex
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.DiskLogAdapter
import com.orhanobut.logger.Logger
import com.fenletor.common.log.CustomCsvFormatStrategy
import com.fenletor.common.log.CustomDiskLogStrategy
import com.fenletor.common.network.WifiScanReceiver
import com.fenletor.usher.common.ConfigManager
import java.util.concurrent.CountDownLatch

class GoQueueApplication : Application(), Thread.UncaughtExceptionHandler {

    private val _uncaughtExceptionHandler : Thread.UncaughtExceptionHandler? =
        Thread.getDefaultUncaughtExceptionHandler()

    companion object {
        @JvmStatic
        lateinit var appContext : Context

        /** Thread that runs the current disk log adapter's writes, if one is registered. */
        private var loggerThread: HandlerThread? = null

        @JvmStatic
        private fun configLogger() {
            val prefix: String = ConfigManager.getLogFileNamePrefix()
            // An empty prefix skips all setup, so no adapter is added, not even logcat, and no
            // thread is started.
            if (prefix.isEmpty()) {
                return
            }

            Logger.addLogAdapter(AndroidLogAdapter())

            val logsDirectory: String = ConfigManager.LOCAL_LOGS_DIR
            val handlerThread = HandlerThread("AndroidFileLogger.$logsDirectory")
            handlerThread.start()
            // Kept so rebuildLogger can quit this thread and the crash handler can wait on its
            // queue.
            loggerThread = handlerThread
            val diskStrategy = CustomDiskLogStrategy(
                CustomDiskLogStrategy.WriteHandler(
                    handlerThread.looper,
                    logsDirectory,
                    prefix,
                    1024 * 1024 // 1MB
                )
            )
            val csvStrategy = CustomCsvFormatStrategy.newBuilder().logStrategy(diskStrategy).build()
            Logger.addLogAdapter(DiskLogAdapter(csvStrategy))
        }

        @JvmStatic
        fun rebuildLogger() {
            // Adapters are cleared before the thread quits so new log calls stop queuing on it;
            // quitSafely still lets the messages already due run.
            Logger.clearLogAdapters()
            loggerThread?.quitSafely()
            loggerThread = null
            GoQueueApplication.configLogger()
        }
    }

    /**
     * The process's one WifiScanReceiver, started by LaunchActivity once Wi-Fi is set up.
     */
    var wifiScanReceiver: WifiScanReceiver? = null

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // ART on API 21 and later loads multiple dex files natively, so MultiDex is only needed
        // below it.
        if (Build.VERSION.SDK_INT < 21) {
            MultiDex.install(this)
        }
    }

    override fun onCreate() {
        super.onCreate()

        appContext = this.applicationContext
        GoQueueApplication.configLogger()

        // Installed after configLogger so a crash can already be written to disk.
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(t: Thread?, e: Throwable?) {
        Logger.e(e, "CRASH LOG")
        // Wait until the disk thread has handled the writes queued before this point.
        val thread = loggerThread
        // Skipped on the logger thread itself, because waiting there for its own queue would never
        // finish.
        if (thread != null && thread !== Thread.currentThread()) {
            val drained = CountDownLatch(1)
            // post returns false once the looper is quitting, and then there is nothing to wait
            // for.
            if (Handler(thread.looper).post { drained.countDown() }) drained.await()
        }

        var context = appContext
        var intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        var pendingIntent = PendingIntent.getActivity(context, 0, intent, 1)

        var manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Relaunch is scheduled in wall-clock time, 2000 ms after now, before the process exits
        // below.
        manager.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, pendingIntent)

        System.exit(2)
    }
}
