/*
 * Shows one booking in an editable panel, tracks edits against the booking as loaded, and saves
 * them over the network. build() fills the radio groups, spinners and special-request items from
 * QueueConfig and must run before a booking is shown. setBooking and updateBooking store the
 * booking as originalBooking plus a copy from deepCopy, and every listener edits that copy.
 * protectFromBookingHasChanged silences listeners while the code sets widgets itself.
 * didValueHasChanged compares copy and original field by field, colors the fields and shows the
 * buttons. confirmButtonDidClick validates the copy and sends status, update or create requests
 * through a NetworkRequestChain.
 */
package com.fenletor.usher.booking

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.orhanobut.logger.Logger
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.fenletor.common.Kotlin
import com.fenletor.common.Network
import com.fenletor.common.network.NetworkRequestChain
import com.fenletor.common.ui.BookingFieldInputNumberComponent
import com.fenletor.common.ui.BookingFieldSpecialRequestItem
import com.fenletor.common.ui.LinearLayoutRadioGroup
import com.fenletor.usher.R
import com.fenletor.usher.common.AlertBuilder
import com.fenletor.usher.common.QueueConfig
import com.fenletor.usher.common.QueueCustomization
import com.fenletor.usher.model.Period
import com.fenletor.usher.ui.FragmentBooking
import com.fenletor.usher.ui.MainActivity

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.regex.Pattern

import org.greenrobot.eventbus.EventBus

/**
 * Each accessor below runs findViewById on every read and caches nothing, so each use walks the
 * view tree again; they resolve against whatever View they are called on, which in this class is
 * the panel with its inflated layout.
 */
private val View.view_booking_detail_scrollView_bottom_shadow: View get() = findViewById(R.id.view_booking_detail_scrollView_bottom_shadow)
private val View.view_booking_detail_scrollView_top_shadow: View get() = findViewById(R.id.view_booking_detail_scrollView_top_shadow)
private val View.view_booking_detail_close_button_touch_layer: View get() = findViewById(R.id.view_booking_detail_close_button_touch_layer)
private val View.viewGroup_booking_detail_buttons: ViewGroup get() = findViewById(R.id.viewGroup_booking_detail_buttons)
private val View.scrollView_booking_detail: ScrollView get() = findViewById(R.id.scrollView_booking_detail)
private val View.imageView_booking_detail_mobile_tag: ImageView get() = findViewById(R.id.imageView_booking_detail_mobile_tag)
private val View.imageView_booking_detail_close: ImageView get() = findViewById(R.id.imageView_booking_detail_close)
private val View.textView_booking_detail_index_tag: TextView get() = findViewById(R.id.textView_booking_detail_index_tag)
private val View.textView_booking_detail_reference_number: TextView get() = findViewById(R.id.textView_booking_detail_reference_number)
private val View.textView_booking_detail_contact_name_title: TextView get() = findViewById(R.id.textView_booking_detail_contact_name_title)
private val View.editText_booking_detail_contact_name: EditText get() = findViewById(R.id.editText_booking_detail_contact_name)
private val View.textView_booking_detail_title_title: TextView get() = findViewById(R.id.textView_booking_detail_title_title)
private val View.viewGroup_booking_detail_title_radio_group: LinearLayoutRadioGroup get() = findViewById(R.id.viewGroup_booking_detail_title_radio_group)
private val View.viewGroup_booking_detail_title_radio_mr: BookingFieldRadioButton get() = findViewById(R.id.viewGroup_booking_detail_title_radio_mr)
private val View.viewGroup_booking_detail_title_radio_mrs: BookingFieldRadioButton get() = findViewById(R.id.viewGroup_booking_detail_title_radio_mrs)
private val View.viewGroup_booking_detail_title_radio_miss: BookingFieldRadioButton get() = findViewById(R.id.viewGroup_booking_detail_title_radio_miss)
private val View.textView_booking_detail_contact_phone_number_title: TextView get() = findViewById(R.id.textView_booking_detail_contact_phone_number_title)
private val View.editText_booking_detail_contact_phone_number: EditText get() = findViewById(R.id.editText_booking_detail_contact_phone_number)
private val View.textView_booking_detail_member_type_title: TextView get() = findViewById(R.id.textView_booking_detail_member_type_title)
private val View.viewGroup_booking_detail_member_type_radio_group: LinearLayoutRadioGroup get() = findViewById(R.id.viewGroup_booking_detail_member_type_radio_group)
private val View.textView_booking_detail_date_title: TextView get() = findViewById(R.id.textView_booking_detail_date_title)
private val View.textView_booking_detail_date: TextView get() = findViewById(R.id.textView_booking_detail_date)
private val View.textView_booking_detail_time_slot_title: TextView get() = findViewById(R.id.textView_booking_detail_time_slot_title)
private val View.spinner_booking_detail_time_slots: Spinner get() = findViewById(R.id.spinner_booking_detail_time_slots)
private val View.textView_booking_detail_time_title: TextView get() = findViewById(R.id.textView_booking_detail_time_title)
private val View.spinner_booking_detail_times: Spinner get() = findViewById(R.id.spinner_booking_detail_times)
private val View.textView_booking_detail_number_of_people_title: TextView get() = findViewById(R.id.textView_booking_detail_number_of_people_title)
private val View.viewGroup_booking_detail_input_people_component: BookingFieldInputNumberComponent get() = findViewById(R.id.viewGroup_booking_detail_input_people_component)
private val View.textView_booking_detail_category_title: TextView get() = findViewById(R.id.textView_booking_detail_category_title)
private val View.viewGroup_booking_detail_category_radio_group: LinearLayoutRadioGroup get() = findViewById(R.id.viewGroup_booking_detail_category_radio_group)
private val View.textView_booking_detail_status_title: TextView get() = findViewById(R.id.textView_booking_detail_status_title)
private val View.viewGroup_booking_detail_status_radio_group: LinearLayoutRadioGroup get() = findViewById(R.id.viewGroup_booking_detail_status_radio_group)
private val View.textView_booking_detail_special_requests_title: TextView get() = findViewById(R.id.textView_booking_detail_special_requests_title)
private val View.viewGroup_booking_detail_special_requests: LinearLayout get() = findViewById(R.id.viewGroup_booking_detail_special_requests)
private val View.viewGroup_booking_detail_cancel_button: BookingDetailCancelButton get() = findViewById(R.id.viewGroup_booking_detail_cancel_button)
private val View.viewGroup_booking_detail_confirm_button: BookingDetailConfirmButton get() = findViewById(R.id.viewGroup_booking_detail_confirm_button)

/**
 * The panel is its own listener for three callbacks: the people-count component reports through
 * onValueChanged, the date popup through onDateChanged, and each special-request item through
 * onCheckedChanged. All three write into deepCopyBooking and then call didValueHasChanged, unless
 * a programmatic update is in progress.
 */
class BookingDetailPanel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr), BookingFieldInputNumberComponent.OnValueChangedListener, DatePickerPopupWindow.Listener, BookingFieldSpecialRequestItem.OnCheckedChangeListener {

    // Holds the strings stored in a booking's title field; each object's value is what gets
    // compared with Booking.title and written back to it, so Miss is stored as "ms". The private
    // constructors leave the nested objects as the only Title instances.
    abstract class Value private constructor() {
        abstract class Title private constructor(val value: String) {
            object Mr : Title("mr")
            object Mrs : Title("mrs")
            object Miss : Title("ms")
        }
    }

    // The booking as loaded or as last saved. didValueHasChanged compares against it, the cancel
    // button reloads it, and while it is null invalidateLayout and didValueHasChanged do nothing.
    private var originalBooking: Booking? = null
    // Working copy that every listener edits; updateBooking sets it from
    // originalBooking.deepCopy(), and confirmButtonDidClick validates and sends it.
    internal var deepCopyBooking: Booking? = null
    // True while the code sets widget values itself, in build and updateBooking, so listeners that
    // check it skip writing into the copy. The title, category and time listeners still write
    // during it when the copy is a new booking (index -1), which records their default selections.
    private var protectFromBookingHasChanged: Boolean = false
    // Result of the last didValueHasChanged: true when any compared field of the copy differs from
    // the original. It shows the buttons and makes setBooking ask before discarding edits.
    private var valueHasChanged: Boolean = false
    // Set on the first confirm and cleared by updateBooking; while true, didValueHasChanged gives
    // an empty name or tel, or a people count of zero or less, the error border as the user keeps
    // editing.
    private var verified: Boolean = false
    /**
     * The save in progress, kept here because its requests hold it only weakly.
     */
    private var requestChain: NetworkRequestChain? = null
    // Created by setupView during init, so it exists before onAttachedToWindow registers it.
    private lateinit var scrollChangedListener: ViewTreeObserver.OnScrollChangedListener

    // Colors for every part of the panel, read once at construction.
    private val customization: BookingsCustomization

    // Stroke width in pixels that changeBorderColor uses for every field border.
    private val borderWidth: Int

    // memberLevels and categories hold the maps last passed in from QueueConfig; the matching
    // radio-button maps use the same keys, which are the values stored in Booking.memberLevel and
    // Booking.category.
    private var memberLevels: HashMap<String, String> = hashMapOf()
    private var memberLevelRadioButtons: HashMap<String, BookingFieldRadioButton> = hashMapOf()
    private var categories: HashMap<String, String> = hashMapOf()
    private var categoryRadioButtons: HashMap<String, BookingFieldRadioButton> = hashMapOf()
    // Indexes of the shown special requests, in config order; onCheckedChanged builds the stored
    // specialRequest string in this order.
    private var activatedSpecialRequestIndexes: IntArray = intArrayOf()
    // Status radios keyed by "waiting", "arrived", "cancelled" and "noShow"; configureStatus fills
    // it and invalidateLayout adds a subset of them back to the group.
    private var statusItems: HashMap<String, BookingFieldRadioButton> = hashMapOf()
    // Special-request item views keyed by their index in the config label array.
    private var specialRequestItems: HashMap<Int, BookingFieldSpecialRequestItem> = hashMapOf()
    // timeSlots is the period list shown in the slot spinner, in the same order, so a spinner
    // position is also an index into it.
    private var timeSlots: List<Period> = listOf()
    // The "HH:mm" choices for the selected slot, in times-spinner order, so a position from that
    // spinner indexes straight into this list.
    private var times: List<String> = listOf()

    // Turns a picked day into the booking's date text and parses that text back; it uses the
    // default locale and time zone.
    private val formatter = SimpleDateFormat("yyyy-MM-dd")

    /**
     * The status radios and the special-request items are removed from and added back to their
     * groups, so they are looked up once after inflation and kept here; the other children are
     * looked up where they are used.
     */
    private val viewGroup_booking_detail_status_radio_waiting: BookingFieldRadioButton
    private val viewGroup_booking_detail_status_radio_arrived: BookingFieldRadioButton
    private val viewGroup_booking_detail_status_radio_cancelled: BookingFieldRadioButton
    private val viewGroup_booking_detail_status_radio_no_show: BookingFieldRadioButton
    private val viewGroup_booking_detail_special_request_item_0: BookingFieldSpecialRequestItem
    private val viewGroup_booking_detail_special_request_item_1: BookingFieldSpecialRequestItem
    private val viewGroup_booking_detail_special_request_item_2: BookingFieldSpecialRequestItem
    private val viewGroup_booking_detail_special_request_item_3: BookingFieldSpecialRequestItem
    private val viewGroup_booking_detail_special_request_item_4: BookingFieldSpecialRequestItem
    private val viewGroup_booking_detail_special_request_item_5: BookingFieldSpecialRequestItem
    private val viewGroup_booking_detail_special_request_item_6: BookingFieldSpecialRequestItem
    private val viewGroup_booking_detail_special_request_item_7: BookingFieldSpecialRequestItem
    private val viewGroup_booking_detail_special_request_item_8: BookingFieldSpecialRequestItem
    private val viewGroup_booking_detail_special_request_item_9: BookingFieldSpecialRequestItem
    private val viewGroup_booking_detail_special_request_item_10: BookingFieldSpecialRequestItem
    private val viewGroup_booking_detail_special_request_item_11: BookingFieldSpecialRequestItem
    private val viewGroup_booking_detail_special_request_item_12: BookingFieldSpecialRequestItem
    private val viewGroup_booking_detail_special_request_item_13: BookingFieldSpecialRequestItem
    private val viewGroup_booking_detail_special_request_item_14: BookingFieldSpecialRequestItem

    init {
        // Read before inflation, because setBackgroundColor and applyResourcesCustomization below
        // both need it.
        customization = QueueCustomization.getInstance().bookingsCustomization

        borderWidth = context.resources.getDimension(R.dimen.booking_detail_field_border_width).toInt()
        setBackgroundColor(customization.detailStyle.backgroundColor)
        // Inflated with this as parent, so the child lookups can find the children;
        // applyResourcesCustomization depends on them.
        LayoutInflater.from(context).inflate(R.layout.viewgroup_booking_detail_panel, this, true)
        // These lookups must follow inflation, since they find the inflated children.
        viewGroup_booking_detail_status_radio_waiting = findViewById(R.id.viewGroup_booking_detail_status_radio_waiting)
        viewGroup_booking_detail_status_radio_arrived = findViewById(R.id.viewGroup_booking_detail_status_radio_arrived)
        viewGroup_booking_detail_status_radio_cancelled = findViewById(R.id.viewGroup_booking_detail_status_radio_cancelled)
        viewGroup_booking_detail_status_radio_no_show = findViewById(R.id.viewGroup_booking_detail_status_radio_no_show)
        viewGroup_booking_detail_special_request_item_0 = findViewById(R.id.viewGroup_booking_detail_special_request_item_0)
        viewGroup_booking_detail_special_request_item_1 = findViewById(R.id.viewGroup_booking_detail_special_request_item_1)
        viewGroup_booking_detail_special_request_item_2 = findViewById(R.id.viewGroup_booking_detail_special_request_item_2)
        viewGroup_booking_detail_special_request_item_3 = findViewById(R.id.viewGroup_booking_detail_special_request_item_3)
        viewGroup_booking_detail_special_request_item_4 = findViewById(R.id.viewGroup_booking_detail_special_request_item_4)
        viewGroup_booking_detail_special_request_item_5 = findViewById(R.id.viewGroup_booking_detail_special_request_item_5)
        viewGroup_booking_detail_special_request_item_6 = findViewById(R.id.viewGroup_booking_detail_special_request_item_6)
        viewGroup_booking_detail_special_request_item_7 = findViewById(R.id.viewGroup_booking_detail_special_request_item_7)
        viewGroup_booking_detail_special_request_item_8 = findViewById(R.id.viewGroup_booking_detail_special_request_item_8)
        viewGroup_booking_detail_special_request_item_9 = findViewById(R.id.viewGroup_booking_detail_special_request_item_9)
        viewGroup_booking_detail_special_request_item_10 = findViewById(R.id.viewGroup_booking_detail_special_request_item_10)
        viewGroup_booking_detail_special_request_item_11 = findViewById(R.id.viewGroup_booking_detail_special_request_item_11)
        viewGroup_booking_detail_special_request_item_12 = findViewById(R.id.viewGroup_booking_detail_special_request_item_12)
        viewGroup_booking_detail_special_request_item_13 = findViewById(R.id.viewGroup_booking_detail_special_request_item_13)
        viewGroup_booking_detail_special_request_item_14 = findViewById(R.id.viewGroup_booking_detail_special_request_item_14)
        // Needs the inflated special-requests group, so it runs after inflation and the lookups
        // above.
        applyResourcesCustomization()
        // A clickable panel consumes taps on its empty areas, so they do not reach views behind
        // it.
        isClickable = true

        attrs?.let { parseAttributes(it) }
        // Wires the click, text, radio and spinner listeners once; build() later only refills the
        // contents those listeners read.
        setupView()
    }

    // Runs after inflation because both steps reach child views or resources; the scroll listener
    // it creates is registered only later, in onAttachedToWindow.
    private fun setupView() {
        setupCallbackListener()
        setupScrollViewOnTouchListener()
    }

    /**
     * To build the view objects (child objects) with setting ready member label, queue category,
     * time slots and special requests from the queue config for display.
     */
    fun build() {
        // The flag stays set until every configure step has run, so radio checks, adapters and
        // special-request setup made here do not reach the listeners as edits. build must run
        // before any booking is shown, since invalidateLayout indexes timeSlots and statusItems,
        // which are filled here.
        protectFromBookingHasChanged = true

        // Shadows and the button row start hidden; didValueHasChanged shows the bottom shadow and
        // buttons together, and the scroll listener shows the top shadow.
        view_booking_detail_scrollView_bottom_shadow.visibility = View.GONE
        view_booking_detail_scrollView_top_shadow.visibility = View.GONE
        viewGroup_booking_detail_buttons.visibility = View.GONE

        // Runs before any color or stroke is applied, so the recoloring that follows changes
        // per-view drawables.
        configureChildBackground()
        configureTitles()
        configureMemberLevels(QueueConfig.getInstance().memberLabels)
        configureCategories(QueueConfig.getInstance().queueCategory)
        // configureTimeSlots reads the first period, so an empty periodList throws
        // NoSuchElementException here.
        configureTimeSlots(QueueConfig.getInstance().periodList)
        configureStatus()
        configureSpecialRequests(QueueConfig.getInstance().specialRequestActive, QueueConfig.getInstance().specialRequest)

        applyCustomization()

        protectFromBookingHasChanged = false
    }

    private fun applyResourcesCustomization() {
        var background = context.resources.getDrawable(R.drawable.booking_detail_special_request_divider)
        // newDrawable builds a separate drawable from the resource's constant state before it is
        // recolored and set as the divider. The cast below throws ClassCastException unless the
        // resource inflates to a GradientDrawable, as a shape resource does.
        background = background.constantState!!.newDrawable()
        var fieldChildBackground = background as GradientDrawable
        fieldChildBackground.setColor(customization.detailStyle.fieldBorderColor)
        var specialRequestsGroup = findViewById<LinearLayout>(R.id.viewGroup_booking_detail_special_requests)
        specialRequestsGroup.dividerDrawable = background
    }

    /**
     * BookingDetailPanel Child UI Customization.
     */
    private fun applyCustomization() {
        // MULTIPLY scales the icon's pixels by the flag color, so white areas take that color and
        // black stays black.
        imageView_booking_detail_mobile_tag.setColorFilter(customization.detailStyle.flagIconColor, PorterDuff.Mode.MULTIPLY)
        // Mobile booking flag background color.
        val mobileFlagBackground = imageView_booking_detail_mobile_tag.background
        // Only these three drawable types can be recolored here; any other background keeps its
        // own color. configureChildBackground gave this view its own mutated copy first, so the
        // color stays on this view.
        when (mobileFlagBackground) {
            is GradientDrawable -> {
                mobileFlagBackground.setColor(customization.detailStyle.flagBackgroundColor)
            }
            is ShapeDrawable -> {
                mobileFlagBackground.paint.color = customization.detailStyle.flagBackgroundColor
            }
            is ColorDrawable -> {
                mobileFlagBackground.color = customization.detailStyle.flagBackgroundColor
            }
            else -> {}
        }
        // Close Panel Button.
        imageView_booking_detail_close.setColorFilter(customization.detailStyle.buttonColor, PorterDuff.Mode.MULTIPLY)
        // Reference number customization.
        textView_booking_detail_reference_number.setTextColor(customization.detailStyle.titleFontColor)
        // Contact Name customization.
        textView_booking_detail_contact_name_title.setTextColor(customization.detailStyle.titleFontColor)
        editText_booking_detail_contact_name.setTextColor(customization.detailStyle.fieldFontColor)
        // Title customization.
        textView_booking_detail_title_title.setTextColor(customization.detailStyle.titleFontColor)
        // Contact phone number customization.
        textView_booking_detail_contact_phone_number_title.setTextColor(customization.detailStyle.titleFontColor)
        editText_booking_detail_contact_phone_number.setTextColor(customization.detailStyle.fieldFontColor)
        // Member Level customization.
        textView_booking_detail_member_type_title.setTextColor(customization.detailStyle.titleFontColor)
        // Date picker customization.
        textView_booking_detail_date_title.setTextColor(customization.detailStyle.titleFontColor)
        textView_booking_detail_date.setTextColor(customization.detailStyle.fieldFontColor)
        // Time picker customization.
        textView_booking_detail_time_slot_title.setTextColor(customization.detailStyle.titleFontColor)
        textView_booking_detail_time_title.setTextColor(customization.detailStyle.titleFontColor)
        // Number of People.
        textView_booking_detail_number_of_people_title.setTextColor(customization.detailStyle.titleFontColor)
        viewGroup_booking_detail_input_people_component.applyStyle(
                customization.detailStyle.fieldFontColor,
                customization.detailStyle.radioFontColor,
                customization.detailStyle.selectedRadioBackgroundColor,
                customization.detailStyle.fieldBorderColor)
        // Category customization.
        textView_booking_detail_category_title.setTextColor(customization.detailStyle.titleFontColor)
        // Status customization.
        textView_booking_detail_status_title.setTextColor(customization.detailStyle.titleFontColor)
        // Special Requests Customization.
        textView_booking_detail_special_requests_title.setTextColor(customization.detailStyle.titleFontColor)
    }

    /**
     * Gives each child in the detail view its own mutable copy of its background drawable.
     */
    fun configureChildBackground() {
        // Drawables from the same resource share their state, so without mutate() the status color
        // set on the index tag, or the borders set by changeBorderColor, could show on other views
        // using that drawable. Each background must exist and have a constant state, or the !!
        // throws.
        textView_booking_detail_index_tag.background = textView_booking_detail_index_tag.background.constantState!!.newDrawable().mutate()
        imageView_booking_detail_mobile_tag.background = imageView_booking_detail_mobile_tag.background.constantState!!.newDrawable().mutate()
        textView_booking_detail_date.background = textView_booking_detail_date.background.constantState!!.newDrawable().mutate()
        spinner_booking_detail_time_slots.background = spinner_booking_detail_time_slots.background.constantState!!.newDrawable().mutate()
        spinner_booking_detail_times.background = spinner_booking_detail_times.background.constantState!!.newDrawable().mutate()
        // Special Request In-Detail.
        viewGroup_booking_detail_special_requests.background = viewGroup_booking_detail_special_requests.background.constantState!!.newDrawable().mutate()
    }

    fun configureTitles() {
        // The three title radios come from the layout, so only their colors are set here;
        // member-level and category buttons are created in code instead.
        for (radioButton in arrayOf(viewGroup_booking_detail_title_radio_mr, viewGroup_booking_detail_title_radio_mrs, viewGroup_booking_detail_title_radio_miss)) {
            radioButton.setUncheckedTintColor(customization.detailStyle.radioFontColor)
            radioButton.setCheckedTintColor(customization.detailStyle.selectedRadioFontColor)
            radioButton.setCheckedBackgroundColor(customization.detailStyle.selectedRadioBackgroundColor)
        }
    }

    fun configureMemberLevels(memberLevels: HashMap<String, String>) {
        // Remove existing children.
        viewGroup_booking_detail_member_type_radio_group.removeAllViews()
        // Keeps the caller's map itself. One radio button is created per entry and keyed by the
        // entry key, which invalidateLayout matches against the booking's memberLevel.
        this.memberLevels = memberLevels
        memberLevelRadioButtons.clear()
        // Zero width with weight 1 splits the group's width evenly, e.g. three levels get a third
        // each. Buttons appear in HashMap iteration order, which the map does not fix.
        val layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f)
        for (memberLevel in this.memberLevels) {
            val radioButton = BookingFieldRadioButton(context,
                    memberLevel.value, memberLevel.key,
                    customization.detailStyle.radioFontColor,
                    customization.detailStyle.selectedRadioFontColor,
                    customization.detailStyle.selectedRadioBackgroundColor)
            memberLevelRadioButtons[memberLevel.key] = radioButton
            viewGroup_booking_detail_member_type_radio_group.addView(radioButton, layoutParams)
        }
    }

    fun configureCategories(categories: HashMap<String, String>) {
        // Remove existing children.
        viewGroup_booking_detail_category_radio_group.removeAllViews()
        // Replaces the map and rebuilds every category button; updateCategory later chooses which
        // of them the group shows.
        this.categories = categories
        categoryRadioButtons.clear()
        // Full width, zero height and weight 1 stack the buttons at equal heights. updateCategory
        // removes and re-adds them without params, and a removed view keeps the params set here.
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f)
        for (category in this.categories) {
            val radioButton = BookingFieldRadioButton(context,
                    category.value, category.key,
                    customization.detailStyle.radioFontColor,
                    customization.detailStyle.selectedRadioFontColor,
                    customization.detailStyle.selectedRadioBackgroundColor)
            categoryRadioButtons[category.key] = radioButton
            viewGroup_booking_detail_category_radio_group.addView(radioButton, layoutParams)
        }
    }

    fun configureStatus() {
        // Maps the fixed status radios to the strings used in Booking.status; calling it again
        // overwrites the same four keys.
        statusItems["waiting"] = viewGroup_booking_detail_status_radio_waiting
        statusItems["arrived"] = viewGroup_booking_detail_status_radio_arrived
        statusItems["cancelled"] = viewGroup_booking_detail_status_radio_cancelled
        statusItems["noShow"] = viewGroup_booking_detail_status_radio_no_show

        for (statusItem in statusItems) {
            statusItem.value.setUncheckedTintColor(customization.detailStyle.radioFontColor)
            statusItem.value.setCheckedTintColor(customization.detailStyle.selectedRadioFontColor)
            statusItem.value.setCheckedBackgroundColor(customization.detailStyle.selectedRadioBackgroundColor)
        }
    }

    // Shows only the configured subset of the fifteen fixed item views. Each activated index picks
    // the view and the label at that position, e.g. activatedIndexes [2, 5] shows item 2 with
    // labels[2] and item 5 with labels[5], and each item's value is set to its index so
    // onCheckedChanged can rebuild the stored string. An index outside 0..14 or past the end of
    // labels throws IndexOutOfBoundsException.
    fun configureSpecialRequests(activatedIndexes: IntArray, labels: Array<String>) {
        val views = arrayListOf(
                viewGroup_booking_detail_special_request_item_0,
                viewGroup_booking_detail_special_request_item_1,
                viewGroup_booking_detail_special_request_item_2,
                viewGroup_booking_detail_special_request_item_3,
                viewGroup_booking_detail_special_request_item_4,
                viewGroup_booking_detail_special_request_item_5,
                viewGroup_booking_detail_special_request_item_6,
                viewGroup_booking_detail_special_request_item_7,
                viewGroup_booking_detail_special_request_item_8,
                viewGroup_booking_detail_special_request_item_9,
                viewGroup_booking_detail_special_request_item_10,
                viewGroup_booking_detail_special_request_item_11,
                viewGroup_booking_detail_special_request_item_12,
                viewGroup_booking_detail_special_request_item_13,
                viewGroup_booking_detail_special_request_item_14
        )
        // Remove existing children.
        viewGroup_booking_detail_special_requests.removeAllViews()
        if (activatedIndexes.isNotEmpty()) {
            activatedSpecialRequestIndexes = activatedIndexes
            // Style and listener go on all fifteen views, including the ones not shown.
            for (viewItem in views) {
                viewItem.applyStyle(
                        customization.detailStyle.uncheckedFontColor,
                        customization.detailStyle.checkedFontColor,
                        customization.detailStyle.fieldBorderColor)
                viewItem.setOnCheckedChangeListener(this)
            }
            // use activatedIndexes to filter, get specialRequest item to display
            for (activatedIndex in activatedIndexes) {
                val viewItem = views[activatedIndex]
                viewItem.setText(labels[activatedIndex])
                viewItem.value = activatedIndex
                viewGroup_booking_detail_special_requests.addView(viewItem)
                specialRequestItems[activatedIndex] = viewItem
            }
        } else {
            // With no activated requests the title and group are hidden, and the stored indexes
            // and items are left as they were.
            textView_booking_detail_special_requests_title.visibility = View.GONE
            viewGroup_booking_detail_special_requests.visibility = View.GONE
        }
    }

    // The slot spinner shows each period's timeRange in list order; the times spinner is then
    // filled for the first period.
    fun configureTimeSlots(timeSlots: List<Period>) {
        this.timeSlots = timeSlots
        spinner_booking_detail_time_slots.adapter = BookingDetailSpinnerAdapter(context, this.timeSlots.map { it.timeRange }, customization.detailStyle.fieldFontColor)
        timeSlotHasBeenUpdated(timeSlots.first())
    }

    // Builds the start times offered in a slot. Both ends are taken as hour and minute on today's
    // date; the do-while adds one "HH:mm" per bookingIntervalInMin from `from` while start is
    // before `to`, so `to` is left out. Example: 10:00 to 11:00 at 15 minutes gives 10:00, 10:15,
    // 10:30, 10:45; 10:00 to 10:00 still gives 10:00. Advancing needs a positive interval.
    fun timeSlotHasBeenUpdated(timeSlot: Period) {
        // Split on colons; `from` and `to` need at least hour and minute parts, or reading index 1
        // throws.
        val startTimeComponents = timeSlot.from.split(Regex(""":""")).dropLastWhile { it.isEmpty() }.toTypedArray()
        val endTimeComponents = timeSlot.to.split(Regex(""":""")).dropLastWhile { it.isEmpty() }.toTypedArray()

        val start = Calendar.getInstance()
        start.set(Calendar.HOUR_OF_DAY, startTimeComponents[0].toInt())
        start.set(Calendar.MINUTE, startTimeComponents[1].toInt())
        start.set(Calendar.SECOND, 0)
        val end = Calendar.getInstance()
        end.set(Calendar.HOUR_OF_DAY, endTimeComponents[0].toInt())
        end.set(Calendar.MINUTE, endTimeComponents[1].toInt())
        end.set(Calendar.SECOND, 0)

        val timeSlots = arrayListOf<String>()
        do {
            var hour = start.get(Calendar.HOUR_OF_DAY).toString()
            // Single-digit parts get a leading zero, e.g. hour 9 and minute 5 become "09:05", the
            // same padding applied below to the booking's stored time before it is looked up.
            hour = if (hour.length == 1) "0$hour" else hour
            var minute = start.get(Calendar.MINUTE).toString()
            minute = if (minute.length == 1) "0$minute" else minute
            timeSlots.add("$hour:$minute")
            start.add(Calendar.MINUTE, QueueConfig.getInstance().bookingIntervalInMin)
        } while (start.before(end))

        // test if the arrays are different.
        if (!(spinner_booking_detail_times.adapter != null &&
                        times.size == timeSlots.size &&
                        times.containsAll(timeSlots) &&
                        !(deepCopyBooking != null && deepCopyBooking!!.index == -1))) {
            // The adapter is replaced unless one exists, the new list has the same size and
            // entries as times, and the copy is not a new booking (index -1). An unchanged adapter
            // leaves the current selection in place; a new booking always gets a fresh one.
            times = timeSlots
            spinner_booking_detail_times.adapter = BookingDetailSpinnerAdapter(context, times, customization.detailStyle.fieldFontColor)
        }
        // Without an originalBooking nothing is selected. An existing booking selects its own time
        // if the list has it, e.g. stored "9:30" is padded to "09:30" and looked up; a time
        // missing from the list leaves the selection as it was. A new booking goes back to the
        // first time.
        originalBooking?.let {
            if (it.index != -1) {
                val hour = it.time.split(Regex(""":""")).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                val minute = it.time.split(Regex(""":""")).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
                val time = "${if (hour.length == 1) "0$hour" else hour}:${if (minute.length == 1) "0$minute" else minute}"
                val position = times.indexOf(time)
                if (position != -1 && (position != spinner_booking_detail_times.selectedItemPosition)) {
                    spinner_booking_detail_times.setSelection(position)
                }
            } else {
                spinner_booking_detail_times.setSelection(0)
            }
        }
    }

    /**
     * Clean the detail panel.
     */
    fun clean() = updateBooking(null)

    /**
     * Set the booking value to the panel (null to dismiss the panel).
     */
    fun setBooking(booking: Booking?) {
        // Unsaved edits ask first: OK dismisses (for null) or loads the new booking, and Cancel
        // leaves the panel and its edits as they are. Dismissal is only an EventBus event; this
        // panel does not hide itself.
        if (valueHasChanged) {
            val builder = AlertBuilder(context)
            builder.setMessage(context.getString(R.string.message_protect_unsaved_booking_changes))
                    .setNegativeButton(context.getString(R.string.dialog_cancel), null)
                    .setPositiveButton(context.getString(R.string.dialog_ok), DialogInterface.OnClickListener { _, _ ->
                        when (booking) {
                            null -> EventBus.getDefault().post(FragmentBooking.Event.DismissBookingDetailPanel())
                            else -> updateBooking(booking)
                        }
                    })
            // When the panel sits in a MainActivity whose fragment tagged "booking" is a
            // FragmentBooking, that fragment configures the dialog before it shows; otherwise it
            // shows as built.
            val dialog = builder.create()
            (context as? MainActivity)?.let { activity ->
                val bookingFragment = activity.supportFragmentManager.findFragmentByTag("booking")
                if (bookingFragment is FragmentBooking) {
                    bookingFragment.configDialog(dialog)
                }
            }
            dialog.show()
        } else {
            when (booking) {
                null -> EventBus.getDefault().post(FragmentBooking.Event.DismissBookingDetailPanel())
                else -> updateBooking(booking)
            }
        }
    }

    /**
     * Update booking value.
     */
    internal fun updateBooking(booking: Booking?) {
        // Replacing both bookings clears valueHasChanged and verified, so the new booking starts
        // without highlights or error borders. The flag keeps invalidateLayout's widget updates
        // out of the listeners, except the ones that accept them for new bookings.
        protectFromBookingHasChanged = true

        originalBooking = booking
        deepCopyBooking = booking?.deepCopy()
        valueHasChanged = false
        verified = false

        invalidateLayout()
        // disableButtons posts to the main looper, so the buttons become clickable again shortly
        // after this returns, also after a save left them unclickable.
        disableButtons(false)

        protectFromBookingHasChanged = false
    }

    /**
     * To invalide layout according to the booking value.
     */
    @SuppressLint("SetTextI18n")
    private fun invalidateLayout() {
        // Each call starts from a clean view: scrolled to the top, buttons and bottom shadow
        // hidden, titles and borders back to default. With a null originalBooking it stops there,
        // so the fields keep what they last showed.
        view_booking_detail_scrollView_bottom_shadow.visibility = View.GONE
        viewGroup_booking_detail_buttons.visibility = View.GONE
        resetScrollOffset()
        resetLayouts()

        originalBooking?.let {
            // index -1 is treated as a new booking; for any other index an unrecognized status or
            // title throws IllegalArgumentException below.
            if (it.index != -1) {
                // Existing booking: show index, reference number and status.
                textView_booking_detail_index_tag.visibility = View.VISIBLE
                // The mobile tag shows only when onlineId is something other than -1.
                imageView_booking_detail_mobile_tag.visibility = if (it.onlineId != -1) View.VISIBLE else View.GONE
                textView_booking_detail_reference_number.visibility = View.VISIBLE
                textView_booking_detail_status_title.visibility = View.VISIBLE
                // The check is cleared before the radios are removed, so no old status stays
                // checked. A booking dated today can take all four statuses; any other date only
                // waiting or cancelled.
                viewGroup_booking_detail_status_radio_group.clearCheck()
                viewGroup_booking_detail_status_radio_group.removeAllViews()
                if (it.dateAsCalendarDay == CalendarDay.today()) {
                    viewGroup_booking_detail_status_radio_group.addView(statusItems["waiting"])
                    viewGroup_booking_detail_status_radio_group.addView(statusItems["arrived"])
                    viewGroup_booking_detail_status_radio_group.addView(statusItems["cancelled"])
                    viewGroup_booking_detail_status_radio_group.addView(statusItems["noShow"])
                } else {
                    viewGroup_booking_detail_status_radio_group.addView(statusItems["waiting"])
                    viewGroup_booking_detail_status_radio_group.addView(statusItems["cancelled"])
                }
                viewGroup_booking_detail_status_radio_group.visibility = View.VISIBLE
            } else {
                textView_booking_detail_index_tag.visibility = View.INVISIBLE
                imageView_booking_detail_mobile_tag.visibility = View.GONE
                textView_booking_detail_reference_number.visibility = View.GONE
                textView_booking_detail_status_title.visibility = View.GONE
                viewGroup_booking_detail_status_radio_group.visibility = View.GONE
                // A new booking starts with no title or category checked; the title check below
                // then picks Mr for an unknown title, and updateCategory picks the category.
                viewGroup_booking_detail_title_radio_group.clearCheck()
                viewGroup_booking_detail_category_radio_group.clearCheck()
            }
            // The status color tints the index tag; a new booking with an unknown status gets 0,
            // which is fully transparent.
            val color = when (it.status) {
                "noShow" -> customization.status.noShowStatusColor
                "arrived" -> customization.status.arrivedStatusColor
                "cancelled" -> customization.status.cancelledStatusColor
                "waiting" -> customization.status.waitingStatusColor
                else -> {
                    if (it.index != -1) throw IllegalArgumentException()
                    else 0
                }
            }
            val index = it.index.toString()
            val refNumberText = it.refNo
            val nameText = it.name
            val titleId = when (it.title) {
                Value.Title.Mr.value -> viewGroup_booking_detail_title_radio_mr.id
                Value.Title.Mrs.value -> viewGroup_booking_detail_title_radio_mrs.id
                Value.Title.Miss.value -> viewGroup_booking_detail_title_radio_miss.id
                else -> {
                    if (it.index != -1)
                        throw IllegalArgumentException()
                    else
                        viewGroup_booking_detail_title_radio_mr.id
                }
            }
            val phoneNumberText = it.tel
            // Null when the booking's memberLevel is not a configured key, and the check below
            // then uses -1.
            val memberLevelButton = memberLevelRadioButtons[it.memberLevel]
            val numberOfPeopleValue = it.ppl
            // A new booking with an unknown status gets -1 as its status id.
            val bookingStatusId = when (it.status) {
                "waiting" -> viewGroup_booking_detail_status_radio_waiting.id
                "arrived" -> viewGroup_booking_detail_status_radio_arrived.id
                "cancelled" -> viewGroup_booking_detail_status_radio_cancelled.id
                "noShow" -> viewGroup_booking_detail_status_radio_no_show.id
                else -> {
                    if (it.index != -1) throw IllegalArgumentException()
                    else -1
                }
            }
            // specialRequest is a comma-separated list of indexes, e.g. "1,3" checks items 1 and
            // 3; an empty string checks none, and a non-numeric part throws NumberFormatException.
            val checkedIndexes = arrayListOf<Int>()
            if (it.specialRequest.isNotEmpty()) {
                val indexes = it.specialRequest.split(",")
                for (index in indexes) {
                    checkedIndexes.add(index.toInt())
                }
            }
            var targetIndex = 0
            // The largest gap allowed, one day in milliseconds (86,400,000); only a slot starting
            // sooner than that can win.
            var shortestTimeGap = 24 * 60 * 60 * 1000L
            val currentCalendarTime = Calendar.getInstance()
            // For a booking with an id, this picks the slot whose from..to range contains the
            // booking time. Strings are compared after padding to "HH:mm". If several
            // slots match, the last one wins; if none match, slot 0 stays selected.
            timeSlots.forEachIndexed { idx, period ->
                when {
                    // This branch is chosen by id, not by index: a booking without an id is placed
                    // by the current clock even if it has an index.
                    it.id.isNotEmpty() -> {
                        // checks if booking had an official ID.
                        when {
                            padTime(it.time) >= padTime(period.from) && padTime(it.time) <= padTime(period.to) -> { targetIndex = idx }
                            else -> {}
                        }
                    }
                    else -> {
                        // New booking: pick the nearest upcoming time slot within a day.
                        val currentDate = currentCalendarTime.clone() as Calendar
                        val fromHour = period.from.split(Regex(""":""")).dropLastWhile { it.isEmpty() }.toTypedArray()[0].toInt()
                        val fromMinute = period.from.split(Regex(""":""")).dropLastWhile { it.isEmpty() }.toTypedArray()[1].toInt()
                        currentDate.set(Calendar.HOUR_OF_DAY, fromHour)
                        currentDate.set(Calendar.MINUTE, fromMinute)
                        currentDate.set(Calendar.SECOND, 0)
                        // Each slot's from time is set on today's date and compared with now; the
                        // smallest positive gap wins, and on a tie the later slot. Example: at
                        // 10:20 with slots starting 09:00, 11:00 and 14:00 the gaps are negative,
                        // 40 and 220 minutes, so slot 1 wins; after the last start every gap is
                        // negative and targetIndex stays 0.
                        val nextFromTime = currentDate.timeInMillis
                        val timeInterval = nextFromTime - currentCalendarTime.timeInMillis
                        when {
                            timeInterval >= 1L && shortestTimeGap >= timeInterval -> {
                                shortestTimeGap = timeInterval
                                targetIndex = idx
                            }
                        }
                    }
                }
            }

            val date = it.date
            // The tag shows the booking's index as text and takes the status color from above,
            // when its background is one of the three recolorable types.
            textView_booking_detail_index_tag.text = "$index"
            // Set the color to the Index with Status color.
            val indexBackground = textView_booking_detail_index_tag.background
            when (indexBackground) {
                is GradientDrawable -> {
                    indexBackground.setColor(color)
                }
                is ShapeDrawable -> {
                    indexBackground.paint.color = color
                }
                is ColorDrawable -> {
                    indexBackground.color = color
                }
                else -> {}
            }
            // Set the Reference number.
            textView_booking_detail_reference_number.text = context.getString(R.string.booking_reference_number_title) + "  " + refNumberText
            // Contact name update.
            editText_booking_detail_contact_name.setText(nameText, TextView.BufferType.EDITABLE)
            // Title update.
            viewGroup_booking_detail_title_radio_group.check(titleId)
            // Contact number update.
            editText_booking_detail_contact_phone_number.setText(phoneNumberText, TextView.BufferType.EDITABLE)
            // Membership type update.
            viewGroup_booking_detail_member_type_radio_group.check(memberLevelButton?.id ?: -1)
            // Number of People update.
            viewGroup_booking_detail_input_people_component.setValue(numberOfPeopleValue, this)
            // Booking status update.
            viewGroup_booking_detail_status_radio_group.check(bookingStatusId)
            // Special requests update (if there is).
            specialRequestItems.forEach {
                // Every shown item is set, so items whose index is not in the stored list are
                // unchecked.
                it.value.isChecked = checkedIndexes.contains(it.key)
            }
            // Date picker update.
            textView_booking_detail_date.text = date
            // Time picker update.
            spinner_booking_detail_time_slots.setSelection(targetIndex)
            // Reads the position back from the slot spinner and builds the times for that slot;
            // updateCategory then shows what the slot allows on the booking's weekday.
            timeSlotHasBeenUpdated(timeSlots[spinner_booking_detail_time_slots.selectedItemPosition])
            // Category update.
            updateCategory()
        }
    }

    private fun resetLayouts() {
        // Puts every title and field border back to the default colors, clearing highlights and
        // error borders left from the previous booking; borders change only on GradientDrawable
        // backgrounds, through changeBorderColor.
        val defaultTitleColor = customization.detailStyle.titleFontColor
        changeTextColor(textView_booking_detail_contact_name_title, defaultTitleColor)
        changeTextColor(textView_booking_detail_title_title, defaultTitleColor)
        changeTextColor(textView_booking_detail_contact_phone_number_title, defaultTitleColor)
        changeTextColor(textView_booking_detail_member_type_title, defaultTitleColor)
        changeTextColor(textView_booking_detail_date_title, defaultTitleColor)
        changeTextColor(textView_booking_detail_time_slot_title, defaultTitleColor)
        changeTextColor(textView_booking_detail_time_title, defaultTitleColor)
        changeTextColor(textView_booking_detail_number_of_people_title, defaultTitleColor)
        changeTextColor(textView_booking_detail_category_title, defaultTitleColor)
        changeTextColor(textView_booking_detail_status_title, defaultTitleColor)
        changeTextColor(textView_booking_detail_special_requests_title, defaultTitleColor)

        val defaultBorderColor = customization.detailStyle.fieldBorderColor
        changeBorderColor(editText_booking_detail_contact_name, defaultBorderColor)
        changeBorderColor(viewGroup_booking_detail_title_radio_group, defaultBorderColor)
        changeBorderColor(editText_booking_detail_contact_phone_number, defaultBorderColor)
        changeBorderColor(viewGroup_booking_detail_member_type_radio_group, defaultBorderColor)
        changeBorderColor(textView_booking_detail_date, defaultBorderColor)
        changeBorderColor(spinner_booking_detail_time_slots, defaultBorderColor)
        changeBorderColor(spinner_booking_detail_times, defaultBorderColor)
        changeBorderColor(viewGroup_booking_detail_input_people_component, defaultBorderColor)
        changeBorderColor(viewGroup_booking_detail_category_radio_group, defaultBorderColor)
        changeBorderColor(viewGroup_booking_detail_status_radio_group, defaultBorderColor)
        changeBorderColor(viewGroup_booking_detail_special_requests, defaultBorderColor)
    }

    private fun setupScrollViewOnTouchListener() {
        // The top shadow shows once the scroll view is scrolled past this height, e.g. with 8 px
        // it appears from scrollY 9 and hides again at 8 or less.
        val maxHeight = context.resources.getDimension(R.dimen.booking_detail_scrollView_top_shadow_height).toInt()
        // The view tree observer reports scrolls anywhere in the window, not only in this scroll
        // view; scrollY is read fresh each time, so other scrolls only recompute the same result.
        scrollChangedListener = object : ViewTreeObserver.OnScrollChangedListener {
            override fun onScrollChanged() {
                when {
                    scrollView_booking_detail.scrollY > maxHeight -> {
                        view_booking_detail_scrollView_top_shadow.visibility = View.VISIBLE
                    }
                    else -> {
                        view_booking_detail_scrollView_top_shadow.visibility = View.GONE
                    }
                }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registered on attach and removed again on detach, so the observer holds no listener for
        // a detached panel.
        viewTreeObserver.addOnScrollChangedListener(scrollChangedListener)
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnScrollChangedListener(scrollChangedListener)
        super.onDetachedFromWindow()
    }

    // Called from invalidateLayout, so each booking opens at the top.
    private fun resetScrollOffset() = scrollView_booking_detail.scrollTo(0, 0)

    private fun setupCallbackListener() {
        // The two text watchers reach the panel through this weak reference; the other listeners
        // reference it directly.
        val safeReference = WeakReference(this)
        view_booking_detail_close_button_touch_layer.setOnClickListener {
            // The close layer and the cancel button both go through setBooking, so unsaved edits
            // prompt first; cancel reloads originalBooking, which drops the edits into a fresh
            // copy.
            setBooking(null)
        }
        viewGroup_booking_detail_cancel_button.setOnClickListener {
            setBooking(originalBooking)
        }
        viewGroup_booking_detail_confirm_button.setOnClickListener {
            confirmButtonDidClick()
        }
        editText_booking_detail_contact_name.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                val panel = safeReference.get() ?: return
                if (panel.protectFromBookingHasChanged) return
                // Writes the whole field text into the copy on every change and reruns the
                // comparison; a null editable stores an empty string.
                panel.deepCopyBooking?.name = editable?.toString() ?: ""
                panel.didValueHasChanged()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        viewGroup_booking_detail_title_radio_group.setOnCheckedChangeListener(object : LinearLayoutRadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(radioGroup: View, radioButton: View?, isChecked: Boolean, checkedId: Int) {
                when {
                    // Accepts programmatic checks for a new booking (index -1), so the default
                    // title set in invalidateLayout ends up in the copy; for an existing booking
                    // only user checks count.
                    !protectFromBookingHasChanged || (deepCopyBooking != null && deepCopyBooking!!.index == -1) -> {
                        when (radioButton) {
                            is BookingFieldRadioButton -> {
                                // Maps the radio back to its stored value; any radio other than
                                // the three throws IllegalArgumentException.
                                val title = when (radioButton) {
                                    viewGroup_booking_detail_title_radio_mr -> Value.Title.Mr.value
                                    viewGroup_booking_detail_title_radio_mrs -> Value.Title.Mrs.value
                                    viewGroup_booking_detail_title_radio_miss -> Value.Title.Miss.value
                                    else -> throw IllegalArgumentException()
                                }
                                Logger.d("${deepCopyBooking?.name} Before: ${deepCopyBooking?.title} After: $title")
                                deepCopyBooking?.title = title
                                didValueHasChanged()
                            }
                        }
                    }
                }
            }
        })
        editText_booking_detail_contact_phone_number.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                val panel = safeReference.get() ?: return
                if (panel.protectFromBookingHasChanged) return
                panel.deepCopyBooking?.tel = editable?.toString() ?: ""
                panel.didValueHasChanged()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        viewGroup_booking_detail_category_radio_group.setOnCheckedChangeListener(object : LinearLayoutRadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(radioGroup: View, radioButton: View?, isChecked: Boolean, checkedId: Int) {
                when {
                    // As with titles, a new booking accepts the checks made by updateCategory, so
                    // the category it picks is stored in the copy as the button's value.
                    !protectFromBookingHasChanged || (deepCopyBooking != null && deepCopyBooking!!.index == -1) -> {
                        when (radioButton) {
                            is BookingFieldRadioButton -> {
                                Logger.d("${deepCopyBooking?.name} Before: ${deepCopyBooking?.category} After: ${radioButton.value}")
                                deepCopyBooking?.let { it.category = radioButton.value }
                                didValueHasChanged()
                            }
                        }
                    }
                }
            }
        })
        viewGroup_booking_detail_member_type_radio_group.setOnCheckedChangeListener(object : LinearLayoutRadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(radioGroup: View, radioButton: View?, isChecked: Boolean, checkedId: Int) {
                when {
                    // Member levels have no new-booking exception. An unchecking event (isChecked
                    // false) clears the copy's memberLevel to an empty string.
                    !protectFromBookingHasChanged -> {
                        when (radioButton) {
                            is BookingFieldRadioButton -> {
                                Logger.d("${deepCopyBooking?.name} Before: ${deepCopyBooking?.memberLevel} ${radioButton.text} value: ${radioButton.value} $isChecked")
                                deepCopyBooking?.let { it.memberLevel = if (isChecked) radioButton.value else "" }
                                didValueHasChanged()
                            }
                        }
                    }
                }
            }
        })
        textView_booking_detail_date.setOnClickListener {
            // Hides the keyboard, then opens the date popup in the panel's parent, starting from
            // the copy's date; the chosen day comes back through onDateChanged. Without a
            // ViewGroup parent nothing opens.
            Kotlin.dismissKeyboard(context)
            parent?.let {
                val parentView = it as? ViewGroup
                parentView?.let { viewGroup ->
                    val datePickerPopupWindow = DatePickerPopupWindow(
                            context,
                            this,
                            deepCopyBooking?.dateAsCalendarDay
                    )
                    datePickerPopupWindow.show(viewGroup)
                }
            }
        }
        spinner_booking_detail_time_slots.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                when {
                    protectFromBookingHasChanged -> {
                    }
                    else -> {
                        // A slot choice rebuilds the times list and the category group; the slot
                        // itself is not stored in the booking, only the time picked from it.
                        timeSlotHasBeenUpdated(timeSlots[position])
                        updateCategory()
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        spinner_booking_detail_times.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                when {
                    // Skipped only while the flag is set for an existing booking; a new booking's
                    // default time is written even during a programmatic update. Without a copy
                    // nothing is written. The stored value is the padded list entry, e.g. "09:15".
                    protectFromBookingHasChanged && !(deepCopyBooking != null && deepCopyBooking!!.index == -1) -> {
                    }
                    else -> {
                        if (deepCopyBooking != null) {
                            val time = times[position]
                            Logger.d("${deepCopyBooking?.name} Before: ${deepCopyBooking?.time} After: $time")
                            deepCopyBooking?.let { it.time = time }
                            didValueHasChanged()
                        }
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        viewGroup_booking_detail_status_radio_group.setOnCheckedChangeListener(object : LinearLayoutRadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(radioGroup: View, radioButton: View?, isChecked: Boolean, checkedId: Int) {
                when {
                    // Ignored while the flag is set, so loading a booking never marks its status
                    // as changed; a radio other than the four throws IllegalArgumentException.
                    !protectFromBookingHasChanged -> {
                        when (radioButton) {
                            is BookingFieldRadioButton -> {
                                val status = when (radioButton) {
                                    viewGroup_booking_detail_status_radio_waiting -> "waiting"
                                    viewGroup_booking_detail_status_radio_arrived -> "arrived"
                                    viewGroup_booking_detail_status_radio_cancelled -> "cancelled"
                                    viewGroup_booking_detail_status_radio_no_show -> "noShow"
                                    else -> throw IllegalArgumentException()
                                }
                                Logger.d("${deepCopyBooking?.name} Before: ${deepCopyBooking?.status} After: $status")
                                deepCopyBooking?.status = status
                                didValueHasChanged()
                            }
                        }
                    }
                }
            }
        })
    }

    override fun onValueChanged(value: Int) {
        when {
            protectFromBookingHasChanged -> return
            else -> {
                // The count goes straight into the copy; values of zero or less are flagged only
                // on confirm and, after that, by didValueHasChanged.
                deepCopyBooking?.ppl = value
                didValueHasChanged()
                Logger.d("${deepCopyBooking?.ppl}")
            }
        }
    }

    override fun onDateChanged(date: CalendarDay) {
        // Formats the picked day as yyyy-MM-dd; picking the date already stored does nothing. A
        // booking without an id moves to the first slot, and categories are recomputed because
        // they depend on the weekday.
        val dateText = formatter.format(date.calendar.time)
        when {
            deepCopyBooking?.date == dateText -> return
            else -> {
                textView_booking_detail_date.text = dateText
                deepCopyBooking?.let { it.date = dateText }
                when (deepCopyBooking!!.id.isEmpty()) {
                    true -> spinner_booking_detail_time_slots.setSelection(0)
                    false -> Unit
                }
                updateCategory()
                didValueHasChanged()
                Logger.d("${deepCopyBooking?.date}")
            }
        }
    }

    override fun onCheckedChanged(index: Int, isChecked: Boolean) {
        when {
            protectFromBookingHasChanged -> return
            else -> {
                // Rebuilds the whole string from every shown item rather than applying one change,
                // in activatedSpecialRequestIndexes order: with activated [5, 2] and both checked
                // it stores "5,2", and with none checked an empty string.
                val checkedSpecialRequests = activatedSpecialRequestIndexes
                        .map { specialRequestItems[it] }
                        .filterNotNull()
                        .filter { it.isChecked }
                        .joinToString(",") { it.value.toString() }
                deepCopyBooking?.let { it.specialRequest = checkedSpecialRequests }
                didValueHasChanged()
                Logger.d("$checkedSpecialRequests")
            }
        }
    }

    /**
     * Shows the categories valid for the selected time slot and the booking date, and checks the booking's category.
     */
    private fun updateCategory() {
        // Uses the slot currently selected in the spinner, so the slot selection must be set
        // before this runs.
        val timeSlot = timeSlots[spinner_booking_detail_time_slots.selectedItemPosition]
        // Without a copy the date falls back to today; formatter.parse throws ParseException for
        // text not in yyyy-MM-dd form.
        val token = deepCopyBooking?.date ?: formatter.format(Calendar.getInstance().time)
        val date = formatter.parse(token)
        val calendar = Calendar.getInstance().apply { time = date }
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and getCategoryBy receives that
        // number.
        val dateByIntegerId = calendar.get(Calendar.DAY_OF_WEEK)
        val displayedCategories = timeSlot.getCategoryBy(dateByIntegerId)
        viewGroup_booking_detail_category_radio_group.removeAllViews()
        // Only categories with a configured button are shown, in the order getCategoryBy returns
        // them.
        for (category in displayedCategories) {
            if (categoryRadioButtons.containsKey(category)) {
                viewGroup_booking_detail_category_radio_group.addView(categoryRadioButtons[category])
            }
        }
        if (categoryRadioButtons.isEmpty()) return
        val bookingCategory = deepCopyBooking?.category ?: ""
        // Keeps the booking's category when the slot offers it, otherwise checks the first offered
        // one, or -1 when none is offered. Example: a booking in "A" moved to a slot offering
        // ["B", "C"] gets B checked, which the category listener may then write into the copy.
        val selectedId = when (displayedCategories.contains(bookingCategory)) {
            true -> this.categoryRadioButtons[bookingCategory]?.id ?: -1
            false -> {
                when (displayedCategories.size) {
                    0 -> -1
                    else -> this.categoryRadioButtons[displayedCategories.first()]?.id ?: -1
                }
            }
        }
        viewGroup_booking_detail_category_radio_group.check(selectedId)
    }

    // Compares the copy with the original field by field and recolors each title and border.
    // Bookings with an id show changed fields in highlight colors; without an id the highlight
    // colors equal the defaults, so only error borders show. Does nothing unless both bookings are
    // set.
    internal fun didValueHasChanged() {
        originalBooking?.let { originalBooking ->
            deepCopyBooking?.let {
                val defaultTitleColor = customization.detailStyle.titleFontColor
                val highlightTitleColor: Int = when (it.id.isEmpty()) {
                    true -> customization.detailStyle.titleFontColor
                    false -> customization.detailStyle.titleHighlightFontColor
                }
                val defaultBorderColor = customization.detailStyle.fieldBorderColor
                val highlightBorderColor: Int = when (it.id.isEmpty()) {
                    true -> customization.detailStyle.fieldBorderColor
                    false -> customization.detailStyle.fieldBorderHighlightColor
                }
                val errorBorderColor = customization.detailStyle.fieldBorderErrorColor

                val nameHasChanged = it.name != originalBooking.name
                // After a confirm, an empty name keeps the error border as the user edits, taking
                // priority over the changed highlight; tel and people count below follow the same
                // rule.
                when (it.name.isEmpty() && verified) {
                    true -> {
                        changeTextColor(textView_booking_detail_contact_name_title, highlightTitleColor)
                        changeBorderColor(editText_booking_detail_contact_name, errorBorderColor)
                    }
                    false -> {
                        changeTextColor(textView_booking_detail_contact_name_title, if (nameHasChanged) highlightTitleColor else defaultTitleColor)
                        changeBorderColor(editText_booking_detail_contact_name, if (nameHasChanged) highlightBorderColor else defaultBorderColor)
                    }
                }

                val titleHasChanged = it.title != originalBooking.title
                changeTextColor(textView_booking_detail_title_title, if (titleHasChanged) highlightTitleColor else defaultTitleColor)
                changeBorderColor(viewGroup_booking_detail_title_radio_group, if (titleHasChanged) highlightBorderColor else defaultBorderColor)

                val telHasChanged = it.tel != originalBooking.tel
                when (it.tel.isEmpty() && verified) {
                    true -> {
                        changeTextColor(textView_booking_detail_contact_phone_number_title, highlightTitleColor)
                        changeBorderColor(editText_booking_detail_contact_phone_number, errorBorderColor)
                    }
                    else -> {
                        changeTextColor(textView_booking_detail_contact_phone_number_title, if (telHasChanged) highlightTitleColor else defaultTitleColor)
                        changeBorderColor(editText_booking_detail_contact_phone_number, if (telHasChanged) highlightBorderColor else defaultBorderColor)
                    }
                }

                val memberLevelHasChanged = it.memberLevel != originalBooking.memberLevel
                changeTextColor(textView_booking_detail_member_type_title, if (memberLevelHasChanged) highlightTitleColor else defaultTitleColor)
                changeBorderColor(viewGroup_booking_detail_member_type_radio_group, if (memberLevelHasChanged) highlightBorderColor else defaultBorderColor)

                val dateHasChanged = it.date != originalBooking.date
                changeTextColor(textView_booking_detail_date_title, if (dateHasChanged) highlightTitleColor else defaultTitleColor)
                changeBorderColor(textView_booking_detail_date, if (dateHasChanged) highlightBorderColor else defaultBorderColor)

                val timeHasChanged = it.time != originalBooking.time
                changeTextColor(textView_booking_detail_time_title, if (timeHasChanged) highlightTitleColor else defaultTitleColor)
                changeBorderColor(spinner_booking_detail_times, if (timeHasChanged) highlightBorderColor else defaultBorderColor)

                val pplHasChanged = it.ppl != originalBooking.ppl
                // Zero or fewer people counts as invalid, the same limit confirmButtonDidClick
                // checks.
                when (it.ppl <= 0 && verified) {
                    true -> {
                        changeTextColor(textView_booking_detail_number_of_people_title, highlightTitleColor)
                        changeBorderColor(viewGroup_booking_detail_input_people_component, errorBorderColor)
                    }
                    else -> {
                        changeTextColor(textView_booking_detail_number_of_people_title, if (pplHasChanged) highlightTitleColor else defaultTitleColor)
                        changeBorderColor(viewGroup_booking_detail_input_people_component, if (pplHasChanged) highlightBorderColor else defaultBorderColor)
                    }
                }

                val categoryHasChanged = it.category != originalBooking.category
                changeTextColor(textView_booking_detail_category_title, if (categoryHasChanged) highlightTitleColor else defaultTitleColor)
                changeBorderColor(viewGroup_booking_detail_category_radio_group, if (categoryHasChanged) highlightBorderColor else defaultBorderColor)

                val statusHasChanged = it.status != originalBooking.status
                changeTextColor(textView_booking_detail_status_title, if (statusHasChanged) highlightTitleColor else defaultTitleColor)
                changeBorderColor(viewGroup_booking_detail_status_radio_group, if (statusHasChanged) highlightBorderColor else defaultBorderColor)

                val specialRequestHasChanged = it.specialRequest != originalBooking.specialRequest
                changeTextColor(textView_booking_detail_special_requests_title, if (specialRequestHasChanged) highlightTitleColor else defaultTitleColor)
                changeBorderColor(viewGroup_booking_detail_special_requests, if (specialRequestHasChanged) highlightBorderColor else defaultBorderColor)

                // Ten fields are compared, status included; any difference sets valueHasChanged,
                // which shows the button row with its shadow and makes setBooking ask before
                // switching. When every field matches again both hide.
                val results = listOf(
                        nameHasChanged,
                        titleHasChanged,
                        telHasChanged,
                        memberLevelHasChanged,
                        dateHasChanged,
                        timeHasChanged,
                        pplHasChanged,
                        categoryHasChanged,
                        statusHasChanged,
                        specialRequestHasChanged
                )

                valueHasChanged = results.contains(true)

                val detailButtonsVisibility = when (valueHasChanged) { true -> View.VISIBLE false -> View.GONE }
                view_booking_detail_scrollView_bottom_shadow.visibility = detailButtonsVisibility
                viewGroup_booking_detail_buttons.visibility = detailButtonsVisibility

                Logger.d("results[$valueHasChanged]: ${results.joinToString(", ")}")
            }
        }
    }

    // Validates the copy, then saves it; nothing happens without both bookings.
    private fun confirmButtonDidClick() {
        originalBooking?.let { originalBooking ->
            when (val deepCopyBooking = deepCopyBooking) {
                null -> Unit
                else -> {
                    // The buttons turn unclickable through a posted task while validation and the
                    // save run, and verified keeps error borders live from here on.
                    disableButtons(true)
                    verified = true
                    val defaultBorderColor = customization.detailStyle.fieldBorderColor
                    val errorBorderColor = customization.detailStyle.fieldBorderErrorColor
                    val messages = arrayListOf<String>()
                    when {
                        deepCopyBooking.name.isEmpty() -> {
                            messages.add(context.getString(R.string.validation_name_empty))
                            changeBorderColor(editText_booking_detail_contact_name, errorBorderColor)
                        }
                        else -> changeBorderColor(editText_booking_detail_contact_name, defaultBorderColor)
                    }
                    when {
                        deepCopyBooking.tel.isEmpty() -> {
                            messages.add(context.getString(R.string.validation_tel_empty))
                            changeBorderColor(editText_booking_detail_contact_phone_number, errorBorderColor)
                        }
                        // The whole tel must match telPattern, since matches() is used; the
                        // pattern is compiled again on each confirm.
                        !Pattern.compile(QueueConfig.getInstance().telPattern).matcher(deepCopyBooking.tel).matches() -> {
                            messages.add(context.getString(R.string.validation_incorrect_tel_no))
                            changeBorderColor(editText_booking_detail_contact_phone_number, errorBorderColor)
                        }
                        else -> changeBorderColor(editText_booking_detail_contact_phone_number, defaultBorderColor)
                    }
                    when {
                        deepCopyBooking.ppl <= 0 -> {
                            messages.add(context.getString(R.string.validation_incorrect_num_of_ppl))
                            changeBorderColor(viewGroup_booking_detail_input_people_component, errorBorderColor)
                        }
                        else -> changeBorderColor(viewGroup_booking_detail_input_people_component, defaultBorderColor)
                    }
                    when {
                        // All failed checks show in one dialog, one message per line, and the
                        // buttons become clickable again; nothing is sent.
                        messages.size > 0 -> {
                            val builder = AlertBuilder(context)
                            builder.setMessage(messages.joinToString(separator = "\n"))
                                    .setNegativeButton(context.getString(R.string.dialog_cancel), null)
                            val dialog = builder.create()
                            (context as? MainActivity)?.let { activity ->
                                val bookingFragment = activity.supportFragmentManager.findFragmentByTag("booking")
                                if (bookingFragment is FragmentBooking) {
                                    bookingFragment.configDialog(dialog)
                                }
                            }
                            dialog.show()
                            disableButtons(false)
                        }
                        else -> {
                            // The progress bar is shown before the requests; the hide event comes
                            // from the chain's result callback.
                            EventBus.getDefault().post(FragmentBooking.Event.ShowProgressBar(true))

                            val weakReference = WeakReference(this)

                            val requests = arrayListOf<Network.Request>()
                            // Joins date and time for the request: "9:05" becomes hour 9 and
                            // minute 5, set on the parsed date with seconds 0, and formatted as
                            // yyyy/MM/dd HH:mm:ss, ending in "09:05:00". A time without a minute
                            // part throws.
                            val time = deepCopyBooking.time.split(Regex(""":""")).dropLastWhile { it.isEmpty() }.toTypedArray().map { it.toInt() }
                            val dateFormatter = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
                            val calendar = Calendar.getInstance()
                            calendar.time = formatter.parse(deepCopyBooking.date)
                            calendar.set(Calendar.HOUR_OF_DAY, time[0])
                            calendar.set(Calendar.MINUTE, time[1])
                            calendar.set(Calendar.SECOND, 0)
                            val dateTimeText = dateFormatter.format(calendar.time)

                            val nrc = when {
                                // A booking with an id is updated; one without an id is created.
                                deepCopyBooking.id.isNotEmpty() -> {
                                    // A status change is sent as its own request.
                                    val sentBooking = deepCopyBooking.deepCopy()
                                    // sentBooking is copied before the requests go out, so edits
                                    // made while they run are not part of what becomes the new
                                    // original. Any false value in the results counts the whole
                                    // save as failed.
                                    val nrc = NetworkRequestChain(context) { results ->
                                        EventBus.getDefault().post(FragmentBooking.Event.ShowProgressBar(false))
                                        // If the panel has been collected nothing else happens;
                                        // the progress bar is hidden either way.
                                        weakReference.get()?.let { panel ->
                                            if (!results.containsValue(false)) {
                                                // Only when every request succeeded does the booking
                                                // as sent become the new original. A fresh copy keeps
                                                // later edits separate, and didValueHasChanged then
                                                // clears the highlights of the saved fields.
                                                panel.originalBooking = if (panel.originalBooking === originalBooking) sentBooking else panel.deepCopyBooking
                                                panel.deepCopyBooking = panel.deepCopyBooking?.deepCopy()
                                                panel.didValueHasChanged()
                                            } else {
                                                // On failure original and copy stay as they were, so
                                                // the edits stay highlighted, and
                                                // BookingRequestFailRunnable is posted to the main
                                                // thread.
                                                Handler(Looper.getMainLooper()).post(BookingRequestFailRunnable(panel))
                                            }
                                            panel.disableButtons(false)
                                        }
                                    }
                                    // Status is sent only when it changed; the other nine fields
                                    // are compared separately and sent together in one
                                    // BookingRequest when any differs, so a save builds one, two
                                    // or no requests.
                                    if (deepCopyBooking.status != originalBooking.status) {
                                        requests.add(Network.Request.MarkBookingStatus(deepCopyBooking.id, deepCopyBooking.status, nrc))
                                    }
                                    val results = listOf<Boolean>(
                                            deepCopyBooking.name != originalBooking.name,
                                            deepCopyBooking.title != originalBooking.title,
                                            deepCopyBooking.tel != originalBooking.tel,
                                            deepCopyBooking.memberLevel != originalBooking.memberLevel,
                                            deepCopyBooking.ppl != originalBooking.ppl,
                                            deepCopyBooking.category != originalBooking.category,
                                            deepCopyBooking.date != originalBooking.date,
                                            deepCopyBooking.time != originalBooking.time,
                                            deepCopyBooking.specialRequest != originalBooking.specialRequest
                                    )
                                    val shouldBookingUpdateBePerformed = results.contains(true)
                                    if (shouldBookingUpdateBePerformed) {
                                        requests.add(Network.Request.BookingRequest(
                                                deepCopyBooking.id,
                                                deepCopyBooking.name,
                                                deepCopyBooking.title,
                                                deepCopyBooking.tel,
                                                deepCopyBooking.ppl.toString(),
                                                dateTimeText,
                                                deepCopyBooking.specialRequest,
                                                deepCopyBooking.category,
                                                deepCopyBooking.memberLevel,
                                                nrc
                                        ))
                                    }
                                    nrc
                                }
                                else -> {
                                    // For a new booking, the panel hides progress and
                                    // re-enables the buttons, then closes on success or tells of
                                    // the failure; it does not adopt the copy as the original.
                                    val nrc = NetworkRequestChain(context) { results ->
                                        EventBus.getDefault().post(FragmentBooking.Event.ShowProgressBar(false))
                                        weakReference.get()?.disableButtons(false)
                                        NewBookingResultHandler(weakReference).invoke(results)
                                    }
                                    // A new booking always sends exactly one BookingRequest,
                                    // carrying its empty id.
                                    requests.add(Network.Request.BookingRequest(
                                            deepCopyBooking.id,
                                            deepCopyBooking.name,
                                            deepCopyBooking.title,
                                            deepCopyBooking.tel,
                                            deepCopyBooking.ppl.toString(),
                                            dateTimeText,
                                            deepCopyBooking.specialRequest,
                                            deepCopyBooking.category,
                                            deepCopyBooking.memberLevel,
                                            nrc
                                    ))
                                    nrc
                                }
                            }

                            requestChain = nrc
                            // Each request was built with this chain, which then reports their
                            // results to the callback above.
                            nrc.execute(requests)
                        }
                    }
                }
            }
        }
    }

    private fun changeTextColor(textView: TextView, color: Int) = textView.setTextColor(color)

    // Pads each colon-separated part to two digits, e.g. "9:5" becomes "09:05" and "12:30" stays,
    // so strings of equal width compare in time order.
    private fun padTime(time: String): String =
            time.split(":").joinToString(":") { if (it.length == 1) "0$it" else it }

    // Only a GradientDrawable background gets the stroke, at borderWidth; any other background is
    // left as it is.
    private fun changeBorderColor(view: View, color: Int) {
        val background = view.background
        when (background) {
            is GradientDrawable -> background.setStroke(borderWidth, color)
        }
    }

    // Changes only clickability, not isEnabled, so the buttons look the same. The change is posted
    // to the main looper, so it can be requested from any thread and lands after earlier posted
    // changes; the weak references skip buttons that no longer exist by then.
    internal fun disableButtons(isDisable: Boolean) {
        when {
            else -> {
                val enabled = !isDisable
                val weakReferenceCancelButton = WeakReference(viewGroup_booking_detail_cancel_button)
                val weakReferenceConfirmButton = WeakReference(viewGroup_booking_detail_confirm_button)
                Handler(Looper.getMainLooper()).post {
                    weakReferenceCancelButton.get()?.apply {
                        isClickable = enabled
                    }
                    weakReferenceConfirmButton.get()?.apply {
                        isClickable = enabled
                    }
                }
            }
        }
    }

    /**
     * Parses custom attributes; none are read yet.
     */
    private fun parseAttributes(attrs: AttributeSet) {
    }

}
