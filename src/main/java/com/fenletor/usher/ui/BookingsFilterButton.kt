/*
 * A checkable filter chip: a RelativeLayout that inflates an icon and a label, paints them from
 * XML attributes or applyStyle, and switches between two GradientDrawable backgrounds taken from a
 * state-list selector. Each constructor sets padding and the selector, pulls the two children out
 * of its mutated state, then inflates the layout before redrawView runs, so the backgrounds and
 * child views exist by then. A click toggles mChecked through setChecked, which redraws, refreshes
 * drawable state so the selector swaps backgrounds, pushes the state into checkable children and
 * notifies a weakly held listener with mId. Only the checked flag is kept across recreation,
 * through SavedState.
 */
package com.fenletor.usher.ui

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableContainer
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.AbsSavedState
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.fenletor.usher.R

import java.lang.ref.WeakReference

class BookingsFilterButton : RelativeLayout, Checkable {

    private var mIcon: Drawable? = null
    /**
     * NULL (-1) marks that no tint was given; redrawView then leaves the icon's color filter
     * untouched, and the same holds for mIconBackgroundColor.
     */
    private var mIconTintColor: Int = NULL
    private var mIconBackgroundColor: Int = NULL
    /**
     * Passed straight to View.setVisibility, so it must hold one of the View visibility constants,
     * where 0 is VISIBLE.
     */
    private var mIconVisibility: Int = 0// visible

    private var mFilterName: String = ""
    /**
     * Applied in pixels (COMPLEX_UNIT_PX) by redrawView; the XML value comes from getDimension,
     * which also yields pixels.
     */
    private var mFilterNameTextSize: Float = 18f
    private var mFilterNameCheckedTextColor: Int = Color.WHITE
    private var mFilterNameUncheckedTextColor: Int = Color.BLACK
    private var mFilterCheckedBackgroundColor: Int = Color.parseColor("#33000000")
    private var mFilterUncheckedBackgroundColor: Int = 0x00000000
    private var mFilterUncheckedBorderColor: Int = Color.parseColor("#08FFFFFF")

    /**
     * Reported to the listener as filterId; stays NULL until setFilterId is called.
     */
    private var mId = NULL

    private var mChecked: Boolean = false// default false
    /**
     * True while the listener is being called or while setCheckedNoEvent runs; setChecked skips
     * the callback then.
     */
    private var mBroadcasting = false

    /**
     * Held weakly, so the view does not keep the listener alive; the caller must keep its own
     * reference or callbacks stop once it is collected.
     */
    private var mOnCheckedChangeListener: WeakReference<OnCheckedChangeListener>? = null
    private val borderWidth: Int

    /**
     * The selector's first and second children, recolored in place by redrawView; lateinit is
     * enough because every constructor assigns both before calling redrawView.
     */
    private lateinit var mCheckedBackground: GradientDrawable
    private lateinit var mUncheckedBackground: GradientDrawable

    constructor(context: Context) : super(context) {
        setPadding(context.resources.getDimension(R.dimen.filter_left_right_padding).toInt(), context.resources.getDimension(R.dimen.filter_top_bottom_padding).toInt(), context.resources.getDimension(R.dimen.filter_left_right_padding).toInt(), context.resources.getDimension(R.dimen.filter_top_bottom_padding).toInt())
        setBackgroundResource(R.drawable.bookings_filter_selector)

        // mutate() gives this view its own copy of the selector, so recoloring the children does
        // not change other buttons that load the same resource. Child 0 is used as the checked
        // background and child 1 as the unchecked one; a selector whose first two items are not
        // GradientDrawables makes these casts throw.
        this.background.let { background ->
            val constantState = (background.mutate() as StateListDrawable).constantState as DrawableContainer.DrawableContainerState
            constantState.children.let { drawable ->
                mCheckedBackground = drawable[0] as GradientDrawable
                mUncheckedBackground = drawable[1] as GradientDrawable
            }
        }
        // borderWidth is a val, so each constructor must assign it exactly once.
        borderWidth = resources.getDimension(R.dimen.filter_border_width).toInt()

        // Inflation must come before redrawView, which looks up the icon and label views by id and
        // would get null otherwise.
        LayoutInflater.from(context).inflate(R.layout.viewgroup_bookings_filter, this, true)
        isClickable = true
        redrawView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setPadding(context.resources.getDimension(R.dimen.filter_left_right_padding).toInt(), context.resources.getDimension(R.dimen.filter_top_bottom_padding).toInt(), context.resources.getDimension(R.dimen.filter_left_right_padding).toInt(), context.resources.getDimension(R.dimen.filter_top_bottom_padding).toInt())
        setBackgroundResource(R.drawable.bookings_filter_selector)

        this.background.let { background ->
            val constantState = (background.mutate() as StateListDrawable).constantState as DrawableContainer.DrawableContainerState
            constantState.children.let { drawable ->
                mCheckedBackground = drawable[0] as GradientDrawable
                mUncheckedBackground = drawable[1] as GradientDrawable
            }
        }
        borderWidth = resources.getDimension(R.dimen.filter_border_width).toInt()

        LayoutInflater.from(context).inflate(R.layout.viewgroup_bookings_filter, this, true)
        isClickable = true

        // Attributes are read after inflation and before the first redraw, so they replace the
        // field defaults in what is first drawn.
        parseAttributes(attrs)
        redrawView()
    }

    /**
     * Same steps as the two-argument constructor; defStyle only reaches the superclass, because
     * parseAttributes passes 0 for both style arguments.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        setPadding(context.resources.getDimension(R.dimen.filter_left_right_padding).toInt(), context.resources.getDimension(R.dimen.filter_top_bottom_padding).toInt(), context.resources.getDimension(R.dimen.filter_left_right_padding).toInt(), context.resources.getDimension(R.dimen.filter_top_bottom_padding).toInt())
        setBackgroundResource(R.drawable.bookings_filter_selector)

        this.background.let { background ->
            val constantState = (background.mutate() as StateListDrawable).constantState as DrawableContainer.DrawableContainerState
            constantState.children.let { drawable ->
                mCheckedBackground = drawable[0] as GradientDrawable
                mUncheckedBackground = drawable[1] as GradientDrawable
            }
        }
        borderWidth = resources.getDimension(R.dimen.filter_border_width).toInt()

        LayoutInflater.from(context).inflate(R.layout.viewgroup_bookings_filter, this, true)
        isClickable = true

        parseAttributes(attrs)
        redrawView()
    }

    /**
     * The icon, tint, icon background, visibility, name and text size fall back to fixed defaults
     * (null, NULL, NULL, 0, empty, 18 px) when unset, while the colors and the checked flag keep
     * their current field values. The typed array is recycled in finally so it is released even if
     * a read throws.
     */
    private fun parseAttributes(attrs: AttributeSet?) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.BookingsFilterButton, 0, 0)
        try {
            mIcon = typedArray.getDrawable(6)
            mIconTintColor = typedArray.getColor(7, NULL)
            mIconBackgroundColor = typedArray.getColor(5, NULL)
            mIconVisibility = typedArray.getInt(8, 0)
            mFilterName = typedArray.getString(R.styleable.BookingsFilterButton_filterName) ?: ""
            mFilterNameTextSize = typedArray.getDimension(4, 18f)
            mFilterNameCheckedTextColor = typedArray.getColor(1, mFilterNameCheckedTextColor)
            mFilterNameUncheckedTextColor = typedArray.getColor(11, mFilterNameUncheckedTextColor)
            mFilterCheckedBackgroundColor = typedArray.getColor(0, mFilterCheckedBackgroundColor)
            mFilterUncheckedBackgroundColor = typedArray.getColor(9, mFilterUncheckedBackgroundColor)
            mFilterUncheckedBorderColor = typedArray.getColor(10, mFilterUncheckedBorderColor)
            mChecked = typedArray.getBoolean(2, mChecked)
        } finally {
            typedArray.recycle()
        }
    }

    /**
     * Replaces the colors only; icon, icon background, name and text size stay as they are, and
     * the change shows at once through redrawView.
     */
    fun applyStyle(ckTextColor: Int, ckBGColor: Int, ukTextColor: Int, ukBGColor: Int, borderColor: Int, iconTintColor: Int) {
        mIconTintColor = iconTintColor
        mFilterNameCheckedTextColor = ckTextColor
        mFilterCheckedBackgroundColor = ckBGColor
        mFilterNameUncheckedTextColor = ukTextColor
        mFilterUncheckedBackgroundColor = ukBGColor
        mFilterUncheckedBorderColor = borderColor
        redrawView()
    }

    /**
     * Pushes every field into the child views and background drawables; it only sets values, so it
     * can be called repeatedly.
     */
    private fun redrawView() {
        findViewById<ImageView>(R.id.imageView_bookings_filter_icon).visibility = this.mIconVisibility

        // fall back to the icon set in the layout when none was given
        if (mIcon == null) {
            // Once taken from the layout, mIcon stays non-null, so later redraws reuse this same
            // drawable.
            mIcon = findViewById<ImageView>(R.id.imageView_bookings_filter_icon).drawable
        }
        findViewById<ImageView>(R.id.imageView_bookings_filter_icon).setImageDrawable(mIcon)
        if (mIconTintColor != NULL) {
            // MULTIPLY scales each icon pixel by the tint: a white pixel takes the tint color and
            // a black one stays black.
            findViewById<ImageView>(R.id.imageView_bookings_filter_icon).setColorFilter(this.mIconTintColor, PorterDuff.Mode.MULTIPLY)
        }
        if (mIconBackgroundColor != NULL) {
            findViewById<ImageView>(R.id.imageView_bookings_filter_icon).setBackgroundColor(mIconBackgroundColor)
        }

        findViewById<TextView>(R.id.textView_bookings_filter_name).text = mFilterName
        findViewById<TextView>(R.id.textView_bookings_filter_name).setTextSize(TypedValue.COMPLEX_UNIT_PX, mFilterNameTextSize)

        // Only color and stroke change here; which of the two is shown is decided by the selector
        // from the drawable state.
        mCheckedBackground.setColor(mFilterCheckedBackgroundColor)
        mUncheckedBackground.setColor(mFilterUncheckedBackgroundColor)
        mUncheckedBackground.setStroke(this.borderWidth, mFilterUncheckedBorderColor)

        // The text color is picked from mChecked here, so it has to be redrawn whenever the
        // checked state changes, which setChecked does.
        if (mChecked) {
            findViewById<TextView>(R.id.textView_bookings_filter_name).setTextColor(mFilterNameCheckedTextColor)
        } else {
            findViewById<TextView>(R.id.textView_bookings_filter_name).setTextColor(mFilterNameUncheckedTextColor)
        }
    }

    fun invalidateLayout() {
        this.redrawView()
    }

    fun setFilterId(filterId: Int) {
        this.mId = filterId
    }

    /**
     * Toggles before super, so the checked-change listener runs before any OnClickListener, and
     * that listener already sees the new state.
     */
    override fun performClick(): Boolean {
        this.toggle()
        return super.performClick()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Sends every touch to this view's own onTouchEvent; as the view is clickable, that
        // returns true, so the gesture is intercepted and children do not get it.
        return this.onTouchEvent(ev)
    }

    override fun toggle() {
        this.isChecked = !this.mChecked
    }

    override fun isChecked(): Boolean {
        return this.mChecked
    }

    override fun setChecked(checked: Boolean) {
        // Does nothing when the state is unchanged, so repeated calls with the same value neither
        // redraw nor notify.
        if (this.mChecked != checked) {
            this.mChecked = checked
            this.invalidateLayout()
            this.refreshDrawableState()
            setCheckedRecursive(this, mChecked)
            // If a listener calls setChecked during its callback, or setCheckedNoEvent is active,
            // the state and visuals still change but no further callback is sent, which stops
            // recursion.
            if (this.mBroadcasting) {
                return
            }

            this.mBroadcasting = true
            this.mOnCheckedChangeListener?.get()?.onCheckedChanged(this.mId, this.mChecked)
            this.mBroadcasting = false
        }
    }

    /**
     * Depth-first over all descendants, so checkable views nested in inner groups also follow the
     * button's state.
     */
    private fun setCheckedRecursive(vg: ViewGroup, c: Boolean) {
        for (i in 0 until vg.childCount) {
            val v = vg.getChildAt(i)
            if (v is Checkable) {
                v.isChecked = c
            }
            if (v is ViewGroup) {
                setCheckedRecursive(v, c)
            }
        }
    }

    /**
     * Views, drawable state and children still update; only the listener callback is skipped.
     */
    fun setCheckedNoEvent(c: Boolean) {
        mBroadcasting = true
        this.isChecked = c
        mBroadcasting = false
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Reserves one extra slot for state_checked, which the selector needs to pick its checked
        // item.
        val drawableState = super.onCreateDrawableState(extraSpace + CHECKED_STATE_SET.size)
        if (isChecked) {
            View.mergeDrawableStates(drawableState, CHECKED_STATE_SET)
        }
        return drawableState
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        // Hands the new state to the background so the selector shows the matching child, then
        // redraws the view.
        val drawable = background
        drawable?.apply {
            state = drawableState
            invalidate()
        }
    }

    fun setOnCheckedChangeListener(listener: OnCheckedChangeListener?) {
        if (listener == null) {
            this.mOnCheckedChangeListener = null
        } else {
            mOnCheckedChangeListener = WeakReference(listener)
        }
    }

    /**
     * Stores only the checked flag; colors set through applyStyle are not saved.
     */
    override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()
        val savedState = SavedState(superState ?: AbsSavedState.EMPTY_STATE)
        savedState.checked = this.isChecked

        return savedState
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        // Casts unconditionally, so the state must come from onSaveInstanceState above. Restoring
        // goes through setChecked, so a changed state also notifies the listener.
        val savedState = state as SavedState
        super.onRestoreInstanceState(savedState.superState)
        isChecked = savedState.checked
        requestLayout()
    }

    interface OnCheckedChangeListener {

        /**
         * @param filterId  The id of the filter whose state has changed.
         * @param isChecked The new checked state of the filter.
         */
        fun onCheckedChanged(filterId: Int, isChecked: Boolean)
    }

    class SavedState : View.BaseSavedState {

        var checked = false

        constructor(superState: Parcelable) : super(superState)

        /**
         * Constructor called from [CREATOR]
         */
        private constructor(parcelIn: Parcel) : super(parcelIn) {
            // Read order must match writeToParcel: superclass fields first, then the boxed
            // Boolean.
            checked = parcelIn.readValue(null) as Boolean
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeValue(checked)
        }

        override fun toString(): String {
            return ("BookingsFilterButton.SavedState{"
                    + Integer.toHexString(System.identityHashCode(this))
                    + " checked=" + checked + "}")
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(parcelIn: Parcel): SavedState {
                    return SavedState(parcelIn)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    companion object {

        /**
         * Sentinel for unset ids and colors.
         */
        const val NULL = -1

        private val CHECKED_STATE_SET = intArrayOf(android.R.attr.state_checked)
    }
}
