/*
 * Builds a confirm button from its own layout inside a RelativeLayout, with a blue background and
 * a white label and icon. The three constructors repeat identical steps, so the default look holds
 * however the view is created. applyStyle applies one new tint to both the label and the icon,
 * plus a new background. Like the constructors, it finds the child views by id on every call
 * instead of caching them.
 */
package com.fenletor.usher.booking

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.fenletor.usher.R

class BookingDetailConfirmButton : RelativeLayout {
    constructor(context: Context) : super(context) {
        LayoutInflater.from(getContext()).inflate(R.layout.viewgroup_booking_detail_confirm_button, this, true)
        setBackgroundColor(Color.parseColor("#007AFF"))
        val textView = findViewById<TextView>(R.id.textView_booking_detail_confirm_button)
        textView.setTextColor(Color.parseColor("#FFFFFF"))
        val imageView = findViewById<ImageView>(R.id.imageView_booking_detail_confirm_button)
        // MULTIPLY multiplies each icon pixel by the filter colour, channel by channel. With white
        // (255 in every channel) each value is kept, for example 128 × 255 / 255 = 128, so this
        // default leaves the drawable's own colours unchanged.
        imageView.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.MULTIPLY)
    }
    constructor(context: Context, attrSet: AttributeSet) : super(context, attrSet) {
        LayoutInflater.from(getContext()).inflate(R.layout.viewgroup_booking_detail_confirm_button, this, true)
        setBackgroundColor(Color.parseColor("#007AFF"))
        val textView = findViewById<TextView>(R.id.textView_booking_detail_confirm_button)
        textView.setTextColor(Color.parseColor("#FFFFFF"))
        val imageView = findViewById<ImageView>(R.id.imageView_booking_detail_confirm_button)
        imageView.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.MULTIPLY)
    }
    constructor(context: Context, attrSet: AttributeSet, defStyleAttr: Int) : super(context, attrSet, defStyleAttr) {
        LayoutInflater.from(getContext()).inflate(R.layout.viewgroup_booking_detail_confirm_button, this, true)
        setBackgroundColor((Color.parseColor("#007AFF")))
        val textView = findViewById<TextView>(R.id.textView_booking_detail_confirm_button)
        textView.setTextColor(Color.parseColor("#FFFFFF"))
        val imageView = findViewById<ImageView>(R.id.imageView_booking_detail_confirm_button)
        imageView.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.MULTIPLY)
    }
    /**
     * Restyles the button after construction; the tint goes to both the icon filter and the label
     * so the two stay matched.
     */
    fun applyStyle(tintColor: Int, backgroundColor: Int) {
        val imageView = findViewById<ImageView>(R.id.imageView_booking_detail_confirm_button)
        // Because the tint is multiplied in, it can only darken: a white icon pixel takes on
        // tintColor exactly, while a black pixel stays black whatever the tint.
        imageView.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY)
        val textView = findViewById<TextView>(R.id.textView_booking_detail_confirm_button)
        textView.setTextColor(tintColor)
        setBackgroundColor(backgroundColor)
    }
}
