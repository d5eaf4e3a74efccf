package com.fenletor.goqueue_usher.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
import com.prolificinteractive.materialcalendarview.format.TitleFormatter;
import com.prolificinteractive.materialcalendarview.format.WeekDayFormatter;
import com.fenletor.goqueue_usher.R;
import com.fenletor.goqueue_usher.adapter.PeriodAdapter;
import com.fenletor.goqueue_usher.adapter.QuotaAdapter;
import com.fenletor.goqueue_usher.common.AlertBuilder;
import com.fenletor.goqueue_usher.common.QueueConfig;
import com.fenletor.goqueue_usher.common.QueueCustomization;
import com.fenletor.goqueue_usher.common.WebService;
import com.fenletor.goqueue_usher.model.Period;
import com.fenletor.goqueue_usher.model.PostWebServiceListener;
import com.fenletor.goqueue_usher.model.QuotaActionRequest;
import com.fenletor.goqueue_usher.quota.QuotaListInstance;
import com.fenletor.goqueue_usher.ui.calendar.DecoratorCell;
import com.fenletor.goqueue_usher.ui.calendar.DecoratorCustomQuotas;
import com.fenletor.goqueue_usher.ui.calendar.DecoratorOutOfRange;
import com.fenletor.goqueue_usher.ui.calendar.DecoratorSelected;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Displays all the views associated with the Quota tab.
 * This tab allows the user to manipulate the Quota data.
 */
public class FragmentQuota extends Fragment implements PostWebServiceListener {

    private static final String TAG = FragmentBooking.class.getSimpleName();

    /**
     * Requires no constructor as the system provides it.
     */
    public FragmentQuota() {}

    /*** ====================================================================================== ***
     *                                  Member Variables
     * ====================================================================================== ****/

    /**
     * The main view for this fragment.
     */
    View view;

    /**
     * The main calendar view.
     */
    MaterialCalendarView calendarView;

    /**
     * Used to customize the days outside the calendar range.
     */
    private DecoratorOutOfRange dOutOfRange;

    /**
     * Used to customize the days that have been selected.
     */
    private DecoratorSelected dSelected;

    /**
     * Used to customize the days that have a custom limit.
     */
    private List<DecoratorCustomQuotas> dCustomQuotasList;

    /**
     * The period adapter for the period list view.
     */
    private PeriodAdapter periodAdapter;

    /**
     * The quota adapter for the quota list view.
     */
    private QuotaAdapter quotaAdapter;

    /**
     * Used to guard against unsaved changes being lost on date change.
     */
    private boolean unsavedChanges;

    /**
     * Used to initially set the date to today.
     * Also used to revert back to previous date when user toggles to not change date.
     */
    private CalendarDay currentDay;

    /**
     * Timer used to check again later if configurations are loaded.
     */
    Timer customizationTimer;

    /**
     * Called when the fragment's view is created.
     * @param inflater the inflater to display views
     * @param container the view
     * @param savedInstanceState a bundle for the saved instance
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initCalendar has to run before initListViews, which reads calendarView and calls
        // refreshQuotaUI, and that in turn uses dSelected. initCustomization runs last because it
        // styles views that are already inflated.
        view = inflater.inflate(R.layout.fragment_quota,container,false);

        initCalendar();
        initListViews();
        initCustomization();

        return view;
    }

    /**
     * Called when user returns to a previously paused activity,
     * Re-download quota information into memory here.
     * Set this fragment instance to the singleton QuotaListInstance.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The fragment registers with the singleton before the download starts, so the results can
        // reach this instance. The list is downloaded again on every resume.
        QuotaListInstance.getInstance().setFragmentQuota(this);
        WebService.getInstance(this.getActivity()).new GetBookingQuotaListWebServiceTask().execute(this);
    }

    /**
     * Called when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (customizationTimer != null) {
            customizationTimer.cancel();
            customizationTimer = null;
        }
        // Clearing the reference keeps the singleton from holding a destroyed fragment.
        QuotaListInstance.getInstance().setFragmentQuota(null);
    }

    /**
     * Initialize the calendar view and set it up:
     *      = number of days
     *      = decorators
     *      = listeners
     */
    private void initCalendar() {
        calendarView = (MaterialCalendarView)view.findViewById(R.id.calendar);

        // The selectable range runs from today to 182 days ahead.
        Calendar c = Calendar.getInstance();
        // Calendar is lenient by default, so a day past the month's end rolls forward. For
        // example, January 20 plus 182 days gives July 21 in a non-leap year.
        c.set(Calendar.DATE, c.get(Calendar.DATE) + 182); // 6 months
        calendarView.state().edit()
                .setFirstDayOfWeek(Calendar.SUNDAY)
                .setMinimumDate(CalendarDay.today())
                .setMaximumDate(c)
                .commit();

        // Selected date defaults to today.
        calendarView.setSelectedDate(CalendarDay.today());
        // This matches the default selection above. It always holds the last confirmed date, which
        // is the target that Cancel reverts to.
        currentDay = CalendarDay.today();

        // Number of weeks displayed in the calendar view can change with number of days shown.
        calendarView.setDynamicHeightEnabled(true);

        // Initialize decorators.
        dOutOfRange = new DecoratorOutOfRange(calendarView.getMinimumDate(), calendarView.getMaximumDate());
        dSelected = new DecoratorSelected();
        dCustomQuotasList = new ArrayList<>();
        // Decorators are built only from the periods present in the configuration when the
        // calendar is created.
        for (int i = 0; i < QueueConfig.getInstance().getPeriodList().size(); i++) {
            Period period = (Period) QueueConfig.getInstance().getPeriodList().get(i);
            // Add two decorators per period, one for each state of the boolean flag.
            dCustomQuotasList.add(new DecoratorCustomQuotas(period.getCode(), false));
            dCustomQuotasList.add(new DecoratorCustomQuotas(period.getCode(), true));
        }

        calendarView.addDecorators(
                new DecoratorCell(
                        calendarView.getMinimumDate(),
                        calendarView.getMaximumDate()),
                dOutOfRange,
                dSelected
        );
        // This overload takes the whole list, so the custom-quota decorators are added after the
        // cell, range and selection decorators.
        calendarView.addDecorators(dCustomQuotasList);

        // Add a listener so that the dOutOfRange decorator is updated upon changing months.
        calendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
                // The range decorator gets the month now displayed. invalidateDecorators then
                // makes the widget re-evaluate every decorator for it.
                dOutOfRange.setMonth(date.getMonth());
                calendarView.invalidateDecorators();
            }
        });
        // Add a listener so that if unsaved changes exist, alert the user before changing date.
        // Otherwise update the calendar view as usual.
        calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget,
                                       @NonNull final CalendarDay date, boolean selected) {
                // When this runs, the calendar selection has already moved to the new date. Cancel
                // moves it back to currentDay, while OK does the same steps as the no-changes
                // branch.
                if (unsavedChanges) {
                    AlertBuilder builder = new AlertBuilder(getContext());
                    // Only OK or Cancel may close it, so the calendar and the list stay on one day.
                    builder
                        .setMessage(getString(R.string.quota_unsaved_changes))
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.dialog_cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        calendarView.setSelectedDate(currentDay);
                                    }
                                })
                        .setPositiveButton(getString(R.string.dialog_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dSelected.setSelected(date);
                                        quotaAdapter.setDate(date);
                                        refreshQuotaUI();
                                        // currentDay is updated last, only after the adapter and
                                        // UI have switched to the new date.
                                        currentDay = date;
                                    }
                                });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    dSelected.setSelected(date);
                    quotaAdapter.setDate(date);
                    refreshQuotaUI();
                    currentDay = date;
                }
            }
        });

        calendarCustomization();
    }

    /**
     * Perform calendar view customization: Month title, weekday title and arrow colors.
     */
    private void calendarCustomization() {
        final QueueCustomization qc = QueueCustomization.getInstance();
        // Month title should be size 24 and color to <List Column Font>
        calendarView.setTitleFormatter(new TitleFormatter() {
            @Override
            public CharSequence format(CalendarDay day) {
                // The title is the full month name followed by the four-digit year, in the default
                // locale.
                SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy");
                SpannableString title = new SpannableString(sdf.format(day.getDate()));
                // With the second argument set to true, the size 24 is in dip and not in pixels.
                // Both spans cover the whole string.
                title.setSpan(new AbsoluteSizeSpan(24,true),0,title.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so
                // the configured value must be a color string such as #RRGGBB.
                title.setSpan(new ForegroundColorSpan(Color.parseColor(qc.getListColumnFont())), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return title;
            }
        });

        // Weekday title should be size 24 and color to <List Column Font>
        calendarView.setWeekDayFormatter(new WeekDayFormatter() {
            @Override
            public CharSequence format(int dayOfWeek) {
                SpannableString day;
                // The values follow Calendar.SUNDAY (1) through Calendar.SATURDAY (7). The labels
                // are fixed English text, and any other value gives an empty label.
                switch (dayOfWeek) {
                    case 1:
                        day = new SpannableString("Sun");
                        break;
                    case 2:
                        day = new SpannableString("Mon");
                        break;
                    case 3:
                        day = new SpannableString("Tue");
                        break;
                    case 4:
                        day = new SpannableString("Wed");
                        break;
                    case 5:
                        day = new SpannableString("Thu");
                        break;
                    case 6:
                        day = new SpannableString("Fri");
                        break;
                    case 7:
                        day = new SpannableString("Sat");
                        break;
                    default:
                        day = new SpannableString("");
                        break;
                }
                day.setSpan(new AbsoluteSizeSpan(24, true), 0, day.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                day.setSpan(new ForegroundColorSpan(Color.parseColor(qc.getListColumnFont())), 0, day.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return day;
            }
        });

        calendarView.setArrowColor(Color.parseColor(qc.getCalendarArrowColor()));
    }

    /**
     * Initialize the list views in the fragment:
     *      = period listview
     *      = quota listview
     */
    private void initListViews() {

        Button fullButton = (Button) view.findViewById(R.id.quota_full_button);
        fullButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuotaActionRequest request = new QuotaActionRequest();
                // The request date is sent as four-digit year, month and day, separated by
                // slashes.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                request.setDate(sdf.format(calendarView.getSelectedDate().getDate()));
                request.setPeriod(periodAdapter.getPeriodCode());
                // The request sends the opposite of the current full-book state, so this one
                // button both marks and unmarks a period.
                request.setFullBook(
                        !QuotaListInstance.getInstance().isFullBook(
                                calendarView.getSelectedDate(),
                                periodAdapter.getPeriodCode()
                        )
                );
                // This fragment is the listener, so onSuccess can refresh the full-book colors
                // once the request finishes.
                request.setListener(FragmentQuota.this);
                WebService.getInstance(getContext()).new MarkFullBookWebServiceTask().execute(request);
            }
        });

        Button saveButton = (Button) view.findViewById(R.id.quota_save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A default row has no entry of its own for this date and period, so a new entry
                // is created with every field. An existing row is edited through its id, and only
                // its quotas are sent.
                if (quotaAdapter.isDefault()) {
                    // Add a new entry
                    QuotaActionRequest request = new QuotaActionRequest();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                    request.setDate(sdf.format(calendarView.getSelectedDate().getDate()));
                    request.setPeriod(periodAdapter.getPeriodCode());
                    request.setLabel(quotaAdapter.getStringField("label"));
                    request.setUnit(quotaAdapter.getStringField("unit"));
                    request.setQuota(quotaAdapter.getNewQuotas());
                    request.setMin(quotaAdapter.getIntField("min"));
                    request.setMax(quotaAdapter.getIntField("max"));
                    WebService.getInstance(getContext()).new AddBookingQuotaWebServiceTask().execute(request);
                } else {
                    // Change quota of an existing row
                    QuotaActionRequest request = new QuotaActionRequest();
                    request.setId(quotaAdapter.getStringField("id"));
                    request.setQuota(quotaAdapter.getNewQuotas());
                    WebService.getInstance(getContext()).new EditBookingQuotaWebServiceTask().execute(request);
                }
                // This runs right after the request is started, without waiting for its outcome.
                quotaAdapter.saveChanges();
            }
        });
        // The button stays disabled until quotaHasChanges(true) is called.
        setButtonEnable(saveButton, false);

        ListView periodListView = (ListView) view.findViewById(R.id.quota_period_listview);
        periodAdapter = new PeriodAdapter(getContext(), this);
        periodListView.setAdapter(periodAdapter);

        ListView quotaListView = (ListView) view.findViewById(R.id.quota_quota_listview);
        // periodAdapter must exist first, because its current period code seeds the quota list.
        // Here the calendar selection is still today.
        quotaAdapter = new QuotaAdapter(getContext(), this, CalendarDay.today(), periodAdapter.getPeriodCode());
        quotaAdapter.setPeriodCode(periodAdapter.getPeriodCode(), calendarView.getSelectedDate());
        quotaListView.setAdapter(quotaAdapter);

        // This first refresh fills the date title and the full-book button colors.
        refreshQuotaUI();
    }

    /**
     * Refresh the calendar decorators, the date title, the quota list and the full book button colors.
     */
    public void refreshQuotaUI() {
        // Decorators are re-evaluated so that the date newly given to dSelected is drawn.
        calendarView.invalidateDecorators();

        TextView dateTitle = (TextView) view.findViewById(R.id.quota_date_title);
        // The title shows the full month name, a two-digit day and the four-digit year.
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd yyyy");
        dateTitle.setText(sdf.format(calendarView.getSelectedDate().getDate()));

        quotaAdapter.refreshDate();
        updateButtonUI();
    }

    /**
     * Set the valid colors for the full book button.
     */
    public void updateButtonUI() {
        QueueCustomization qc = QueueCustomization.getInstance();
        // The full-book state is per date and period, so it is read again for the current pair on
        // each call.
        if (QuotaListInstance.getInstance().isFullBook(calendarView.getSelectedDate(), periodAdapter.getPeriodCode())) {
            view.findViewById(R.id.quota_full_button).setBackgroundColor(Color.parseColor(qc.getButtonSelectedBG()));
            ((Button) view.findViewById(R.id.quota_full_button)).setTextColor(Color.parseColor(qc.getButtonSelectedFont()));
        } else {
            view.findViewById(R.id.quota_full_button).setBackgroundColor(Color.parseColor(qc.getButtonsDefaultBG()));
            ((Button) view.findViewById(R.id.quota_full_button)).setTextColor(Color.parseColor(qc.getButtonsDefaultFont()));
        }
    }

    /**
     * Sets the button to enable or not; a disabled button gets an opacity of 50%.
     * @param button pass in the button to be manipulated.
     * @param enable state of the enabling.
     */
    private void setButtonEnable(Button button, boolean enable) {
        if (enable) {
            button.setAlpha(1.0f);
            button.setEnabled(true);
        } else {
            button.setAlpha(0.5f);
            button.setEnabled(false);
        }
    }

    /**
     * Used as a listener in the PeriodAdapter to reset the quota values in the quota list view.
     */
    public void periodAdapterOnItemClick() {
        // Switching periods keeps the selected date. Only the quota rows and the full-book button
        // change, because the title and decorators do not depend on the period.
        quotaAdapter.setPeriodCode(periodAdapter.getPeriodCode(), calendarView.getSelectedDate());
        updateButtonUI();
    }

    /**
     * Called by QuotaAdapter when the save button needs to be toggled depending on if changes have been made.
     * If there are no unsaved changes, deactivate the save button
     * @param enable true if unsaved changes exist, and the save button needs to be activated.
     */
    public void quotaHasChanges(boolean enable) {
        setButtonEnable((Button) view.findViewById(R.id.quota_save_button), enable);
        // The same flag guards date changes here and is shared with the period adapter.
        unsavedChanges = enable;
        periodAdapter.setUnsavedChanges(unsavedChanges);
    }

    /**
     * Apply the customized colors once the configuration is loaded; otherwise retry after 5 seconds.
     */
    private void initCustomization() {
        // Until the configuration loads, this re-schedules itself every 5 seconds. Each retry
        // creates a new one-shot Timer.
        QueueCustomization qc = QueueCustomization.getInstance();
        if (qc.isConfigLoadSuccess()) {
            if (customizationTimer != null) {
                customizationTimer.cancel();
                customizationTimer = null;
            }
            ((TextView)view.findViewById(R.id.quota_date_title)).setTextColor(Color.parseColor(qc.getListColumnFont()));
            view.findViewById(R.id.quota_save_button).setBackgroundColor(Color.parseColor(qc.getButtonsDefaultBG()));
            ((Button)view.findViewById(R.id.quota_save_button)).setTextColor(Color.parseColor(qc.getButtonsDefaultFont()));
        } else {
            customizationTimer = new Timer();
            final TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's own thread, so view updates are handed back to
                    // the UI thread, unless the fragment has already left its activity.
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (customizationTimer != null) {
                                initCustomization();
                            }
                        }
                    });
                }
            };
            customizationTimer.schedule(timerTask, 5000);
        }
    }

    // ====================================== WEB SERVICE METHODS ====================================== //
    public static final int WEBSERVICE_UPDATE_QUOTA = 1;

    @Override
    public void onSuccess(int result) {
        if (result == WEBSERVICE_UPDATE_QUOTA) {
            // Wrap the refresh UI in a try catch case in case the user has already changed tabs before the webservice is done.
            try {
                // Refreshes the UI for the quota tab.
                refreshQuotaUI();
            } catch (Exception e) {
                Log.i(TAG, "Changed tab before webservice succeeded");
                e.printStackTrace();
            }
        }
    }

    /**
     * A failed request leaves the UI as it is.
     */
    @Override
    public void onFail() {

    }
}
