/*
 * Shows bookings in a RecyclerView as cards grouped under date and period headers, and keeps the
 * status filters that decide which bookings are loaded. setBookingList resets the filters for the
 * chosen day and calls refreshBookingList. That method fetches bookings per day from
 * BookingListInstance, splits each day into QueueConfig periods and flattens the result into one
 * list: a date header, then for each period a period header followed by its bookings. View types,
 * binding and the StickyHeaderInterface methods all read that one flat list and tell headers from
 * bookings by their class. Filter button changes arrive through onCheckedChanged and are reported
 * to a weakly held listener, which also receives card taps, while list change notifications are
 * posted on the EventBus.
 */
package com.fenletor.usher.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexboxLayout
import com.google.android.flexbox.FlexboxLayoutManager
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.fenletor.common.Kotlin
import com.fenletor.common.ui.stickyrecyclerview.StickyData
import com.fenletor.common.ui.stickyrecyclerview.StickyHeaderItemDecoration
import com.fenletor.usher.R
import com.fenletor.usher.booking.Booking
import com.fenletor.usher.booking.BookingListInstance
import com.fenletor.usher.booking.BookingsCustomization
import com.fenletor.usher.booking.BookingsStickyHeader
import com.fenletor.usher.common.QueueConfig
import com.fenletor.usher.common.QueueCustomization
import com.fenletor.usher.model.Period
import com.fenletor.usher.ui.BookingsFilterButton
import com.fenletor.usher.ui.FragmentBooking

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.EnumMap
import java.util.Locale

import org.greenrobot.eventbus.EventBus

/**
 * The context and width are only used during construction, to read resources and to derive the
 * card size in init.
 */
class BookingsAdapter(context: Context, listener: CallbackListener, width: Int) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    BookingsFilterButton.OnCheckedChangeListener,
    StickyHeaderItemDecoration.StickyHeaderInterface {

    /**
     * Receives card taps and filter changes; it is held weakly, so every call is skipped once it
     * has been collected.
     */
    interface CallbackListener {
        fun onClick(booking: Booking)
        fun onLongClick(booking: Booking): Boolean
        fun onFiltersChanged(filters: EnumMap<Filter, Boolean>)
    }

    /**
     * Ids follow declaration order from 0 to 9, and fromId maps the id reported by a filter button
     * back to its constant.
     */
    enum class Filter(val id: Int) {
        WAITING(0),
        ARRIVED(1),
        CANCELLED(2),
        NO_SHOW(3),
        NO_MODIFICATION(4),
        MODIFIED(5),
        LOCAL_RESERVATION(6),
        REMOTE_RESERVATION(7),
        REMOTE_CANCELLATION(8),
        ENABLE_ALL(9);

        companion object {
            /**
             * Linear search over all constants; an id with no constant, such as 10, throws
             * IllegalArgumentException.
             */
            internal fun fromId(filterId: Int): Filter {
                values().forEach {
                    if (it.id == filterId) {
                        return it
                    }
                }
                throw IllegalArgumentException()
            }
        }
    }

    /**
     * Holds the in-list date header row (view type 1); its colours are set once in
     * onCreateViewHolder.
     */
    class StickyDateHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val date: TextView = view.findViewById(R.id.textView_bookings_date_header_date)
        val numberOfPeople: TextView = view.findViewById(R.id.textView_bookings_date_header_number_of_people)
        val period: TextView = view.findViewById(R.id.textView_bookings_date_header_period)
    }

    /**
     * Holds the in-list period header row (view type 2); only its text changes on each bind.
     */
    class StickyPeriodHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val period: TextView = view.findViewById(R.id.textView_bookings_period_header_period)
    }

    /**
     * Card for one booking; specialRequestIndexMap maps a special-request id to the view id of its
     * icon slot, and is resolved into the icon views below.
     */
    class BookingViewHolder(view: View, specialRequestIndexMap: Map<Int, Int>) : RecyclerView.ViewHolder(view) {
        val indexTag: TextView = view.findViewById(R.id.textView_booking_index_tag)
        val mobileTag: ImageView = view.findViewById(R.id.imageView_booking_mobile_tag)

        val cardView: View = view.findViewById(R.id.view_booking_card_view)

        val timeTitle: TextView = view.findViewById(R.id.textView_booking_time_title)
        val time: TextView = view.findViewById(R.id.textView_booking_time)

        val contactNameTitle: TextView = view.findViewById(R.id.textView_booking_contact_name_title)
        val contactName: TextView = view.findViewById(R.id.textView_booking_contact_name)

        val numberOfPeopleTitle: TextView = view.findViewById(R.id.textView_booking_number_of_people_title)
        val numberOfPeople: TextView = view.findViewById(R.id.textView_booking_number_of_people)

        val typeTitle: TextView = view.findViewById(R.id.textView_booking_type_title)
        val type: TextView = view.findViewById(R.id.textView_booking_type)

        val contactPhoneNumberTitle: TextView = view.findViewById(R.id.textView_booking_contact_phone_number_title)
        val contactPhoneNumber: TextView = view.findViewById(R.id.textView_booking_contact_phone_number)
        val calledIcon: ImageView = view.findViewById(R.id.imageView_booking_called)

        val specialRequestsTitle: TextView = view.findViewById(R.id.textView_booking_special_requests_title)
        val specialRequests: FlexboxLayout = view.findViewById(R.id.viewGroup_booking_special_requests)

        /**
         * Resolves each slot once at creation, so binding can add icons by request id without
         * further lookups.
         */
        val specialRequestIndexMap: Map<Int, ImageView> =
            specialRequestIndexMap.mapValues { view.findViewById(it.value) }
    }

    /**
     * Flat list that the whole adapter reads: BookingsStickyHeader and Booking entries in display
     * order, replaced as a whole by refreshBookingList.
     */
    private var data: ArrayList<StickyData> = ArrayList()
    /**
     * Weak so the adapter does not keep the listener alive; each use goes through get() and does
     * nothing when that returns null.
     */
    private val listenerWeakReference: WeakReference<CallbackListener>
    private val bookingsCustomization: BookingsCustomization
    /**
     * Maps special-request id to icon slot view id, filled only for the ids active in QueueConfig
     * and shared by every BookingViewHolder.
     */
    private val specialRequestIndexMap: HashMap<Int, Int>
    private val callSuccessIcon: Drawable
    private val callFailureIcon: Drawable
    private val waitingColor: Int
    private val arrivedColor: Int
    private val canceledColor: Int
    private val noShowColor: Int

    /**
     * Enabled state of each filter; every map this class installs holds all ten keys, which lets
     * onCheckedChanged use !! on ENABLE_ALL.
     */
    var filters: EnumMap<Filter, Boolean> = EnumMap(Filter::class.java)
        private set

    /**
     * Pixel width of each card in the flex layout, and the card height derived from it in init.
     */
    private val bookingCardWidth: Int
    private val bookingCardHeight: Int

    /**
     * Day whose bookings are shown, where null means all days; only setBookingList sets it.
     */
    private var selectedDay: CalendarDay? = null

    init {
        listenerWeakReference = WeakReference(listener)
        specialRequestIndexMap = HashMap()
        bookingsCustomization = QueueCustomization.getInstance().bookingsCustomization
        // Ids come from getItemId, which hashes the list entry.
        setHasStableIds(true)

        // Starts with WAITING as the only enabled filter, like enableWaitingFilterOnly, but
        // without notifying the listener.
        val disableAllFilters = EnumMap<Filter, Boolean>(Filter::class.java)
        disableAllFilters[Filter.WAITING] = true
        disableAllFilters[Filter.ARRIVED] = false
        disableAllFilters[Filter.CANCELLED] = false
        disableAllFilters[Filter.NO_SHOW] = false
        disableAllFilters[Filter.NO_MODIFICATION] = false
        disableAllFilters[Filter.MODIFIED] = false
        disableAllFilters[Filter.LOCAL_RESERVATION] = false
        disableAllFilters[Filter.REMOTE_RESERVATION] = false
        disableAllFilters[Filter.REMOTE_CANCELLATION] = false
        disableAllFilters[Filter.ENABLE_ALL] = false
        filters = disableAllFilters

        callSuccessIcon = context.resources.getDrawable(R.drawable.ico_tick_call)
        callFailureIcon = context.resources.getDrawable(R.drawable.ico_fail_call)
        waitingColor = bookingsCustomization.status.waitingStatusColor
        arrivedColor = bookingsCustomization.status.arrivedStatusColor
        canceledColor = bookingsCustomization.status.cancelledStatusColor
        noShowColor = bookingsCustomization.status.noShowStatusColor

        // Slot view ids indexed by special-request id: id 0 uses icon0, up to id 14 with icon14.
        val specialRequestSlotIds = arrayOf(
            R.id.imageView_booking_special_request_icon0,
            R.id.imageView_booking_special_request_icon1,
            R.id.imageView_booking_special_request_icon2,
            R.id.imageView_booking_special_request_icon3,
            R.id.imageView_booking_special_request_icon4,
            R.id.imageView_booking_special_request_icon5,
            R.id.imageView_booking_special_request_icon6,
            R.id.imageView_booking_special_request_icon7,
            R.id.imageView_booking_special_request_icon8,
            R.id.imageView_booking_special_request_icon9,
            R.id.imageView_booking_special_request_icon10,
            R.id.imageView_booking_special_request_icon11,
            R.id.imageView_booking_special_request_icon12,
            R.id.imageView_booking_special_request_icon13,
            R.id.imageView_booking_special_request_icon14
        )

        val specialRequests = QueueConfig.getInstance().specialRequestActive
        // Maps each active request id to its slot; an active id outside 0 to 14 has no slot and
        // throws ArrayIndexOutOfBoundsException here.
        specialRequests.forEach { specialRequestId ->
            specialRequestIndexMap[specialRequestId] = specialRequestSlotIds[specialRequestId]
        }

        // The width percentage is a plain float resource, so it is read through TypedValue and
        // then applied to the width passed in.
        val typedValue = TypedValue()
        context.resources.getValue(R.dimen.booking_card_view_width_percentage, typedValue, true)
        val bookingCardWidthPercentage = typedValue.float
        val marginTop = context.resources.getDimension(R.dimen.booking_card_view_margin_top).toInt()
        val marginBottom = context.resources.getDimension(R.dimen.booking_card_view_margin_bottom).toInt()
        val marginLeft = context.resources.getDimension(R.dimen.booking_card_view_margin_left).toInt()
        val marginRight = context.resources.getDimension(R.dimen.booking_card_view_margin_right).toInt()
        // For example, a width of 1000 and a percentage of 0.5 give a 500 px card; with left and
        // right margins of 10 and top and bottom margins of 8, the height is 8 + 480 / 200 * 121 +
        // 8 = 306.4, truncated to 306.
        bookingCardWidth = (width * bookingCardWidthPercentage).toInt()
        // Card content keeps a 200:121 width-to-height ratio, plus vertical margins
        bookingCardHeight =
            (
                marginTop + (bookingCardWidth - marginLeft - marginRight) / 200.toFloat() * 121 +
                    marginBottom
                ).toInt()
    }

    /**
     * View types 1 and 2 are headers, taken from BookingsStickyHeader.headerType, and any other
     * type is a booking card; colours that do not depend on the booking are applied here once per
     * holder, not on each bind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            1 -> {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.viewgroup_bookings_date_header, parent, false)
                // Headers take the full width, so in the flex layout each one sits on its own line
                // above its cards.
                val layoutParams = FlexboxLayoutManager.LayoutParams(
                    FlexboxLayoutManager.LayoutParams.MATCH_PARENT,
                    FlexboxLayoutManager.LayoutParams.WRAP_CONTENT
                )
                itemView.layoutParams = layoutParams
                val viewHolder = StickyDateHeaderViewHolder(itemView)
                viewHolder.date.setTextColor(bookingsCustomization.mainFontColor)
                viewHolder.numberOfPeople.setTextColor(
                    Kotlin.adjustAlpha(
                        bookingsCustomization.mainFontColor,
                        .5f
                    )
                )
                return viewHolder
            }
            2 -> {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.viewgroup_bookings_period_header, parent, false)
                val layoutParams = FlexboxLayoutManager.LayoutParams(
                    FlexboxLayoutManager.LayoutParams.MATCH_PARENT,
                    FlexboxLayoutManager.LayoutParams.WRAP_CONTENT
                )
                itemView.layoutParams = layoutParams
                val viewHolder = StickyPeriodHeaderViewHolder(itemView)
                viewHolder.period.setTextColor(bookingsCustomization.subFontColor)
                return viewHolder
            }
            else -> {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.viewgroup_booking_card_view, parent, false)
                // Cards use the precomputed width, so several can share one flex line.
                val layoutParams = FlexboxLayoutManager.LayoutParams(
                    this.bookingCardWidth,
                    FlexboxLayoutManager.LayoutParams.WRAP_CONTENT
                )
                itemView.layoutParams = layoutParams

                // Every holder gets the same id-to-slot map, so all cards resolve the same set of
                // request slots.
                val viewHolder = BookingViewHolder(itemView, specialRequestIndexMap)
                viewHolder.mobileTag.setBackgroundColor(bookingsCustomization.cardView.flagBackgroundColor)
                viewHolder.mobileTag.drawable.setColorFilter(
                    bookingsCustomization.cardView.flagIconColor,
                    PorterDuff.Mode.MULTIPLY
                )

                viewHolder.time.setTextColor(bookingsCustomization.cardView.mainFontColor)
                viewHolder.contactName.setTextColor(bookingsCustomization.cardView.mainFontColor)
                viewHolder.numberOfPeople.setTextColor(bookingsCustomization.cardView.mainFontColor)
                viewHolder.type.setTextColor(bookingsCustomization.cardView.mainFontColor)
                viewHolder.contactPhoneNumber.setTextColor(bookingsCustomization.cardView.mainFontColor)
                viewHolder.calledIcon.setColorFilter(
                    bookingsCustomization.cardView.mainFontColor,
                    PorterDuff.Mode.MULTIPLY
                )
                // Tints every active request icon once; binding only adds or removes these views,
                // so the tint stays.
                viewHolder.specialRequestIndexMap.forEach {
                    it.value.setColorFilter(
                        bookingsCustomization.cardView.mainFontColor,
                        PorterDuff.Mode.MULTIPLY
                    )
                }

                viewHolder.timeTitle.setTextColor(bookingsCustomization.cardView.subFontColor)
                viewHolder.contactNameTitle.setTextColor(
                    bookingsCustomization.cardView.subFontColor
                )
                viewHolder.numberOfPeopleTitle.setTextColor(
                    bookingsCustomization.cardView.subFontColor
                )
                viewHolder.typeTitle.setTextColor(bookingsCustomization.cardView.subFontColor)
                viewHolder.contactPhoneNumberTitle.setTextColor(
                    bookingsCustomization.cardView.subFontColor
                )
                viewHolder.specialRequestsTitle.setTextColor(
                    bookingsCustomization.cardView.subFontColor
                )

                return viewHolder
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Stable id derived from the entry's hashCode, which setHasStableIds in init relies on.
     */
    override fun getItemId(position: Int): Long {
        return data[position].hashCode().toLong()
    }

    /**
     * Bookings always use view type 0, which onCreateViewHolder treats as a card.
     */
    private fun getViewType(pos: Int): Int {
        return 0
    }

    /**
     * Headers report their own headerType (1 for date, 2 for period); every other entry is a
     * booking.
     */
    override fun getItemViewType(pos: Int): Int {
        return when (val item = data[pos]) {
            is BookingsStickyHeader -> {
                item.headerType
            }
            else -> {
                getViewType(pos)
            }
        }
    }

    /**
     * The position must hold a Booking; a header there throws ClassCastException.
     */
    private fun getDataInPosition(pos: Int): Booking {
        return data[pos] as Booking
    }

    /**
     * The position must hold a BookingsStickyHeader; a booking there throws ClassCastException.
     */
    private fun getHeaderDataInPosition(pos: Int): BookingsStickyHeader {
        return data[pos] as BookingsStickyHeader
    }

    /**
     * The holder's class, which onCreateViewHolder chose from the view type, decides how the entry
     * at position is read; holders of any other class are left unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is StickyDateHeaderViewHolder -> {
                val data = getHeaderDataInPosition(position)
                holder.date.text = data.date
                // For a date header this count is the number of bookings on that day, as set in
                // refreshBookingList.
                holder.numberOfPeople.text = "(${data.numberOfPeople})"
                holder.period.text = data.period
            }
            is StickyPeriodHeaderViewHolder -> {
                val data = getHeaderDataInPosition(position)
                holder.period.text = data.period
            }
            is BookingViewHolder -> {
                val data = getDataInPosition(position)

                // Listeners are set again on every bind, because holders are reused and must
                // capture the booking now at this position.
                holder.cardView.setOnClickListener {
                    listenerWeakReference.get()?.onClick(data)
                }

                holder.cardView.setOnLongClickListener {
                    // If the listener is gone, the long press returns false and is not consumed.
                    listenerWeakReference.get()?.onLongClick(data) ?: false
                }

                // Any status string other than the four known ones falls back to black.
                val color = when (data.status) {
                    "waiting" -> {
                        waitingColor
                    }
                    "arrived" -> {
                        arrivedColor
                    }
                    "cancelled" -> {
                        canceledColor
                    }
                    "noShow" -> {
                        noShowColor
                    }
                    else -> {
                        Color.BLACK
                    }
                }

                holder.indexTag.text = data.index.toString()
                // Tints the tag background for the three drawable types handled; any other
                // drawable keeps its colour.
                when (val background = holder.indexTag.background) {
                    is GradientDrawable -> background.setColor(color)
                    is ShapeDrawable -> background.paint.color = color
                    is ColorDrawable -> background.color = color
                }

                holder.mobileTag.visibility = if (data.onlineId != -1) View.VISIBLE else View.GONE

                holder.time.text = data.time
                holder.contactName.text = data.getFullName(false)
                holder.numberOfPeople.text = data.ppl.toString()
                holder.type.text = QueueConfig.getInstance().queueCategory[data.category]
                holder.contactPhoneNumber.text = data.tel

                // A value of -1 shows the failure icon and 1 the success icon; any other value
                // clears the icon, so a reused holder does not keep the previous booking's icon.
                val calledDrawable = when (data.called) {
                    -1 -> callFailureIcon
                    1 -> callSuccessIcon
                    else -> null
                }
                holder.calledIcon.setImageDrawable(calledDrawable)

                // specialRequest is a comma-separated list of ids; "3,1,3" parses to 3, 1, 3, and
                // any part that is not a whole number throws NumberFormatException. The empty case
                // is handled separately because splitting "" yields one empty part that parseInt
                // would reject.
                val specialRequestIds = if (data.specialRequest.isNotEmpty()) {
                    data.specialRequest.split(",").map {
                        Integer.parseInt(it)
                    }
                } else {
                    listOf()
                }

                // Removes icons left from the booking this holder showed before, then adds this
                // booking's icons.
                holder.specialRequests.removeAllViews()
                // distinct keeps first occurrences, so "3,1,3" adds icon 3 and then icon 1; ids
                // that are not active have no slot and are skipped.
                specialRequestIds.distinct().forEach { specialRequestId ->
                    val requestIndexView = holder.specialRequestIndexMap[specialRequestId]
                    if (requestIndexView != null) {
                        holder.specialRequests.addView(requestIndexView)
                    }
                }
            }
        }
    }

    /**
     * Rebuilds data from the current filters, selected day and search text, then requests a redraw
     * through the EventBus. For each day the list gets a date header (type 1) with the day's
     * booking count, then, for each period, a period header (type 2) with that period's booking
     * count followed by its bookings.
     */
    fun refreshBookingList(searchText: String) {
        val enabledFilterList = arrayListOf<Filter>()
        // EnumMap iterates in declaration order, so enabled filters are listed in that order.
        val currentEnabledFilters = filters.clone() as EnumMap<Filter, Boolean>
        currentEnabledFilters.forEach { (filter, isEnabled) ->
            if (isEnabled) {
                enabledFilterList.add(filter)
            }
        }
        // With no selected day, bookings for every day are fetched; otherwise only the selected
        // day's bookings are fetched.
        val allBookingsPerDay = if (selectedDay == null) {
            BookingListInstance.getInstance().getAllBookingList(enabledFilterList, searchText)
        } else {
            BookingListInstance.getInstance().getBookingList(selectedDay!!, enabledFilterList, searchText)
        }

        val oldData = data
        val dataWithStickyHeader = arrayListOf<StickyData>()
        allBookingsPerDay.forEach {
            val date = it.date
            val bookings = it.bookings
            // LinkedHashMap keeps periods in the order their first booking appears, not in the
            // configured period order.
            val bookingsPerPeriod = LinkedHashMap<String, ArrayList<Booking>>()
            bookings.forEach { booking ->
                var periodSelection = 0
                // Every configured period is checked with inclusive bounds and the last match
                // wins; a time outside every range falls into period 0, and the period list must
                // not be empty, because periodList[periodSelection] is read even when nothing
                // matches.
                val periodList = QueueConfig.getInstance().periodList
                periodList.forEachIndexed { index, period: Period ->
                    if (booking.time >= period.from && booking.time <= period.to) {
                        periodSelection = index
                    }
                }

                val period = periodList[periodSelection].label
                // Groups by period label, so two configured periods that share a label merge into
                // one group.
                val bookingListPerPeriod = bookingsPerPeriod.getOrPut(period) { arrayListOf() }
                bookingListPerPeriod.add(booking)
            }

            val firstEntry = bookingsPerPeriod.entries.first()
            val numberOfBookings = it.bookings.size
            // Header type 1 is the date header, 2 the period header
            dataWithStickyHeader.add(
                BookingsStickyHeader(
                    1,
                    R.layout.viewgroup_bookings_date_sticky_header,
                    date,
                    numberOfBookings,
                    ""
                )
            )
            // Both header types use the same sticky layout; bindHeaderData hides the period view
            // for the date header, whose period is empty.
            bookingsPerPeriod.forEach { bookingsPerPeriodWithPeriod ->
                val numberOfPeople = bookingsPerPeriodWithPeriod.value.size
                val period = bookingsPerPeriodWithPeriod.key
                dataWithStickyHeader.add(
                    BookingsStickyHeader(
                        2,
                        R.layout.viewgroup_bookings_date_sticky_header,
                        date,
                        numberOfPeople,
                        period
                    )
                )

                dataWithStickyHeader.addAll(bookingsPerPeriodWithPeriod.value)
            }
        }

        // Replaced as a whole; oldData is kept only to compare sizes for the notification below.
        data = dataWithStickyHeader

        // Non-empty lists of equal size post a range change over the new size, otherwise a full
        // data set change. The fragment receiving the event does the notifying.
        if (data.size > 0 && data.size == oldData.size) {
            EventBus.getDefault().post(
                FragmentBooking.Event.NotifyItemRangeChanged(0, data.size)
            )
        } else {
            EventBus.getDefault().post(
                FragmentBooking.Event.NotifyDataSetChanged()
            )
        }
    }

    /**
     * If the selected day is today, compared as yyyyMMdd strings so the time of day is ignored,
     * only waiting bookings are shown; any other day, or null for all days, switches to
     * ENABLE_ALL. The filter reset notifies the listener before the list is rebuilt for the new
     * day.
     */
    fun setBookingList(selectedDay: CalendarDay?, searchText: String) {
        val dateFormatter = SimpleDateFormat("yyyyMMdd", Locale.UK)

        if (selectedDay != null && dateFormatter.format(
                selectedDay.date
            ) == dateFormatter.format(CalendarDay.today().date)
        ) {
            enableWaitingFilterOnly()
        } else {
            enableAllFilters()
        }

        this.selectedDay = selectedDay

        refreshBookingList(searchText)
    }

    /**
     * Installs the sticky header decoration, which calls back into this adapter through the
     * StickyHeaderInterface methods below.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        recyclerView.addItemDecoration(
            StickyHeaderItemDecoration(
                recyclerView,
                this,
                true
            )
        )
    }

    /**
     * Walks back from the item to the nearest header at or before it; with [date header, period
     * header, booking, booking], position 3 yields 1. If the walk passes index 0 without finding a
     * header, position 0 is returned.
     */
    override fun getHeaderPositionForItem(itemPosition: Int): Int {
        var itemPositionIndex = itemPosition
        var headerPosition: Int
        do {
            if (isHeader(itemPositionIndex)) {
                headerPosition = itemPositionIndex
                break
            }
            itemPositionIndex -= 1
            if (itemPositionIndex < 0) {
                headerPosition = 0
                break
            }
        } while (true)
        return headerPosition
    }

    /**
     * Both header types store the same sticky layout id; the position must hold a header.
     */
    override fun getHeaderLayout(headerPosition: Int): Int {
        return (data[headerPosition] as BookingsStickyHeader).headerLayout
    }

    /**
     * Fills the floating header drawn by the decoration; unlike the in-list headers, its colours
     * are applied on every call here.
     */
    override fun bindHeaderData(header: View, headerPosition: Int) {
        val headerData = getHeaderDataInPosition(headerPosition)

        val backgroundView =
            header.findViewById<RelativeLayout>(R.id.viewGroup_bookings_date_sticky_header_container)
        backgroundView.setBackgroundColor(bookingsCustomization.backgroundColor)

        val dateView = header.findViewById<TextView>(R.id.textView_bookings_sticky_date_header_date)
        dateView.setTextColor(bookingsCustomization.mainFontColor)
        dateView.text = getHeaderDataInPosition(headerPosition).date

        val numberOfPeopleView =
            header.findViewById<TextView>(R.id.textView_bookings_sticky_date_header_number_of_people)
        numberOfPeopleView.setTextColor(
            Kotlin.adjustAlpha(
                bookingsCustomization.mainFontColor,
                .5f
            )
        )
        numberOfPeopleView.text = "(${headerData.numberOfPeople})"

        // The period view's background must be a GradientDrawable or the cast throws
        // ClassCastException; the view is hidden for date headers, whose period is the empty
        // string.
        val periodView = header.findViewById<TextView>(R.id.textView_bookings_sticky_date_header_period)
        (periodView.background as GradientDrawable).setColor(bookingsCustomization.enabled.backgroundColor)
        periodView.setTextColor(bookingsCustomization.enabled.fontColor)
        periodView.text = headerData.period
        periodView.visibility = if (headerData.period.isNotEmpty()) View.VISIBLE else View.GONE

        // The shadow is a top-to-bottom gradient between two alpha-adjusted copies of the
        // background colour.
        val shadowView = header.findViewById<View>(R.id.view_bookings_sticky_date_header_shadow)
        shadowView.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(
                Kotlin.adjustAlpha(bookingsCustomization.backgroundColor, .7f),
                Kotlin.adjustAlpha(bookingsCustomization.backgroundColor, 0f)
            )
        )
    }

    /**
     * Positions at or past the end of the list are reported as not headers.
     */
    override fun isHeader(itemPosition: Int): Boolean {
        val limit = data.size
        if (limit <= itemPosition) return false
        return data[itemPosition] is BookingsStickyHeader
    }

    /**
     * Called by a filter button. Checking ENABLE_ALL resets every other filter and returns,
     * unchecking it only clears it, and toggling any other filter also clears ENABLE_ALL. For
     * example, with ENABLE_ALL on, checking ARRIVED leaves only ARRIVED enabled. A call that
     * matches the current state only notifies again, and the list itself is never reloaded here.
     */
    override fun onCheckedChanged(filterId: Int, isChecked: Boolean) {
        val filterClicked = Filter.fromId(filterId)
        val currentStatus = filters[filterClicked]

        if (currentStatus == isChecked) {
            notifyFiltersChanged()
            return
        }

        if (filterClicked == Filter.ENABLE_ALL) {
            if (isChecked) {
                enableAllFilters()
                return
            }
        } else {
            if (filters[Filter.ENABLE_ALL]!!) {
                filters[Filter.ENABLE_ALL] = false
            }
        }

        filters[filterClicked] = isChecked
        notifyFiltersChanged()
    }

    /**
     * Passes the live map, so later changes from onCheckedChanged land in the same map, while
     * enableAllFilters and enableWaitingFilterOnly replace it with a new one.
     */
    private fun notifyFiltersChanged() {
        val listener = listenerWeakReference.get() ?: return
        listener.onFiltersChanged(filters)
    }

    /**
     * ENABLE_ALL alone stands for all filters, so the individual filters are set to false rather
     * than true.
     */
    private fun enableAllFilters() {
        val filters = EnumMap<Filter, Boolean>(Filter::class.java)
        filters[Filter.WAITING] = false
        filters[Filter.ARRIVED] = false
        filters[Filter.CANCELLED] = false
        filters[Filter.NO_SHOW] = false
        filters[Filter.NO_MODIFICATION] = false
        filters[Filter.MODIFIED] = false
        filters[Filter.LOCAL_RESERVATION] = false
        filters[Filter.REMOTE_RESERVATION] = false
        filters[Filter.REMOTE_CANCELLATION] = false
        filters[Filter.ENABLE_ALL] = true
        this.filters = filters

        notifyFiltersChanged()
    }

    /**
     * Replaces the map with WAITING as the only enabled filter and notifies the listener;
     * setBookingList uses this for today's date.
     */
    private fun enableWaitingFilterOnly() {
        val filters = EnumMap<Filter, Boolean>(Filter::class.java)
        filters[Filter.WAITING] = true
        filters[Filter.ARRIVED] = false
        filters[Filter.CANCELLED] = false
        filters[Filter.NO_SHOW] = false
        filters[Filter.NO_MODIFICATION] = false
        filters[Filter.MODIFIED] = false
        filters[Filter.LOCAL_RESERVATION] = false
        filters[Filter.REMOTE_RESERVATION] = false
        filters[Filter.REMOTE_CANCELLATION] = false
        filters[Filter.ENABLE_ALL] = false
        this.filters = filters
        notifyFiltersChanged()
    }
}
