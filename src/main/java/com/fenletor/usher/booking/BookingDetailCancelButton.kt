/*
 * Builds a cancel button by inflating its own layout into a RelativeLayout, then giving it a white
 * background and translucent black label text. Each of the three constructors repeats the same
 * inflate-then-style steps, so the default look is the same whether the view is created in code or
 * from XML. applyStyle can replace both colours later. Like the constructors, it finds the label
 * by id on each call rather than keeping it in a field.
 */
package com.fenletor.usher.booking

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import com.fenletor.usher.R

class BookingDetailCancelButton : RelativeLayout {
    constructor(context: Context) : super(context) {
        // Passing attachToRoot as true puts the layout's views directly under this RelativeLayout,
        // which is why findViewById on this view can reach the label on the next lines.
        LayoutInflater.from(getContext()).inflate(R.layout.viewgroup_booking_detail_cancel_button, this, true)
        setBackgroundColor(Color.parseColor("#FFFFFF"))
        val textView = findViewById<TextView>(R.id.textView_booking_detail_cancel_button)
        // "#B3000000" is in AARRGGBB form: alpha B3 (179 of 255, about 70% opaque) over black, so
        // the text shows as dark grey on the white background.
        textView.setTextColor(Color.parseColor("#B3000000"))
    }
    constructor(context: Context, attrSet: AttributeSet) : super(context, attrSet) {
        LayoutInflater.from(getContext()).inflate(R.layout.viewgroup_booking_detail_cancel_button, this, true)
        setBackgroundColor(Color.parseColor("#FFFFFF"))
        val textView = findViewById<TextView>(R.id.textView_booking_detail_cancel_button)
        textView.setTextColor(Color.parseColor("#B3000000"))
    }
    constructor(context: Context, attrSet: AttributeSet, defStyleAttr: Int) : super(context, attrSet, defStyleAttr) {
        LayoutInflater.from(getContext()).inflate(R.layout.viewgroup_booking_detail_cancel_button, this, true)
        setBackgroundColor(Color.parseColor("#FFFFFF"))
        val textView = findViewById<TextView>(R.id.textView_booking_detail_cancel_button)
        textView.setTextColor(Color.parseColor("#B3000000"))
    }
    /**
     * Replaces the constructor defaults, with tintColor going to the label text and
     * backgroundColor to the whole view; it can be called any number of times, and each call
     * overwrites the last.
     */
    fun applyStyle(tintColor: Int, backgroundColor: Int) {
        val textView = findViewById<TextView>(R.id.textView_booking_detail_cancel_button)
        textView.setTextColor(tintColor)
        setBackgroundColor(backgroundColor)
    }
}
