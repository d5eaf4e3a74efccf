/*
 * Button-like layout with an icon and a label whose background is a private, recolourable copy of
 * a bordered shape drawable. Each constructor installs that copy as the background and inflates
 * the content; applyStyle then tints the icon and text and sets the fill and border colours.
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

class RequestTicketButton : RelativeLayout {
    /**
     * newDrawable followed by mutate gives this view its own GradientDrawable, so setColor and
     * setStroke do not change other views using the same resource; the cast fails if the resource
     * is not a GradientDrawable.
     */
    private val gradientBackground = context.resources.getDrawable(R.drawable.border_for_button_background)
        .constantState.newDrawable().mutate() as GradientDrawable
    private val borderWidth = resources.getDimension(R.dimen.button_large_border_width).toInt()

    constructor(context: Context) : super(context) {
        background = gradientBackground
        LayoutInflater.from(context).inflate(R.layout.viewgroup_request_ticket_button, this, true)
    }

    constructor(context: Context, attrSet: AttributeSet) : super(context, attrSet) {
        background = gradientBackground
        LayoutInflater.from(context).inflate(R.layout.viewgroup_request_ticket_button, this, true)
    }

    constructor(context: Context, attrSet: AttributeSet, defStyleAttr: Int) : super(context, attrSet, defStyleAttr) {
        background = gradientBackground
        LayoutInflater.from(context).inflate(R.layout.viewgroup_request_ticket_button, this, true)
    }

    fun applyStyle(fontColor: Int, backgroundColor: Int, borderColor: Int) {
        this.findViewById<ImageView>(R.id.imageView_request_ticket_button).setColorFilter(fontColor, PorterDuff.Mode.MULTIPLY)
        this.findViewById<TextView>(R.id.textView_request_ticket_button).setTextColor(fontColor)
        gradientBackground.setColor(backgroundColor)
        gradientBackground.setStroke(borderWidth, borderColor)
    }
}
