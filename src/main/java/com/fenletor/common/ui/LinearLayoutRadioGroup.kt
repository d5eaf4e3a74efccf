package com.fenletor.common.ui

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.annotation.IdRes
import androidx.annotation.RequiresApi
import com.fenletor.usher.R
import com.fenletor.usher.ui.RadioCheckable
import java.lang.ref.WeakReference

class LinearLayoutRadioGroup : LinearLayout {
    private var checkedId = View.NO_ID
    private val childViewsMap = HashMap<Int, View>()

    private val cornerRadiusSupporterViews = ArrayList<CornerRadiusSupporter>()

    // tracks children radio buttons checked state
    private var childOnCheckedChangeListener: RadioCheckable.OnCheckedChangeListener =
        CheckedStateTracker()

    // when true, childOnCheckedChangeListener discards events
    private var protectFromCheckedChange = false
    private var onCheckedChangeListener: OnCheckedChangeListener? = null
    private val passThroughListener =
        PassThroughHierarchyChangeListener()
    private var userHierarchyChangeListener: OnHierarchyChangeListener? = null
    private var mandatory = true

    /**
     * {@inheritDoc}
     */
    constructor(context: Context) : super(context) {
        // newDrawable().mutate() gives this group its own drawable, so state changes don't leak to
        // other views using the same resource.
        background = resources.getDrawable(R.drawable.booking_detail_field_border_background).constantState.newDrawable().mutate()
        setupView()
    }

    /**
     * {@inheritDoc}
     */
    constructor(
        context: Context,
        attrs: AttributeSet
    ) : super(context, attrs) {
        background = resources.getDrawable(R.drawable.booking_detail_field_border_background).constantState.newDrawable().mutate()
        // retrieve selected radio button as requested by the user in the
        // XML layout file
        parseAttributes(attrs)
        setupView()
    }

    @RequiresApi(Build.VERSION_CODES.HONEYCOMB)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        background = resources.getDrawable(R.drawable.booking_detail_field_border_background).constantState.newDrawable().mutate()
        parseAttributes(attrs)
        setupView()
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        background = resources.getDrawable(R.drawable.booking_detail_field_border_background).constantState.newDrawable().mutate()
        parseAttributes(attrs)
        setupView()
    }

    private fun parseAttributes(attrs: AttributeSet) {
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.LinearLayoutRadioGroup, 0, 0)
        try {
            // Index 1 of the styleable holds the checked id and index 0 the mandatory flag;
            // defaults are NO_ID and true.
            checkedId = attributes.getResourceId(
                1,
                View.NO_ID
            )
            mandatory = attributes.getBoolean(
                0,
                true
            )
        } finally {
            // In finally so the TypedArray is recycled even if a read throws.
            attributes.recycle()
        }
    }

    private fun setupView() {
        // we register our listener on ourselves to be able to track
        // child views being added and removed
        super.setOnHierarchyChangeListener(passThroughListener)
    }

    /**
     * {@inheritDoc}
     */
    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        val addedChecked = child is RadioCheckable && child.isChecked
        if (addedChecked) {
            // A child added already checked replaces the current selection; the previous child is
            // unchecked silently first.
            protectFromCheckedChange = true
            if (checkedId != View.NO_ID) {
                setCheckedStateForView(checkedId, false)
            }
            protectFromCheckedChange = false
        }
        super.addView(child, index, params)
        if (addedChecked) {
            setCheckedId(child.id, true)
        }
    }

    /**
     * <p>Sets the selection to the radio button whose identifier is passed in
     * parameter. Using -1 as the selection identifier clears the selection;
     * such an operation is equivalent to invoking {@link #clearCheck()}.</p>
     *
     * @param id the unique id of the radio button to select in this group
     *
     * @see #clearCheck()
     */
    fun check(@IdRes id: Int) {
        // don't even bother
        if (id != -1 && id == checkedId) {
            return
        }
        // Guards against the child events triggered below re-entering CheckedStateTracker.
        protectFromCheckedChange = true

        if (checkedId != View.NO_ID) {
            setCheckedStateForView(checkedId, false)
        }
        if (id != -1) {
            setCheckedStateForView(id, true)
        }
        // For clearCheck this reports isChecked true with checkedId NO_ID and a null button,
        // unless nothing was checked before, in which case no callback is made.
        setCheckedId(id, true)
        protectFromCheckedChange = false
    }

    private fun setCheckedId(@IdRes id: Int, isChecked: Boolean) {
        // True when the id being checked is already the checked one, so the listener is skipped
        // because nothing changed.
        val unCheckEvent = (checkedId == id) && isChecked
        // An uncheck always clears the selection to -1, whichever id was passed.
        checkedId = if (isChecked) id else -1
        if (unCheckEvent) {
            return
        }
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener!!.onCheckedChanged(
                this,
                childViewsMap[id],
                isChecked,
                checkedId
            )
        }
    }

    // rounds only the outer corners of the first and last child
    private fun reRenderChildCornerRadius() {
        if (cornerRadiusSupporterViews.isNotEmpty()) {
            val radius = context.resources.getDimension(R.dimen.booking_detail_field_border_radius)
            if (cornerRadiusSupporterViews.size == 1) {
                cornerRadiusSupporterViews.first().setCornerRadius(
                    arrayOf(radius, radius, radius, radius, radius, radius, radius, radius)
                )
            } else {
                // Positions come from cornerRadiusSupporterViews, which keeps the order children
                // were added, not their index in the layout, so a view inserted at index 0 later
                // still counts as last.
                cornerRadiusSupporterViews.forEachIndexed { index, view ->
                    view.setCornerRadius(if (index == 0) {
                        if (orientation == HORIZONTAL) {
                            // Read as four x/y pairs (top-left, top-right, bottom-right,
                            // bottom-left), the first child rounds its left corners when
                            // horizontal and its top corners when vertical.
                            arrayOf(radius, radius, 0f, 0f, 0f, 0f, radius, radius)
                        } else {
                            arrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
                        }
                    } else if (index == cornerRadiusSupporterViews.size - 1) {
                        if (orientation == HORIZONTAL) {
                            arrayOf(0f, 0f, radius, radius, radius, radius, 0f, 0f)
                        } else {
                            arrayOf(0f, 0f, 0f, 0f, radius, radius, radius, radius)
                        }
                    } else {
                        arrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
                    })
                }
            }
        }
    }

    override fun checkLayoutParams(p: ViewGroup.LayoutParams): Boolean {
        return p is LayoutParams
    }

    /**
     * {@inheritDoc}
     */
    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams {
        return LayoutParams(context, attrs)
    }

    /**
     * <p>Clears the selection. When the selection is cleared, no radio button
     * in this group is selected.</p>
     *
     * @see #check(int)
     */
    fun clearCheck() {
        check(View.NO_ID)
    }

    fun setOnCheckedChangeListener(onCheckedChangeListener: OnCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener
    }

    fun getOnCheckedChangeListener(): OnCheckedChangeListener? {
        return onCheckedChangeListener
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // checks the appropriate radio button as requested in the XML file
        if (checkedId != View.NO_ID) {
            protectFromCheckedChange = true
            setCheckedStateForView(checkedId, true)
            protectFromCheckedChange = false
            setCheckedId(checkedId, true)
        }
    }

    private fun setCheckedStateForView(viewId: Int, checked: Boolean) {
        var checkedView = childViewsMap[viewId]
        if (checkedView == null) {
            // Falls back to a search of the hierarchy and caches any hit; ids that match nothing,
            // or views that are not RadioCheckable, are ignored.
            checkedView = findViewById(viewId)

            if (checkedView != null) {
                childViewsMap[viewId] = checkedView
            }
        }

        if (checkedView != null && checkedView is RadioCheckable) {
            checkedView.isChecked = checked
        }
    }

    /**
     * {@inheritDoc}
     *
     * <p>Overridden to allow RadioGroup to listen to child radio button
     * selection events.</p>
     */
    override fun setOnHierarchyChangeListener(listener: OnHierarchyChangeListener) {
        // the user listener is delegated to our pass-through listener
        userHierarchyChangeListener = listener
        passThroughListener.weakReferenceOnHierarchyChangeListener = WeakReference(listener)
    }

    /**
     * <p>Interface definition for a callback to be invoked when the checked
     * RadioButton changed in this group.</p>
     */
    interface OnCheckedChangeListener {
        /**
         * <p>Called when the checked radio button has changed. When the
         * selection is cleared, checkedId is {@link #NO_ID}.</p>
         *
         * @param radioGroup the group in which the checked radio button has changed
         * @param checkedId the unique identifier of the newly checked radio button
         */
        fun onCheckedChanged(radioGroup: View, radioButton: View?, isChecked: Boolean, checkedId: Int)
    }

    private inner class PassThroughHierarchyChangeListener :
        OnHierarchyChangeListener {
        var weakReferenceOnHierarchyChangeListener: WeakReference<OnHierarchyChangeListener>? =
            null

        /**
         * {@inheritDoc}
         */
        override fun onChildViewAdded(parent: View, child: View) {
            // Only direct children are tracked; a generated id gives each one a distinct key in
            // childViewsMap.
            if (parent === this@LinearLayoutRadioGroup && child is RadioCheckable) {
                var id = child.id
                // generates an id if it's missing
                if (id == View.NO_ID) {
                    id = generateViewId()
                    child.id = id
                }
                child.addOnCheckChangeListener(childOnCheckedChangeListener)
                childViewsMap[id] = child
            }
            if (child is CornerRadiusSupporter) {
                cornerRadiusSupporterViews.add(child)
            }


            reRenderChildCornerRadius()
            weakReferenceOnHierarchyChangeListener?.get()
                ?.onChildViewAdded(parent, child)
        }

        /**
         * {@inheritDoc}
         */
        override fun onChildViewRemoved(parent: View, child: View) {
            if (parent === this@LinearLayoutRadioGroup && child is RadioCheckable) {
                child.removeOnCheckChangeListener(childOnCheckedChangeListener)
            }
            if (child is CornerRadiusSupporter) {
                cornerRadiusSupporterViews.remove(child)
            }
            // Runs for every removed child; checkedId is left as it is even if it pointed to this
            // child.
            childViewsMap.remove(child.id)

            reRenderChildCornerRadius()
            weakReferenceOnHierarchyChangeListener?.get()
                ?.onChildViewRemoved(parent, child)
        }
    }

    private inner class CheckedStateTracker :
        RadioCheckable.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: View, isChecked: Boolean) {
            if (protectFromCheckedChange) {
                return
            }
            var updatedIsChecked = isChecked
            // Set before touching other children so their resulting events are discarded, then
            // cleared before the listener runs.
            protectFromCheckedChange = true
            // In mandatory mode the checked button cannot be unchecked by the user: it is checked
            // again and reported as still checked.
            if (mandatory) {
                if (checkedId == buttonView.id && !isChecked) {
                    setCheckedStateForView(checkedId, true)
                    updatedIsChecked = true
                } else if (checkedId != View.NO_ID && checkedId != buttonView.id) {
                    setCheckedStateForView(checkedId, false)
                }
            } else {
                // In optional mode, unchecking the current button falls through and clears
                // checkedId to -1.
                if (checkedId != View.NO_ID && checkedId != buttonView.id) {
                    setCheckedStateForView(checkedId, false)
                }
            }
            protectFromCheckedChange = false
            setCheckedId(buttonView.id, updatedIsChecked)
        }
    }
}
