/*
 * Shows a full-screen date picker popup whose calendar allows only today through a configured
 * number of days ahead, styled from the shared queue customization. The init block inflates the
 * layout, sets the popup's size and behaviour, then styles the calendar, then wires its listeners.
 * Both later steps look up the calendar inside the inflated content, so they must run after it is
 * set. Picking a date, or tapping the root view, passes the current date to the listener and
 * closes the popup.
 */
package com.fenletor.usher.booking

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener
import com.fenletor.usher.R
import com.fenletor.usher.common.QueueConfig
import com.fenletor.usher.common.QueueCustomization
import java.lang.ref.WeakReference
import java.util.Calendar

/**
 * The listener is held only weakly, so the popup does not keep it alive; if it has been collected,
 * a pick still dismisses the popup but is not reported.
 */
class DatePickerPopupWindow(context: Context,
                            listener: Listener,
                            selectedDate: CalendarDay?): PopupWindow(context)  {

    // fields
    private val listenerWeakReference: WeakReference<Listener> = WeakReference<Listener>(listener)
    /**
     * Falls back to today when no date is passed in; this is the initial selection and the value
     * reported if the root view is tapped before any pick.
     */
    private var selectedDate: CalendarDay = selectedDate ?: CalendarDay.today()

    // others
    private val titleFontSize: Int = context.resources.getDimension(R.dimen.bookings_calendar_title_fontSize).toInt()
    private val weekDayFontSize: Int = context.resources.getDimension(R.dimen.bookings_calendar_weekDay_title_fontSize).toInt()

    // methods
    init {
        // Set Content View
        this.contentView = LayoutInflater.from(context).inflate(R.layout.viewgroup_booking_detail_date_picker, null)

        // Overwrite Properties
        this.width = LinearLayout.LayoutParams.MATCH_PARENT
        // Both dimensions fill the window, so the root view covers the screen and serves as the
        // tap-to-close backdrop.
        this.height = LinearLayout.LayoutParams.MATCH_PARENT
        this.isFocusable = true
        this.isOutsideTouchable = false
        this.setBackgroundDrawable(null)

        this.initializeCalendar()
        this.setListeners()
    }

    private fun initializeCalendar() {
        val queueCustomization = QueueCustomization.getInstance()
        val queueConfig = QueueConfig.getInstance()
        val calendarCustomization = queueCustomization.bookingsCustomization
        val calendarView = this.contentView.findViewById(R.id.materialCalendarView_booking_detail) as MaterialCalendarView

        // Setup calendar logic
        val minimumDate = CalendarDay.today()
        val maximumDate = Calendar.getInstance()
        // Adds bookingMaxDays to the day of month and relies on Calendar's default leniency to
        // roll over, e.g. day 28 of a 30-day month plus 7 gives 35, which becomes day 5 of the
        // next month.
        maximumDate.set(Calendar.DAY_OF_MONTH, (maximumDate.get(Calendar.DAY_OF_MONTH) + queueConfig.bookingMaxDays))
        // The edit is committed first, so minimumDate and maximumDate read back below for the
        // decorators hold these same bounds.
        calendarView.state().edit()
            .setFirstDayOfWeek(Calendar.SUNDAY)
            .setMinimumDate(minimumDate)
            .setMaximumDate(maximumDate)
            .commit()
        calendarView.setTitleAnimationOrientation(MaterialCalendarView.VERTICAL)
        calendarView.selectedDate = this.selectedDate
        calendarView.setDynamicHeightEnabled(false)

        // Setup calendar display properties
        calendarView.setSelectionColor(calendarCustomization.calendar.selectedColor)
        calendarView.setArrowColor(calendarCustomization.calendar.arrowTintColor)
        calendarView.setTitleFormatter(MaterialCalendarTitleFormatter(
            this.titleFontSize, calendarCustomization.calendar.monthFontColor
        ))
        calendarView.setWeekDayFormatter(MaterialCalendarWeekDayFormatter(
            this.weekDayFontSize, calendarCustomization.calendar.weekFontColor
        ))
        // The two decorators test the same bounds in opposite ways, so each non-null day gets
        // exactly one of the enabled or disabled colours.
        calendarView.addDecorators(
            MaterialCalendarInRangeDecorator(calendarView.minimumDate, calendarView.maximumDate, this.weekDayFontSize, calendarCustomization.calendar.enabledDayFontColor),
            MaterialCalendarOutOfRangeDecorator(calendarView.minimumDate, calendarView.maximumDate, this.weekDayFontSize, calendarCustomization.calendar.disabledDayFontColor)
        )
    }

    private fun setListeners() {
        // Tapping the root view reports the held date unchanged, which is today when nothing was
        // passed in and nothing picked.
        this.contentView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                val listener = listenerWeakReference.get()
                listener?.onDateChanged(selectedDate)
                dismiss()
            }
        })

        val calendarView = this.contentView.findViewById(R.id.materialCalendarView_booking_detail) as MaterialCalendarView
        calendarView.setOnDateChangedListener(object: OnDateSelectedListener {
            override fun onDateSelected(widget: MaterialCalendarView, date: CalendarDay, selected: Boolean) {
                // Deselection events are ignored, so only a newly picked day is stored, reported
                // and closes the popup.
                if (!selected) {
                    return
                }
                selectedDate = date
                val listener = listenerWeakReference.get()
                listener?.onDateChanged(selectedDate)
                dismiss()
            }
        })
    }

    /**
     * Centers the popup in the window holding the given view; with MATCH_PARENT sizing it fills
     * that window.
     */
    public fun show(view: View) {
        this.showAtLocation(view, Gravity.CENTER, 0, 0)
    }

    interface Listener {
        fun onDateChanged(date: CalendarDay)
    }
}
