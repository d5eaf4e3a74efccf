/*
 * A custom radio-style button that shows a tinted icon with its name written vertically beneath
 * it. It reads its icon, name, value and three colors from XML attributes. It then swaps between a
 * normal look and a pressed look as its checked state changes. It swallows all touch events
 * through its own TouchListener: touch-down checks the button, touch-up fires the stored click
 * listener, and every event is then passed on to any stored outer touch listener. Check-change
 * listeners are told about each real change before the visuals switch.
 */
package com.fenletor.usher.ui

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import com.fenletor.usher.R

class FragmentButton : RelativeLayout, RadioCheckable {

    private lateinit var mIcon: Drawable
    private lateinit var mName: String

    private lateinit var mModeImageView: ImageView
    private lateinit var mModeTextView: TextView
    private var mInitialBackgroundDrawable: Drawable? = null
    /**
     * These listeners are stored rather than attached to the view. The setOnClickListener and
     * setOnTouchListener overrides fill them, and TouchListener calls them.
     */
    private var mOnClickListener: OnClickListener? = null
    private var mOnTouchListener: OnTouchListener? = null

    private var mChecked = false
    private val mOnCheckedChangeListeners: MutableList<RadioCheckable.OnCheckedChangeListener> =
        ArrayList<RadioCheckable.OnCheckedChangeListener>()

    /**
     * Default for all three colors when an attribute is absent. It also applies in the code-only
     * constructor, which reads no attributes.
     */
    val DEFAULT_COLOR = 0

    private var mNormalTintColor = DEFAULT_COLOR
    private var mPressedTintColor = DEFAULT_COLOR
    private var mPressedBackgroundColor = DEFAULT_COLOR

    /**
     * Stays -1 unless the value attribute is set. It is exposed through value.
     */
    private var mValue = -1

    val value: Int
        get() = mValue

    /**
     * Only inflates the layout and installs touch handling. No attributes are read and bindView is
     * not called, so the icon and text are left unset.
     */
    constructor(context: Context) : super(context) {
        inflateView()
        setCustomTouchListener()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        parseAttributes(attrs)
        setupView()
    }

    @RequiresApi(Build.VERSION_CODES.HONEYCOMB)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        parseAttributes(attrs)
        setupView()
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        parseAttributes(attrs)
        setupView()
    }

    private fun parseAttributes(attrs: AttributeSet) {
        val typedArray = context.obtainStyledAttributes(
            attrs, R.styleable.FragmentButton, 0, 0
        )
        try {
            // The two !! assertions throw if iconSrc or name is missing, so both are required in
            // XML. The other four attributes fall back to their current defaults.
            mIcon = typedArray.getDrawable(R.styleable.FragmentButton_iconSrc)!!
            mName = typedArray.getString(R.styleable.FragmentButton_name)!!
            mValue = typedArray.getInt(R.styleable.FragmentButton_value, mValue)
            mNormalTintColor =
                typedArray.getColor(R.styleable.FragmentButton_normalTintColor, DEFAULT_COLOR)
            mPressedTintColor =
                typedArray.getColor(R.styleable.FragmentButton_pressedTintColor, DEFAULT_COLOR)
            mPressedBackgroundColor = typedArray.getColor(
                R.styleable.FragmentButton_pressedBackgroundColor,
                DEFAULT_COLOR
            )
        } finally {
            // Placed in finally so the array is recycled even when an assertion throws.
            typedArray.recycle()
        }
    }

    private fun setupView() {
        inflateView()
        bindView()
        setCustomTouchListener()
    }

    private fun inflateView() {
        val layoutInflater =
            LayoutInflater.from(context)
        layoutInflater.inflate(R.layout.custom_fragment_button, this, true)
        mModeImageView = findViewById<View>(R.id.imageView_queue_mode) as ImageView
        mModeTextView =
            findViewById<View>(R.id.textView_queue_mode) as TextView
        // Captured after the superclass constructor has applied any XML background. setNormalState
        // restores it after setCheckedState replaces it.
        mInitialBackgroundDrawable = background
    }

    private fun bindView() {
        mModeImageView.setImageDrawable(mIcon)
        // MULTIPLY scales the icon's pixels by the normal tint, matching the text color. The name
        // is split so that "ABC" shows as A, B and C on three lines.
        mModeImageView.setColorFilter(mNormalTintColor, PorterDuff.Mode.MULTIPLY)
        mModeTextView.setTextColor(mNormalTintColor)
        // Show the name vertically, one character per line
        mModeTextView.text = TextUtils.join("\n", mName.toCharArray().map { it.toString() })
    }

    override fun setOnClickListener(onClickListener: OnClickListener) {
        // Only stored: the internal listener consumes every event, and onTouchUp is what calls
        // this listener.
        mOnClickListener = onClickListener
    }

    private fun setCustomTouchListener() {
        // super is needed because this class's own setOnTouchListener only stores the listener
        // without attaching it.
        super.setOnTouchListener(TouchListener())
    }

    override fun setOnTouchListener(onTouchListener: OnTouchListener) {
        mOnTouchListener = onTouchListener
    }

    fun getOnTouchListener(): OnTouchListener? {
        return mOnTouchListener
    }

    private fun onTouchDown(motionEvent: MotionEvent) {
        // Touch only ever checks the button. It returns to normal only through setChecked(false)
        // or toggle, and setChecked ignores a repeated press.
        isChecked = true
    }

    private fun onTouchUp(motionEvent: MotionEvent) {
        if (mOnClickListener != null) {
            mOnClickListener!!.onClick(this@FragmentButton)
        }
    }

    fun setCheckedState() {
        // Replaces the background with a fresh drawable from the resource. It is recolored only if
        // it is a gradient, shape or color drawable; any other type keeps its resource colors.
        setBackgroundResource(R.drawable.fragment_button_pressed_background)
        val drawable = background
        if (drawable is GradientDrawable) {
            drawable.setColor(mPressedBackgroundColor)
        } else if (drawable is ShapeDrawable) {
            val p = drawable.paint
            p.color = mPressedBackgroundColor
        } else if (drawable is ColorDrawable) {
            drawable.color = mPressedBackgroundColor
        }
        mModeImageView.setColorFilter(mPressedTintColor, PorterDuff.Mode.MULTIPLY)
        mModeTextView.setTextColor(mPressedTintColor)
    }

    fun setNormalState() {
        // Restores the drawable captured at inflation, which may be null.
        background = mInitialBackgroundDrawable
        mModeImageView.setColorFilter(mNormalTintColor, PorterDuff.Mode.MULTIPLY)
        mModeTextView.setTextColor(mNormalTintColor)
    }

    fun setNormalTintColor(color: Int) {
        mNormalTintColor = color
        // The color is always stored but applied only while unchecked, so the pressed look is not
        // overwritten. setNormalState applies it later.
        if (mChecked) {
            return
        }
        mModeImageView.setColorFilter(mNormalTintColor, PorterDuff.Mode.MULTIPLY)
        mModeTextView.setTextColor(mNormalTintColor)
    }

    fun setPressedTintColor(color: Int) {
        mPressedTintColor = color
        // Stored now, and applied only while checked; otherwise setCheckedState applies it on the
        // next check.
        if (!mChecked) {
            return
        }
        mModeImageView.setColorFilter(mPressedTintColor, PorterDuff.Mode.MULTIPLY)
        mModeTextView.setTextColor(mPressedTintColor)
    }

    fun setPressedBackgroundColor(color: Int) {
        mPressedBackgroundColor = color
        // Recolors the current background only while checked. Otherwise the value waits for
        // setCheckedState.
        if (!mChecked) {
            return
        }
        val drawable = background
        if (drawable is GradientDrawable) {
            drawable.setColor(mPressedBackgroundColor)
        } else if (drawable is ShapeDrawable) {
            val p = drawable.paint
            p.color = mPressedBackgroundColor
        } else if (drawable is ColorDrawable) {
            drawable.color = mPressedBackgroundColor
        }
    }

    override fun setChecked(checked: Boolean) {
        // Returning early when nothing changes means listeners are not told twice and the redraw
        // is skipped. Listeners run before the visuals switch, but isChecked already reports the
        // new state.
        if (mChecked == checked) {
            return
        }
        mChecked = checked
        if (!mOnCheckedChangeListeners.isEmpty()) {
            for (i in 0 until mOnCheckedChangeListeners.size) {
                mOnCheckedChangeListeners[i].onCheckedChanged(this@FragmentButton, mChecked)
            }
        }
        if (mChecked) {
            setCheckedState()
        } else {
            setNormalState()
        }
    }

    override fun isChecked(): Boolean {
        return mChecked
    }

    override fun toggle() {
        isChecked = !mChecked
    }

    override fun addOnCheckChangeListener(onCheckedChangeListener: RadioCheckable.OnCheckedChangeListener) {
        mOnCheckedChangeListeners.add(onCheckedChangeListener)
    }

    override fun removeOnCheckChangeListener(onCheckedChangeListener: RadioCheckable.OnCheckedChangeListener) {
        mOnCheckedChangeListeners.remove(onCheckedChangeListener)
    }

    private inner class TouchListener : OnTouchListener {
        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            // Other actions, such as move or cancel, change nothing here but still reach the outer
            // listener.
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> onTouchDown(motionEvent)
                MotionEvent.ACTION_UP -> onTouchUp(motionEvent)
            }
            if (mOnTouchListener != null) {
                mOnTouchListener!!.onTouch(view, motionEvent)
            }
            // Always returns true, so the view keeps receiving the rest of the gesture after
            // ACTION_DOWN. The outer listener's own return value is ignored.
            return true
        }
    }
}
