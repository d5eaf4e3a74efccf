package com.fenletor.usher.ui

import android.content.Context
import android.graphics.PorterDuff
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import com.fenletor.usher.R
import java.lang.ref.WeakReference

/**
 * Class used to represent the printer state icon
 *
 * @property mHandler handler to handle callbacks on the UI thread
 * @property mFlashRunnable runnable to associate with the handler
 * @property mTintColor color the printer status icon will change to
 */
internal class PrinterStatusIcon : RelativeLayout{
    /**
     * Created on the constructing thread, so the flash runnable runs on that thread's looper.
     */
    private val mHandler: Handler
    private val mFlashRunnable: FlashRunnable
    private var mTintColor = 0x00000000

    /**
     * Function to flash the error mark when the printer has issues, or hide it otherwise
     *
     * @param haveIssues whether or not we have issues
     */
    fun updatePrinterIcon(haveIssues: Boolean) {
        // Pending flashes are cleared first. Repeated true calls then never stack runnables, and a
        // false call stops the flashing before the mark is hidden.
        mHandler.removeCallbacksAndMessages(null)
        if (haveIssues) {
            mHandler.post(mFlashRunnable)
        } else {
            val mPrinterErrorExclamationMark = findViewById<ImageView>(R.id.imageView_printer_error_exclamation_mark)
            mPrinterErrorExclamationMark.visibility = GONE
        }
    }

    fun animation() {
        // Toggles only between GONE and VISIBLE. An INVISIBLE mark is left as it is.
        if (findViewById<ImageView>(R.id.imageView_printer_error_exclamation_mark).visibility == GONE) {
            findViewById<ImageView>(R.id.imageView_printer_error_exclamation_mark).visibility = VISIBLE
        } else if (findViewById<ImageView>(R.id.imageView_printer_error_exclamation_mark).visibility == VISIBLE) {
            findViewById<ImageView>(R.id.imageView_printer_error_exclamation_mark).visibility = GONE
        }
    }

    /**
     * Function used to apply the style to the printer state icon
     *
     * @param tintColor color you want the printer state icon to turn
     */
    fun applyStyle(tintColor: Int) {
        mTintColor = tintColor
        val imageViewPrinterStatus: ImageView = findViewById(R.id.imageView_printer_status)
        // MULTIPLY leaves transparent pixels transparent and turns white pixels into the tint
        // color.
        imageViewPrinterStatus.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY)
        val imageViewPrinterErrorExclamationMark: ImageView = findViewById(R.id.imageView_printer_error_exclamation_mark)
        imageViewPrinterErrorExclamationMark.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY)
    }

    /**
     * Runnable that toggles the exclamation mark icon every 450 ms on the UI thread
     *
     * @param mReference weak reference to the printer state icon.
     */
    class FlashRunnable internal constructor(private val mReference: WeakReference<PrinterStatusIcon>) : Runnable {
        override fun run() {
            // Once the view is collected, the runnable stops rescheduling itself.
            val printerStatusIcon: PrinterStatusIcon? = mReference.get()
            printerStatusIcon?.let {
                printerStatusIcon.animation()
                // 450 ms per toggle gives one full show/hide cycle every 900 ms, repeating until
                // removeCallbacksAndMessages is called.
                printerStatusIcon.mHandler.postDelayed(this, 450)
            }
        }

    }

    constructor(context: Context) : super(context) {
        // Inflated before any findViewById call in this class.
        LayoutInflater.from(context).inflate(R.layout.viewgroup_printer_status, this, true)
        mHandler = Handler()
        mFlashRunnable = FlashRunnable(WeakReference(this))
    }

    constructor(context: Context, attrSet: AttributeSet) : super(context, attrSet) {
        LayoutInflater.from(context).inflate(R.layout.viewgroup_printer_status, this, true)
        mHandler = Handler()
        mFlashRunnable = FlashRunnable(WeakReference(this))
    }

    constructor(context: Context, attrSet: AttributeSet, defStyleAttr: Int) : super(context, attrSet, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.viewgroup_printer_status, this, true)
        mHandler = Handler()
        mFlashRunnable = FlashRunnable(WeakReference(this))
    }
}
