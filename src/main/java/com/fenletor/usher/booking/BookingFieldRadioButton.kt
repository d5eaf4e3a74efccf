/*
 * A booking-field option that behaves like a radio button. It inflates a layout holding one name
 * label, keeps a checked flag, and recolors its background and label whenever that flag changes.
 * Each constructor inflates the layout, optionally reads XML attributes, and then calls setupView.
 * setupView binds the label and installs an internal touch listener. Releasing a touch toggles the
 * state, notifies every registered change listener, and then calls the stored click listener.
 * Touch listeners set from outside are stored and forwarded each event instead of replacing the
 * internal handling.
 */
package com.fenletor.usher.booking

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.RequiresApi

import com.fenletor.common.ui.CornerRadiusSupporter
import com.fenletor.usher.R
import com.fenletor.usher.ui.RadioCheckable

class BookingFieldRadioButton: RelativeLayout, RadioCheckable, CornerRadiusSupporter {
    
    /**
     * This is the only record of the state; setChecked compares against it, so listeners fire only
     * on a real transition.
     */
    private var checked: Boolean = false
    private val onCheckedChangeListeners: ArrayList<RadioCheckable.OnCheckedChangeListener> = arrayListOf()
    /**
     * Kept here instead of being passed to the superclass; onTouchUp invokes it after each touch
     * release.
     */
    private var onClickListener: View.OnClickListener? = null
    /**
     * The caller's touch listener is never installed on the view; TouchListener forwards every
     * event to it after its own handling.
     */
    private var onTouchListener: View.OnTouchListener? = null
    
    /**
     * text is set only by a constructor or the radioText attribute; value is set only by the full
     * constructor and stays empty otherwise.
     */
    var text: String = ""
        private set
    var value: String = ""
        private set
    
    /**
     * The defaults are ARGB strings: unchecked text is white at half alpha (0x80), and checked
     * text is opaque white.
     */
    private var radioUncheckedTintColor = Color.parseColor("#80FFFFFF")
    private var radioCheckedTintColor = Color.parseColor("#FFFFFF")
    private var radioCheckedBackgroundColor = Color.parseColor("#424249")
    
    constructor(context: Context) : super(context) {
        // mutate() gives this button its own drawable state, so recoloring it does not change
        // other views loaded from the same resource; the !! throws if the drawable has no constant
        // state.
        background = context.resources.getDrawable(R.drawable.booking_field_radio_button_background).constantState!!.newDrawable().mutate()
        // With attachToRoot true, the label becomes a child of this view, which is why the later
        // findViewById calls can locate it.
        LayoutInflater.from(context).inflate(R.layout.viewgroup_booking_field_radio_button, this, true)
        setupView()
    }
    
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        background = context.resources.getDrawable(R.drawable.booking_field_radio_button_background).constantState!!.newDrawable().mutate()
        LayoutInflater.from(context).inflate(R.layout.viewgroup_booking_field_radio_button, this, true)
        // Attributes are read before setupView so that bindView shows the attribute's text and
        // colors rather than the defaults.
        parseAttributes(attrs)
        setupView()
    }
    
    @RequiresApi(Build.VERSION_CODES.HONEYCOMB)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        background = context.resources.getDrawable(R.drawable.booking_field_radio_button_background).constantState!!.newDrawable().mutate()
        LayoutInflater.from(context).inflate(R.layout.viewgroup_booking_field_radio_button, this, true)
        parseAttributes(attrs)
        setupView()
    }
    
    /**
     * The fields are assigned before setupView, so the label starts with the given text and the
     * given unchecked tint.
     */
    constructor(context: Context, text: String, value: String, radioUncheckedTintColor: Int, radioCheckedTintColor: Int, radioCheckedBackgroundColor: Int) : super(context) {
        background = context.resources.getDrawable(R.drawable.booking_field_radio_button_background).constantState!!.newDrawable().mutate()
        LayoutInflater.from(getContext()).inflate(R.layout.viewgroup_booking_field_radio_button, this, true)
        this.text = text
        this.value = value
        this.radioUncheckedTintColor = radioUncheckedTintColor
        this.radioCheckedTintColor = radioCheckedTintColor
        this.radioCheckedBackgroundColor = radioCheckedBackgroundColor
        setupView()
    }
    
    private fun parseAttributes(attrs: AttributeSet) {
        // getString returns null when radioText is absent, so the current text is kept; each color
        // falls back to its current value, and the array is recycled even if a read throws.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.RadioCheckable, 0, 0)
        try {
            text = typedArray.getString(R.styleable.RadioCheckable_radioText) ?: text
            radioUncheckedTintColor = typedArray.getColor(R.styleable.RadioCheckable_radioUncheckedTintColor, radioUncheckedTintColor)
            radioCheckedTintColor = typedArray.getColor(R.styleable.RadioCheckable_radioCheckedTintColor, radioCheckedTintColor)
            radioCheckedBackgroundColor = typedArray.getColor(R.styleable.RadioCheckable_radioCheckedBackgroundColor, radioCheckedBackgroundColor)
        }
        finally {
            typedArray.recycle()
        }
    }
    
    /**
     * This runs last in every constructor, after text and colors are final.
     */
    private fun setupView() {
        bindView()
        setCustomTouchListener()
    }
    
    /**
     * The label always starts with the unchecked tint, while the background keeps the drawable's
     * own color until the first setChecked call.
     */
    private fun bindView() {
        (findViewById(R.id.textView_booking_field_radio_button_name) as TextView).setTextColor(radioUncheckedTintColor)
        (findViewById(R.id.textView_booking_field_radio_button_name) as TextView).text = text
    }
    
    // Clicks are dispatched from the internal touch listener on ACTION_UP
    override fun setOnClickListener(l: View.OnClickListener) {
        onClickListener = l
    }
    
    private fun setCustomTouchListener() {
        // This calls super because the override below only stores the listener; going through it
        // would never install TouchListener.
        super.setOnTouchListener (TouchListener())
    }
    
    override fun setOnTouchListener(onTouchListener: View.OnTouchListener) {
        this.onTouchListener = onTouchListener
    }
    
    fun getOnTouchListener(): View.OnTouchListener? {
        return onTouchListener
    }
    
    /**
     * The toggle happens before the click callback, so the callback sees the new state; for
     * example, releasing on an unchecked button makes isChecked() true before onClick runs.
     */
    private fun onTouchUp(motionEvent: MotionEvent) {
        toggle()
        onClickListener?.onClick(this)
    }
    
    private fun onTouchDown(motionEvent: MotionEvent) {
    
    }
    
    /**
     * Only gradient, shape and color drawables get recolored; any other background stays as it is,
     * while the label tint still changes.
     */
    private fun setCheckedState() {
        val currentBackground = background
        if (currentBackground is GradientDrawable) {
            currentBackground.setColor(radioCheckedBackgroundColor)
        }
        else if (currentBackground is ShapeDrawable) {
            currentBackground.paint.color = radioCheckedBackgroundColor
        }
        else if (currentBackground is ColorDrawable) {
            currentBackground.color = radioCheckedBackgroundColor
        }
        (findViewById(R.id.textView_booking_field_radio_button_name) as TextView).setTextColor(radioCheckedTintColor)
    }
    
    /**
     * The unchecked look clears the background fill to transparent rather than restoring the
     * drawable's original color.
     */
    private fun setUncheckedState() {
        val currentBackground = background
        if (currentBackground is GradientDrawable) {
            currentBackground.setColor(Color.TRANSPARENT)
        }
        else if (currentBackground is ShapeDrawable) {
            currentBackground.paint.color = Color.TRANSPARENT
        }
        else if (currentBackground is ColorDrawable) {
            currentBackground.color = Color.TRANSPARENT
        }
        (findViewById(R.id.textView_booking_field_radio_button_name) as TextView).setTextColor(radioUncheckedTintColor)
    }
    
    /**
     * The color is always stored, but the label is repainted only while unchecked; otherwise the
     * new color appears at the next setUncheckedState.
     */
    fun setUncheckedTintColor(color: Int) {
        radioUncheckedTintColor = color
        if (checked) {
            return
        }
        (findViewById(R.id.textView_booking_field_radio_button_name) as TextView).setTextColor(radioUncheckedTintColor)
    }
    
    fun setCheckedTintColor(color: Int) {
        radioCheckedTintColor = color
        if (!checked) {
            return
        }
        (findViewById(R.id.textView_booking_field_radio_button_name) as TextView).setTextColor(radioCheckedTintColor)
    }
    
    /**
     * The stored color takes effect now only if the button is checked; otherwise it is applied by
     * the next setCheckedState.
     */
    fun setCheckedBackgroundColor(color: Int) {
        radioCheckedBackgroundColor = color
        if (!checked) {
            return
        }
        val currentBackground = background
        if (currentBackground is GradientDrawable) {
            currentBackground.setColor(radioCheckedBackgroundColor)
        }
        else if (currentBackground is ShapeDrawable) {
            currentBackground.paint.color = radioCheckedBackgroundColor
        }
        else if (currentBackground is ColorDrawable) {
            currentBackground.color = radioCheckedBackgroundColor
        }
    }
    
    /**
     * Setting the current value again does nothing. On a change, the listeners run before the
     * recoloring, so they see the new flag while the old colors are still showing.
     */
    override fun setChecked(checked: Boolean) {
        if (this.checked == checked) {
            return
        }
        this.checked = checked
        
        if (!onCheckedChangeListeners.isEmpty()) {
            val numOfListeners = onCheckedChangeListeners.size
            // The loop walks by index over the size captured before it starts.
            for (i in 0..numOfListeners - 1) {
                val listener = onCheckedChangeListeners[i]
                listener.onCheckedChanged(this, this.checked)
            }
        }
        
        if (this.checked) {
            setCheckedState()
        }
        else {
            setUncheckedState()
        }
    }
    
    override fun isChecked(): Boolean {
        return checked
    }
    
    override fun toggle() {
        setChecked(!checked)
    }
    
    /**
     * Duplicates are allowed: a listener added twice is called twice per change, and each remove
     * call drops one occurrence.
     */
    override fun addOnCheckChangeListener(onCheckedChangeListener: RadioCheckable.OnCheckedChangeListener) {
        onCheckedChangeListeners.add(onCheckedChangeListener)
    }
    
    override fun removeOnCheckChangeListener(onCheckedChangeListener: RadioCheckable.OnCheckedChangeListener) {
        onCheckedChangeListeners.remove(onCheckedChangeListener)
    }
    
    /**
     * Only a GradientDrawable takes radii; it reads them as four x/y pairs, one per corner. Other
     * backgrounds are reassigned unchanged.
     */
    override fun setCornerRadius(radii: Array<Float>) {
        val currentBackground = background
        if (currentBackground is GradientDrawable) {
            currentBackground.cornerRadii = radii.toFloatArray()
        }
        this.setBackground(currentBackground)
    }
    
    private inner class TouchListener: View.OnTouchListener {
        /**
         * This always returns true, so the view consumes the whole gesture and keeps receiving its
         * later events; whatever the forwarded listener returns is ignored, and move or cancel
         * events are only forwarded.
         */
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    onTouchDown(event)
                }
                MotionEvent.ACTION_UP -> {
                    onTouchUp(event)
                }
                else -> {}
            }
            onTouchListener?.onTouch(v, event)
            return true
        }
    }
}
