/*
 * Draws a horizontal bar behind a day cell so that consecutive days look like one continuous band.
 * The orientation chooses whether the left edge, the right edge or neither is pulled inward. The
 * span borrows the shared paint, restores its colour afterwards, and takes all its sizes from the
 * right coordinate.
 */
package com.fenletor.usher.ui.calendar

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.LineBackgroundSpan

class HighlightSpan(private val orientation: PaddingOrientation, private val color: Int) : LineBackgroundSpan {

    override fun drawBackground(
        c: Canvas?,
        p: Paint?,
        left: Int,
        right: Int,
        top: Int,
        baseline: Int,
        bottom: Int,
        text: CharSequence?,
        start: Int,
        end: Int,
        lnum: Int
    ) {
        if (p != null && c != null) {
            val oldColor = p.color
            p.color = color
            p.strokeWidth = 0.0f

            val centerY: Float = ((top + bottom) / 2).toFloat()
            // Sizes use integer division of right. For example, right=140 gives a height of
            // 140/14*8=80 and an inset of 140/14*3=30. The bar is then 80 pixels tall, centred on
            // the cell's middle.
            val height = right / 14 * 8
            val paddingX = right / 14 * 3
            var paddingLeft = left
            var paddingRight = right
            // Range ends are inset so the bar starts/stops under the day circle
            when (orientation) {
                PaddingOrientation.Left -> paddingLeft += paddingX
                else -> {}
            }

            when (orientation) {
                PaddingOrientation.Right -> paddingRight -= paddingX
                else -> {}
            }

            // The vertical extent is centerY±height/2. With the numbers above and a cell from
            // top=0 to bottom=140, the bar runs from y=30 to y=110.
            c.drawRect(
                paddingLeft.toFloat(),
                centerY - height / 2,
                paddingRight.toFloat(),
                centerY + height / 2,
                p
            )

            p.color = oldColor
        }
    }

    /**
     * None draws across the whole cell width. Left moves the left edge right by paddingX, and
     * Right moves the right edge left by paddingX.
     */
    enum class PaddingOrientation {
        None,
        Left,
        Right
    }
}
