/*
 * A card for one ticket group showing its name, latest and next numbers, label and waiting count.
 * Each constructor sets padding and the background drawable, inflates the layout, and captures the
 * inflated waiting-count text as a prefix that updateView reuses. applyStyle stores normal and
 * selected color pairs, and setQueueGroupSelected later applies one pair to every text view and to
 * the background tint. applyStyle must therefore run before selection changes.
 */
package com.fenletor.usher.ui

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.fenletor.common.Kotlin
import com.fenletor.usher.R
import com.fenletor.usher.queue.TicketGroup

internal class QueueGroupView : RelativeLayout {
    /**
     * Set by applyStyle and applied by setQueueGroupSelected. Until applyStyle runs they stay 0,
     * which is fully transparent.
     */
    private var mBackgroundColor = 0
    private var mSelectedBackgroundColor = 0
    private var mTextColor = 0
    private var mSelectedTextColor = 0
    /**
     * Captured from the layout text before any update. Each updateView therefore builds the line
     * from the original prefix instead of appending to the previous count.
     */
    private val numberOfWaitingPrefix: CharSequence

    constructor(context: Context) : super(context) {
        Kotlin.setPaddingInDP(this, context, 16, 20, 16, 16)
        setBackgroundResource(R.drawable.queue_group_view_background)
        LayoutInflater.from(context).inflate(R.layout.viewgroup_queue_group, this, true)
        val textView: TextView = findViewById(R.id.textView_queue_group_number_of_waiting)
        // The prefix can only be read after inflation, so this line must stay after the inflate
        // call.
        numberOfWaitingPrefix = textView.text
    }

    constructor(context: Context, attrSet: AttributeSet) : super(context, attrSet) {
        Kotlin.setPaddingInDP(this, context, 16, 20, 16, 16)
        setBackgroundResource(R.drawable.queue_group_view_background)
        LayoutInflater.from(context).inflate(R.layout.viewgroup_queue_group, this, true)
        val textView: TextView = findViewById(R.id.textView_queue_group_number_of_waiting)
        numberOfWaitingPrefix = textView.text
    }

    constructor(context: Context, attrSet: AttributeSet, defStyleAttr: Int) : super(context, attrSet, defStyleAttr) {
        Kotlin.setPaddingInDP(this, context, 16, 20, 16, 16)
        setBackgroundResource(R.drawable.queue_group_view_background)
        LayoutInflater.from(context).inflate(R.layout.viewgroup_queue_group, this, true)
        val textView: TextView = findViewById(R.id.textView_queue_group_number_of_waiting)
        numberOfWaitingPrefix = textView.text
    }

    fun updateView(ticketGroup: TicketGroup) {
        findViewById<TextView>(R.id.textView_queue_group_name).text = ticketGroup.prefixLabel ?: ""
        // Missing numbers fall back to the prefix label plus "---". Prefix "A" with no latest
        // number shows "A---", and with no prefix as well it shows "---".
        findViewById<TextView>(R.id.textView_queue_group_latest_number).text = ticketGroup.latestNumber
                ?: (ticketGroup.prefixLabel ?: "") + "---"
        findViewById<TextView>(R.id.textView_queue_group_next_number).text = ticketGroup.nextCallNumber
                ?: (ticketGroup.prefixLabel ?: "") + "---"
        findViewById<TextView>(R.id.textView_queue_group_label).text = ticketGroup.queueLabel ?: ""
        // Joins the stored prefix and the count with a space: a prefix of "Waiting" and 3 people
        // gives "Waiting 3".
        findViewById<TextView>(R.id.textView_queue_group_number_of_waiting).text = "$numberOfWaitingPrefix ${ticketGroup.numOfWaitingPeople}"
    }

    /**
     * Only groupColor is applied at once, to the color strip. The four text and background colors
     * take effect on the next setQueueGroupSelected call.
     */
    fun applyStyle(groupColor: Int, textColor: Int, backgroundColor: Int, selectedTextColor: Int, selectedBackgroundColor: Int) {
        mTextColor = textColor
        mSelectedTextColor = selectedTextColor
        mBackgroundColor = backgroundColor
        mSelectedBackgroundColor = selectedBackgroundColor
        findViewById<View>(R.id.view_queue_group_color)
                .setBackgroundColor(groupColor)
    }

    /**
     * Reads the colors stored by applyStyle: the selected pair when selected is true, otherwise
     * the normal pair.
     */
    fun setQueueGroupSelected(selected: Boolean) {
        when (selected) {
            true -> {
                changeTextViewTextColor(mSelectedTextColor)
                changeBackgroundTintColor(mSelectedBackgroundColor)
            }
            false -> {
                changeTextViewTextColor(mTextColor)
                changeBackgroundTintColor(mBackgroundColor)
            }
        }
    }

    private fun changeTextViewTextColor(color: Int) {
        findViewById<TextView>(R.id.textView_queue_group_name).setTextColor(color)
        findViewById<TextView>(R.id.textView_queue_group_latest_number).setTextColor(color)
        findViewById<TextView>(R.id.textView_queue_group_next_number).setTextColor(color)
        // Name and both numbers take the full color. Label and waiting count get
        // Kotlin.adjustAlpha with 0.5, and the two number titles get 0.3, giving three levels of
        // emphasis from one color.
        val labelColor = Kotlin.adjustAlpha(color, 0.5f)
        findViewById<TextView>(R.id.textView_queue_group_label).setTextColor(labelColor)
        findViewById<TextView>(R.id.textView_queue_group_number_of_waiting).setTextColor(labelColor)
        val titleColor = Kotlin.adjustAlpha(color, 0.3f)
        findViewById<TextView>(R.id.textView_queue_group_latest_number_title).setTextColor(titleColor)
        findViewById<TextView>(R.id.textView_queue_group_next_number_title).setTextColor(titleColor)
    }

    private fun changeBackgroundTintColor(color: Int) {
        // mutate gives this view its own drawable state, so recoloring does not tint other views
        // loaded from the same background resource. Without a background nothing happens.
        background?.mutate()?.let { background ->
            when (background) {
                is GradientDrawable -> {
                    background.setColor(color)
                }
                is ShapeDrawable -> {
                    val paint = background.paint
                    paint.color = color
                }
                is ColorDrawable -> {
                    background.color = color

                }
                else -> {
                }
            }
            // Drawable types other than the three handled keep their color but are still set back
            // as the background.
            setBackground(background)
        }
    }
}
