/*
 * Each print request reports Created on the caller's thread and then hands the work to the shared
 * worker. On the worker, print decodes the Base64 JPEG and reads the printer brand, target and
 * on/off switch from ConfigManager's preferences. It then drives a Sunmi built-in printer, an
 * Epson ePOS2 Printer or a StarIO port, and turns the outcome into a single PrintJobStatus. Sunmi
 * and Epson jobs wait up to RESULT_TIMEOUT_SECONDS for the printer's callback, so a printer that
 * does not answer holds up every job queued behind it.
 */
package com.fenletor.common.printer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.util.Base64
import com.epson.epos2.Epos2CallbackCode
import com.epson.epos2.Epos2Exception
import com.epson.epos2.printer.Printer
import com.epson.epos2.printer.PrinterStatusInfo
import com.fenletor.common.GoQueueApplication
import com.fenletor.usher.R
import com.fenletor.usher.common.ConfigManager
import com.fenletor.usher.printer.RandomEventId
import com.fenletor.usher.printer.sunmi.SunmiPrinterICallbackListener
import com.fenletor.usher.printer.sunmi.SunmiPrinterInstance
import com.orhanobut.logger.Logger
import com.starmicronics.stario.StarIOPort
import com.starmicronics.stario.StarIOPortException
import com.starmicronics.stario.StarPrinterStatus
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Prints images on the printer that the settings name (a Sunmi handheld prints on its own
 * printer). Jobs run one after another on a single worker thread; each status change is logged as
 * "Token@<id> | <status>" (the waiter screen reads these lines from this file) and reported to the
 * job's listener.
 */
class PrinterInstance private constructor() {

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so every caller gets the same instance and
         * therefore the same worker thread.
         */
        val shared: PrinterInstance by lazy { PrinterInstance() }

        // How long a printer may take to report the result of a sent job.
        private const val RESULT_TIMEOUT_SECONDS = 60L
        /**
         * Passed to StarIOPort.getPort as its timeout, in milliseconds.
         */
        private const val STAR_PORT_TIMEOUT_MILLIS = 10000
        /**
         * Used only when the caller supplies no id, as the argument to RandomEventId.
         */
        private const val JOB_ID_LENGTH = 16
    }

    /**
     * Both forms are called for every status; implement the one you need.
     */
    interface PrintJobListener {
        /**
         * Both methods have empty default bodies. Job.report calls the two, one after the other,
         * on whichever thread does the reporting.
         */
        fun onStatusChanged(id: String, status: PrintJobStatus) {}
        fun onStatusChanged(printJob: PrintJob) {}
    }

    /**
     * A snapshot pairing a job id with one status, built anew for each report.
     */
    class PrintJob(val id: String, val status: PrintJobStatus)

    /**
     * Statuses equal each other by type (an Error also by its error), and toString is the type
     * name, so a status can be compared with a new instance and read back from a log line.
     */
    sealed class PrintJobStatus {
        /**
         * Created and PrintSuccessful are classes, so each report makes a new instance. The
         * class-based equals below still makes two instances compare equal.
         */
        class Created : PrintJobStatus()
        class PrintSuccessful : PrintJobStatus()
        object PaperNearEnd : PrintJobStatus()
        class Error(val error: PrinterError) : PrintJobStatus() {
            /**
             * For example, a job with id abc whose Epson printer is offline is logged as
             * "Token@abc | Error(EpsonPrinter.Offline)".
             */
            override fun toString(): String = "Error($error)"
            /**
             * The PrinterError subtypes are objects, so comparing the errors here amounts to an
             * identity check.
             */
            override fun equals(other: Any?): Boolean = other is Error && other.error == error
            override fun hashCode(): Int = error.hashCode()
        }

        override fun toString(): String = javaClass.simpleName
        /**
         * For example, Created() == Created() is true, while Created() == PrintSuccessful() is
         * false.
         */
        override fun equals(other: Any?): Boolean = other != null && other.javaClass == javaClass
        override fun hashCode(): Int = javaClass.hashCode()
    }

    /**
     * code is what the server's printer status holds for the error (0 means normal).
     */
    sealed class PrinterError(val code: Int) {
        /**
         * Reported by the status objects of this file, but nothing here ever constructs an Error
         * with it.
         */
        object PaperNearEnd : PrinterError(2000)

        sealed class EpsonPrinter(code: Int) : PrinterError(code) {
            object NoResponse : EpsonPrinter(2001)
            object CoverIsOpen : EpsonPrinter(2002)
            object OutOfPaper : EpsonPrinter(2003)
            object Offline : EpsonPrinter(2004)
        }

        sealed class StarMicronicsPrinter(code: Int) : PrinterError(code) {
            object CoverIsOpen : StarMicronicsPrinter(3001)
            object OutOfPaper : StarMicronicsPrinter(3002)
            object Offline : StarMicronicsPrinter(3003)
            object AutoCutterError : StarMicronicsPrinter(3004)
            object OverTemperature : StarMicronicsPrinter(3005)
        }

        // e.g. "EpsonPrinter.Offline"
        override fun toString(): String = javaClass.name.substringAfter("PrinterError$").replace('$', '.')
    }

    /**
     * id is fixed for the job's lifetime, and report may be called several times: Created, then
     * perhaps PaperNearEnd, then the final result.
     */
    private class Job(val id: String, val listener: PrintJobListener?) {
        fun report(status: PrintJobStatus) {
            // For example, "Token@abc | PrintSuccessful".
            val message = "Token@$id | $status"
            when (status) {
                is PrintJobStatus.Error -> Logger.e(message)
                is PrintJobStatus.PaperNearEnd -> Logger.w(message)
                else -> Logger.i(message)
            }
            // Created reaches the listener on the caller's thread; every later status arrives on
            // the "PrinterInstance" worker thread.
            listener?.onStatusChanged(id, status)
            listener?.onStatusChanged(PrintJob(id, status))
        }
    }

    /**
     * The thread factory names the single worker thread "PrinterInstance", which makes it easy to
     * pick out in thread dumps.
     */
    private val mWorker: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "PrinterInstance") }

    /**
     * Queues the Base64 JPEG for printing and returns the job id (the given id, or a new one).
     */
    fun printImageWithBase64(id: String?, base64Jpeg: String, listener: PrintJobListener?): String {
        val job = Job(id ?: RandomEventId(JOB_ID_LENGTH).getId(), listener)
        // Created is reported synchronously, before the work is queued, so it always precedes the
        // statuses the worker reports for this job.
        job.report(PrintJobStatus.Created())
        // execute returns at once. The final status is reported later, when the worker reaches
        // this job.
        mWorker.execute { job.report(print(job, base64Jpeg)) }
        return job.id
    }

    private fun print(job: Job, base64Jpeg: String): PrintJobStatus {
        val context = GoQueueApplication.appContext
        val pref = ConfigManager.getInstance(context).configPref
        // Only an exact match with the Star value chooses Star; a missing or different preference
        // falls to Epson.
        val isStar = pref.getString(context.getString(R.string.pref_printer_brand), "") == context.getString(R.string.printer_brand_star_value)
        // This brand-specific error stands for failures that never reach a printer: bad image
        // data, printing switched off, no target, or an unexpected exception.
        val noResponse = if (isStar) PrinterError.StarMicronicsPrinter.Offline else PrinterError.EpsonPrinter.NoResponse

        val bytes = try {
            // Base64.decode throws IllegalArgumentException on malformed input.
            Base64.decode(base64Jpeg, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            Logger.w("Print job ${job.id}: cannot be decoded as an image")
            return PrintJobStatus.Error(noResponse)
        }
        // decodeByteArray returns null when the bytes are not an image it can decode.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: run {
            Logger.w("Print job ${job.id}: cannot be decoded as an image")
            return PrintJobStatus.Error(noResponse)
        }

        try {
            // The Sunmi check comes before the switch and target checks, so a Sunmi device prints
            // even when printing is turned off or no target is set.
            if (Build.MANUFACTURER.equals("SUNMI", ignoreCase = true)) {
                return printWithSunmi(bitmap)
            }

            val target = pref.getString(context.getString(R.string.pref_printer_target), "") ?: ""
            if (!pref.getBoolean(context.getString(R.string.pref_use_printer), false) || target.isEmpty()) {
                return PrintJobStatus.Error(noResponse)
            }
            return if (isStar) printWithStar(job, target, bitmap) else printWithEpson(job, target, bitmap)
        } catch (e: Exception) {
            Logger.e(e, "Print job ${job.id}: cannot be printed")
            return PrintJobStatus.Error(noResponse)
        }
    }

    private fun printWithSunmi(bitmap: Bitmap): PrintJobStatus {
        val sunmi = SunmiPrinterInstance.shared
        val latch = CountDownLatch(1)
        // The callback thread writes printed. latch.countDown paired with await makes that write
        // visible here, and after a timeout printed stays false.
        var printed = false
        sunmi.enterPrinterBuffer()
        sunmi.printBitmap(bitmap, object : SunmiPrinterICallbackListener {
            override fun onPrintResult(result: Int) {
                printed = result == 1
                latch.countDown()
            }
        })
        sunmi.exitPrinterBuffer()
        latch.await(RESULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        // A Sunmi failure or timeout is reported as EpsonPrinter.NoResponse whatever brand the
        // settings name.
        return if (printed) PrintJobStatus.PrintSuccessful() else PrintJobStatus.Error(PrinterError.EpsonPrinter.NoResponse)
    }

    private fun printWithEpson(job: Job, target: String, bitmap: Bitmap): PrintJobStatus {
        val latch = CountDownLatch(1)
        // This stays the result if the receive callback does not fire within
        // RESULT_TIMEOUT_SECONDS.
        var result: PrintJobStatus = PrintJobStatus.Error(PrinterError.EpsonPrinter.NoResponse)
        // Same printer series and language as usher/printer/PrinterInstance.
        val printer = Printer(8, 0, GoQueueApplication.appContext)
        printer.setReceiveEventListener { _, code, status, _ ->
            result = if (code == Epos2CallbackCode.CODE_SUCCESS) PrintJobStatus.PrintSuccessful() else PrintJobStatus.Error(epsonError(status))
            latch.countDown()
        }
        try {
            // The commands are only buffered here; nothing reaches the printer until sendData runs
            // after connect.
            printer.addTextAlign(Printer.ALIGN_CENTER)
            printer.addImage(bitmap, 0, 0, bitmap.width, bitmap.height, 1, 0, 0, Printer.PARAM_DEFAULT.toDouble(), 2)
            printer.addCut(1)
            printer.connect(target, Printer.PARAM_DEFAULT)
            try {
                val status = printer.status
                // If the connection is not up, the job fails as NoResponse. If the printer is
                // offline, epsonError names the cause. Paper near its end is only reported, and
                // printing goes on.
                if (status.connection != Printer.TRUE) return PrintJobStatus.Error(PrinterError.EpsonPrinter.NoResponse)
                if (status.online != Printer.TRUE) return PrintJobStatus.Error(epsonError(status))
                if (status.paper == Printer.PAPER_NEAR_END) job.report(PrintJobStatus.PaperNearEnd)

                printer.beginTransaction()
                printer.sendData(Printer.PARAM_DEFAULT)
                // The wait ends when the receive callback fires or the timeout passes; in the
                // second case result is still NoResponse.
                latch.await(RESULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                printer.endTransaction()
            } finally {
                // Runs on every exit after a successful connect, including the early status
                // returns.
                printer.disconnect()
            }
        } catch (e: Epos2Exception) {
            Logger.e(e, "Print job ${job.id}: Epson error ${e.errorStatus}")
            return PrintJobStatus.Error(PrinterError.EpsonPrinter.NoResponse)
        } finally {
            // Runs on every path, so the buffered commands and this job's listener are dropped
            // even after an exception.
            printer.clearCommandBuffer()
            printer.setReceiveEventListener(null)
        }
        return result
    }

    /**
     * The first matching branch wins. For example, a connected printer with its cover open and no
     * paper gives CoverIsOpen.
     */
    private fun epsonError(status: PrinterStatusInfo?): PrinterError = when {
        status == null || status.connection != Printer.TRUE -> PrinterError.EpsonPrinter.NoResponse
        status.coverOpen == Printer.TRUE -> PrinterError.EpsonPrinter.CoverIsOpen
        status.paper == Printer.PAPER_EMPTY -> PrinterError.EpsonPrinter.OutOfPaper
        else -> PrinterError.EpsonPrinter.Offline
    }

    private fun printWithStar(job: Job, target: String, bitmap: Bitmap): PrintJobStatus {
        val port = try {
            // If the port cannot be opened, the job fails as Offline, and there is no port to
            // release.
            StarIOPort.getPort(target, "", STAR_PORT_TIMEOUT_MILLIS, GoQueueApplication.appContext)
        } catch (e: StarIOPortException) {
            Logger.e(e, "Print job ${job.id}: Star port cannot be opened")
            return PrintJobStatus.Error(PrinterError.StarMicronicsPrinter.Offline)
        }
        try {
            // Status is checked before anything is written, so a printer already in error receives
            // no data.
            val before = port.beginCheckedBlock()
            starError(before)?.let { return PrintJobStatus.Error(it) }
            if (before.receiptPaperNearEmptyInner) job.report(PrintJobStatus.PaperNearEnd)

            val commands = starRasterCommands(bitmap)
            port.writePort(commands, 0, commands.size)

            // The status checked after writing can still turn the job into an error even though
            // the data has been sent.
            val after = port.endCheckedBlock()
            starError(after)?.let { return PrintJobStatus.Error(it) }
            return PrintJobStatus.PrintSuccessful()
        } catch (e: StarIOPortException) {
            Logger.e(e, "Print job ${job.id}: Star error")
            return PrintJobStatus.Error(PrinterError.StarMicronicsPrinter.Offline)
        } finally {
            try {
                StarIOPort.releasePort(port)
            } catch (e: StarIOPortException) {
                Logger.e(e, "throwable")
            }
        }
    }

    /**
     * The first true flag wins, so a printer with its cover open and no paper reports CoverIsOpen.
     */
    private fun starError(status: StarPrinterStatus): PrinterError? = when {
        status.coverOpen -> PrinterError.StarMicronicsPrinter.CoverIsOpen
        status.receiptPaperEmpty -> PrinterError.StarMicronicsPrinter.OutOfPaper
        status.cutterError -> PrinterError.StarMicronicsPrinter.AutoCutterError
        status.overTemp -> PrinterError.StarMicronicsPrinter.OverTemperature
        status.offline -> PrinterError.StarMicronicsPrinter.Offline
        else -> null
    }

    /**
     * Star raster mode: ESC * r A enters raster mode, each dot row is "b n1 n2" followed by
     * n1 + n2 * 256 bytes (8 dots a byte, left dot in the high bit, 1 = black), and ESC * r B
     * quits raster mode, which ends the page.
     */
    private fun starRasterCommands(bitmap: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x1b, 0x2a, 0x72, 0x41))
        val width = bitmap.width
        // Rounds up to whole bytes: a width of 384 gives 48, and a width of 10 gives 2, the last 6
        // bits padding white.
        val rowBytes = (width + 7) / 8
        val pixels = IntArray(width)
        for (y in 0 until bitmap.height) {
            bitmap.getPixels(pixels, 0, width, 0, y, width, 1)
            val row = ByteArray(rowBytes)
            for (x in 0 until width) {
                val pixel = pixels[x]
                // Integer luminance with weights 299/587/114 per mille. Pure red (255,0,0) gives
                // 76, which prints black; pure green gives 149, which stays white.
                val luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000
                // Pixels with alpha below 128 count as background and stay white, whatever their
                // colour.
                if (Color.alpha(pixel) >= 128 && luminance < 128) {
                    // For example, x = 10 sets byte 1, bit 0x80 ushr 2 = 0x20.
                    row[x / 8] = (row[x / 8].toInt() or (0x80 ushr (x % 8))).toByte()
                }
            }
            out.write('b'.code)
            // n1 is the low byte and n2 the high byte of the row length. For example, 48 gives n1
            // 48 and n2 0, and 300 gives n1 44 and n2 1.
            out.write(rowBytes and 0xff)
            out.write(rowBytes shr 8)
            out.write(row)
        }
        out.write(byteArrayOf(0x1b, 0x2a, 0x72, 0x42))
        return out.toByteArray()
    }
}
