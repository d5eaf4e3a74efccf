/*
 * Exposes, as LiveData, a capped newest-first list of log messages and a list of print-job records
 * derived from them. reinitialize replaces both lists from a full log list, while addMessageLog
 * prepends one message and folds it into the existing records. filterPrintJobs splits each CSV log
 * line, keeps lines logged from PrinterInstance.kt whose message starts with a Token@ marker, and
 * creates or updates that token's record with status and timestamps. Elapsed time is filled once a
 * job reports success with both timestamps known.
 */
package com.fenletor.common.log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProviders
import androidx.fragment.app.FragmentActivity
import android.util.Log
import com.fenletor.common.printer.PrinterInstance
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Locale

class WaiterViewModel : ViewModel() {

    companion object {
        val MESSAGE_LOGS_LIMIT_SIZE = 300
        val PRINT_JOBS_LIMIT_SIZE = 100

        /**
         * Scoped to the activity, so its fragments get the same instance.
         */
        fun create(activity: FragmentActivity): WaiterViewModel {
            return ViewModelProviders.of(activity).get(WaiterViewModel::class.java)
        }
    }

    private val _printJobsRecord = MutableLiveData<ArrayList<PrintJobRecord>>()
    private val _messageLogs = MutableLiveData<ArrayList<MessageLog>>()

    /**
     * Both lists start non-null, which the !! reads in addMessageLog and filterPrintJobs rely on.
     */
    init {
        _printJobsRecord.value = arrayListOf()
        _messageLogs.value = arrayListOf()
    }

    fun reinitialize(value: ArrayList<MessageLog>) {
        var messages = ArrayList<MessageLog>()
        messages.addAll(value)

        // Over the cap only the first 300 entries are kept, e.g. 450 in gives entries 0 to 299.
        if (messages.size > MESSAGE_LOGS_LIMIT_SIZE) {
            messages.clear()
            val messagesWithoutLimit = value.subList(0, MESSAGE_LOGS_LIMIT_SIZE)
            messagesWithoutLimit.forEach {
                messages.add(it)
            }
        }
        _messageLogs.value = messages
        // Reversed so the oldest line is handled first and newer jobs end up in front; jobs come
        // from the full list, not the capped one.
        val printJobs = filterPrintJobs(value.reversed(), arrayListOf())
        _printJobsRecord.value = printJobs
    }

    val messageLogs: LiveData<ArrayList<MessageLog>>
        get() = _messageLogs
    fun addMessageLog(messageLog: MessageLog) {
        var messages = _messageLogs.value!!
        // At the cap the last entry is dropped before the new one goes to the front, so the size
        // stays at 300.
        if (messages.size == MESSAGE_LOGS_LIMIT_SIZE) {
            messages.removeAt(MESSAGE_LOGS_LIMIT_SIZE - 1)
        }
        messages.add(0, messageLog)
        _messageLogs.value = messages

        // also listen for print job
        val printJobList = Arrays.asList(messageLog)
        val printJobs = filterPrintJobs(printJobList, _printJobsRecord.value!!)
        _printJobsRecord.value = printJobs
    }

    val printJobList: LiveData<ArrayList<PrintJobRecord>>
        get() = _printJobsRecord

    private fun filterPrintJobs(logs: List<MessageLog>, existsPrintJobRecords: ArrayList<PrintJobRecord>): ArrayList<PrintJobRecord> {
        for (log in logs) {
            // Filter print jobs
            val columns = log.message.split(CustomCsvFormatStrategy.SEPARATOR)
            // The caller column looks like "[PrinterInstance.kt:42]"; brackets are stripped and
            // the text before the colon kept.
            val callerColumn = columns[4]
            val caller = callerColumn
                .replace("[\\[\\]]".toRegex(), "")
                .split(":")[0]

            if (caller != "PrinterInstance.kt") {
                continue
            }

            val msgColumn = columns[6]
            // The message column splits into the token marker first and the status second.
            val msgInfos = msgColumn.split(" | ")

            val token = msgInfos[0]
            // Matches only "Token@" followed by word characters and nothing else.
            val isTokenMessage = "^Token@[\\w]{0,}".toRegex().matches(token)
            if (!isTokenMessage) {
                continue
            }

            val timestamp = columns[1]
            val normalizedToken = msgInfos[0].replace("Token@".toRegex(), "")
            val status = msgInfos[1]

            // Find and update existed PrintJobRecord
            var printJobRecord = PrintJobRecord(normalizedToken)

            // Token-only equality lets this fresh record find an existing one with the same token.
            var index = existsPrintJobRecords.indexOf(printJobRecord)
            if (index == -1) {
                // A new job at the 100-record cap drops the last record first.
                if (existsPrintJobRecords.size == PRINT_JOBS_LIMIT_SIZE) {
                    existsPrintJobRecords.removeAt(PRINT_JOBS_LIMIT_SIZE - 1)
                }
                existsPrintJobRecords.add(0, printJobRecord)
            } else {
                printJobRecord = existsPrintJobRecords[index]
            }
            printJobRecord.status = status

            // A Created status sets createdTime; any other status updates lastUpdatedTime.
            if (status == PrinterInstance.PrintJobStatus.Created().toString()) {
                printJobRecord.createdTime = timestamp
            } else {
                printJobRecord.lastUpdatedTime = timestamp
            }

            if (status == PrinterInstance.PrintJobStatus.PrintSuccessful().toString() && printJobRecord.createdTime != null && printJobRecord.lastUpdatedTime != null) {
                val startTime = printJobRecord.createdTime!!
                val endTime = printJobRecord.lastUpdatedTime!!
                printJobRecord.elapsedTime = formatElapsedTime(startTime, endTime)
            }
            // Reflects only the latest line's level, so a later non-error line clears an earlier
            // error.
            printJobRecord.hasError = log.level == Log.ERROR
        }
        return existsPrintJobRecords
    }

    private fun formatElapsedTime(startTime: String, endTime: String): String {
        val simpleDateFormat = SimpleDateFormat(CustomCsvFormatStrategy.DATE_FORMAT, Locale.getDefault())
        val date1 = simpleDateFormat.parse(startTime)
        val date2 = simpleDateFormat.parse(endTime)

        val difference = (date2.time - date1.time)
        // E.g. a difference of 3,725,000 ms gives 1 hour, 2 minutes and 5 seconds, formatted
        // "01:02:05".
        val hour = difference / (60 * 60 * 1000)
        val min = difference / (60 * 1000) % 60
        val sec = difference / 1000 % 60
        return String.format("%02d:%02d:%02d", hour, min, sec)
    }
}
