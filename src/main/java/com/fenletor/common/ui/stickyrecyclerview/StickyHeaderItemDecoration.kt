package com.fenletor.common.ui.stickyrecyclerview

import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws the header of the topmost visible item on top of the list. With pushHeaderUp, the next
 * header pushes the drawn one up as it scrolls into its place. Touches that land on the drawn
 * header are kept from the rows below it.
 */
class StickyHeaderItemDecoration(recyclerView: RecyclerView,
                                 private val listener: StickyHeaderInterface,
                                 private val pushHeaderUp: Boolean) : RecyclerView.ItemDecoration() {

    interface StickyHeaderInterface {
        /**
         * The adapter position of the header that the item at itemPosition belongs to.
         */
        fun getHeaderPositionForItem(itemPosition: Int): Int

        /**
         * The layout to inflate for the header at headerPosition.
         */
        fun getHeaderLayout(headerPosition: Int): Int

        /**
         * Fills the inflated header view with the data of the header at headerPosition.
         */
        fun bindHeaderData(header: View, headerPosition: Int)

        fun isHeader(itemPosition: Int): Boolean
    }

    private var headerView: View? = null
    private var headerLayout = 0
    /**
     * The bottom of the header as last drawn, 0 when none is drawn.
     */
    private var drawnHeaderBottom = 0

    init {
        recyclerView.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                return e.actionMasked == MotionEvent.ACTION_DOWN && e.y <= drawnHeaderBottom
            }
        })
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
        drawnHeaderBottom = 0

        val topChild = parent.getChildAt(0) ?: return
        val topChildPosition = parent.getChildAdapterPosition(topChild)
        if (topChildPosition == RecyclerView.NO_POSITION) return

        val headerPosition = listener.getHeaderPositionForItem(topChildPosition)
        if (!listener.isHeader(headerPosition)) return

        val header = getHeaderView(headerPosition, parent)
        fixLayoutSize(parent, header)

        var offset = 0
        if (pushHeaderUp) {
            val childInContact = getChildInContact(parent, header.bottom)
            if (childInContact != null && childInContact !== topChild) {
                val contactPosition = parent.getChildAdapterPosition(childInContact)
                if (contactPosition != RecyclerView.NO_POSITION && listener.isHeader(contactPosition)) {
                    offset = childInContact.top - header.height
                }
            }
        }

        c.save()
        c.translate(0f, offset.toFloat())
        header.draw(c)
        c.restore()
        drawnHeaderBottom = header.height + offset
    }

    private fun getHeaderView(headerPosition: Int, parent: RecyclerView): View {
        val layout = listener.getHeaderLayout(headerPosition)
        var header = headerView
        if (header == null || layout != headerLayout) {
            header = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            headerView = header
            headerLayout = layout
        }
        listener.bindHeaderData(header!!, headerPosition)
        return header
    }

    /**
     * The child whose rows span the given y, or null.
     */
    private fun getChildInContact(parent: RecyclerView, contactPoint: Int): View? {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (child.bottom > contactPoint && child.top <= contactPoint) {
                return child
            }
        }
        return null
    }

    /**
     * Measures and lays out the header at the list's full width, as it is never attached.
     */
    private fun fixLayoutSize(parent: ViewGroup, view: View) {
        val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)
        val layoutParams = view.layoutParams
        val childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                parent.paddingLeft + parent.paddingRight, layoutParams?.width ?: ViewGroup.LayoutParams.MATCH_PARENT)
        val childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                parent.paddingTop + parent.paddingBottom, layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT)
        view.measure(childWidthSpec, childHeightSpec)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    }
}
