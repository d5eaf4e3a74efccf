package com.fenletor.common.log

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.orhanobut.logger.LogStrategy
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Hands each formatted line to the handler, whose thread appends it to the day's log file.
 */
class CustomDiskLogStrategy(private val handler: Handler) : LogStrategy {

    override fun log(priority: Int, tag: String?, message: String) {
        handler.sendMessage(handler.obtainMessage(priority, message))
    }

    /**
     * Appends to <folder>/<yyyyMMdd>/<fileNamePrefix>_<yyyyMMdd>_<n>.csv, starting at n = 0 and
     * moving to the next n once a file has reached maxFileSize bytes.
     */
    class WriteHandler(
        looper: Looper,
        private val folder: String,
        private val fileNamePrefix: String,
        private val maxFileSize: Int
    ) : Handler(looper) {

        override fun handleMessage(msg: Message) {
            val content = msg.obj as String
            try {
                FileWriter(getLogFile(), true).use { it.append(content) }
            } catch (e: IOException) {
                // The line is lost; logging the failure would come back here.
            }
        }

        private fun getLogFile(): File {
            val date = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
            val dayFolder = File(folder, date)
            if (!dayFolder.exists()) {
                dayFolder.mkdirs()
            }

            var fileCounter = 0
            var file = File(dayFolder, String.format("%s_%s_%d.csv", fileNamePrefix, date, fileCounter))
            while (file.exists() && file.length() >= maxFileSize) {
                fileCounter++
                file = File(dayFolder, String.format("%s_%s_%d.csv", fileNamePrefix, date, fileCounter))
            }
            return file
        }
    }
}
