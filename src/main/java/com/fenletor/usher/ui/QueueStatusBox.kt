/*
 * Shows three on/off values in an inflated layout, each rendered with one of two styled strings
 * that the view builds once when it is constructed. Every constructor applies the same padding,
 * background resource and layout, then prepares an enabled string in 16dp bold and a disabled one
 * in 16dp normal weight. applyStyle recolours the three title labels, both shared strings and the
 * background drawable. updateStatus then picks, for each flag, which shared string a value label
 * shows. Because the colour spans sit on the shared strings, text assigned by updateStatus after
 * applyStyle carries the chosen colours.
 */
package com.fenletor.usher.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView

import com.fenletor.common.adjustAlpha
import com.fenletor.usher.R

class QueueStatusBox : RelativeLayout {
    /**
     * Background as it stood right after setBackgroundResource; applyStyle recolours this object
     * instead of looking the background up again.
     */
    private val customDrawableBackground: Drawable
    /**
     * Built once per view and shared by all three value labels; applyStyle adds colour spans to it
     * in place.
     */
    private val mValueEnabledSpannableString: SpannableString
    private val mValueDisabledSpannableString: SpannableString

    constructor(context: Context) : super(context) {
        // Left and right use one dimension, top and bottom another; getDimension returns pixels as
        // a float and toInt drops the fraction, so 12.75 becomes 12.
        this.setPadding(
            resources.getDimension(R.dimen.queuing_statusBox_left_right_padding).toInt(),
            resources.getDimension(R.dimen.queuing_statusBox_spacing).toInt(),
            resources.getDimension(R.dimen.queuing_statusBox_left_right_padding).toInt(),
            resources.getDimension(R.dimen.queuing_statusBox_spacing).toInt()
        )
        this.setBackgroundResource(R.drawable.queue_status_box_background)
        // With attachToRoot set to true the inflated children are added directly to this layout,
        // which is why findViewById on this reaches the labels later.
        LayoutInflater.from(context).inflate(R.layout.viewgroup_queue_status_box, this, true)
        // Must follow setBackgroundResource, otherwise this would capture whatever background the
        // superclass set up.
        customDrawableBackground = background
        mValueEnabledSpannableString = SpannableString(context.getString(R.string.queue_configuration_switch_text_on))
        // The true flag makes 16 a dp value, so on a screen with density 2 the text is drawn 32
        // pixels tall.
        mValueEnabledSpannableString.setSpan(
            AbsoluteSizeSpan(16, true), 0, mValueEnabledSpannableString.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Spans cover the whole string from 0 to its length, and SPAN_EXCLUSIVE_EXCLUSIVE keeps
        // them from growing if text is inserted at either end.
        mValueEnabledSpannableString.setSpan(
            StyleSpan(Typeface.BOLD), 0, mValueEnabledSpannableString.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        mValueDisabledSpannableString = SpannableString(context.getString(R.string.queue_configuration_switch_text_off))
        mValueDisabledSpannableString.setSpan(
            AbsoluteSizeSpan(16, true), 0, mValueDisabledSpannableString.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // NORMAL weight is set explicitly so that the off value is drawn without the bold used for
        // the on value.
        mValueDisabledSpannableString.setSpan(
            StyleSpan(Typeface.NORMAL), 0, mValueDisabledSpannableString.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    /**
     * Same setup as the one-argument constructor; this is the constructor LayoutInflater calls
     * when the view is declared in XML.
     */
    constructor(context: Context, attrSet: AttributeSet) : super(context, attrSet) {
        this.setPadding(
            resources.getDimension(R.dimen.queuing_statusBox_left_right_padding).toInt(),
            resources.getDimension(R.dimen.queuing_statusBox_spacing).toInt(),
            resources.getDimension(R.dimen.queuing_statusBox_left_right_padding).toInt(),
            resources.getDimension(R.dimen.queuing_statusBox_spacing).toInt()
        )
        this.setBackgroundResource(R.drawable.queue_status_box_background)
        LayoutInflater.from(context).inflate(R.layout.viewgroup_queue_status_box, this, true)
        customDrawableBackground = background
        mValueEnabledSpannableString = SpannableString(context.getString(R.string.queue_configuration_switch_text_on))
        mValueEnabledSpannableString.setSpan(
            AbsoluteSizeSpan(16, true), 0, mValueEnabledSpannableString.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        mValueEnabledSpannableString.setSpan(
            StyleSpan(Typeface.BOLD), 0, mValueEnabledSpannableString.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        mValueDisabledSpannableString = SpannableString(context.getString(R.string.queue_configuration_switch_text_off))
        mValueDisabledSpannableString.setSpan(
            AbsoluteSizeSpan(16, true), 0, mValueDisabledSpannableString.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        mValueDisabledSpannableString.setSpan(
            StyleSpan(Typeface.NORMAL), 0, mValueDisabledSpannableString.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    /**
     * Same setup again, with a default style attribute passed on to RelativeLayout.
     */
    constructor(context: Context, attrSet: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrSet,
        defStyleAttr
    ) {
        this.setPadding(
            resources.getDimension(R.dimen.queuing_statusBox_left_right_padding).toInt(),
            resources.getDimension(R.dimen.queuing_statusBox_spacing).toInt(),
            resources.getDimension(R.dimen.queuing_statusBox_left_right_padding).toInt(),
            resources.getDimension(R.dimen.queuing_statusBox_spacing).toInt()
        )
        this.setBackgroundResource(R.drawable.queue_status_box_background)
        LayoutInflater.from(context).inflate(R.layout.viewgroup_queue_status_box, this, true)
        customDrawableBackground = background
        mValueEnabledSpannableString = SpannableString(context.getString(R.string.queue_configuration_switch_text_on))
        mValueEnabledSpannableString.setSpan(
            AbsoluteSizeSpan(16, true), 0, mValueEnabledSpannableString.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        mValueEnabledSpannableString.setSpan(
            StyleSpan(Typeface.BOLD), 0, mValueEnabledSpannableString.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        mValueDisabledSpannableString = SpannableString(context.getString(R.string.queue_configuration_switch_text_off))
        mValueDisabledSpannableString.setSpan(
            AbsoluteSizeSpan(16, true), 0, mValueDisabledSpannableString.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        mValueDisabledSpannableString.setSpan(
            StyleSpan(Typeface.NORMAL), 0, mValueDisabledSpannableString.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    /**
     * Colours the three title labels, both value strings and the background in one pass; the value
     * labels themselves are not assigned here.
     */
    fun applyStyle(textColor: Int, backgroundColor: Int) {
        this.findViewById<TextView>(R.id.textView_enough_seat_title).setTextColor(textColor)
        this.findViewById<TextView>(R.id.textView_local_request_ticket_title).setTextColor(textColor)
        this.findViewById<TextView>(R.id.textView_remote_request_ticket_title).setTextColor(textColor)
        mValueEnabledSpannableString.setSpan(
            ForegroundColorSpan(textColor), 0, mValueEnabledSpannableString.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The disabled string is coloured with whatever adjustAlpha returns for textColor and
        // 0.2f, while the enabled one uses textColor unchanged.
        mValueDisabledSpannableString.setSpan(
            ForegroundColorSpan(adjustAlpha(textColor, 0.2f)), 0,
            mValueDisabledSpannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Only these three drawable kinds are recoloured; any other background type is left as it
        // is, with no error.
        when (customDrawableBackground) {
            is GradientDrawable -> (customDrawableBackground as GradientDrawable).setColor(backgroundColor)
            is ShapeDrawable -> (customDrawableBackground as ShapeDrawable).paint.color = backgroundColor
            is ColorDrawable -> (customDrawableBackground as ColorDrawable).color = backgroundColor
        }
    }

    /**
     * Each flag selects the enabled or disabled string on its own, so (true, false, true) shows
     * the bold on text for enough seat and remote, and the off text for local.
     */
    fun updateStatus(enoughSeatModeEnabled: Boolean, serviceEnabled: Boolean, remoteQueuingServiceEnabled: Boolean) {
        this.findViewById<TextView>(R.id.textView_enough_seat_value)
            .text = when (enoughSeatModeEnabled) {
            true -> mValueEnabledSpannableString
            else -> mValueDisabledSpannableString
        }
        this.findViewById<TextView>(R.id.textView_local_request_ticket_value)
            .text = when (serviceEnabled) {
            true -> mValueEnabledSpannableString
            else -> mValueDisabledSpannableString
        }
        this.findViewById<TextView>(R.id.textView_remote_request_ticket_value)
            .text = when (remoteQueuingServiceEnabled) {
            true -> mValueEnabledSpannableString
            else -> mValueDisabledSpannableString
        }
    }
}
