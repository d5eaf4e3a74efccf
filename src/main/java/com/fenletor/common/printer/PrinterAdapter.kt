/*
 * Renders a queue ticket as a bitmap and sends it to the printer as a base64 JPEG. printTicket
 * asks createBitmap for an image. createBitmap picks one of three layouts from
 * QueueCustomization.ticketVersion and then rotates the result 180 degrees. Each layout draws
 * top-down on a white canvas, taking sizes and texts from QueueCustomization and shop details from
 * QueueConfig. Two layouts draw on a tall scratch bitmap, track the next free y position and crop
 * to it; the third draws on a bitmap whose height createBitmap chooses and returns it whole.
 * Scratch and source bitmaps are recycled once a derived bitmap exists, so they must not be
 * touched after that point.
 */
package com.fenletor.common.printer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.util.Base64

import com.fenletor.usher.common.ConfigManager
import com.fenletor.usher.common.QueueConfig
import com.fenletor.usher.common.QueueCustomization
import com.fenletor.usher.queue.Ticket
import com.fenletor.usher.queue.TicketGroup

import java.io.ByteArrayOutputStream

import kotlin.math.roundToInt

/**
 * Holds no mutable state. All ticket data comes from the arguments and from the config singletons,
 * which are read again on each call.
 */
class PrinterAdapter {

    companion object {
        /**
         * Created on first access. Kotlin's default lazy is synchronized, so concurrent first
         * calls still share one instance.
         */
        val shared: PrinterAdapter by lazy { PrinterAdapter() }
    }

    /**
     * Height of the scratch canvas for the two cropping layouts. Their content has to end above
     * it, because cropping to a taller height makes Bitmap.createBitmap throw.
     */
    private val mBlankBitmapHeight = 4320

    /**
     * Returns whatever job id printImageWithBase64 gives back, and passes id and callback through
     * unchanged. The image is encoded as JPEG at quality 100, then as Base64.DEFAULT, which wraps
     * the output with line breaks.
     */
    fun printTicket(id: String?, ticket: Ticket, callback: PrinterInstance.PrintJobListener?): String {
        val bitmap = this.createBitmap(ticket)
        val outputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
        val byteArray = outputStream.toByteArray()
        val base64 = Base64.encodeToString(byteArray, Base64.DEFAULT)
        // Recycled only after compress, which still needs the pixels; from here on only the
        // encoded string is used.
        bitmap.recycle()

        val printerJobId = PrinterInstance.shared.printImageWithBase64(id, base64, callback)
        return printerJobId
    }

    private fun createBitmap(ticket: Ticket): Bitmap {
        val customization = QueueCustomization.getInstance()
        // 384 * 1.5 truncates to 576 px, the width every layout draws at.
        val ticketWidth = (384 * 1.5).toInt() // Paper size * 1.5

        var receiptBitmap: Bitmap = when (customization.ticketVersion) {
            "aia" -> this.aiaReceipt(ticket, ticketWidth, 1.0f)
            "chubb" -> {
                val minHeight = customization.ticketHeight
                // The height grows by ticketAlertHeight when the party size reaches paxWarning,
                // the same test the layout uses to draw the alert, so those lines get room. For
                // example, paxWarning "6" with numOfPeople "6" picks the taller height. Both toInt
                // calls throw on non-numeric strings.
                val numOfPeople = ticket.numOfPeople.toInt()
                val qConfig = QueueConfig.getInstance()
                val paxWarning = qConfig.paxWarning.toInt()
                val ticketHeight = if (numOfPeople >= paxWarning) minHeight + customization.ticketAlertHeight else minHeight
                this.chubbReceipt(ticket, ticketWidth, ticketHeight)
            }
            else -> this.defaultReceipt(ticket, ticketWidth, 1.0f)
        }

        // Flip
        val matrix = Matrix()
        // Rotating about the origin would move the content off-canvas, but createBitmap shifts the
        // mapped bounds back to the origin. The output therefore keeps the same size with the
        // content upside down; filtering is on, and the unrotated source is recycled right after.
        matrix.postRotate(180f)
        val flipBitmap = Bitmap.createBitmap(receiptBitmap, 0, 0, receiptBitmap.width, receiptBitmap.height, matrix, true)
        receiptBitmap.recycle()

        return flipBitmap
    }

    /**
     * Lays out the bilingual receipt top-down: each section is drawn at currentY, and currentY
     * then advances by the section's height plus a gap. The gap is half of nextLineSpace inside a
     * group or half of nextSectionSpace between groups. All sizes are scaled by ticketRatio and
     * rounded; with ratio 1 and nextSectionSpace 25, the section gap is 12 px because div
     * truncates.
     */
    private fun defaultReceipt(ticket: Ticket, ticketWidth: Int, ticketRatio: Float): Bitmap {
        val customization = QueueCustomization.getInstance()
        val normalTextSize = (customization.normalTextSize * ticketRatio).roundToInt()
        val normalTextSizeEn = (customization.normalTextSizeEn * ticketRatio).roundToInt()
        val ticketNoFontSize = (customization.ticketNoFontSize * ticketRatio).roundToInt()
        val bigTicketNoFontSize = (customization.numberOfPeopleFontSize * ticketRatio).roundToInt()
        val nextLineSpace = (customization.nextLineSpace * ticketRatio).roundToInt()
        val nextSectionSpace = (customization.nextSectionSpace * ticketRatio).roundToInt()

        val lineSubPx = nextLineSpace.div(2).toFloat()
        val sectionSubPx = nextSectionSpace.div(2).toFloat()

        var currentY = 0f

        // Scratch canvas of fixed height, cropped to currentY at the end.
        val bitmap = Bitmap.createBitmap(ticketWidth, this.mBlankBitmapHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Draw background
        val paint = Paint()
        paint.color = Color.WHITE
        paint.style = Paint.Style.FILL
        canvas.drawRect(0f, 0f, ticketWidth.toFloat(), this.mBlankBitmapHeight.toFloat(), paint)

        // Draw items
        paint.color = Color.BLACK
        paint.strokeWidth = 1.0f
        val textPaint = TextPaint()
        textPaint.isAntiAlias = true

        // Draw logo
        val logoBitmap = BitmapFactory.decodeFile(ConfigManager.IMAGE_RECEIPT_DIR)
        if (logoBitmap != null) {
            // Centers the logo: a 400 px wide logo gets x = (576 - 400) / 2 = 88, while a wider
            // one gets a negative x and is clipped on both sides.
            val positionX = (ticketWidth.minus(logoBitmap.width)).div(2).toFloat()
            canvas.drawBitmap(logoBitmap, positionX, currentY, paint)
            currentY += logoBitmap.height.plus(sectionSubPx.roundToInt())
            logoBitmap.recycle()
        }

        // Draw ticket no
        var textBuilderLine = customization.ticketNoZh + "\n" + customization.ticketNoEn
        val ticketNoSpannable = SpannableString(textBuilderLine)
        var spanStartIndex = 0
        var spanEndIndex = customization.ticketNoZh.length
        var spanFlag = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        ticketNoSpannable.setSpan(AbsoluteSizeSpan(normalTextSize, true), spanStartIndex, spanEndIndex, spanFlag)
        spanStartIndex = customization.ticketNoZh.length + 1
        spanEndIndex = textBuilderLine.length
        ticketNoSpannable.setSpan(AbsoluteSizeSpan(normalTextSizeEn, true), spanStartIndex, spanEndIndex, spanFlag)
        // The number is drawn to the right of the labels, so the column is the wider of the two
        // label lines at their sizes. For example, widths of 150 and 120 px give 150, leaving 576
        // - 150 = 426 px for the number.
        paint.textSize = normalTextSize.toFloat()
        val ticketNoZhWidth = this.getTextWidth(customization.ticketNoZh, paint)
        paint.textSize = normalTextSizeEn.toFloat()
        val leftColumnWidth = ticketNoZhWidth.coerceAtLeast(this.getTextWidth(customization.ticketNoEn, paint))
        // Base size zero, so only the spans give the label its size.
        textPaint.textSize = 0f
        // lineSubPx is passed as spacingAdd, the extra pixels between the two label lines.
        val ticketNoLayout = StaticLayout(ticketNoSpannable, textPaint, ticketWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, lineSubPx, false)
        canvas.save()
        canvas.translate(0.0f, currentY)
        ticketNoLayout.draw(canvas)
        canvas.restore()

        // Draw ticket no. (number)
        // Test drawing text size is not too big
        val ticketAreaWidth = ticketWidth.minus(leftColumnWidth)
        var ticketItemSize = ticketNoFontSize.toFloat()
        // Shrinks the size by 1% per pass until the glyph bounds fit the area right of the labels:
        // 100, then 99, then 98.01, and so on. A fresh Paint with the default typeface is made
        // each pass, so the check inherits nothing from paint.
        while (true) {
            val testPaint = Paint()
            testPaint.typeface = Typeface.DEFAULT
            testPaint.textSize = ticketItemSize
            val testTextRect = Rect()
            testPaint.getTextBounds(ticket.fullTicketNo, 0, ticket.fullTicketNo.length, testTextRect)
            if(testTextRect.width() <= ticketAreaWidth) {
                break
            }
            ticketItemSize = (ticketItemSize.toDouble().times(0.99)).toFloat()
        }
        paint.textSize = ticketItemSize
        val ticketTextRect = this.getTextBounds(ticket.fullTicketNo, paint)
        // The baseline sits one bounds-height below currentY, so the top of the number lines up
        // with the label block.
        canvas.drawText(ticket.fullTicketNo, leftColumnWidth.toFloat(), currentY + ticketTextRect.height(), paint)
        // Advances past whichever is taller, the two-line label or the number.
        currentY += Math.max(ticketNoLayout.height, ticketTextRect.height()).plus(lineSubPx.roundToInt())

        // Draw remark
        val numOfPeople = ticket.numOfPeople
        // Every "$" in the templates becomes the party size. For example, "Party of $" with "12"
        // becomes "Party of 12"; the first "$" is at index 9, so the number spans 9 to 11.
        val textBuilderRow1 = customization.numOfPplZh.replace("$", numOfPeople)
        textBuilderLine = textBuilderRow1 + "\n" + customization.numOfPplEn.replace("$", numOfPeople)
        val remarkSpannable = SpannableString(textBuilderLine)
        val positionNoZh = customization.numOfPplZh.indexOf("$")
        val positionNoEn = customization.numOfPplEn.indexOf("$")
        // Spans are set only when the Chinese template contains a placeholder. The English offsets
        // are shifted by the first row's length plus the newline.
        if (positionNoZh != -1) {
            spanStartIndex = 0
            spanEndIndex = positionNoZh
            spanFlag = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            remarkSpannable.setSpan(AbsoluteSizeSpan(normalTextSize, true), spanStartIndex, spanEndIndex, spanFlag)
            remarkSpannable.setSpan(AbsoluteSizeSpan(bigTicketNoFontSize, true), positionNoZh, positionNoZh + numOfPeople.length, spanFlag)
            remarkSpannable.setSpan(StyleSpan(Typeface.BOLD), positionNoZh, positionNoZh + numOfPeople.length, spanFlag)
            remarkSpannable.setSpan(AbsoluteSizeSpan(normalTextSize, true), positionNoZh + numOfPeople.length, textBuilderRow1.length, spanFlag)
            remarkSpannable.setSpan(AbsoluteSizeSpan(normalTextSizeEn, true), textBuilderRow1.length + 1, textBuilderLine.length, spanFlag)
            remarkSpannable.setSpan(StyleSpan(Typeface.BOLD), textBuilderRow1.length + 1 + positionNoEn, textBuilderRow1.length + 1 + positionNoEn + numOfPeople.length, spanFlag)
        }
        textPaint.textSize = 0f
        val remarkLayout = StaticLayout(remarkSpannable, textPaint, ticketWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, lineSubPx, false)
        canvas.save()
        canvas.translate(0.0f, currentY.toFloat())
        remarkLayout.draw(canvas)
        canvas.restore()
        currentY += remarkLayout.height.plus(sectionSubPx.roundToInt())

        // Draw ticket date & time
        textPaint.textSize = normalTextSizeEn.toFloat()
        val timestampLayout = StaticLayout("${ticket.createDate} ${ticket.createTime}", textPaint, ticketWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, lineSubPx, false)
        canvas.save()
        canvas.translate(0.0f, currentY.toFloat())
        timestampLayout.draw(canvas)
        canvas.restore()
        currentY += timestampLayout.height.plus(sectionSubPx.roundToInt())

        // Reset to zero so the address block takes its sizes from its spans only.
        textPaint.textSize = 0f

        // Draw address
        val qConfig1 = QueueConfig.getInstance()
        val address = qConfig1.shopAddress + "\n" + qConfig1.shopAddressEN
        val addressSpannable = SpannableString(address)
        spanStartIndex = 0
        spanEndIndex = qConfig1.shopAddress.length
        spanFlag = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        addressSpannable.setSpan(AbsoluteSizeSpan(normalTextSize, true), spanStartIndex, spanEndIndex, spanFlag)
        addressSpannable.setSpan(AbsoluteSizeSpan(normalTextSizeEn, true), qConfig1.shopAddress.length + 1, address.length, spanFlag)
        val addressLayout = StaticLayout(addressSpannable, textPaint, ticketWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, lineSubPx, false)
        canvas.save()
        canvas.translate(0.0f, currentY.toFloat())
        addressLayout.draw(canvas)
        canvas.restore()
        currentY += addressLayout.height.plus(sectionSubPx.roundToInt())

        // Draw tel
        textPaint.textSize = normalTextSize.toFloat()
        val qConfig = QueueConfig.getInstance()
        val telLayout = StaticLayout(qConfig.shopTel, textPaint, ticketWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, lineSubPx, false)
        canvas.save()
        canvas.translate(0.0f, currentY.toFloat())
        telLayout.draw(canvas)
        canvas.restore()
        currentY += telLayout.height.plus(sectionSubPx.roundToInt())

        // Draw promotion
        val promotionBitmap = BitmapFactory.decodeFile(ConfigManager.IMAGE_PROMOTION_DIR)
        if (promotionBitmap != null) {
            val positionX = ticketWidth.minus(promotionBitmap.width).div(2)
            canvas.drawBitmap(promotionBitmap, positionX.toFloat(), currentY.toFloat(), paint)
            currentY += promotionBitmap.height.plus(sectionSubPx.roundToInt())
            promotionBitmap.recycle()
        }

        // Draw pax alert
        if (numOfPeople.toInt() >= qConfig.paxWarning.toInt()) {
            textPaint.textSize = 0f
            val textBuilderLine = customization.alertZh + "\n" + customization.alertEn
            val alertSpannable = SpannableString(textBuilderLine)
            spanStartIndex = 0
            spanEndIndex = customization.alertZh.length
            spanFlag = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            alertSpannable.setSpan(AbsoluteSizeSpan(normalTextSize, true), spanStartIndex, spanEndIndex, spanFlag)
            alertSpannable.setSpan(AbsoluteSizeSpan(normalTextSizeEn, true), customization.alertZh.length + 1, textBuilderLine.length, spanFlag)
            val alertLayout = StaticLayout(alertSpannable, textPaint, ticketWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, lineSubPx, false)
            canvas.save()
            canvas.translate(0f, currentY.toFloat())
            alertLayout.draw(canvas)
            canvas.restore()
            currentY += alertLayout.height.plus(sectionSubPx.roundToInt())
        }

        // Draw timeout alert
        textPaint.textSize = 0f
        val expiredSpannable = SpannableString(customization.expiredZh + "\n" + customization.expiredEn)
        expiredSpannable.setSpan(AbsoluteSizeSpan(normalTextSize, true), 0, customization.expiredZh.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        expiredSpannable.setSpan(AbsoluteSizeSpan(normalTextSizeEn, true), customization.expiredZh.length + 1, expiredSpannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val expiredLayout = StaticLayout(expiredSpannable, textPaint, ticketWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, lineSubPx, false)
        canvas.save()
        canvas.translate(0.0f, currentY.toFloat())
        expiredLayout.draw(canvas)
        canvas.restore()
        // No gap is added after this block; the gap comes before the footer only when a footer
        // exists, so without one the crop ends right under the expiry text.
        currentY += expiredLayout.height

        // Draw footer
        val footerBitmap = BitmapFactory.decodeFile(ConfigManager.IMAGE_RECEIPT_FOOTER_DIR)
        if (footerBitmap != null) {
            currentY += sectionSubPx.roundToInt()
            canvas.drawBitmap(footerBitmap, ((ticketWidth.minus(footerBitmap.width)).div(2)).toFloat(), currentY.toFloat(), paint)
            currentY += footerBitmap.height
            footerBitmap.recycle()
        }

        // Cropping removes the unused white area below currentY, which toInt truncates to whole
        // pixels.
        val cropBitmap = Bitmap.createBitmap(bitmap, 0, 0, ticketWidth, currentY.toInt())
        bitmap.recycle()

        return cropBitmap
    }

    /**
     * Draws centered lines on a bitmap of the given height. ticketInset is the next baseline y and
     * steps by fixed amounts: 40 between lines and 60 after a block. Nothing is cropped, and text
     * placed past receiptHeight is clipped. The ticket shows ticket.fullTicket rather than
     * fullTicketNo, and everything after it uses a fixed 28 px.
     */
    private fun chubbReceipt(ticket: Ticket, receiptWidth: Int, receiptHeight: Int): Bitmap {
        val customization = QueueCustomization.getInstance()
        val ticketNoFontSize = customization.ticketNoFontSize

        // 16-bit pixels use half the memory of ARGB_8888, at lower colour depth.
        val bitmap = Bitmap.createBitmap(receiptWidth, receiptHeight, Bitmap.Config.ARGB_4444)
        val canvas = Canvas(bitmap)

        var ticketInset = 30
        val paint = Paint()
        paint.color = Color.WHITE
        paint.style = Paint.Style.FILL
        canvas.drawRect(0F, 0F, receiptWidth.toFloat(), receiptHeight.toFloat(), paint)

        paint.color = Color.BLACK
        paint.style = Paint.Style.FILL
        paint.strokeWidth = 1.0f

        var bitmap2 = BitmapFactory.decodeFile(ConfigManager.IMAGE_RECEIPT_DIR)
        if (bitmap2 != null) {
            // The logo starts 30 px from the top, and the inset then moves to the logo's bottom
            // edge.
            canvas.drawBitmap(bitmap2, ((receiptWidth - bitmap2.width).div(2)).toFloat(), ticketInset.toFloat(), paint)

            ticketInset += bitmap2.height
        }

        paint.setTextSize(ticketNoFontSize.toFloat())
        // Calculate bound and draw content
        val bounds = Rect()
        paint.getTextBounds(ticket.fullTicket, 0, ticket.fullTicket.length, bounds)
        // The baseline goes 40 px below the logo (or below the 30 px margin) plus the text's ink
        // height, so the top of the number sits about 40 px lower.
        ticketInset += 40 + bounds.height()
        val startPoint = (receiptWidth.toFloat() - paint.measureText(ticket.fullTicket)) / 2.0f
        canvas.drawText(ticket.fullTicket, startPoint, ticketInset.toFloat(), paint)
        ticketInset += 60

        // Date time
        paint.textSize = 28f
        val timestamp = "Date 日期: ${ticket.createDate} Time 時間: ${ticket.createTime}"
        val startPoint1 = (receiptWidth.toFloat() - paint.measureText(timestamp)) / 2.0f
        canvas.drawText(timestamp, startPoint1, ticketInset.toFloat(), paint)
        ticketInset += 60

        // Pax alert
        var lines: Array<String> = customization.alertEn.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (ticket.numOfPeople.toInt() >= QueueConfig.getInstance().paxWarning.toInt()) {
            // English lines each step 40. Chinese lines step 40 only between each other, then a
            // single 60 step ends the block. Two lines of each, starting at 300, put baselines at
            // 300, 340, 380 and 420, and the next block starts at 480.
            for (i in lines.indices) {
                val offset = (receiptWidth.toFloat() - paint.measureText(lines[i])) / 2.0f
                canvas.drawText(lines[i], offset, ticketInset.toFloat(), paint)
                ticketInset += 40
            }

            lines = customization.alertZh.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (i in lines.indices) {
                val offset = (receiptWidth.toFloat() - paint.measureText(lines[i])) / 2.0f
                canvas.drawText(lines[i], offset, ticketInset.toFloat(), paint)
                if (i != lines.size - 1) {
                    ticketInset += 40
                }
            }
            ticketInset += 60
        }
        // Expired alert
        lines = customization.expiredEn.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (i in lines.indices) {
            val offset = (receiptWidth.toFloat() - paint.measureText(lines[i])) / 2.0f
            canvas.drawText(lines[i], offset, ticketInset.toFloat(), paint)
            ticketInset += 40
        }

        lines = customization.expiredZh.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (i in lines.indices) {
            val offset = (receiptWidth.toFloat() - paint.measureText(lines[i])) / 2.0f
            canvas.drawText(lines[i], offset, ticketInset.toFloat(), paint)
            if (i != lines.size - 1) {
                ticketInset += 40
            }
        }

        return bitmap
    }

    /**
     * Centered layout with fixed spacings of 40 and 60 scaled by ticketRatio. aiaInset equals the
     * section spacing (60 at ratio 1) and separates the logo from the top, the group name from the
     * number, and the number from the date. Block heights come from single-line glyph bounds, not
     * from the layout height.
     */
    private fun aiaReceipt(ticket: Ticket, ticketWidth: Int, ticketRatio: Float): Bitmap {
        val customization = QueueCustomization.getInstance()
        val queueNameFontSize = (customization.queueNameFontSize * ticketRatio).roundToInt()
        val aiaTicketNoFontSize = (customization.ticketNoFontSize * ticketRatio).roundToInt()
        val ticketDateFontSize = (customization.ticketDateFontSize * ticketRatio).roundToInt()
        val addressFontSize = (customization.ticketAddressFontSize * ticketRatio).roundToInt()
        val nextLineSpace = (40 * ticketRatio).roundToInt()
        val nextSectionSpace = (60 * ticketRatio).roundToInt()

        val lineSubPx = nextLineSpace.div(2).toFloat()
        val sectionSubPx = nextSectionSpace.div(2).toFloat()

        var currentY = 0f

        val aiaInset = nextSectionSpace

        val bitmap = Bitmap.createBitmap(ticketWidth, this.mBlankBitmapHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Draw background
        val paint = Paint()
        paint.color = Color.WHITE
        paint.style = Paint.Style.FILL
        canvas.drawRect(0f, 0f, ticketWidth.toFloat(), this.mBlankBitmapHeight.toFloat(), paint)

        // Draw items
        paint.color = Color.BLACK
        paint.strokeWidth = 1.0f
        val textPaint = TextPaint()
        textPaint.isAntiAlias = true

        // Draw logo
        val logoBitmap = BitmapFactory.decodeFile(ConfigManager.IMAGE_RECEIPT_DIR)
        if (logoBitmap != null) {
            canvas.drawBitmap(logoBitmap, (ticketWidth.minus(logoBitmap.width)).div(2).toFloat(), aiaInset.toFloat(), paint)
            // Without a logo currentY stays 0, so there is no top margin. With a 120 px logo at
            // ratio 1, currentY becomes 60 + 120 + 30 = 210.
            currentY = (aiaInset + logoBitmap.height + sectionSubPx.roundToInt()).toFloat()
            logoBitmap.recycle()
        }

        // Draw group name
        textPaint.textSize = queueNameFontSize.toFloat()
        val queue = QueueConfig.getInstance()
        // The entry for ticket.group must exist and be a TicketGroup; otherwise the lookup or the
        // as cast throws.
        val group = queue.queueTypeList[ticket.group] as TicketGroup
        val queueName = group.queueLabel
        val queueNameLayout = StaticLayout(queueName, textPaint, ticketWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, lineSubPx, false)
        // The height is one line's ink height times the line count, plus the gaps between lines. A
        // 2-line name with 40 px bounds and lineSubPx 20 gives 40 * 2 + 20 = 100.
        val queueNameHeight = this.getTextHeight(queueName, textPaint).roundToInt() * queueNameLayout.lineCount + (queueNameLayout.lineCount - 1) * lineSubPx.roundToInt()
        canvas.save()
        canvas.translate(0f, currentY)
        queueNameLayout.draw(canvas)
        canvas.restore()
        currentY += queueNameHeight + aiaInset

        // Draw ticket no.
        paint.textSize = aiaTicketNoFontSize.toFloat()
        val ticketNoRect = Rect()
        paint.getTextBounds(ticket.fullTicketNo, 0, ticket.fullTicketNo.length, ticketNoRect)
        // Centered by advance width, with the baseline one ink-height below currentY.
        canvas.drawText(ticket.fullTicketNo, (ticketWidth - paint.measureText(ticket.fullTicketNo)) / 2f, currentY + ticketNoRect.height(), paint)
        currentY += ticketNoRect.height() + aiaInset

        // Draw timestamp
        paint.textSize = ticketDateFontSize.toFloat()
        val timestamp = "${ticket.createDate} ${ticket.createTime}"
        val timestampRect = Rect()
        paint.getTextBounds(timestamp, 0, timestamp.length, timestampRect)
        canvas.drawText(timestamp, (ticketWidth - paint.measureText(timestamp)) / 2f, currentY + timestampRect.height(), paint)
        currentY += timestampRect.height() + sectionSubPx.roundToInt()

        // Draw address
        textPaint.textSize = addressFontSize.toFloat()
        val qConfig = QueueConfig.getInstance()
        val addressLayout = StaticLayout(qConfig.shopAddress, textPaint, ticketWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, lineSubPx, false)
        val addressHeight = this.getTextHeight(qConfig.shopAddress, textPaint).roundToInt() * addressLayout.lineCount + (addressLayout.lineCount - 1) * lineSubPx.roundToInt()
        canvas.save()
        canvas.translate(0.0f, currentY)
        addressLayout.draw(canvas)
        canvas.restore()
        currentY += addressHeight + sectionSubPx.roundToInt()

        // Rounds the final height, whereas the default layout truncates it.
        val cropBitmap = Bitmap.createBitmap(bitmap, 0, 0, ticketWidth, currentY.roundToInt())
        bitmap.recycle()

        return cropBitmap
    }

    /**
     * Returns the tight ink bounds of the glyphs relative to the baseline. The width can be
     * smaller than the advance from measureText, and the height covers only the characters
     * actually present.
     */
    private fun getTextBounds(text: String, paint: Paint): Rect {
        val rect = Rect()
        paint.getTextBounds(text, 0, text.length, rect)
        return rect
    }

    private fun getTextWidth(text: String, paint: Paint): Float {
        val rect = getTextBounds(text, paint)
        return rect.width().toFloat()
    }

    private fun getTextHeight(text: String, paint: Paint): Float {
        val rect = getTextBounds(text, paint)
        return rect.height().toFloat()
    }

}
