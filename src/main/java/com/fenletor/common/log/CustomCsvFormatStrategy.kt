/*
 * Formats each Logger call into one comma-separated record. The record plus a trailing NEW_LINE
 * goes to the LogStrategy given to the Builder, and the same record without it, along with the raw
 * priority, is sent as a local broadcast. Instances come only from
 * newBuilder().logStrategy(...).build(). The broadcast reads GoQueueApplication.appContext, so
 * that must be assigned before the first call to log.
 */
package com.fenletor.common.log

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.orhanobut.logger.FormatStrategy
import com.orhanobut.logger.LogStrategy
import com.orhanobut.logger.Logger
import com.fenletor.common.GoQueueApplication
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes one line per log call to the given LogStrategy and broadcasts the same line locally for
 * the waiter screen. Columns, split by SEPARATOR:
 * 0 time in ms, 1 date in DATE_FORMAT, 2 level string, 3 tag, 4 "[File.kt:line]" of the caller,
 * 5 the caller's method, 6 the message with its new lines replaced by NEW_LINE_REPLACEMENT.
 */
class CustomCsvFormatStrategy private constructor(builder: Builder) : FormatStrategy {

    companion object {
        const val SEPARATOR = ","
        const val DATE_FORMAT = "yyyy.MM.dd HH:mm:ss.SSS"
        const val NEW_LINE = "\n"
        const val NEW_LINE_REPLACEMENT = " <br> "

        const val BROADCAST_EVENT_NAME = "com.fenletor.common.log.NEW_LOG_LINE"
        const val BROADCAST_MESSAGE_KEY = "message"
        const val BROADCAST_LOG_LEVEL_KEY = "level"

        const val LOGGER_VERBOSE_STRING = "VERBOSE"
        const val LOGGER_DEBUG_STRING = "DEBUG"
        const val LOGGER_INFO_STRING = "INFO"
        const val LOGGER_WARN_STRING = "WARN"
        const val LOGGER_ERROR_STRING = "ERROR"
        const val LOGGER_ASSERT_STRING = "ASSERT"

        private const val LOGGER_PACKAGE = "com.orhanobut.logger."

        fun newBuilder(): Builder {
            return Builder()
        }
    }

    /**
     * If build() is called without logStrategy(...) first, the !! here throws
     * NullPointerException, so construction fails.
     */
    private val logStrategy: LogStrategy = builder.logStrategy!!
    private val dateFormat = SimpleDateFormat(DATE_FORMAT, Locale.getDefault())

    override fun log(priority: Int, tag: String?, message: String) {
        val date = Date()
        // The caller is the first frame after the logger library's own frames.
        val stackTrace = Thread.currentThread().stackTrace
        // indexOfLast finds the deepest frame of the logger library, and +1 steps out to the code
        // that called Logger. For example, if frames 3 to 6 belong to the library, frame 7 is the
        // caller. If no frame matches, the index is -1 and frame 0 is taken.
        val caller = stackTrace[stackTrace.indexOfLast { it.className.startsWith(LOGGER_PACKAGE) } + 1]

        // New lines in the message are swapped for NEW_LINE_REPLACEMENT so that every record stays
        // on a single line of the file.
        val line = StringBuilder()
                .append(date.time).append(SEPARATOR)
                .append(dateFormat.format(date)).append(SEPARATOR)
                .append(levelString(priority)).append(SEPARATOR)
                .append(tag.orEmpty()).append(SEPARATOR)
                .append("[").append(caller.fileName).append(":").append(caller.lineNumber).append("]").append(SEPARATOR)
                .append(caller.methodName).append(SEPARATOR)
                .append(message.replace(NEW_LINE, NEW_LINE_REPLACEMENT))
                .toString()

        // Only the copy sent to the LogStrategy ends in NEW_LINE; the broadcast carries the bare
        // record.
        logStrategy.log(priority, tag, line + NEW_LINE)

        val intent = Intent(BROADCAST_EVENT_NAME)
        intent.putExtra(BROADCAST_MESSAGE_KEY, line)
        intent.putExtra(BROADCAST_LOG_LEVEL_KEY, priority)
        // GoQueueApplication.onCreate sets appContext before configLogger registers this strategy,
        // so broadcasts from normal logging find it set.
        LocalBroadcastManager.getInstance(GoQueueApplication.appContext).sendBroadcast(intent)
    }

    private fun levelString(priority: Int): String {
        // A priority outside Logger's six level constants is written as "UNKNOWN".
        return when (priority) {
            Logger.VERBOSE -> LOGGER_VERBOSE_STRING
            Logger.DEBUG -> LOGGER_DEBUG_STRING
            Logger.INFO -> LOGGER_INFO_STRING
            Logger.WARN -> LOGGER_WARN_STRING
            Logger.ERROR -> LOGGER_ERROR_STRING
            Logger.ASSERT -> LOGGER_ASSERT_STRING
            else -> "UNKNOWN"
        }
    }

    class Builder {
        var logStrategy: LogStrategy? = null

        fun logStrategy(logStrategy: LogStrategy): Builder {
            this.logStrategy = logStrategy
            return this
        }

        fun build(): CustomCsvFormatStrategy {
            return CustomCsvFormatStrategy(this)
        }
    }
}
