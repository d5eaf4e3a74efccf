/*
 * A clickable row with an icon, a name, a check mark and two divider lines that acts as a
 * checkable item. Each constructor inflates the layout, reads XML attributes when they are given,
 * and then calls build, which fills the icon and text. Every change to the checked state goes
 * through the checkedStatus setter, which repaints through invalidateLayout and notifies a weakly
 * held listener with the view id. The broadcasting flag lets setCheckedNoEvent and re-entrant
 * changes from the listener update the state without firing another callback.
 */
package com.fenletor.common.ui

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Checkable
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.fenletor.usher.R
import java.lang.ref.WeakReference

class BookingFieldSpecialRequestItem : RelativeLayout, Checkable {
    private var checkedStatus = false
        set(value) {
            // Returning early on an unchanged value avoids a redundant repaint and a spurious
            // listener call.
            if (field == value) return
            field = value
            invalidateLayout()

            // While broadcasting is set, a nested change (for example, the listener calling
            // setChecked) still repaints but does not call back again.
            if (broadcasting) return
            broadcasting = true
            onCheckedChangeListener?.get()?.onCheckedChanged(id, field)
            broadcasting = false
        }

    private var broadcasting = false

    private var icon: Drawable? = null
    private var text: String = ""

    var value = -1

    /**
     * The default unchecked tint is white at about half opacity.
     */
    private var uncheckedTintColor = Color.parseColor("#80FFFFFF")
    private var checkedTintColor = Color.parseColor("#FFFFFF")
    private var borderColor = Color.parseColor("#424249")

    private var onCheckedChangeListener: WeakReference<OnCheckedChangeListener>? = null

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.viewgroup_booking_field_special_request_item, this, true)
        isClickable = true

        build()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.viewgroup_booking_field_special_request_item, this, true)
        isClickable = true

        // Attributes must be parsed before build, because build reads icon and text.
        parseAttributes(attrs)
        build()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.viewgroup_booking_field_special_request_item, this, true)
        isClickable = true

        parseAttributes(attrs)
        build()
    }

    private fun parseAttributes(attrs: AttributeSet) {
        val styledAttributes = context.obtainStyledAttributes(
            attrs,
            R.styleable.BookingFieldSpecialRequestItem,
            0,
            0
        )

        try {
            icon = styledAttributes.getDrawable(3)
            // The !! throws if the name attribute is missing from the XML.
            text = styledAttributes.getString(R.styleable.BookingFieldSpecialRequestItem_name)!!
            uncheckedTintColor = styledAttributes.getColor(5, uncheckedTintColor)
            checkedTintColor = styledAttributes.getColor(1, checkedTintColor)
            borderColor = styledAttributes.getColor(0, borderColor)
            // Assigning this goes through the setter, which repaints before build runs. No event
            // fires here because no listener is set yet during construction.
            checkedStatus = styledAttributes.getBoolean(2, checkedStatus)
        } finally {
            styledAttributes.recycle()
        }
    }

    private fun build() {
        val imageView = findViewById<ImageView>(R.id.imageView_booking_field_special_request_icon)
        imageView.setImageDrawable(icon)

        val textView = findViewById<TextView>(R.id.textView_booking_field_special_request_name)
        textView.text = text

        invalidateLayout()
    }

    private fun invalidateLayout() {
        // The same tint is applied to the icon, the text and the check mark, so all three dim
        // together when the item is unchecked.
        val tintColor = if (checkedStatus) checkedTintColor else uncheckedTintColor

        val imageView = findViewById<ImageView>(R.id.imageView_booking_field_special_request_icon)
        imageView.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY)

        val textView = findViewById<TextView>(R.id.textView_booking_field_special_request_name)
        textView.setTextColor(tintColor)

        val controlView = findViewById<ImageView>(R.id.imageView_booking_field_special_request_checked)
        controlView.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY)
        // INVISIBLE rather than GONE keeps the check mark's space, so the row does not shift when
        // toggled.
        controlView.visibility = if (checkedStatus) View.VISIBLE else View.INVISIBLE

        val verticalLineFirstView = findViewById<View>(R.id.view_booking_field_special_request_vertical_line_first)
        verticalLineFirstView.setBackgroundColor(borderColor)

        val verticalLineSecondView = findViewById<View>(R.id.view_booking_field_special_request_vertical_line_second)
        verticalLineSecondView.setBackgroundColor(borderColor)
    }

    fun setText(text: String) {
        this.text = text
        val textView = findViewById<TextView>(R.id.textView_booking_field_special_request_name)
        textView.text = this.text
    }

    override fun performClick(): Boolean {
        // The state is toggled before super.performClick, so the checked listener runs before any
        // OnClickListener sees the click.
        toggle()
        return super.performClick()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Sending every touch to this view's own onTouchEvent means the row, which is clickable,
        // takes the gesture instead of its children.
        return onTouchEvent(ev)
    }

    override fun toggle() {
        isChecked = !checkedStatus
    }

    override fun isChecked(): Boolean {
        return checkedStatus
    }

    override fun setChecked(checked: Boolean) {
        checkedStatus = checked
    }

    fun setCheckedNoEvent(checked: Boolean) {
        // The flag is raised around the assignment so the setter updates and repaints without
        // notifying the listener.
        broadcasting = true
        isChecked = checked
        broadcasting = false
    }

    fun setOnCheckedChangeListener(listener: OnCheckedChangeListener?) {
        // Only a weak reference is kept, so the caller must hold the listener strongly or
        // callbacks stop once it is collected.
        onCheckedChangeListener = if (listener == null) null else WeakReference(listener)
    }

    fun applyStyle(uncheckedTintColor: Int,
                   checkedTintColor: Int,
                   borderColor: Int) {
        this.uncheckedTintColor = uncheckedTintColor
        this.checkedTintColor = checkedTintColor
        this.borderColor = borderColor
        // New colours are applied immediately through a repaint rather than waiting for the next
        // state change.
        invalidateLayout()
    }

    interface OnCheckedChangeListener {
        fun onCheckedChanged(id: Int, isChecked: Boolean)
    }
}
