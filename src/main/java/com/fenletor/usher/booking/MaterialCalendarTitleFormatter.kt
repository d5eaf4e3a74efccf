/*
 * Formats the calendar's month title as the full month name and four-digit year, with one pixel
 * font size and colour spanning the whole text.
 */
package com.fenletor.usher.booking

import android.text.Spanned
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.format.TitleFormatter
import java.text.SimpleDateFormat

class MaterialCalendarTitleFormatter(private val fontSize: Int, private val fontColor: Int): TitleFormatter {

    override fun format(day: CalendarDay?): CharSequence {
        // A new formatter is built on each call with the default locale, so the month name follows
        // the device language.
        val dateFormat = SimpleDateFormat("MMMM yyyy")
        val title = SpannableString(dateFormat.format(day?.date))
        // Both spans run from 0 to the title's length, covering every character.
        title.setSpan(AbsoluteSizeSpan(fontSize, false), 0, title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        title.setSpan(ForegroundColorSpan(fontColor), 0, title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return title
    }
}
