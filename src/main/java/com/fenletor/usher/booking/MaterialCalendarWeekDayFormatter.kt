/*
 * Turns a java.util.Calendar day-of-week constant into a fixed three-letter uppercase English
 * label and applies one pixel font size and colour across it, for the calendar's week header.
 */
package com.fenletor.usher.booking

import android.text.Spanned
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import com.prolificinteractive.materialcalendarview.format.WeekDayFormatter
import java.util.Calendar

class MaterialCalendarWeekDayFormatter(private val fontSize: Int, private val fontColor: Int): WeekDayFormatter {

    override fun format(dayOfWeek: Int): CharSequence {
        val weekDayTitle: String
        // Matches on the Calendar constants SUNDAY through SATURDAY; any other integer falls to
        // the else branch and yields an empty label rather than an error.
        when (dayOfWeek) {
            Calendar.SUNDAY ->
                weekDayTitle = "SUN"
            Calendar.MONDAY ->
                weekDayTitle = "MON"
            Calendar.TUESDAY ->
                weekDayTitle = "TUE"
            Calendar.WEDNESDAY ->
                weekDayTitle = "WED"
            Calendar.THURSDAY ->
                weekDayTitle = "THU"
            Calendar.FRIDAY ->
                weekDayTitle = "FRI"
            Calendar.SATURDAY ->
                weekDayTitle = "SAT"
            else ->
                weekDayTitle = ""
        }
        // With an empty label the spans run from 0 to 0, so the returned text is empty but still
        // valid.
        val weekDay = SpannableString(weekDayTitle)
        // AbsoluteSizeSpan with false treats fontSize as pixels, matching the truncated dimension
        // passed in.
        weekDay.setSpan(AbsoluteSizeSpan(fontSize, false), 0, weekDay.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        weekDay.setSpan(ForegroundColorSpan(fontColor), 0, weekDay.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return weekDay
    }
}
