package com.fenletor.ui.telInput

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.fenletor.BasePresenter
import com.fenletor.usher.R
import com.fenletor.usher.common.QueueConfig

import java.util.regex.Pattern

/**
 * Class Name: DialogPhonePresenter
 * Function: logic for DialogPhoneFragment
 * Extends: BasePresenter
 */
class DialogPhonePresenter(private val phoneView: DialogPhoneFragment) : BasePresenter {
    var hideTelNumberTimer: Handler

    init {
        // The main looper makes the delayed masking run on the UI thread.
        hideTelNumberTimer = Handler(Looper.getMainLooper())
    }

    /**
     * Function Name: disableWholeScreen
     * Input: Int Array, View
     * Output: void
     * Description: disable telephone keypad, delete button, show button, hide button
     */
    fun disableWholeScreen(buttonList: IntArray, view: View) {
        for (i in buttonList) {
            // Every id in buttonList must be a Button inside view, or the cast throws.
            val button = view.findViewById<View>(i) as Button
            // tel_close is left enabled so the dialog can still be closed.
            if (button.id != R.id.tel_close) {
                button.alpha = 0.5f
                button.isEnabled = false
            }
        }
    }

    /**
     * Function Name: validateTel
     * Input: String, String
     * Output: Boolean: is the input tel number valid
     * Description: validate the input tel number to see if it is length of 8 or 11 (for +86)
     */
    fun validateTel(countryCode: String, hiddenTelNumber: String): Boolean {
        // Every code needs at least 8 digits. +852 must be exactly 8 and +86 at least 11. Any
        // other code only needs 8 or more.
        if (hiddenTelNumber.length < 8) {
            return false
        } else if (countryCode == "+852" && hiddenTelNumber.length > 8) {
            return false
        } else if (countryCode == "+86" && hiddenTelNumber.length < 11) {
            return false
        }
        val p = Pattern.compile(QueueConfig.getInstance().telPattern)
        // matches() requires the whole number to fit telPattern.
        return p.matcher(hiddenTelNumber).matches()
    }

    /**
     * Function Name: removeScheduledHideTelNumberHandlerCallback
     * Input: void
     * Output: void
     * Description: remove all handler callbacks
     */
    fun removeScheduledHideTelNumberHandlerCallback() {
        hideTelNumberTimer.removeCallbacksAndMessages(null)
    }

    /**
     * Function Name: scheduleHideTelNumber
     * Input: String, TextView
     * Output: void
     * Description: Add handler to change text of the view to * based on input, after 1 second
     */
    fun scheduleHideTelNumber(tel: String, textView: TextView) {
        // Only one mask is pending at a time. Each call cancels the last one and restarts the 1 s
        // delay.
        removeScheduledHideTelNumberHandlerCallback()
        hideTelNumberTimer.postDelayed({
            var star = CharArray(tel.length)
            textView!!.text = String(star).replace("\u0000", "*")
        },  (1000).toLong())
    }

    /**
     * Function Name: showorHideAllTel
     * Input: Boolean, String, TextView
     * Output: void
     * Description: update textview based on the current textview and status
     */
    fun showorHideAllTel(status: Boolean, tel: String, textView: TextView) {
        var star = CharArray(tel.length)
        // true shows the number in clear, and false shows one '*' per character.
        if (status)
            textView!!.text = tel
        else
            textView!!.text = String(star).replace("\u0000", "*")
    }
}
