/*
 * Keeps at most one RadioCheckable child of a LinearLayout checked at a time and reports each
 * change through OnCheckedChangeListener. PassThroughHierarchyChangeListener records every
 * RadioCheckable child in mChildViewsMap by id and attaches CheckedStateTracker to it.
 * CheckedStateTracker reacts when a user toggles a child, while check, addView and onFinishInflate
 * change children from code. When the group changes a child's state itself, it raises
 * mProtectFromCheckedChange so that the tracker does not react a second time. The id listed in XML
 * is read in the constructor but applied only in onFinishInflate, once the inflated children are
 * in the map.
 */
package com.fenletor.usher.ui

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.annotation.IdRes
import androidx.annotation.RequiresApi
import com.fenletor.usher.R
import com.fenletor.usher.common.ViewIdGenerator

class FragmentRadioGroup : LinearLayout {

    /**
     * Id of the checked child, or -1 when none is checked.
     */
    private var mCheckedId = -1
    /**
     * While true, CheckedStateTracker ignores callbacks, because the group is toggling children
     * itself.
     */
    private var mProtectFromCheckedChange = false

    /**
     * Child views keyed by view id. The hierarchy listener fills it, and setCheckedStateForView
     * also caches views it finds with findViewById.
     */
    private val mChildViewsMap = HashMap<Int, View>()

    private var mOnCheckedChangeListener: OnCheckedChangeListener? = null

    private var mChildOnCheckedChangeListener: RadioCheckable.OnCheckedChangeListener? = null
    private var mPassThroughListener: PassThroughHierarchyChangeListener? = null

    constructor(context: Context) : super(context) {
        setupView()
    }

    constructor(context: Context, attrSet: AttributeSet) : super(context, attrSet) {

        // This only stores the id in mCheckedId. The child cannot be checked yet because it has
        // not been inflated, so onFinishInflate applies it.
        parseAttributes(attrSet)
        setupView()
    }

    @RequiresApi(Build.VERSION_CODES.HONEYCOMB)
    constructor(context: Context, attrSet: AttributeSet, defStyle: Int) : super(context, attrSet, defStyle) {

        parseAttributes(attrSet)
        setupView()
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(
        context: Context,
        attrSet: AttributeSet, defStyle: Int,
        defStyleRes: Int
    ) : super(context, attrSet, defStyle, defStyleRes) {

        parseAttributes(attrSet)
        setupView()
    }

    private fun parseAttributes(attrSet: AttributeSet) {

        context.obtainStyledAttributes(
            attrSet,
                R.styleable.LinearLayoutRadioGroup, 0, 0).apply {

            try {

                // Reads the resource id at index 1 of the LinearLayoutRadioGroup styleable,
                // defaulting to -1 (none).
                mCheckedId = getResourceId(1, -1)

            } finally {

                recycle()
            }
        }
    }

    private fun setupView() {

        mChildOnCheckedChangeListener =
            CheckedStateTracker()
        mPassThroughListener =
            PassThroughHierarchyChangeListener()

        // Calls super because this class's own override only stores the listener inside the
        // pass-through listener.
        super.setOnHierarchyChangeListener(mPassThroughListener)
    }

    /**
     * A child that arrives already checked takes the selection, and the previously checked child
     * is unchecked without triggering the tracker.
     */
    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        var addedChecked = false
        if (child is RadioCheckable) {
            val button = child as RadioCheckable
            if (button.isChecked) {
                mProtectFromCheckedChange = true
                if (mCheckedId != -1) {
                    setCheckedStateForView(mCheckedId, false)
                }
                mProtectFromCheckedChange = false
                addedChecked = true
            }
        }

        // super.addView fires onChildViewAdded, which puts the child into mChildViewsMap and may
        // give it a generated id. setCheckedId below only works after that, so this order must
        // hold.
        super.addView(child, index, params)
        if (addedChecked) {
            // Reads child.id again here, so a generated id assigned during super.addView is the
            // one used.
            setCheckedId(child.id, true)
        }
    }

    /**
     * Keeps the group's own hierarchy listener installed and forwards events to the caller's
     * listener. Calls made before setupView has created the pass-through have no effect.
     */
    override fun setOnHierarchyChangeListener(listener: OnHierarchyChangeListener) {

        if (mPassThroughListener != null) {

            mPassThroughListener!!.mOnHierarchyChangeListener = listener
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // The children are inflated and mapped by now. The check is applied under protection, and
        // setCheckedId then notifies the listener.
        if (mCheckedId != -1) {
            mProtectFromCheckedChange = true
            setCheckedStateForView(mCheckedId, true)
            mProtectFromCheckedChange = false
            setCheckedId(mCheckedId, true)
        }
    }

    /**
     * Updates mCheckedId and notifies only if the id is in mChildViewsMap. An unknown id changes
     * nothing.
     */
    private fun setCheckedId(@IdRes id: Int, isChecked: Boolean) {

        val view = mChildViewsMap[id]
        if (view != null) {

            mCheckedId = id
            if (mOnCheckedChangeListener != null) {

                mOnCheckedChangeListener!!.onCheckedChanged(this, view, isChecked, mCheckedId)
            }
        }
    }

    /**
     * LayoutParams here is LinearLayout's nested class, matching generateLayoutParams below.
     */
    override fun checkLayoutParams(p: ViewGroup.LayoutParams): Boolean {
        return p is LayoutParams
    }

    fun clearCheck() {

        check(-1)
    }

    /**
     * Example: with child 5 checked, check(7) unchecks 5, checks 7 and notifies with (7, true, 7).
     * check(-1) with nothing checked does nothing and sends no callback.
     */
    fun check(@IdRes id: Int) {

        // Re-checking the current child is a no-op. -1 is let through so that clearing is handled
        // below.
        if (id != -1 && id == mCheckedId) return

        mProtectFromCheckedChange = true
        if (mCheckedId != -1) {

            setCheckedStateForView(mCheckedId, false)
        }

        if (id != -1) {

            setCheckedStateForView(id, true)
        }
        mProtectFromCheckedChange = false

        if (id != -1) {
            setCheckedId(id, true)
        } else if (mCheckedId != -1) {
            // When clearing, the view is fetched before mCheckedId is reset, so the listener
            // receives the child that lost its check along with checkedId -1.
            val view = mChildViewsMap[mCheckedId]
            mCheckedId = -1
            if (view != null) {
                mOnCheckedChangeListener?.onCheckedChanged(this, view, false, -1)
            }
        }
    }

    private fun setCheckedStateForView(viewId: Int, checked: Boolean) {

        var radioButton: View? = mChildViewsMap[viewId]
        if (radioButton == null) {

            // Falls back to findViewById, which searches the whole subtree, and caches any hit so
            // later lookups and setCheckedId can find it.
            radioButton = findViewById(viewId)
            if (radioButton != null) {
                mChildViewsMap[viewId] = radioButton
            }
        }

        if (radioButton != null && radioButton is RadioCheckable) {
            (radioButton as RadioCheckable).isChecked = checked
        }
    }

    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams {
        return LayoutParams(context, attrs)
    }

    fun setOnCheckedChangeListener(onCheckedChangeListener: OnCheckedChangeListener) {

        mOnCheckedChangeListener = onCheckedChangeListener
    }

    fun getOnCheckedChangeListener(): OnCheckedChangeListener? {

        return mOnCheckedChangeListener
    }

    /**
     * Handles check changes coming from the children themselves, for example user taps.
     */
    private inner class CheckedStateTracker : RadioCheckable.OnCheckedChangeListener {

        override fun onCheckedChanged(buttonView: View, isChecked: Boolean) {

            if (mProtectFromCheckedChange) {

                return
            }

            // Unchecking the selected child clears the group. Unchecking any other child needs
            // nothing.
            if (!isChecked) {
                if (buttonView.id == mCheckedId) {
                    clearCheck()
                }
                return
            }

            // Unchecks the previous selection without re-entering this listener, then records the
            // new one.
            mProtectFromCheckedChange = true

            if (mCheckedId != -1) {

                setCheckedStateForView(mCheckedId, false)
            }

            mProtectFromCheckedChange = false

            val id = buttonView.id
            setCheckedId(id, true)
        }
    }

    private inner class PassThroughHierarchyChangeListener : ViewGroup.OnHierarchyChangeListener {

        var mOnHierarchyChangeListener: ViewGroup.OnHierarchyChangeListener? = null

        override fun onChildViewAdded(parent: View, child: View) {

            // Gives id-less children a generated id so that they can serve as map keys and be
            // passed to check().
            if (parent === this@FragmentRadioGroup && child is RadioCheckable) {

                var id = child.id

                if (id == View.NO_ID) {

                    id = ViewIdGenerator.generateViewId()
                    child.id = id
                }

                val button = child as RadioCheckable
                // Each RadioCheckable child reports to the same tracker instance, created in
                // setupView.
                button.addOnCheckChangeListener(mChildOnCheckedChangeListener!!)

                mChildViewsMap[id] = child
            }

            if (mOnHierarchyChangeListener != null) {

                mOnHierarchyChangeListener!!.onChildViewAdded(parent, child)
            }
        }

        override fun onChildViewRemoved(parent: View, child: View) {

            if (parent === this@FragmentRadioGroup && child is RadioCheckable) {

                val button = child as RadioCheckable
                button.removeOnCheckChangeListener(mChildOnCheckedChangeListener!!)
            }

            // Removes the map entry by id for every removed child, RadioCheckable or not.
            mChildViewsMap.remove(child.id)

            if (mOnHierarchyChangeListener != null) {

                mOnHierarchyChangeListener!!.onChildViewRemoved(parent, child)
            }
        }
    }

    /**
     * checkedId is the selected child's id, or -1 when the selection was cleared. isChecked is
     * false only in that clearing case.
     */
    interface OnCheckedChangeListener {

        fun onCheckedChanged(radioGroup: View, radioButton: View, isChecked: Boolean, checkedId: Int)
    }
}
