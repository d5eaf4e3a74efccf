/*
 * Reservation button layout: a bordered background plus an icon and a label inflated from a layout
 * resource, restyled together through applyStyle. The background is created in a property
 * initializer, which Kotlin runs after the RelativeLayout constructor and before each constructor
 * body, so it is ready when the body assigns it.
 */
package com.fenletor.usher.ui

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.fenletor.usher.R

class ReservationButton : RelativeLayout {
    private val gradientBackground = context.resources.getDrawable(R.drawable.border_for_button_background)
        .constantState.newDrawable().mutate() as GradientDrawable
    /**
     * Stroke width in whole pixels, reused each time applyStyle redraws the border.
     */
    private val borderWidth = resources.getDimension(R.dimen.button_large_border_width).toInt()

    constructor(context: Context) : super(context) {
        background = gradientBackground
        LayoutInflater.from(context).inflate(R.layout.viewgroup_reservation_button, this, true)
    }

    constructor(context: Context, attrSet: AttributeSet) : super(context, attrSet) {
        background = gradientBackground
        LayoutInflater.from(context).inflate(R.layout.viewgroup_reservation_button, this, true)
    }

    constructor(context: Context, attrSet: AttributeSet, defStyleAttr: Int) : super(context, attrSet, defStyleAttr) {
        background = gradientBackground
        LayoutInflater.from(context).inflate(R.layout.viewgroup_reservation_button, this, true)
    }

    fun applyStyle(fontColor: Int, backgroundColor: Int, borderColor: Int) {
        // MULTIPLY multiplies each colour channel of the icon by fontColor, so white pixels take
        // fontColor exactly and transparent pixels stay transparent.
        this.findViewById<ImageView>(R.id.imageView_reservation_button)
            .setColorFilter(fontColor, PorterDuff.Mode.MULTIPLY)
        this.findViewById<TextView>(R.id.textView_reservation_button).setTextColor(fontColor)
        gradientBackground.setColor(backgroundColor)
        gradientBackground.setStroke(borderWidth, borderColor)
    }
}
