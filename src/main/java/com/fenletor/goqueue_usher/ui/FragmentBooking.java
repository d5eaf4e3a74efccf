/*
 * Runs a booking panel: a list of bookings, a bar of action buttons that decides what tapping a
 * row does, status filters, a today/month/all toggle with a month calendar, and a popup form for
 * adding or editing a booking. onCreateView wires everything in a fixed order, onResume registers
 * the fragment and starts a panel update task, and the web service reports back through onSuccess
 * and onFail. Three fields drive the behaviour: selectedAction, calendarToggle and reviewMode.
 * They decide which list the adapter loads and whether a row tap marks a status, opens the edit
 * popup or does nothing. Colours come from QueueCustomization once its config has loaded; if it
 * has not, one retry is scheduled five seconds later.
 */
package com.fenletor.goqueue_usher.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
import com.prolificinteractive.materialcalendarview.format.TitleFormatter;
import com.prolificinteractive.materialcalendarview.format.WeekDayFormatter;
import com.fenletor.goqueue_usher.R;
import com.fenletor.goqueue_usher.adapter.BookingListAdapter;
import com.fenletor.goqueue_usher.adapter.BookingStatusAdapter;
import com.fenletor.goqueue_usher.adapter.CategoryAdapter;
import com.fenletor.goqueue_usher.adapter.MySpinnerAdapter;
import com.fenletor.goqueue_usher.adapter.RadioAdapter;
import com.fenletor.goqueue_usher.adapter.SpecialRequestAdapter;
import com.fenletor.goqueue_usher.booking.Booking;
import com.fenletor.goqueue_usher.booking.BookingListInstance;
import com.fenletor.goqueue_usher.common.AlertBuilder;
import com.fenletor.goqueue_usher.common.LogWriter;
import com.fenletor.goqueue_usher.common.QueueConfig;
import com.fenletor.goqueue_usher.common.QueueCustomization;
import com.fenletor.goqueue_usher.common.WebService;
import com.fenletor.goqueue_usher.model.BookingActionRequest;
import com.fenletor.goqueue_usher.model.BookingRequest;
import com.fenletor.goqueue_usher.model.Period;
import com.fenletor.goqueue_usher.model.PostWebServiceListener;
import com.fenletor.goqueue_usher.ui.calendar.DecoratorBookings;
import com.fenletor.goqueue_usher.ui.calendar.DecoratorCell;
import com.fenletor.goqueue_usher.ui.calendar.DecoratorOutOfRange;
import com.fenletor.goqueue_usher.ui.calendar.DecoratorSelected;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Implements PostWebServiceListener so the add, edit, mark-status and update tasks can call
 * onSuccess with one of the WEBSERVICE_* codes, or onFail.
 */
public class FragmentBooking extends Fragment implements PostWebServiceListener {

    private static final String TAG = FragmentBooking.class.getSimpleName();

    /**
     * Root of the inflated layout, through which every helper looks up its child views. It is set
     * to null in onDestroyView, so any helper that runs after that throws a NullPointerException;
     * the delayed retry and onSuccess catch that case.
     */
    View view;
    /**
     * Buttons in the same order as the ACTION_* constants, so a list index is an action id. For
     * example, index 3 is the add button and ACTION_ADD.
     */
    List<Button> actionList = new ArrayList<>();
    /**
     * Index into actionList of the highlighted action, or ACTION_NONE. It starts at ACTION_ARRIVE,
     * so a fresh panel marks arrivals on tap.
     */
    int selectedAction = 0;
    /**
     * Matches no index in actionList, so refreshActionBarCustomization paints every action button
     * in the default colours, and doAction treats a row tap as a no-op.
     */
    private static final int ACTION_NONE = -1;
    private static final int ACTION_ARRIVE = 0;
    private static final int ACTION_CANCEL = 1;
    private static final int ACTION_NO_SHOW = 2;
    private static final int ACTION_ADD = 3;
    private static final int ACTION_EDIT = 4;
    private static final int ACTION_CALL = 5;

    /**
     * When true, the list shows history through setHistoryList, and doAction refuses to mark any
     * status.
     */
    boolean reviewMode = false;
    /**
     * One of CALENDAR_NORMAL, CALENDAR_MONTH or CALENDAR_ALL. It picks the list source in
     * refreshBooking, the header layout in refreshBookingColumn and which toggle button is
     * highlighted.
     */
    private int calendarToggle = 0;
    public static final int CALENDAR_NORMAL = 0;
    public static final int CALENDAR_MONTH = 1;
    public static final int CALENDAR_ALL = 2;
    /**
     * Shared by the popup's date button and date picker to switch between the picker and the time
     * layout. It is reset each time a popup is built.
     */
    private boolean showDatePicker = false;

    BookingListAdapter bookingListAdapter;
    private MaterialCalendarView calendarView;
    /**
     * The decorators that change at run time are kept as fields so the month-change and
     * date-select listeners can update them before redrawing.
     */
    private DecoratorBookings dBookings;
    private DecoratorOutOfRange dOutOfRange;
    private DecoratorSelected dSelected;

    /**
     * Holds the pending five-second customization retry so it can be cancelled once the config is
     * found loaded.
     */
    Handler customizatioHandler;

    /**
     * Result codes that the web service tasks pass to onSuccess. The value picks between reloading
     * the list and resetting the action selection.
     */
    public static final int WEBSERVICE_UPDATE_BOOKING = 0;
    public static final int WEBSERVICE_MARK_BOOKING_STATUS = 1;

    public FragmentBooking() {
        // Required empty public constructor
    }

    /**
     * The init calls depend on each other in this order. initBooking creates bookingListAdapter,
     * which initFilter reads for its filter flags. initCalendar sets calendarView, which
     * initCustomization colours.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_booking, container, false);

        initAction();
        initBooking();
        initFilter();
        initCalendar();
        initCustomization();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this fragment with the shared BookingListInstance only while it is resumed;
        // onPause clears it again.
        BookingListInstance.getInstance().setFragmentBooking(this);
        // Requests a fresh panel update every time the fragment resumes, passing this fragment so
        // the task can report through onSuccess or onFail.
        WebService.getInstance(getActivity()).new UpdateBookingPanelWebServiceTask().execute(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BookingListInstance.getInstance().setFragmentBooking(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        view = null;
    }

    private void initCustomization() {
        initCustomization(true);
    }

    /**
     * With the config loaded, cancels any pending retry and colours the history buttons, the
     * calendar selection and the list header. Without it, and only when retry is true, it posts a
     * single delayed attempt that runs with retry false, so at most one extra attempt is made.
     */
    private void initCustomization(boolean retry) {
        QueueCustomization qc = QueueCustomization.getInstance();
        if (qc.isConfigLoadSuccess()) {
            // Removing callbacks with a null token drops every message on this handler, so a retry
            // still queued cannot run a second time.
            if (customizatioHandler != null) {
                customizatioHandler.removeCallbacksAndMessages(null);
                customizatioHandler = null;
            }
            view.findViewById(R.id.action_history_button).setBackgroundColor(Color.parseColor(qc.getButtonsDefaultBG()));
            ((Button)view.findViewById(R.id.action_history_button)).setTextColor(Color.parseColor(qc.getButtonsDefaultFont()));
            view.findViewById(R.id.action_history_back_button).setBackgroundColor(Color.parseColor(qc.getButtonSelectedBG()));
            ((Button)view.findViewById(R.id.action_history_back_button)).setTextColor(Color.parseColor(qc.getButtonSelectedFont()));

            calendarView.setSelectionColor(Color.parseColor(qc.getCalendarSelectedBackground()));

            View bookingHeader = view.findViewById(R.id.booking_header);
            ((TextView)bookingHeader.findViewById(R.id.column_time)).setTextColor(Color.parseColor(qc.getListColumnFont()));
            ((TextView)bookingHeader.findViewById(R.id.column_name)).setTextColor(Color.parseColor(qc.getListColumnFont()));
            ((TextView)bookingHeader.findViewById(R.id.column_tel)).setTextColor(Color.parseColor(qc.getListColumnFont()));
            ((TextView)bookingHeader.findViewById(R.id.column_ppl)).setTextColor(Color.parseColor(qc.getListColumnFont()));
            ((TextView)bookingHeader.findViewById(R.id.column_special_request_label)).setTextColor(Color.parseColor(qc.getListColumnFont()));
            ((Button)bookingHeader.findViewById(R.id.booking_scroll_top)).setBackgroundResource(qc.getThemeDark() ? R.drawable.icon_scroll_top_dark : R.drawable.icon_scroll_top);
        }
        else {
            if (retry) {
                // A plain Handler binds to the calling thread's looper. Here that is the UI
                // thread, so the runnable may touch views.
                customizatioHandler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // The retry also reapplies the action bar, filter, toggle-button and
                        // calendar formatter colours. Those ran during onCreateView while the
                        // config was still missing and skipped their work.
                        try {
                            initCustomization(false);
                            refreshActionBarCustomization();
                            refreshFilterCustomization();
                            refreshCalendarButtonCustomization();
                            calendarCustomization();
                        }
                        catch (Exception e) {
                            Log.i(TAG, "Changed tabs before refresh");
                        }
                    }
                };
                // 5 * 1000 is 5000 milliseconds.
                customizatioHandler.postDelayed(runnable, 5 * 1000);
            }
        }
    }

    /**
     * Clearing the list first matters because actionList is a field that outlives the view.
     * Without it, a second onCreateView would append a second set of stale buttons after the first
     * six and break the index-to-action mapping.
     */
    private void initAction() {
        actionList.clear();
        final Button arriveButton = (Button)view.findViewById(R.id.action_arrive_button);
        final Button cancelButton = (Button)view.findViewById(R.id.action_cancel_button);
        final Button noShowButton = (Button)view.findViewById(R.id.action_no_show_button);
        final Button addButton = (Button)view.findViewById(R.id.action_add_button);
        final Button editButton = (Button)view.findViewById(R.id.action_edit_button);
        final Button callButton = (Button)view.findViewById(R.id.action_call_button);
        actionList.add(arriveButton);
        actionList.add(cancelButton);
        actionList.add(noShowButton);
        actionList.add(addButton);
        actionList.add(editButton);
        actionList.add(callButton);

        for (int i = 0; i < actionList.size(); i++) {
            Button curButton = actionList.get(i);
            // Copied into a final local so each anonymous listener keeps its own button index
            // rather than the loop counter.
            final int pos = i;

            curButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Arrive, no-show and call leave month or all mode. doAction marks those
                    // statuses only in normal mode, while cancel, add and edit work in any mode.
                    if (pos == 0 || pos == 2) {
                        undoCalendarMode();
                    }
                    if (pos == 5) {
                        undoCalendarMode();
                    }
                    // Remembered before the switch so that closing the add popup can restore
                    // whichever action was highlighted before. Add acts only as a one-shot
                    // highlight.
                    final int currentAction = selectedAction;
                    // This must come after undoCalendarMode. The toggle click that
                    // undoCalendarMode simulates may set selectedAction to ACTION_NONE, and this
                    // line overwrites that with the tapped action.
                    selectedAction = pos;
                    refreshActionBarCustomization();

                    if (pos == ACTION_ADD) {
                        // Adding leaves history mode first, so the list returns to live bookings.
                        undoHistoryMode();
                        View popupView = getActivity().getLayoutInflater().inflate(R.layout.dialog_booking, null);
                        // The last argument makes the popup focusable, so its EditText fields can
                        // take keyboard input.
                        PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
                        popupWindow.showAtLocation(FragmentBooking.this.view.findViewById(R.id.topLevelLayout), Gravity.CENTER, 0, 0);
                        // A null booking puts initBookingPopup in add mode: no prefilled fields,
                        // no status section, and an add task on confirm.
                        initBookingPopup(popupWindow, null);
                        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                selectedAction = currentAction;
                                refreshActionBarCustomization();
                            }
                        });
                    }
                }
            });
        }

        refreshActionBarCustomization();
    }

    /**
     * Paints the button at index selectedAction with the selected colours and every other button
     * with the defaults. With ACTION_NONE, all six get the defaults. Nothing is repainted until
     * the config has loaded.
     */
    private void refreshActionBarCustomization() {
        QueueCustomization qc = QueueCustomization.getInstance();
        if (qc.isConfigLoadSuccess()) {
            for (int i = 0; i < actionList.size(); i++) {
                Button curButton = actionList.get(i);
                if (i == selectedAction) {
                    curButton.setBackgroundColor(Color.parseColor(qc.getButtonSelectedBG()));
                    curButton.setTextColor(Color.parseColor(qc.getButtonSelectedFont()));
                }
                else {
                    curButton.setBackgroundColor(Color.parseColor(qc.getButtonsDefaultBG()));
                    curButton.setTextColor(Color.parseColor(qc.getButtonsDefaultFont()));
                }
            }
        }
    }

    /**
     * Builds the add/edit form inside an already shown popup; curBooking null means add, otherwise
     * edit. It sets up the date picker, the time-range and time-slot spinners, the title, member
     * and category grids, and the special-request list. For an edit it prefills them from the
     * booking. Confirm validates, sends a BookingRequest through the add or edit task and
     * dismisses the popup.
     */
    private void initBookingPopup(final PopupWindow popupWindow, final Booking curBooking) {
        final View popupView = popupWindow.getContentView();
        final QueueConfig queueConfig = QueueConfig.getInstance();

        final SimpleDateFormat dateSdf = new SimpleDateFormat("MMM dd yyyy");
        final Calendar minDate = Calendar.getInstance();
        final Calendar maxDate = Calendar.getInstance();
        // Calendar is lenient, so a day past the month's end rolls forward. For example, day 20 +
        // 60 = 80 in a 31-day January becomes March 21 in a non-leap year.
        maxDate.set(Calendar.DAY_OF_MONTH, maxDate.get(Calendar.DAY_OF_MONTH) + 60);

        final MaterialCalendarView datePicker = (MaterialCalendarView)popupView.findViewById(R.id.date_picker);
        final LinearLayout timeLayout = (LinearLayout)popupView.findViewById(R.id.time_layout);
        final Button dateButton = (Button)popupView.findViewById(R.id.date_button);
        final Spinner rangeButton = (Spinner)popupView.findViewById(R.id.range_button);

        // Reset so the first tap on the date button of a new popup flips to showing the picker,
        // whatever the previous popup left behind.
        showDatePicker = false;
        datePicker.state().edit()
                .setFirstDayOfWeek(Calendar.SUNDAY)
                .setMinimumDate(minDate.getTime())
                .setMaximumDate(maxDate.getTime())
                .commit();

        // Both the picker and the date button default to today, matching the minimum selectable
        // date.
        datePicker.setSelectedDate(minDate);
        datePicker.setDynamicHeightEnabled(true);
        datePicker.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                // Choosing a date writes it to the button and collapses the picker back to the
                // time layout, so one tap both picks and closes.
                dateButton.setText(dateSdf.format(date.getDate()));
                showDatePicker = false;
                datePicker.setVisibility(showDatePicker ? View.VISIBLE : View.GONE);
                timeLayout.setVisibility(showDatePicker ? View.GONE : View.VISIBLE);
            }
        });

        dateButton.setText(dateSdf.format(minDate.getTime()));
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker = !showDatePicker;
                datePicker.setVisibility(showDatePicker ? View.VISIBLE : View.GONE);
                timeLayout.setVisibility(showDatePicker ? View.GONE : View.VISIBLE);
            }
        });

        // Stays 0 in add mode. In edit mode it becomes the index of a period whose from and to
        // strings bracket the booking time, compared as strings. The loop does not stop early, so
        // the last matching period wins.
        int timeRangeSelection = 0;
        ArrayList<String> timeRangeArray = new ArrayList<>();
        for (int i = 0; i < queueConfig.getPeriodList().size(); i++) {
            Period curPeriod = (Period)queueConfig.getPeriodList().get(i);
            timeRangeArray.add(curPeriod.getTimeRange());

            if (curBooking != null && curBooking.getTime().compareTo(curPeriod.getFrom()) >= 0 && curBooking.getTime().compareTo(curPeriod.getTo()) <= 0) {
                timeRangeSelection = i;
            }
        }
        // Spinner entries are added in the same order as getPeriodList, so a spinner position
        // doubles as a period index below.
        MySpinnerAdapter rangeAdapter = new MySpinnerAdapter(getActivity(), timeRangeArray);
        rangeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rangeButton.setAdapter(rangeAdapter);
        rangeButton.setSelection(timeRangeSelection);

        // Fills the time slots for the first range shown, before the selection listener is
        // attached.
        updateTimeSpinner(popupView, (String)rangeButton.getSelectedItem(), curBooking);

        final GridView titleGridView = (GridView)popupView.findViewById(R.id.title_gridview);
        // Codes and labels are paired by index. The adapter shows the label, and getSelectedAsCode
        // returns the matching code for the request.
        ArrayList<String> titleCodeArrayList = new ArrayList<>(Arrays.asList("mr", "mrs", "ms"));
        ArrayList<String> titleLabelArrayList = new ArrayList<>(Arrays.asList("先生", "太太", "小姐"));
        titleGridView.setNumColumns(3);
        final RadioAdapter titleAdapter = new RadioAdapter(getActivity(), titleCodeArrayList, titleLabelArrayList);
        titleGridView.setAdapter(titleAdapter);

        final EditText nameEditText = (EditText)popupView.findViewById(R.id.edittext_name);
        GridView memberGridView = (GridView)popupView.findViewById(R.id.member_gridview);
        final RadioAdapter memberAdapter = new RadioAdapter(getActivity(), (ArrayList)queueConfig.getMemberList(), queueConfig.getMemberLabels());
        // Uncheckable lets the user clear the member choice. getSelectedAsCode can then return
        // null, which the confirm handler checks.
        memberAdapter.setUncheckable(true);
        memberGridView.setNumColumns(queueConfig.getMemberList().size());
        memberGridView.setAdapter(memberAdapter);

        final EditText telEditText = (EditText)popupView.findViewById(R.id.edittext_telephone);
        final EditText pplEditText = (EditText)popupView.findViewById(R.id.edittext_ppl);

        final GridView categoryGridView = (GridView)popupView.findViewById(R.id.category_gridview);

        // Uses the spinner position as an index into the period list; this relies on the order
        // noted at the spinner's adapter.
        Period period = (Period)queueConfig.getPeriodList().get(rangeButton.getSelectedItemPosition());

        final CategoryAdapter categoryAdapter = new CategoryAdapter(getActivity(), period);
        // One grid column per category of the period, so all categories fit on one row.
        categoryGridView.setNumColumns(period.getCategoryForToday().size());
        categoryGridView.setAdapter(categoryAdapter);

        rangeButton.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                // Rebuilds the time slots for the new range. In edit mode updateTimeSpinner
                // reselects the booking's time if that slot exists in the new range.
                updateTimeSpinner(popupView, (String)rangeButton.getSelectedItem(), curBooking);

                Period period = (Period)queueConfig.getPeriodList().get(pos);
                // The second argument is true only when adding a new booking.
                categoryAdapter.setPeriod(period, curBooking == null);
                categoryGridView.setNumColumns(period.getCategoryForToday().size());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        final Button specialRequestButton = (Button)popupView.findViewById(R.id.button_special_request);
        final ListView specialRequestListView = (ListView)popupView.findViewById(R.id.special_request_list);
        // Toggles the special-request list between GONE and VISIBLE on each tap.
        specialRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (specialRequestListView.getVisibility() == View.GONE) {
                    specialRequestListView.setVisibility(View.VISIBLE);
                }
                else {
                    specialRequestListView.setVisibility(View.GONE);
                }
            }
        });
        final String[] specialRequestStrings = QueueConfig.getInstance().getSpecialRequest();
        // One flag per configured request, parallel to specialRequestStrings. The adapter receives
        // this array, and doOnCheckedChange reads it back to rebuild the button label.
        final boolean[] specialRequest = new boolean[specialRequestStrings.length];
        final SpecialRequestAdapter specialRequestAdapter = new SpecialRequestAdapter(getActivity(), specialRequest) {
            @Override
            public void doOnCheckedChange() {
                super.doOnCheckedChange();

                // Joins the labels of the set flags with ", ". For example, flags true, false,
                // true with labels A, B, C give "A, C".
                String specialRequestString = "";
                for (int i = 0; i < specialRequest.length; i++) {
                    if (specialRequest[i]) {
                        if (specialRequestString.length() > 0) specialRequestString += ", ";
                        specialRequestString += specialRequestStrings[i];
                    }
                }
                specialRequestButton.setText(specialRequestString);
            }
        };
        specialRequestListView.setAdapter(specialRequestAdapter);

        // Edit mode: copies the booking into every field so the form opens showing its current
        // values.
        if (curBooking != null) {
            CalendarDay curDate = curBooking.getDateAsCalendarDay();
            datePicker.setSelectedDate(curDate);
            dateButton.setText(dateSdf.format(curDate.getDate()));

            titleAdapter.setSelected(curBooking.getTitle());
            nameEditText.setText(curBooking.getName());
            memberAdapter.setSelected(curBooking.getMemberLevel());
            telEditText.setText(curBooking.getTel());
            pplEditText.setText("" + curBooking.getPpl());
            categoryAdapter.setSelectedGroup(curBooking);

            String specialRequestString = "";
            // Stored special requests are comma-separated indexes such as "0,2", which select
            // labels 0 and 2 and set their flags. An empty string splits to one empty entry that
            // fails to parse. Entries that fail to parse or index are skipped by the empty catch.
            String[] selectedSpecialRequest = curBooking.getSpecialRequest().split(",");
            for (int i = 0; i < selectedSpecialRequest.length; i++) {
                try {
                    int position = Integer.parseInt(selectedSpecialRequest[i]);
                    if (specialRequestString.length() > 0) specialRequestString += ", ";
                    specialRequestString += specialRequestStrings[position];
                    specialRequest[position] = true;
                }
                catch (Exception e) {
                }
            }
            specialRequestButton.setText(specialRequestString);

            // The status section appears only in edit mode. Its adapter gets the booking and the
            // popup, and it is told the booking's current status.
            popupView.findViewById(R.id.edit_status_layout).setVisibility(View.VISIBLE);
            GridView statusGridView = (GridView)popupView.findViewById(R.id.edit_status_gridview);
            BookingStatusAdapter statusAdapter = new BookingStatusAdapter(getActivity(), curBooking, popupWindow);
            statusAdapter.setCurrentStatus(curBooking.getStatus());
            // One column per status, so every status button sits on a single row.
            statusGridView.setNumColumns(statusAdapter.getCount());
            statusGridView.setAdapter(statusAdapter);
        }

        updateBookingPopupCustimization(popupView);

        Button cancelButton = (Button)popupView.findViewById(R.id.add_booking_cancel_button);
        Button confirmButton = (Button)popupView.findViewById(R.id.add_booking_submit_button);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty string means every check passed; anything else is the newline-joined
                // list of problems, shown in an alert.
                String validationError = validationCheckBookingPopup(popupView);
                if (validationError.isEmpty()) {
                    BookingRequest request = new BookingRequest();
                    request.setName(nameEditText.getText().toString());
                    request.setTitle(titleAdapter.getSelectedAsCode());
                    request.setTel(telEditText.getText().toString());
                    request.setPpl(pplEditText.getText().toString());
                    Spinner timeSpinner = (Spinner)popupView.findViewById(R.id.time_spinner);

                    // Builds "yyyy/MM/dd HH:mm:ss" from the picked day and the "H:mm" slot text.
                    // For example, slot "9:30" sets hour 9, minute 30 and second 0. Milliseconds
                    // left over from getInstance are not part of the format.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.YEAR, datePicker.getSelectedDate().getYear());
                    cal.set(Calendar.MONTH, datePicker.getSelectedDate().getMonth());
                    cal.set(Calendar.DATE, datePicker.getSelectedDate().getDay());
                    cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeSpinner.getSelectedItem().toString().split(":")[0]));
                    cal.set(Calendar.MINUTE, Integer.parseInt(timeSpinner.getSelectedItem().toString().split(":")[1]));
                    cal.set(Calendar.SECOND, 0);
                    request.setBookingDate(sdf.format(cal.getTime()));

                    // Encodes the set flags as their indexes joined by bare commas. For example,
                    // flags true, false, true give "0,2", the same form that edit mode and the
                    // detail dialog parse.
                    String specialRequestString = "";
                    for (int i = 0; i < specialRequest.length; i++) {
                        if (specialRequest[i]) {
                            if (specialRequestString.length() > 0) specialRequestString += ",";
                            specialRequestString += i;
                        }
                    }
                    request.setSpecialRequest(specialRequestString);

                    request.setCategory(categoryAdapter.getSelectedCategoryCode());

                    // Member level is sent only when one is chosen, since the member grid may be
                    // left empty.
                    if (memberAdapter.getSelectedAsCode() != null) {
                        request.setMemberLevel(memberAdapter.getSelectedAsCode());
                    }

                    request.setPostWebServiceListener(FragmentBooking.this);

                    // Add sends no id. Edit copies the booking's id into the request and uses the
                    // edit task instead.
                    if (curBooking == null) {
                        WebService.AddBookingWebServiceTask task = WebService.getInstance(getActivity()).new AddBookingWebServiceTask();
                        task.execute(request);
                    }
                    else {
                        request.setId(curBooking.getId());

                        WebService.EditBookingWebServiceTask task = WebService.getInstance(getActivity()).new EditBookingWebServiceTask();
                        task.execute(request);
                    }

                    // The popup closes as soon as the task starts, before any response arrives.
                    // The outcome reaches this fragment later through onSuccess or onFail.
                    popupWindow.dismiss();
                }
                else {
                    // On a validation failure the popup stays open with its input intact; the
                    // alert only lists the problems.
                    AlertBuilder builder = new AlertBuilder(getContext());
                    builder.setMessage(validationError)
                    .setNegativeButton(getString(R.string.dialog_cancel), null);

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
    }

    /**
     * Checks name, telephone and party size, and collects one message per problem, separated by
     * newlines. For example, an empty name plus a telephone that fails the pattern yields two
     * lines. The telephone must match the configured pattern in full, because matches() is used
     * rather than find(). Party size is only checked for being empty.
     */
    private String validationCheckBookingPopup(View popupView) {
        String result = "";

        EditText nameEditText = (EditText)popupView.findViewById(R.id.edittext_name);
        if (nameEditText.getText().toString().isEmpty()) {
            result += getString(R.string.validation_name_empty);
        }

        EditText telEditText = (EditText)popupView.findViewById(R.id.edittext_telephone);
        String telNoString = telEditText.getText().toString();
        Pattern telPattern = Pattern.compile(QueueConfig.getInstance().getTelPattern());
        // An empty telephone reports only the empty message; the pattern check runs only on
        // non-empty input.
        if (telEditText.getText().toString().isEmpty()) {
            if (!result.isEmpty()) result += "\n";
            result += getString(R.string.validation_tel_empty);
        }
        else if (!telPattern.matcher(telNoString).matches()) {
            if (!result.isEmpty()) result += "\n";
            result += getString(R.string.validation_incorrect_tel_no);
        }

        EditText pplEditText = (EditText)popupView.findViewById(R.id.edittext_ppl);
        if (pplEditText.getText().toString().isEmpty()) {
            if (!result.isEmpty()) result += "\n";
            result += getString(R.string.validation_num_of_ppl_empty);
        }

        return result;
    }

    /**
     * Gives the popup's date button, both spinners and the cancel and confirm buttons the
     * configured background, and the buttons the configured font colour. It does nothing until the
     * customization has loaded.
     */
    private void updateBookingPopupCustimization(View popupView) {
        QueueConfig.getInstance();
        QueueCustomization queueCustomization = QueueCustomization.getInstance();

        Button dateButton = (Button)popupView.findViewById(R.id.date_button);
        Spinner rangeButton = (Spinner)popupView.findViewById(R.id.range_button);
        Spinner timeSpinner = (Spinner)popupView.findViewById(R.id.time_spinner);
        Button cancelButton = (Button)popupView.findViewById(R.id.add_booking_cancel_button);
        Button confirmButton = (Button)popupView.findViewById(R.id.add_booking_submit_button);

        if (queueCustomization.isConfigLoadSuccess()) {
            dateButton.setBackgroundColor(Color.parseColor(queueCustomization.getBackground()));
            dateButton.setTextColor(Color.parseColor(queueCustomization.getFont()));
            rangeButton.setBackgroundColor(Color.parseColor(queueCustomization.getBackground()));
            timeSpinner.setBackgroundColor(Color.parseColor(queueCustomization.getBackground()));
            cancelButton.setBackgroundColor(Color.parseColor(queueCustomization.getBackground()));
            cancelButton.setTextColor(Color.parseColor(queueCustomization.getFont()));
            confirmButton.setBackgroundColor(Color.parseColor(queueCustomization.getBackground()));
            confirmButton.setTextColor(Color.parseColor(queueCustomization.getFont()));
        }
    }

    /**
     * Fills the time spinner from a "from-to" range such as "11:00-12:00", stepping by the
     * configured booking interval. The end time is excluded, but the do-while always adds the
     * start slot even when from is not before to. With a 15-minute interval, "11:00-12:00" gives
     * 11:00, 11:15, 11:30 and 11:45. The loop ends only once the step carries currentCal past
     * toCal, so it relies on a positive interval.
     */
    private void updateTimeSpinner(View popupView, String selectedRange, Booking booking) {
        Spinner timeSpinner = (Spinner)popupView.findViewById(R.id.time_spinner);

        String[] range = selectedRange.split("-");
        String[] from = range[0].split(":");
        String[] to = range[1].split(":");
        // Both calendars keep today's date and change only their time fields, so comparing them
        // compares times of day.
        Calendar currentCal = Calendar.getInstance();
        currentCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(from[0]));
        currentCal.set(Calendar.MINUTE, Integer.parseInt(from[1]));
        currentCal.set(Calendar.SECOND, 0);
        Calendar toCal = Calendar.getInstance();
        toCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(to[0]));
        toCal.set(Calendar.MINUTE, Integer.parseInt(to[1]));
        toCal.set(Calendar.SECOND, 0);

        ArrayList<String> timeRangeArray = new ArrayList<>();
        do {
            // Hours come out unpadded from the int, and minutes are padded to two digits. For
            // example, 9:05 becomes "9:05", not "09:05".
            String minute = "" + currentCal.get(Calendar.MINUTE);
            if (minute.length() == 1) minute = "0" + minute;
            timeRangeArray.add(currentCal.get(Calendar.HOUR_OF_DAY) + ":" + minute);
            currentCal.add(Calendar.MINUTE, QueueConfig.getInstance().getBookingIntervalInMin());
        }
        while (currentCal.before(toCal));

        MySpinnerAdapter timeAdapter = new MySpinnerAdapter(getActivity(), timeRangeArray);
        timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeSpinner.setAdapter(timeAdapter);

        if (booking != null) {
            String curHour = booking.getTime().split(":")[0];
            String curMin = booking.getTime().split(":")[1];
            // Pads the minute so "12:0" becomes "12:00", matching the slot format. A zero-padded
            // hour such as "09" is unpadded to "9".
            if (curMin.length() == 1) curMin = "0" + curMin;
            if (curHour.length() == 2 && curHour.startsWith("0")) curHour = curHour.substring(1);
            String curTime = curHour + ":" + curMin;
            // An exact string match against the generated slots. A booking time off the interval
            // grid is not found and the spinner stays on the first slot.
            int position = timeRangeArray.indexOf(curTime);
            if (position != -1) {
                timeSpinner.setSelection(position);
            }
        }
    }

    /**
     * Makes the header labels bold, creates the list adapter in the current calendar mode and
     * wires the list. A tap runs doAction, a long press shows full details, and scrolling updates
     * the scroll-to-top button. It also wires the history and history-back buttons.
     */
    private void initBooking() {
        View bookingHeader = view.findViewById(R.id.booking_header);

        TextView columnTime = (TextView)bookingHeader.findViewById(R.id.column_time);
        TextView columnName = (TextView)bookingHeader.findViewById(R.id.column_name);
        TextView columnTel = (TextView)bookingHeader.findViewById(R.id.column_tel);
        TextView columnPpl = (TextView)bookingHeader.findViewById(R.id.column_ppl);
        TextView columnComment = (TextView)bookingHeader.findViewById(R.id.column_special_request_label);
        columnTime.setTypeface(null, Typeface.BOLD);
        columnName.setTypeface(null, Typeface.BOLD);
        columnTel.setTypeface(null, Typeface.BOLD);
        columnPpl.setTypeface(null, Typeface.BOLD);
        columnComment.setTypeface(null, Typeface.BOLD);

        final ListView bookingListView = (ListView)view.findViewById(R.id.booking_listview);
        bookingListAdapter = new BookingListAdapter(getActivity(), calendarToggle);
        bookingListView.setAdapter(bookingListAdapter);
        bookingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // What a tap does depends entirely on selectedAction at that moment; see doAction.
                doAction((Booking)bookingListAdapter.getItem(i));
            }
        });
        bookingListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                boolean result = false;

                Booking booking = (Booking)bookingListAdapter.getItem(i);

                // Rows whose getDateDisplay() is true get no dialog and return false, so the long
                // press is not consumed.
                if (!booking.getDateDisplay()) {
                    result = true;

                    String status;
                    // Any status other than the three named ones, including unknown values, shows
                    // as waiting.
                    switch (booking.getStatus()) {
                        case "arrived":
                            status = getString(R.string.booking_action_arrive);
                            break;
                        case "cancelled":
                            status = getString(R.string.booking_action_cancel);
                            break;
                        case "noShow":
                            status = getString(R.string.booking_action_no_show);
                            break;
                        default:
                            status = getString(R.string.booking_action_waiting);
                            break;
                    }

                    String[] specialRequestStrings = QueueConfig.getInstance().getSpecialRequest();
                    String specialRequestString = "";
                    // Same comma-separated index format as the popup. An index outside the
                    // configured list throws inside the try and that entry is skipped.
                    String[] selectedSpecialRequest = booking.getSpecialRequest().split(",");
                    for (int j = 0; j < selectedSpecialRequest.length; j++) {
                        try {
                            int pos = Integer.parseInt(selectedSpecialRequest[j]);
                            if (pos < specialRequestStrings.length) {
                                if (specialRequestString.length() > 0) specialRequestString += ", ";
                            }
                            specialRequestString += specialRequestStrings[pos];
                        }
                        catch (Exception e) {
                        }
                    }

                    // The argument order must follow the placeholders in
                    // booking_full_detail_message: date, time, name, member substring, telephone,
                    // party size, category label, special requests, status. The member substring
                    // is empty when the booking has no level.
                    String message = String.format(
                            getString(R.string.booking_full_detail_message),
                            booking.getDate(),
                            booking.getTime(),
                            booking.getName(),
                            TextUtils.isEmpty(booking.getMemberLevel()) ? "" : String.format(getString(R.string.booking_full_detail_member_level_substring), QueueConfig.getInstance().getMemberLabels().get(booking.getMemberLevel())),
                            booking.getTel(),
                            "" + booking.getPpl(),
                            QueueConfig.getInstance().getQueueCategory().get(booking.getCategory()),
                            specialRequestString,
                            status
                    );
                    AlertBuilder builder = new AlertBuilder(getActivity());
                    builder.setTitle(String.format(getString(R.string.booking_full_detail_title), booking.getRefNo()))
                    .setMessage(message)
                    .setPositiveButton(R.string.dialog_ok, null);

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }

                return result;
            }
        });
        bookingListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Waits until the list has laid out at least one row, because refreshBookingColumn
                // needs a child to estimate the scroll offset.
                View firstItem = absListView.getChildAt(0);
                if (firstItem != null) {
                    refreshBookingColumn();
                }
            }
        });
        Button scrollTop = (Button)bookingHeader.findViewById(R.id.booking_scroll_top);
        scrollTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Jumps to the first item; the next onScroll then disables the button again.
                bookingListView.setSelectionAfterHeaderView();
            }
        });

        final Button historyButton = (Button)view.findViewById(R.id.action_history_button);
        final Button historyBackButton = (Button)view.findViewById(R.id.action_history_back_button);
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Entering history first drops month or all mode, so reviewMode takes over the
                // list source cleanly.
                undoCalendarMode();
                reviewMode = true;
                historyButton.setVisibility(View.GONE);
                historyBackButton.setVisibility(View.VISIBLE);
                refreshBooking();
            }
        });
        historyBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reviewMode = false;
                historyButton.setVisibility(View.VISIBLE);
                historyBackButton.setVisibility(View.GONE);
                refreshBooking();
            }
        });

        refreshBookingColumn();
    }

    /**
     * Acts on a tapped row according to selectedAction. It ignores rows whose getDateDisplay() is
     * true. Arrive, cancel, no-show and call open a confirmation dialog that sends a mark-status
     * request, unless reviewMode is on. Edit opens the booking popup prefilled. Add and
     * ACTION_NONE fall through and do nothing.
     */
    private void doAction(final Booking booking) {
        if (!booking.getDateDisplay()) {
            final String id = booking.getId();

            // Call is grouped with the status actions because it also ends in a mark-status
            // request, but its status is chosen later in the call dialog.
            ArrayList<Integer> markedStatusActions = new ArrayList<>(Arrays.asList(ACTION_ARRIVE, ACTION_CANCEL, ACTION_NO_SHOW, ACTION_CALL));
            if (markedStatusActions.contains(selectedAction)) {
                if (!reviewMode) {
                    final BookingActionRequest request = new BookingActionRequest(id);

                    String action = "";
                    if (selectedAction == ACTION_ARRIVE) {
                        request.setStatus("arrived");
                        action = getString(R.string.booking_action_arrive);
                    }
                    else if (selectedAction == ACTION_CANCEL) {
                        request.setStatus("cancelled");
                        action = getString(R.string.booking_action_cancel);
                    }
                    else if (selectedAction == ACTION_NO_SHOW) {
                        request.setStatus("noShow");
                        action = getString(R.string.booking_action_no_show);
                    }
                    // The request reports back to onSuccess with WEBSERVICE_MARK_BOOKING_STATUS,
                    // where normal mode restores the arrive selection.
                    request.setListener(this);

                    // Outside normal mode only cancel gets through; arrive, no-show and call are
                    // silently ignored. Their buttons normally leave calendar mode first, so this
                    // mainly covers rows tapped while one of those actions was left highlighted.
                    if (calendarToggle == CALENDAR_NORMAL || selectedAction == ACTION_CANCEL) {
                        // The call dialog has three buttons: fail sends "callFail", success sends
                        // "callSuccess", and the neutral cancel sends nothing.
                        if (selectedAction == ACTION_CALL) {
                            AlertBuilder builder = new AlertBuilder(getActivity());
                            builder.setMessage(getString(R.string.dialog_call_message))
                            .setNegativeButton(getString(R.string.dialog_status_fail), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    request.setStatus("callFail");
                                    WebService.MarkBookingStatusWebServiceTask task = WebService.getInstance(getActivity()).new MarkBookingStatusWebServiceTask();
                                    task.execute(request);
                                }
                            })
                            .setNeutralButton(getString(R.string.dialog_cancel), null)
                            .setPositiveButton(getString(R.string.dialog_status_success), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    request.setStatus("callSuccess");
                                    WebService.MarkBookingStatusWebServiceTask task = WebService.getInstance(getActivity()).new MarkBookingStatusWebServiceTask();
                                    task.execute(request);
                                }
                            });

                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                        else {
                            AlertBuilder builder = new AlertBuilder(getActivity());
                            // The confirmation names the guest, the telephone number and the
                            // localized action label, so the user sees which row and which status
                            // is about to be sent.
                            builder.setMessage(String.format(getString(R.string.mark_status_confirmation), booking.getFullName(false), booking.getTel(), action))
                            .setNegativeButton(getString(R.string.dialog_cancel), null)
                            .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    WebService.MarkBookingStatusWebServiceTask task = WebService.getInstance(getActivity()).new MarkBookingStatusWebServiceTask();
                                    task.execute(request);
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                }
            }
            else if (selectedAction == ACTION_EDIT) {
                // Edit works in every calendar mode and ignores reviewMode, unlike the status
                // actions above.
                View popupView = getActivity().getLayoutInflater().inflate(R.layout.dialog_booking, null);
                PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
                popupWindow.showAtLocation(view.findViewById(R.id.topLevelLayout), Gravity.CENTER, 0, 0);
                initBookingPopup(popupWindow, booking);
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // Closing the edit popup resets the selection: arrive in normal mode,
                        // otherwise none. The selection before edit is not kept.
                        selectedAction = calendarToggle == CALENDAR_NORMAL ? ACTION_ARRIVE : ACTION_NONE;
                        refreshActionBarCustomization();
                    }
                });
            }
        }
    }

    /**
     * Public so other code can ask for a reload. Decorators are redrawn first, then one list
     * source is chosen by precedence: history in reviewMode, then today, the selected calendar
     * date or all bookings according to calendarToggle.
     */
    public void refreshBooking() {
        calendarView.invalidateDecorators();
        if (reviewMode) {
            bookingListAdapter.setHistoryList();
        }
        else if (calendarToggle == CALENDAR_NORMAL) {
            bookingListAdapter.setBookingList(CalendarDay.today());
        }
        else if (calendarToggle == CALENDAR_MONTH) {
            // In month mode the list follows the calendar's selected date, which the date listener
            // keeps in sync.
            bookingListAdapter.setBookingList(calendarView.getSelectedDate());
        }
        else if (calendarToggle == CALENDAR_ALL) {
            bookingListAdapter.setAllBookingList();
        }
    }

    /**
     * Hides the special-request header column in month mode and enables the scroll-to-top button
     * only when the list is scrolled.
     */
    private void refreshBookingColumn() {
        View bookingHeader = view.findViewById(R.id.booking_header);

        LinearLayout columnComment = (LinearLayout)bookingHeader.findViewById(R.id.column_special_request);
        columnComment.setVisibility(calendarToggle == CALENDAR_MONTH ? View.GONE : View.VISIBLE);

        Button scrollTop = (Button)bookingHeader.findViewById(R.id.booking_scroll_top);
        ListView bookingListView = (ListView)view.findViewById(R.id.booking_listview);

        View firstItem = bookingListView.getChildAt(0);
        if (firstItem != null) {
            // Estimates the offset from the first child's height, assuming rows of equal height.
            // For example, first visible position 3, row height 100 and top -20 give 20 + 300 =
            // 320, so the button is enabled. Only the first row sitting flush at the top gives 0.
            int scrollY = -firstItem.getTop() + bookingListView.getFirstVisiblePosition() * firstItem.getHeight();
            if (scrollY == 0) {
                scrollTop.setEnabled(false);
                scrollTop.setAlpha(0.3f);
            }
            else {
                scrollTop.setEnabled(true);
                scrollTop.setAlpha(1f);
            }
        }
        else {
            // An empty list or one not yet laid out counts as not scrolled, so the button is
            // dimmed and disabled.
            scrollTop.setEnabled(false);
            scrollTop.setAlpha(0.3f);
        }
    }

    private void initFilter() {
        // The array order defines the filter index passed to toggleFilter. It must match the
        // filterList indexes 0 to 8 used in refreshFilterCustomization.
        View[] filterButtons = new View[] {
                view.findViewById(R.id.filter_waiting_button),
                view.findViewById(R.id.filter_arrive_button),
                view.findViewById(R.id.filter_cancel_button),
                view.findViewById(R.id.filter_no_show_button),
                view.findViewById(R.id.filter_no_edit_button),
                view.findViewById(R.id.filter_edit_button),
                view.findViewById(R.id.filter_usher_button),
                view.findViewById(R.id.filter_mobile_button),
                view.findViewById(R.id.filter_mobile_cancel_button)
        };
        for (int i = 0; i < filterButtons.length; i++) {
            View filterButton = filterButtons[i];
            final int finalI = i;
            filterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bookingListAdapter.toggleFilter(finalI);
                    refreshFilterCustomization();
                }
            });
        }

        refreshFilterCustomization();
    }

    private void refreshFilterCustomization() {
        QueueCustomization qc = QueueCustomization.getInstance();
        if (qc.isConfigLoadSuccess()) {
            // The filter bar is made visible only once the customization has loaded.
            view.findViewById(R.id.booking_filter_layout).setVisibility(View.VISIBLE);

            // Each button shows selected or default colours from its flag at the same index. The
            // small boxes next to the first four take the list's status background colours and act
            // as a colour key.
            boolean[] filterList = bookingListAdapter.getFilterList();
            view.findViewById(R.id.filter_waiting_button).setBackgroundColor(Color.parseColor(filterList[0] ? qc.getButtonSelectedBG() : qc.getButtonsDefaultBG()));
            view.findViewById(R.id.filter_waiting_box).setBackgroundColor(Color.parseColor(qc.getListDefaultBackground()));
            ((TextView)view.findViewById(R.id.filter_waiting_label)).setTextColor(Color.parseColor(filterList[0] ? qc.getButtonSelectedFont() : qc.getButtonsDefaultFont()));
            view.findViewById(R.id.filter_arrive_button).setBackgroundColor(Color.parseColor(filterList[1] ? qc.getButtonSelectedBG() : qc.getButtonsDefaultBG()));
            view.findViewById(R.id.filter_arrive_box).setBackgroundColor(Color.parseColor(qc.getListArrivedBackground()));
            ((TextView)view.findViewById(R.id.filter_arrive_label)).setTextColor(Color.parseColor(filterList[1] ? qc.getButtonSelectedFont() : qc.getButtonsDefaultFont()));
            view.findViewById(R.id.filter_cancel_button).setBackgroundColor(Color.parseColor(filterList[2] ? qc.getButtonSelectedBG() : qc.getButtonsDefaultBG()));
            view.findViewById(R.id.filter_cancel_box).setBackgroundColor(Color.parseColor(qc.getListCancelledBackground()));
            ((TextView)view.findViewById(R.id.filter_cancel_label)).setTextColor(Color.parseColor(filterList[2] ? qc.getButtonSelectedFont() : qc.getButtonsDefaultFont()));
            view.findViewById(R.id.filter_no_show_button).setBackgroundColor(Color.parseColor(filterList[3] ? qc.getButtonSelectedBG() : qc.getButtonsDefaultBG()));
            view.findViewById(R.id.filter_no_show_box).setBackgroundColor(Color.parseColor(qc.getListNoShowBackground()));
            ((TextView)view.findViewById(R.id.filter_no_show_label)).setTextColor(Color.parseColor(filterList[3] ? qc.getButtonSelectedFont() : qc.getButtonsDefaultFont()));
            view.findViewById(R.id.filter_no_edit_button).setBackgroundColor(Color.parseColor(filterList[4] ? qc.getButtonSelectedBG() : qc.getButtonsDefaultBG()));
            ((Button)view.findViewById(R.id.filter_no_edit_button)).setTextColor(Color.parseColor(filterList[4] ? qc.getButtonSelectedFont() : qc.getButtonsDefaultFont()));
            view.findViewById(R.id.filter_edit_button).setBackgroundColor(Color.parseColor(filterList[5] ? qc.getButtonSelectedBG() : qc.getButtonsDefaultBG()));
            ((TextView)view.findViewById(R.id.filter_edit_icon)).setTextColor(Color.parseColor(filterList[5] ? qc.getButtonSelectedFont() : qc.getButtonsDefaultFont()));
            ((TextView)view.findViewById(R.id.filter_edit_label)).setTextColor(Color.parseColor(filterList[5] ? qc.getButtonSelectedFont() : qc.getButtonsDefaultFont()));

            view.findViewById(R.id.filter_usher_button).setBackgroundColor(Color.parseColor(filterList[6] ? qc.getButtonSelectedBG() : qc.getButtonsDefaultBG()));
            ((Button)view.findViewById(R.id.filter_usher_button)).setTextColor(Color.parseColor(filterList[6] ? qc.getButtonSelectedFont() : qc.getButtonsDefaultFont()));
            view.findViewById(R.id.filter_mobile_button).setBackgroundColor(Color.parseColor(filterList[7] ? qc.getButtonSelectedBG() : qc.getButtonsDefaultBG()));
            ((ImageView)view.findViewById(R.id.filter_mobile_icon)).setImageResource(qc.getListAdapterThemeDark() ? R.drawable.icon_mobile_app_dark : R.drawable.icon_mobile_app);
            ((TextView)view.findViewById(R.id.filter_mobile_label)).setTextColor(Color.parseColor(filterList[7] ? qc.getButtonSelectedFont() : qc.getButtonsDefaultFont()));
            view.findViewById(R.id.filter_mobile_cancel_button).setBackgroundColor(Color.parseColor(filterList[8] ? qc.getButtonSelectedBG() : qc.getButtonsDefaultBG()));
            ((ImageView)view.findViewById(R.id.filter_mobile_cancel_icon)).setImageResource(qc.getListAdapterThemeDark() ? R.drawable.icon_mobile_cancel_dark : R.drawable.icon_mobile_cancel);
            ((TextView)view.findViewById(R.id.filter_mobile_cancel_label)).setTextColor(Color.parseColor(filterList[8] ? qc.getButtonSelectedFont() : qc.getButtonsDefaultFont()));
        }
    }

    /**
     * Wires the three mode toggles. Today always returns to normal mode, while calendar and all
     * each flip between their own mode and normal. It then limits the calendar to today through
     * the configured maximum, adds the decorators and hooks month and date changes to them.
     */
    private void initCalendar() {
        calendarView = (MaterialCalendarView)view.findViewById(R.id.calendar);
        refreshCalendarButtonCustomization();

        Button todayButton = (Button)view.findViewById(R.id.action_toggle_today);
        todayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                undoHistoryMode();
                // Today always forces normal mode. Unlike the other two toggles, it leaves
                // selectedAction untouched.
                calendarToggle = CALENDAR_NORMAL;
                bookingListAdapter.setCalendarMode(calendarToggle);
                FragmentBooking.this.view.findViewById(R.id.calendar_layout).setVisibility(View.GONE);
                refreshBooking();
                refreshBookingColumn();
                refreshCalendarButtonCustomization();
            }
        });

        Button calendarButton = (Button)view.findViewById(R.id.action_toggle_calendar);
        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                undoHistoryMode();
                if (calendarToggle == CALENDAR_MONTH) {
                    calendarToggle = CALENDAR_NORMAL;
                }
                else {
                    calendarToggle = CALENDAR_MONTH;
                }
                bookingListAdapter.setCalendarMode(calendarToggle);
                // Each press of the calendar toggle moves the selection, the selected decorator
                // and the out-of-range month back to today, so month mode always opens on the
                // current month.
                calendarView.setSelectedDate(CalendarDay.today());
                dSelected.setSelected(CalendarDay.today());
                dOutOfRange.setMonth(CalendarDay.today().getMonth());
                FragmentBooking.this.view.findViewById(R.id.calendar_layout).setVisibility(calendarToggle == CALENDAR_MONTH ? View.VISIBLE : View.GONE);
                // Cancel and edit stay highlighted because doAction honours them in every mode.
                // Any other action is cleared, even when the toggle returns to normal mode.
                if (selectedAction != ACTION_CANCEL && selectedAction != ACTION_EDIT) {
                    selectedAction = ACTION_NONE;
                    refreshActionBarCustomization();
                }
                refreshBooking();
                refreshBookingColumn();
                refreshCalendarButtonCustomization();
            }
        });

        Button allButton = (Button)view.findViewById(R.id.action_toggle_all);
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                undoHistoryMode();
                // A second press of the all toggle returns to normal mode, which undoCalendarMode
                // relies on.
                if (calendarToggle == CALENDAR_ALL) {
                    calendarToggle = CALENDAR_NORMAL;
                }
                else {
                    calendarToggle = CALENDAR_ALL;
                }
                bookingListAdapter.setCalendarMode(calendarToggle);
                FragmentBooking.this.view.findViewById(R.id.calendar_layout).setVisibility(View.GONE);
                if (selectedAction != ACTION_CANCEL && selectedAction != ACTION_EDIT) {
                    selectedAction = ACTION_NONE;
                    refreshActionBarCustomization();
                }
                refreshBooking();
                refreshBookingColumn();
                refreshCalendarButtonCustomization();
            }
        });

        Calendar maxDate = Calendar.getInstance();
        // Same lenient roll-over as the popup's maximum date, but using the configured maximum
        // number of days instead of 60.
        maxDate.set(Calendar.DAY_OF_MONTH, maxDate.get(Calendar.DAY_OF_MONTH) + QueueConfig.getInstance().getBookingMaxDays());
        calendarView.state().edit()
                .setFirstDayOfWeek(Calendar.SUNDAY)
                .setMinimumDate(CalendarDay.today())
                .setMaximumDate(maxDate)
                .commit();
        calendarView.setSelectedDate(CalendarDay.today());
        calendarView.setDynamicHeightEnabled(true);

        // The cell decorator gets the same bounds but is not kept as a field, because nothing
        // updates it later.
        dOutOfRange = new DecoratorOutOfRange(calendarView.getMinimumDate(), calendarView.getMaximumDate());
        dSelected = new DecoratorSelected();
        dBookings = new DecoratorBookings();
        calendarView.addDecorators(
                new DecoratorCell(calendarView.getMinimumDate(), calendarView.getMaximumDate()),
                dOutOfRange,
                dSelected,
                dBookings
        );
        calendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                // The out-of-range decorator is told the displayed month and the decorators are
                // redrawn, so the shading follows the month being shown.
                dOutOfRange.setMonth(date.getMonth());
                calendarView.invalidateDecorators();
            }
        });
        calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                // The selected decorator is updated before the reload, so the highlight and the
                // list both reflect the tapped date.
                dSelected.setSelected(date);
                refreshBooking();
            }
        });

        calendarCustomization();
    }

    /**
     * Installs the title and weekday formatters and the arrow colour. The formatters read
     * QueueCustomization each time they run, so they pick up colours whenever they draw. The
     * delayed retry calls this again so the arrow colour is reapplied.
     */
    private void calendarCustomization() {
        final QueueCustomization qc = QueueCustomization.getInstance();

        calendarView.setTitleFormatter(new TitleFormatter() {
            @Override
            public CharSequence format(CalendarDay day) {
                SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy");

                SpannableString title = new SpannableString(sdf.format(day.getDate()));
                // The true flag makes 24 a size in density-independent pixels, not raw pixels.
                title.setSpan(new AbsoluteSizeSpan(24, true), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                title.setSpan(new ForegroundColorSpan(Color.parseColor(qc.getListColumnFont())), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                return title;
            }
        });
        calendarView.setWeekDayFormatter(new WeekDayFormatter() {
            @Override
            public CharSequence format(int dayOfWeek) {
                SpannableString day;
                // Maps the Calendar day constants to fixed three-letter English labels; any other
                // value renders as an empty label.
                switch (dayOfWeek){
                    case Calendar.SUNDAY:
                        day = new SpannableString("Sun");
                        break;
                    case Calendar.MONDAY:
                        day = new SpannableString("Mon");
                        break;
                    case Calendar.TUESDAY:
                        day = new SpannableString("Tue");
                        break;
                    case Calendar.WEDNESDAY:
                        day = new SpannableString("Wed");
                        break;
                    case Calendar.THURSDAY:
                        day = new SpannableString("Thu");
                        break;
                    case Calendar.FRIDAY:
                        day = new SpannableString("Fri");
                        break;
                    case Calendar.SATURDAY:
                        day = new SpannableString("Sat");
                        break;
                    default:
                        day = new SpannableString("");
                }

                day.setSpan(new AbsoluteSizeSpan(24, true), 0, day.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                day.setSpan(new ForegroundColorSpan(Color.parseColor(qc.getListColumnFont())), 0, day.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                return day;
            }
        });

        calendarView.setArrowColor(Color.parseColor(qc.getCalendarArrowColor()));
    }

    /**
     * Highlights the one toggle button matching calendarToggle, whose three values are mutually
     * exclusive, and paints the other two with the defaults.
     */
    private void refreshCalendarButtonCustomization() {
        Button todayButton = (Button)view.findViewById(R.id.action_toggle_today);
        Button calendarButton = (Button)view.findViewById(R.id.action_toggle_calendar);
        Button allButton = (Button)view.findViewById(R.id.action_toggle_all);

        QueueCustomization qc = QueueCustomization.getInstance();
        if (qc.isConfigLoadSuccess()) {
            if (calendarToggle == CALENDAR_NORMAL) {
                todayButton.setBackgroundColor(Color.parseColor(qc.getButtonSelectedBG()));
                todayButton.setTextColor(Color.parseColor(qc.getButtonSelectedFont()));
            }
            else {
                todayButton.setBackgroundColor(Color.parseColor(qc.getButtonsDefaultBG()));
                todayButton.setTextColor(Color.parseColor(qc.getButtonsDefaultFont()));
            }

            if (calendarToggle == CALENDAR_MONTH) {
                calendarButton.setBackgroundColor(Color.parseColor(qc.getButtonSelectedBG()));
                calendarButton.setTextColor(Color.parseColor(qc.getButtonSelectedFont()));
            }
            else {
                calendarButton.setBackgroundColor(Color.parseColor(qc.getButtonsDefaultBG()));
                calendarButton.setTextColor(Color.parseColor(qc.getButtonsDefaultFont()));
            }

            if (calendarToggle == CALENDAR_ALL) {
                allButton.setBackgroundColor(Color.parseColor(qc.getButtonSelectedBG()));
                allButton.setTextColor(Color.parseColor(qc.getButtonSelectedFont()));
            }
            else {
                allButton.setBackgroundColor(Color.parseColor(qc.getButtonsDefaultBG()));
                allButton.setTextColor(Color.parseColor(qc.getButtonsDefaultFont()));
            }
        }
    }

    private void undoHistoryMode() {
        Button historyBackButton = (Button)view.findViewById(R.id.action_history_back_button);
        // Goes through performClick so the back button's listener does all the work: it clears
        // reviewMode, swaps the buttons and reloads. The listener check skips the click if
        // initBooking has not wired the button yet.
        if (historyBackButton.hasOnClickListeners() && reviewMode) {
            historyBackButton.performClick();
        }
    }

    /**
     * Presses whichever toggle is active. Both toggles flip back to normal when pressed in their
     * own mode, so this reuses their full reset. As a side effect it may set selectedAction to
     * ACTION_NONE, which initAction's caller then overwrites.
     */
    private void undoCalendarMode() {
        Button calendarButton = (Button)view.findViewById(R.id.action_toggle_calendar);
        Button allButton = (Button)view.findViewById(R.id.action_toggle_all);
        if (calendarButton.hasOnClickListeners() && calendarToggle == CALENDAR_MONTH) {
            calendarButton.performClick();
        }
        if (allButton.hasOnClickListeners() && calendarToggle == CALENDAR_ALL) {
            allButton.performClick();
        }
    }

    /**
     * WEBSERVICE_UPDATE_BOOKING reloads the list. WEBSERVICE_MARK_BOOKING_STATUS restores the
     * arrive selection, but only in normal mode. Other codes are ignored.
     */
    @Override
    public void onSuccess(int result) {
        try {
            if (result == WEBSERVICE_UPDATE_BOOKING) {
                refreshBooking();
            }
            else if (result == WEBSERVICE_MARK_BOOKING_STATUS) {
                if (calendarToggle == CALENDAR_NORMAL) {
                    selectedAction = ACTION_ARRIVE;
                    refreshActionBarCustomization();
                }
            }
        }
        catch (Exception e) {
            Log.i(TAG, "Changed tab before webservice succeeded");
            e.printStackTrace();
        }
    }

    @Override
    public void onFail() {
        // getActivity() returns null once the fragment is detached, and instanceof is false for
        // null, so a late failure logs nothing rather than failing on a null context.
        if (getActivity() instanceof MainActivity) {
            LogWriter.getInstance().appendErrorToLog(getActivity(), getString(R.string.error_response_failed), true);
        }
    }
}
