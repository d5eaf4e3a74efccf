/*
 * Draws a filled circle in the given colour, centred in a day cell, to mark a selected day or a
 * range end. It restores the paint's colour afterwards.
 */
package com.fenletor.usher.ui.calendar

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.LineBackgroundSpan

class SelectedSpan(private val color: Int) : LineBackgroundSpan {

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

            val centerX: Float = ((left + right) / 2).toFloat()
            val centerY: Float = ((top + bottom) / 2).toFloat()
            // The radius is derived from centerX in float arithmetic, not from the cell width. For
            // example, left=0 and right=140 give centerX=70 and a radius of 70/4*3=52.5.
            val radius = centerX / 4 * 3
            c.drawCircle(centerX, centerY, radius, p)

            // Restores the colour, because the same Paint goes on to draw the day's text.
            p.color = oldColor
        }
    }
}
