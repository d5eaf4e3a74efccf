/*
 * Edits booking quotas for a chosen day and period, using a calendar limited to today through
 * roughly half a year ahead, a period list and a quota list. Picking a date or a period re-points
 * QuotaAdapter, and the adapters report edits through quotaHasChanges, which enables Save and arms
 * a confirmation dialog before the date can change. Save sends either an add or an update request
 * depending on the adapter's default state, and the Full button toggles the full-book flag.
 * Web-service results come back through onSuccess and onFail. Colours come from
 * QueueCustomization, which is polled every five seconds until its config has loaded.
 */
package com.fenletor.usher.ui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
import com.prolificinteractive.materialcalendarview.format.TitleFormatter;
import com.prolificinteractive.materialcalendarview.format.WeekDayFormatter;
import com.fenletor.common.Network;
import com.fenletor.common.NetworkRequestListener;
import com.fenletor.usher.R;
import com.fenletor.usher.adapter.PeriodAdapter;
import com.fenletor.usher.adapter.QuotaAdapter;
import com.fenletor.usher.common.AlertBuilder;
import com.fenletor.usher.common.QueueConfig;
import com.fenletor.usher.common.QueueCustomization;
import com.fenletor.usher.common.WebService;
import com.fenletor.usher.model.Period;
import com.fenletor.usher.quota.QuotaListInstance;
import com.fenletor.usher.ui.calendar.DecoratorCustomQuotas;
import com.fenletor.usher.ui.calendar.DecoratorNormal;
import com.fenletor.usher.ui.calendar.DecoratorOutOfRange;
import com.fenletor.usher.ui.calendar.DecoratorSelected;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;

/**
 * Implements NetworkRequestListener so that each web-service request built with `this` reports its
 * Network.Task back here.
 */
public class FragmentQuota extends Fragment implements NetworkRequestListener {
	private static final String TAG = FragmentBooking.class.getSimpleName();

	// Timer
	Timer customizationTimer;

	// UI Components
	View view;
	/**
	 * Its selected date is the date used by the Save and Full buttons and by the title text.
	 */
	MaterialCalendarView calendarView;
	private QuotaAdapter quotaAdapter;
	private PeriodAdapter periodAdapter;
	// Booking Calendar Decorator
	private DecoratorSelected dSelected;
	/**
	 * The last day applied to the adapter; Cancel in the unsaved-changes dialog reverts the
	 * calendar selection to it.
	 */
	private CalendarDay currentDay;
	private DecoratorOutOfRange dOutOfRange;
	/**
	 * Holds two decorators per configured period, one built with false and one with true.
	 */
	private List<DecoratorCustomQuotas> dCustomQuotasList;
	// Others
	private boolean unsavedChanges;

	public static final int WEBSERVICE_UPDATE_QUOTA = 1;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_quota, container, false);
		view.setBackgroundColor(QueueCustomization.getInstance().getBookingsCustomization().getBackgroundColor());

		// initCalendar must run first, because initListViews reads the calendar's selected date.
		// The date listener uses quotaAdapter, which is only created afterwards, but it fires only
		// on user taps.
		initCalendar();
		initListViews();
		initCustomization();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers this fragment with QuotaListInstance before fetching, and onDestroy clears it
		// with null; the fetch result returns through this listener.
		QuotaListInstance.getInstance().setFragmentQuota(this);
		WebService.getInstance(getActivity())
				.new GetBookingQuotaListWebServiceTask().execute(
				new Network.Request.FetchBookingQuotaList(this));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling drops any pending retry, and nulling the field makes an already queued
		// UI-thread runnable skip initCustomization.
		if (customizationTimer != null) {
			customizationTimer.cancel();
			customizationTimer = null;
		}
		QuotaListInstance.getInstance().setFragmentQuota(null);
	}

	private void initCalendar() {
		calendarView = (MaterialCalendarView) view.findViewById(R.id.calendar);
		calendarView.setBackgroundColor(QueueCustomization.getInstance().getBookingsCustomization().getCardView().getBackgroundColor());
		final Calendar cal = Calendar.getInstance();
		// Adds 182 to the day of the month; for example, day 10 becomes 192, which the lenient
		// Calendar rolls forward into a month about six months later.
		cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + 182);
		calendarView.state().edit()
				.setFirstDayOfWeek(Calendar.SUNDAY)
				.setMinimumDate(CalendarDay.today())
				.setMaximumDate(cal)
				.commit();
		currentDay = CalendarDay.today();
		calendarView.setSelectedDate(currentDay);
		calendarView.setDynamicHeightEnabled(true);
		calendarView.setSelectionColor(Color.parseColor("#00FFFFFF"));
		int weekDayFontSize = (int) getResources().getDimension(R.dimen.bookings_calendar_weekDay_fontSize);

		// Receives the range and the displayed month so it can style days outside them; the month
		// listener below keeps the month current.
		dOutOfRange = new DecoratorOutOfRange(calendarView.getMinimumDate(), calendarView.getMaximumDate(),
				currentDay.getMonth(), weekDayFontSize, QueueCustomization.getInstance().getBookingsCustomization().getCalendar().getDisabledDayFontColor());
		dSelected = new DecoratorSelected(currentDay, false, QueueCustomization.getInstance().getBookingsCustomization().getCalendar().getSelectedColor());

		// Generate dCustomQuotas List
		dCustomQuotasList = new ArrayList<>();
		int arrayLength = QueueConfig.getInstance().getPeriodList().size();
		for (int i = 0; i < arrayLength; i++) {
			Period thisPeriod = QueueConfig.getInstance().getPeriodList().get(i);
			// Each period code gets both decorator variants, so the list size is twice the period
			// count.
			dCustomQuotasList.add(new DecoratorCustomQuotas(thisPeriod.getCode(), false));
			dCustomQuotasList.add(new DecoratorCustomQuotas(thisPeriod.getCode(), true));
		}

		calendarView.addDecorators(
				new DecoratorNormal(calendarView.getMinimumDate(), calendarView.getMaximumDate(), weekDayFontSize, QueueCustomization.getInstance().getBookingsCustomization().getCalendar().getEnabledDayFontColor()),
				dOutOfRange,
				dSelected
		);
		calendarView.addDecorators(dCustomQuotasList);

		calendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
			@Override
			public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
				dOutOfRange.setCurrentMonth(date.getMonth());
				// Decorators cache nothing on their own, so the calendar must be told to redraw
				// after the month changes.
				calendarView.invalidateDecorators();
			}
		});

		calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
			@Override
			public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull final CalendarDay date, boolean selected) {
				// With unsaved edits, the switch waits for the user; otherwise the new day is
				// applied at once.
				if (unsavedChanges) {
					AlertBuilder alert = new AlertBuilder(getContext());
					// Only OK or Cancel may close it, so the calendar and the list stay on one day.
					alert.setMessage(getString(R.string.quota_unsaved_changes))
							.setCancelable(false)
							.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Revert calendar to the previously selected day
									calendarView.setSelectedDate(currentDay);
								}
							})
							.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The new day is applied to the decorator and the adapter
									// before refreshQuotaUI, which reads the calendar's
									// already-changed selection. currentDay is updated last.
									dSelected.setSelectedDay(date);
									quotaAdapter.setDate(date);
									refreshQuotaUI();
									currentDay = date;
								}
							});
					alert.create().show();
				} else {
					dSelected.setSelectedDay(date);
					quotaAdapter.setDate(date);
					refreshQuotaUI();
					currentDay = date;
				}
			}
		});

		// Overrides the calendar's default title, weekday labels and arrow colour.
		calendarCustomization();
	}

	private void calendarCustomization() {
		final QueueCustomization qc = QueueCustomization.getInstance();
		calendarView.setTitleFormatter(new TitleFormatter() {
			@Override
			public CharSequence format(CalendarDay day) {
				// A new formatter is built on each call and gives the full month name and year,
				// sized 24 dp (the true flag means density-independent) and coloured over the
				// whole string.
				SimpleDateFormat formatter = new SimpleDateFormat("MMMM yyyy");
				SpannableString title = new SpannableString(formatter.format(day.getDate()));
				title.setSpan(new AbsoluteSizeSpan(24, true), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				title.setSpan(new ForegroundColorSpan(Color.parseColor(qc.getListColumnFont())), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				return title;
			}
		});

		calendarView.setWeekDayFormatter(new WeekDayFormatter() {
			@Override
			public CharSequence format(int weekDay) {
				SpannableString dayName;
				// Maps Calendar weekday constants to three-letter names; any other value yields an
				// empty string, so the spans cover a zero-length range.
				switch (weekDay) {
					case Calendar.SUNDAY:
						dayName = new SpannableString("Sun");
						break;
					case Calendar.MONDAY:
						dayName = new SpannableString("Mon");
						break;
					case Calendar.TUESDAY:
						dayName = new SpannableString("Tue");
						break;
					case Calendar.WEDNESDAY:
						dayName = new SpannableString("Wed");
						break;
					case Calendar.THURSDAY:
						dayName = new SpannableString("Thu");
						break;
					case Calendar.FRIDAY:
						dayName = new SpannableString("Fri");
						break;
					case Calendar.SATURDAY:
						dayName = new SpannableString("Sat");
						break;
					default:
						dayName = new SpannableString("");
						break;
				}
				dayName.setSpan(new AbsoluteSizeSpan(24, true), 0, dayName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				dayName.setSpan(new ForegroundColorSpan(Color.parseColor(qc.getListColumnFont())), 0, dayName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				return dayName;
			}
		});

		calendarView.setArrowColor(Color.parseColor(qc.getCalendarArrowColor()));
	}

	private void initListViews() {



		// "Full booked" Button
		Button fullButton = (Button) view.findViewById(R.id.quota_full_button);
		fullButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SimpleDateFormat sdf_db = new SimpleDateFormat("yyyy/MM/dd");
				// Sends the selected date as yyyy/MM/dd with the current period and the negation
				// of the current full-book flag, so each press toggles it.
				Network.Request.UpdateTableReservationStatus request = new Network.Request.UpdateTableReservationStatus(sdf_db.format(calendarView.getSelectedDate().getDate()),
						periodAdapter.getPeriodCode(), !QuotaListInstance.getInstance().isFullBook(calendarView.getSelectedDate(), periodAdapter.getPeriodCode()), FragmentQuota.this);
				WebService.getInstance(getContext()).new MarkFullBookWebServiceTask().execute(request);
			}
		});

		// "Save" Button
		Button saveButton = (Button) view.findViewById(R.id.quota_save_button);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A default quota has no stored record yet, so a new one is created from the
				// adapter's fields; otherwise the existing record is updated by its id with only
				// the new quotas.
				if (quotaAdapter.isDefault()) {
					// Add New Booking Quota
					SimpleDateFormat sdf_db = new SimpleDateFormat("yyyy/MM/dd");
					Network.Request.AddBookingsQuota request = new Network.Request.AddBookingsQuota(sdf_db.format(calendarView.getSelectedDate().getDate()),
							periodAdapter.getPeriodCode(), quotaAdapter.getStringField("label"), quotaAdapter.getStringField("unit"), quotaAdapter.getNewQuotas(),
							quotaAdapter.getIntField("min"), quotaAdapter.getIntField("max"), FragmentQuota.this);
					WebService.getInstance(getContext()).new AddBookingQuotaWebServiceTask().execute(request);
				} else {
					// Edit Booking Quota
					Network.Request.UpdateBookingsQuota request = new Network.Request.UpdateBookingsQuota(quotaAdapter.getStringField("id"), quotaAdapter.getNewQuotas(),
							FragmentQuota.this);
					WebService.getInstance(getContext()).new EditBookingQuotaWebServiceTask().execute(request);
				}
			}
		});

		// Save stays disabled until quotaHasChanges(true) is called.
		setButtonEnable(saveButton, false);

		ListView periodListView = (ListView) view.findViewById(R.id.quota_period_listview);
		periodAdapter = new PeriodAdapter(getContext(), this);
		periodListView.setAdapter(periodAdapter);

		ListView quotaListView = (ListView) view.findViewById(R.id.quota_quota_listview);
		// The adapter is built for today and then set to the selected date, which initCalendar has
		// just set to today as well.
		quotaAdapter = new QuotaAdapter(getContext(), this, CalendarDay.today(), periodAdapter.getPeriodCode());
		quotaAdapter.setPeriodCode(periodAdapter.getPeriodCode(), calendarView.getSelectedDate());
		quotaListView.setAdapter(quotaAdapter);

		refreshQuotaUI();
	}

	public void refreshQuotaUI() {
		// Makes decorators such as dSelected and the quota markers re-evaluate each day.
		calendarView.invalidateDecorators();
		TextView dateText = (TextView) view.findViewById(R.id.quota_date_title);
		// The title shows the full month name, a two-digit day and the year of the calendar
		// selection.
		dateText.setText(new SimpleDateFormat("MMMM dd yyyy").format(calendarView.getSelectedDate().getDate()));
		quotaAdapter.refreshDate();
		updateButtonUI();
	}
	/**
	 * Highlights the Full button when QuotaListInstance marks the selected date and period as
	 * fully booked, and otherwise shows default colours.
	 */
	public void updateButtonUI() {
		QueueCustomization qc = QueueCustomization.getInstance();

		// Full Book Status Button
		if (QuotaListInstance.getInstance().isFullBook(calendarView.getSelectedDate(), periodAdapter.getPeriodCode())) {
			view.findViewById(R.id.quota_full_button).setBackgroundColor(Color.parseColor(qc.getButtonSelectedBG()));
			((Button) view.findViewById(R.id.quota_full_button)).setTextColor(Color.parseColor(qc.getButtonSelectedFont()));
		} else {
			view.findViewById(R.id.quota_full_button).setBackgroundColor(Color.parseColor(qc.getButtonsDefaultBG()));
			((Button) view.findViewById(R.id.quota_full_button)).setTextColor(Color.parseColor(qc.getButtonsDefaultFont()));
		}
	}

	/**
	 * A disabled button is also dimmed to half opacity, so its state is visible.
	 */
	private void setButtonEnable(Button button, boolean triggerEnable) {
		if (triggerEnable) {
			button.setAlpha(1.0f);
			button.setEnabled(true);
		} else {
			button.setAlpha(0.5f);
			button.setEnabled(false);
		}
	}

	/**
	 * Only the period changes here; the date, title and decorators stay as they are, so only the
	 * button colours are refreshed.
	 */
	public void periodAdapterOnItemClick() {
		quotaAdapter.setPeriodCode(periodAdapter.getPeriodCode(), calendarView.getSelectedDate());
		updateButtonUI();
	}

	/**
	 * Keeps the Save button, the unsavedChanges flag read by the date listener, and the period
	 * adapter's copy of the flag in step.
	 */
	public void quotaHasChanges(boolean triggerButtonEnable) {
		Button save = (Button) view.findViewById(R.id.quota_save_button);
		setButtonEnable(save, triggerButtonEnable);
		this.unsavedChanges = triggerButtonEnable;
		periodAdapter.setUnsavedChanges(this.unsavedChanges);
	}

	private void initCustomization() {
		QueueCustomization qc = QueueCustomization.getInstance();
		// Once the config has loaded, the colours are applied and polling stops. Until then a
		// one-shot timer retries after 5000 ms, and each attempt schedules the next, until success
		// or onDestroy.
		if (qc.isConfigLoadSuccess()) {
			if (customizationTimer != null) {
				customizationTimer.cancel();
				customizationTimer = null;
			}
			TextView dateText = (TextView) view.findViewById(R.id.quota_date_title);
			dateText.setTextColor(QueueCustomization.getInstance().getBookingsCustomization().getMainFontColor());
			view.findViewById(R.id.quota_save_button).setBackgroundColor(Color.parseColor(qc.getButtonsDefaultBG()));
			((Button) view.findViewById(R.id.quota_save_button)).setTextColor(Color.parseColor(qc.getButtonsDefaultFont()));

		} else {
			if (customizationTimer != null) customizationTimer.cancel();
			customizationTimer = new Timer();
			customizationTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					FragmentActivity activity = getActivity();
					// getActivity() returns null once the fragment is detached, so the retry is
					// dropped.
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
			}, 5000);
		}
	}


	@Override
	public void onSuccess(@NotNull Network.Task task) {
		// Only add and update successes commit the adapter's pending edits; other tasks, such as
		// the fetch or the full-book toggle, do nothing here.
		if (task instanceof Network.Task.AddBookingsQuota || task instanceof Network.Task.UpdateBookingsQuota)
			quotaAdapter.saveChanges();
	}

	@Override
	public void onFail(@NotNull Network.Task task) {
		// A failed quota-list fetch gets its own message, and every other failed task gets the
		// general one.
		String message = task instanceof Network.Task.FetchBookingQuotaList
				? getString(R.string.error_fetch_quota_settings)
				: getString(R.string.error_quota_general_failure);

		AlertBuilder alert = new AlertBuilder(getContext());
		alert.setMessage(message).setPositiveButton(getString(R.string.dialog_ok), null);
		alert.create().show();
	}
}
