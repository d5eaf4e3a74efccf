/*
 * Draws a small filled dot, in the given colour, below the text of a calendar day cell, to mark a
 * day that has bookings. It borrows the shared paint and puts the paint's colour back after
 * drawing.
 */
package com.fenletor.usher.ui.calendar

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.LineBackgroundSpan

class BookingsSpan(private val radius: Float, private val color: Int) : LineBackgroundSpan {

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

            // The dot's vertical anchor is the cell's middle plus right/14*12/2, in integer
            // arithmetic. For example, with top=0, bottom=140 and right=140 this gives 70+60=130.
            // The circle is then centred at 130-radius, so its lower edge touches y=130.
            val centerX: Float = ((left + right) / 2).toFloat()
            // Dot sits near the bottom of the day cell
            val centerY: Float = ((top + bottom) / 2).toFloat() + right / 14 * 12 / 2
            c.drawCircle(centerX, centerY - radius, radius, p)

            // Restores the colour, because the same Paint also draws the day text and any other
            // spans.
            p.color = oldColor
        }
    }
}
