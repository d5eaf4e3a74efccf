/*
 * Shows bookings for one calendar day or for all days, narrowed by status filter buttons and a
 * search bar; tapping a card applies the highlighted action (arrive, cancel, no-show, call
 * outcome, dial) and a long tap opens a slide-in detail panel. onCreateView builds the layout, two
 * constraint sets, a main handler and a background HandlerThread, then runs the init steps; the
 * adapter is created after layout because it needs the list's width. refreshBooking blocks the
 * screen and rebuilds the list on the background thread; EventBus notify events then update the
 * list and, once item animations stop, unblock it.
 */
package com.fenletor.usher.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.kevincheng.appextensions.Preferences;
import com.kyleduo.switchbutton.SwitchButton;
import com.orhanobut.logger.Logger;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
import com.fenletor.common.GoQueueApplication;
import com.fenletor.common.Kotlin;
import com.fenletor.common.Network;
import com.fenletor.common.NetworkRequestListener;
import com.fenletor.common.mqtt.MQTTManager;
import com.fenletor.usher.R;
import com.fenletor.usher.adapter.BookingsAdapter;
import com.fenletor.usher.adapter.MySpinnerAdapter;
import com.fenletor.usher.booking.Booking;
import com.fenletor.usher.booking.BookingDetailPanel;
import com.fenletor.usher.booking.BookingListInstance;
import com.fenletor.usher.booking.BookingsCustomization;
import com.fenletor.usher.booking.CustomDialogOnDismissListener;
import com.fenletor.usher.booking.CustomDialogOnShowListener;
import com.fenletor.usher.booking.MaterialCalendarTitleFormatter;
import com.fenletor.usher.booking.MaterialCalendarWeekDayFormatter;
import com.fenletor.usher.common.AlertBuilder;
import com.fenletor.usher.common.LogWriter;
import com.fenletor.usher.common.QueueConfig;
import com.fenletor.usher.common.QueueCustomization;
import com.fenletor.usher.common.WebService;
import com.fenletor.usher.model.PostWebServiceListener;
import com.fenletor.usher.ui.calendar.DecoratorBookings;
import com.fenletor.usher.ui.calendar.DecoratorLeftPaddingHighlight;
import com.fenletor.usher.ui.calendar.DecoratorNormal;
import com.fenletor.usher.ui.calendar.DecoratorNormalHighlight;
import com.fenletor.usher.ui.calendar.DecoratorOutOfRange;
import com.fenletor.usher.ui.calendar.DecoratorRightPaddingHighlight;
import com.fenletor.usher.ui.calendar.DecoratorSelected;
import com.fenletor.usher.ui.calendar.DecoratorStartEnd;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

/**
 * Acts as the listener for three callback interfaces at once: web service tasks call
 * onSuccess(int) and onFail(), network requests call onSuccess(Task) and onFail(Task), and the
 * bookings adapter calls onClick, onLongClick and onFiltersChanged. Several of these callbacks
 * post their view work to mainHandler rather than doing it inline.
 */
public class FragmentBooking extends Fragment implements
        PostWebServiceListener, BookingsAdapter.CallbackListener, NetworkRequestListener {
    private static final String TAG = "FragmentBooking";

    /**
     * Action codes double as indexes into actionList, whose buttons are added in the same order
     * (arrive, cancel, no-show, call, dial), so a button click stores its list position straight
     * into selectedAction. ACTION_NONE, -1, matches no button; refreshActionBarCustomization then
     * gives every button the sub color and doAction opens the detail panel instead of changing a
     * status.
     */
    private static final int ACTION_NONE = -1;
    private static final int ACTION_ARRIVE = 0;
    private static final int ACTION_CANCEL = 1;
    private static final int ACTION_NO_SHOW = 2;
    private static final int ACTION_CALL = 3;
    /**
     * ACTION_DIAL only becomes selectable when initAction appends the dial button as the fifth
     * list entry; otherwise the list has four entries and index 4 is never stored.
     */
    private static final int ACTION_DIAL = 4;
    /**
     * Task types passed to onSuccess(int): the update task refreshes the list, the status task
     * resets the action bar to Arrive. onSuccess(Network.Task) always forwards
     * WEBSERVICE_MARK_BOOKING_STATUS.
     */
    public static final int WEBSERVICE_UPDATE_BOOKING = 0;
    public static final int WEBSERVICE_MARK_BOOKING_STATUS = 1;
    /**
     * Values of calendarToggle: CALENDAR_MONTH lists the bookings of the calendar's selected date,
     * CALENDAR_ALL passes a null date to the adapter to list every date. The all-bookings switch
     * moves between them and picking a date always returns to CALENDAR_MONTH.
     */
    public static final int CALENDAR_MONTH = 1;
    public static final int CALENDAR_ALL = 2;

    /**
     * Calendar decorators are created by calendarCustomization and later changed in place by the
     * month, date and switch listeners, which then invalidate the calendar; recreating them means
     * calling removeDecorators first, as the customization retry does.
     */
    private DecoratorNormal dNormal;
    private DecoratorSelected dSelected;
    private DecoratorOutOfRange dOutOfRange;
    private DecoratorBookings dBookings;
    private DecoratorLeftPaddingHighlight decoratorLeftPaddingHighlight;
    private DecoratorNormalHighlight decoratorNormalHighlight;
    private DecoratorRightPaddingHighlight decoratorRightPaddingHighlight;
    private DecoratorStartEnd decoratorStartEnd;
    /**
     * Debounce handler for the search bar on the main looper; it is kept apart from mainHandler so
     * clearing it cancels only a pending search refresh.
     */
    private Handler searchBookingsHandler;
    /**
     * mainHandler carries view work posted from callbacks; backgroundHandler runs on
     * backgroundThread, which is started in onCreateView and quit in onDestroyView, and rebuilds
     * the adapter's list off the main thread.
     */
    private Handler mainHandler;
    private Handler backgroundHandler;
    private HandlerThread backgroundThread;
    private SwitchButton mSwitchDisplayAllBookings;
    private BookingDetailPanel bookingDetailPanel;
	private RecyclerView recyclerView;
	/**
	 * Kept so onDestroyView can remove the adapter-setup post if the view goes away before its
	 * first layout.
	 */
	private Runnable adapterSetupRunnable;
	private MaterialCalendarView calendarView;
	View view;
	/**
	 * originalConstraintSet is the inflated layout with the detail panel in its resting place;
	 * showBookingDetailConstraintSet is the same set with the panel's right constraint replaced by
	 * a left-to-parent-left one. Applying one or the other under a ChangeBounds transition
	 * animates the panel between the two positions.
	 */
	private ConstraintSet originalConstraintSet;
	private ConstraintSet showBookingDetailConstraintSet;
	/**
	 * Action bar buttons in ACTION_* order; cleared and refilled by initAction so a recreated view
	 * does not append duplicates.
	 */
	List<Button> actionList = new ArrayList<>();
	/**
	 * Index of the highlighted action bar button, or ACTION_NONE after the detail panel opens or
	 * the all-bookings switch changes, until a button is picked; doAction reads it on every card
	 * tap.
	 */
	int selectedAction = ACTION_ARRIVE;
	private ReservationButton reservationButton;
	BookingsAdapter bookingsAdapter;
    private ImageView searchBarIcon;
    private NonActionEditText searchBar;
	/**
	 * Whether the list shows the selected date or all dates; read by the background part of
	 * refreshBooking when dateHasChanged is true.
	 */
	private int calendarToggle = CALENDAR_MONTH;
	private boolean showDatePicker = false;
	/**
	 * True while the detail panel sits in its original place; set false only at the end of the
	 * show transition and true only at the end of the dismiss transition, so during a running show
	 * transition showBookingDetail still treats the panel as hidden.
	 */
	private Boolean bookingDetailPanelHidden = true;
    private BookingsCustomization bookingsCustomization;
	/**
	 * Handler for the single delayed customization retry; null when no retry is pending or the
	 * configuration had already loaded.
	 */
	Handler customizatioHandler;

	/**
	 * Takes the bookings customization reference once, at construction, before any view exists;
	 * every styling method below reads its colors from this object.
	 */
	public FragmentBooking() {
	    bookingsCustomization = QueueCustomization.getInstance().getBookingsCustomization();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated root must be a ConstraintLayout, since it is cast to one for the constraint
		// sets and the detail panel transitions.
		view = inflater.inflate(R.layout.fragment_booking_revamp, container, false);
        view.setBackgroundColor(bookingsCustomization.getBackgroundColor());

        // Styles the calendar, switch and search bar backgrounds before anything else reads from
        // the view.
        resourcesCustomization();

        // Both sets are cloned from the freshly inflated layout, before any transition has moved
        // the panel, so originalConstraintSet records the resting layout that dismissBookingDetail
        // restores.
        originalConstraintSet = new ConstraintSet();
        originalConstraintSet.clone((ConstraintLayout) view);
        showBookingDetailConstraintSet = new ConstraintSet();
        showBookingDetailConstraintSet.clone(originalConstraintSet);
        showBookingDetailConstraintSet.clear(R.id.viewGroup_booking_detail_panel, ConstraintSet.RIGHT);
        showBookingDetailConstraintSet.connect(R.id.viewGroup_booking_detail_panel, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);

        mainHandler = new Handler(Looper.getMainLooper());
        // A dedicated low-priority thread for rebuilding the booking list; it must be running
        // before initBooking or any refresh posts to backgroundHandler.
        backgroundThread = new HandlerThread("FragmentBooking-Background", Process.THREAD_PRIORITY_BACKGROUND);
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        searchBookingsHandler = new Handler(Looper.getMainLooper());

        // Order matters: initAction assigns searchBar and initCalendar assigns calendarView, both
        // read by the adapter-setup runnable that initBooking posts; that runnable only runs after
        // layout, so by then all of these steps are done. initCalendar also creates the decorators
        // that its listeners and refreshBooking rely on.
        initAction();
		initBooking();
		initCalendar();
		initCustomization();
		initBookingDetailPanel();

		return view;
	}

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so NotifyDataSetChanged and the other events
        // are not delivered while the fragment is stopped.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
	public void onResume() {
		super.onResume();
		// Update booking
		BookingListInstance.getInstance().setFragmentBooking(this);
        // Fetches the latest bookings on every resume, handing this fragment to the task as its
        // listener.
        WebService.getInstance(getActivity()).new UpdateBookingPanelWebServiceTask().execute(this);
	}

	@Override
    public void onPause() {
		super.onPause();
		BookingListInstance.getInstance().setFragmentBooking(null);
	}

    @Override
    public void onDestroyView() {
        // Cancels the pending adapter-setup post, if it has not run yet.
        recyclerView.removeCallbacks(adapterSetupRunnable);
        // Drops everything still queued on the main and background handlers, then stops the
        // background looper so nothing more runs on it. view is nulled last so
        // disableUserInteraction returns early for late callers.
        mainHandler.removeCallbacksAndMessages(null);
        backgroundHandler.removeCallbacksAndMessages(null);
        backgroundThread.quit();
        super.onDestroyView();
        view = null;
    }

    /**
     * Casts the backgrounds of the calendar container and search bar to GradientDrawable and the
     * switch's back drawable to a StateListDrawable with at least four GradientDrawable children,
     * so the layout and switch drawables must be of those kinds or these casts throw.
     */
    private void resourcesCustomization() {
	    // Calendar background
        GradientDrawable calendarDrawable = (GradientDrawable) view.findViewById(R.id.viewGroup_calendar_container).getBackground();
        calendarDrawable.setColor(bookingsCustomization.getCardView().getBackgroundColor());
        calendarDrawable.setStroke((int) getResources().getDimension(R.dimen.booking_card_view_border_width), bookingsCustomization.getCardView().getBorderColor());

	    // Customize switch button
        SwitchButton mSwitchDisplayAllBookings = (SwitchButton) view.findViewById(R.id.switch_display_all_bookings);
        GradientDrawable thumbDrawable = (GradientDrawable) mSwitchDisplayAllBookings.getThumbDrawable();
        thumbDrawable.setColor(bookingsCustomization.getCalendar().getSwitchThumbColor());
        thumbDrawable.setStroke((int) getResources().getDimension(R.dimen.switch_display_all_bookings_border_width), bookingsCustomization.getCalendar().getSwitchThumbBorderColor());
        // The back drawable's children are reached through its constant state, so recoloring them
        // here recolors the drawables the switch draws with.
        DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) ((StateListDrawable) mSwitchDisplayAllBookings.getBackDrawable()).getConstantState();
        Drawable[] children = drawableContainerState.getChildren();

        GradientDrawable backDrawableLayer1 = (GradientDrawable) children[0];
        GradientDrawable backDrawableLayer2 = (GradientDrawable) children[1];
        GradientDrawable backDrawableLayer3 = (GradientDrawable) children[2];
        GradientDrawable backDrawableLayer4 = (GradientDrawable) children[3];

        // Children 0 and 2 take the calendar's selected color, child 0 passed through
        // Kotlin.adjustAlpha with 0.2; children 1 and 3 take the switch background color, child 1
        // likewise through adjustAlpha with 0.2.
        backDrawableLayer1.setColor(Kotlin.adjustAlpha(bookingsCustomization.getCalendar().getSelectedColor(), 0.2f));
        backDrawableLayer3.setColor(bookingsCustomization.getCalendar().getSelectedColor());
        backDrawableLayer2.setColor(Kotlin.adjustAlpha(bookingsCustomization.getCalendar().getSwitchBackgroundColor(), 0.2f));
        backDrawableLayer4.setColor(bookingsCustomization.getCalendar().getSwitchBackgroundColor());

        // Search Bar Layer background
        GradientDrawable searchBarDrawable = (GradientDrawable) view.findViewById(R.id.viewGroup_bookings_search_bar).getBackground();
        searchBarDrawable.setColor(bookingsCustomization.getSearchBarStyle().getBackgroundColor());
        searchBarDrawable.setStroke((int) getResources().getDimension(R.dimen.bookings_search_bar_border_width), bookingsCustomization.getSearchBarStyle().getBorderColor());
    }

    /**
     * Only colors the filter buttons here; their filter ids, checked states and listeners come
     * later from initFilters, once the adapter exists. The array lists the same ten button ids as
     * initFilters.
     */
    private void initCustomization() {
	    // Filter buttons
        BookingsFilterButton[] bookingsFilterButtons = new BookingsFilterButton[] {
                view.findViewById(R.id.filter_waiting),
                view.findViewById(R.id.filter_arrived),
                view.findViewById(R.id.filter_cancelled),
                view.findViewById(R.id.filter_no_show),
                view.findViewById(R.id.filter_no_modification),
                view.findViewById(R.id.filter_modified),
                view.findViewById(R.id.filter_local_reservation),
                view.findViewById(R.id.filter_remote_reservation),
                view.findViewById(R.id.filter_remote_cancellation),
                view.findViewById(R.id.filter_enable_all)
        };
        initFilterCustomization(bookingsFilterButtons);
        // Starts the configuration check that may schedule one delayed retry of the customization.
        initCustomization(true);
    }

    /**
     * When the customization config has loaded, cancels any pending retry. Otherwise, on the first
     * call only, posts a single retry after 5000 ms; the retry calls this method with false, so
     * even if the config is still missing no further retry is scheduled. The retry recolors the
     * action bar and rebuilds all calendar decorators; any exception, for instance once the
     * fragment has left its activity, is logged and ignored.
     */
    private void initCustomization(boolean firstAttempt) {
        if (QueueCustomization.getInstance().isConfigLoadSuccess()) {
            if(customizatioHandler != null) {
                customizatioHandler.removeCallbacksAndMessages(null);
                customizatioHandler = null;
            }
        } else {
            if(firstAttempt) {
                // new Handler() binds to the calling thread's looper, which is the main thread
                // here since this runs from onCreateView.
                customizatioHandler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        //Wait for 5s and try calendarCustomization and refreshActionBarCustomization
                        try{
                            initCustomization(false);
                            refreshActionBarCustomization();
                            // Old decorators must be removed before calendarCustomization adds a
                            // fresh set, otherwise both sets would be applied.
                            calendarView.removeDecorators();
                            calendarCustomization();
                        } catch (Exception e) {
                            Log.i(TAG, "Changed tabs before refresh");
                            return;
                        }
                    }
                };

                customizatioHandler.postDelayed(runnable, 5000);
            }
        }
    }

	/**
	 * Builds the action bar: collects the buttons in ACTION_* order, keeps the dial button only
	 * when calling is enabled in preferences and some app can handle a dial intent, and wires each
	 * button to select its own index. Also wires the reservation button and the search bar with
	 * its one-second debounce.
	 */
	private void initAction() {
		actionList.clear();
		Button btnArrive = view.findViewById(R.id.action_arrive_button);
		Button btnCancel = view.findViewById(R.id.action_cancel_button);
		Button btnNoShow = view.findViewById(R.id.action_no_show_button);
		Button callButton = view.findViewById(R.id.action_call_button);
        Button dialButton = view.findViewById(R.id.action_dial_button);

		actionList.add(btnArrive);
		actionList.add(btnCancel);
		actionList.add(btnNoShow);
		actionList.add(callButton);

		boolean enableCalling = Preferences.Companion.getBoolean(R.string.pref_enableCalling_key, R.bool.pref_enableCalling_def);
		// Sample number only used to check whether a dialer is available
		Intent dialIntent = new Intent(Intent.ACTION_DIAL);
		dialIntent.setData(Uri.parse("tel:12345678"));
		try {
		    // If calling is disabled, no dialer resolves, or the check throws (for instance with
		    // no activity attached), the dial button is removed from its parent so the bar shows
		    // four actions.
		    if (enableCalling && dialIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                actionList.add(dialButton);
            } else {
                ((ViewGroup) dialButton.getParent()).removeView(dialButton);
            }
        } catch (Exception e) {
		    Logger.e(e, "Unexpected Exception");
            ((ViewGroup) dialButton.getParent()).removeView(dialButton);
        }

		// Each listener captures pos, a copy of the loop index, so clicking the n-th button stores
		// n in selectedAction; with the dial button present, clicking it stores 4, equal to
		// ACTION_DIAL.
		for(int i = 0; i < actionList.size(); i ++) {
			Button actionBtn = actionList.get(i);
			actionBtn.setBackground(null);
			int pos = i;
			actionBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedAction = pos;
					refreshActionBarCustomization();
					// bookingDetailPanelHidden turns false only after the show transition ends, so
					// clicks during that transition leave the panel alone.
					if (!bookingDetailPanelHidden)
                        bookingDetailPanel.setBooking(null);
				}
			});
		}

		refreshActionBarCustomization();

		reservationButton = view.findViewById(R.id.button_reservation);
		reservationButton.applyStyle(bookingsCustomization.getButton().getFontColor(),
                bookingsCustomization.getButton().getBackgroundColor(),
                bookingsCustomization.getButton().getBorderColor());
		// Opens the detail panel with Booking.emptyBooking(), which is how a new reservation is
		// started from this screen.
		reservationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showBookingDetail(Booking.emptyBooking());
			}
		});

        // Search Bar
        searchBarIcon = view.findViewById(R.id.imageView_bookings_search_bar_icon);
        searchBarIcon.setColorFilter(bookingsCustomization.getSearchBarStyle().getIconColor(), PorterDuff.Mode.MULTIPLY);
        // With an empty search bar the icon focuses it and forces the keyboard open; with text
        // present it clears the text, which runs the text watcher below, swaps the icon back and
        // schedules a refresh.
        searchBarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click parameter named view shadows the fragment's field, so the search bar
                // is looked up through FragmentBooking.this.view.
                NonActionEditText searchBar = FragmentBooking.this.view.findViewById(R.id.editText_bookings_search_bar);
                String searchBarText = searchBar.getText().toString();
                if (searchBarText.length() == 0) {
                    searchBar.requestFocus();
                    InputMethodManager imm = (InputMethodManager) GoQueueApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
                } else {
                    searchBar.setText("", TextView.BufferType.EDITABLE);
                }
            }
        });

        View searchBarSeparatorLine = view.findViewById(R.id.view_bookings_search_bar_separate_line);
        searchBarSeparatorLine.setBackgroundColor(bookingsCustomization.getSearchBarStyle().getSeparateLineColor());

        // The watcher and its delayed runnable fetch the fragment through this weak reference and
        // skip their work once it has been cleared.
        WeakReference<FragmentBooking> fragmentBookingWeakReference = new WeakReference<>(this);

        searchBar = view.findViewById(R.id.editText_bookings_search_bar);
        searchBar.setTextColor(bookingsCustomization.getSearchBarStyle().getFontColor());
        searchBar.setHintTextColor(bookingsCustomization.getSearchBarStyle().getHintsFontColor());
        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Debounce: each edit cancels the pending refresh and posts a new one 1000 ms
                // later. Typing three letters 300 ms apart therefore triggers a single refresh,
                // one second after the last letter, which reapplies the current search text and
                // scrolls back to the top.
                FragmentBooking fragmentBooking = fragmentBookingWeakReference.get();
                if (fragmentBooking != null) {
                    String searchBarText = searchBar.getText().toString();
                    // The icon shows the search glyph while the text is empty and the close glyph
                    // otherwise, matching what a click on it does.
                    searchBarIcon.setImageDrawable(searchBarText.isEmpty() ? getResources().getDrawable(R.drawable.ico_search) : getResources().getDrawable(R.drawable.ico_search_close));
                    fragmentBooking.searchBookingsHandler.removeCallbacksAndMessages(null);
                    fragmentBooking.searchBookingsHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            FragmentBooking fragmentBooking = fragmentBookingWeakReference.get();
                            if (fragmentBooking != null) {
                                fragmentBooking.refreshBooking(false,true);
                            }
                        }
                    }, 1000);
                }
            }
        });
    }

	/**
	 * Looks up the panel and builds it once per created view; the panel is later filled through
	 * setBooking and emptied through clean.
	 */
	private void initBookingDetailPanel() {
        bookingDetailPanel = view.findViewById(R.id.viewGroup_booking_detail_panel);
        bookingDetailPanel.build();
    }

	/**
	 * Colors the button at index selectedAction with the main font color and all others with the
	 * sub font color; with ACTION_NONE (-1) no index matches, so every button uses the sub color.
	 */
	private void refreshActionBarCustomization(){
		for(int i = 0; i < actionList.size(); i ++){
			Button button = actionList.get(i);
			if(i == selectedAction){
                button.setTextColor(bookingsCustomization.getMainFontColor());
            }
			else{
                button.setTextColor(bookingsCustomization.getSubFontColor());
            }
		}
	}

	/**
	 * Colors the date, range, time, cancel and submit controls of the given popup view from
	 * QueueCustomization's background and font strings, and only when the config has loaded. The
	 * strings go through Color.parseColor, which throws IllegalArgumentException for text it
	 * cannot parse.
	 */
	private void updateBookingPopupCustimization(View v){
		QueueConfig.getInstance();
		QueueCustomization queueCustomization = QueueCustomization.getInstance();

		Button btnDate = v.findViewById(R.id.date_button);
		Spinner btnRange = v.findViewById(R.id.range_button);
		Spinner spinner = v.findViewById(R.id.time_spinner);
		Button btnCancel = v.findViewById(R.id.add_booking_cancel_button);
		Button btnSubmit = v.findViewById(R.id.add_booking_submit_button);

		if(queueCustomization.isConfigLoadSuccess()){
			btnDate.setBackgroundColor(Color.parseColor(queueCustomization.getBackground()));
			btnDate.setTextColor(Color.parseColor(queueCustomization.getFont()));
			btnRange.setBackgroundColor(Color.parseColor(queueCustomization.getBackground()));
			spinner.setBackgroundColor(Color.parseColor(queueCustomization.getBackground()));
			btnCancel.setBackgroundColor(Color.parseColor(queueCustomization.getBackground()));
			btnCancel.setTextColor(Color.parseColor(queueCustomization.getFont()));
			btnSubmit.setBackgroundColor(Color.parseColor(queueCustomization.getBackground()));
			btnSubmit.setTextColor(Color.parseColor(queueCustomization.getFont()));
		}
	}

	/**
	 * Fills the time spinner with slots from a range written as start-end, each part as
	 * hours:minutes, stepping by the configured booking interval. The do-while always adds the
	 * start slot, then keeps adding while the next slot is still before the end. Example:
	 * 10:00-11:15 with a 30-minute interval gives 10:00, 10:30, 11:00; a range like 12:00-10:00
	 * yields just 12:00. The interval must be positive for the loop to end.
	 */
	private void updateTimeSpinner(View v, String range, Booking booking) {
		final Spinner spinner = v.findViewById(R.id.time_spinner);

		final String[] rangeSplit = range.split("-");
		final String[] startSplit = rangeSplit[0].split(":");
		final String[] endSplit = rangeSplit[1].split(":");

		final Calendar start = Calendar.getInstance();
		start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startSplit[0]));
		start.set(Calendar.MINUTE, Integer.parseInt(startSplit[1]));
		start.set(Calendar.SECOND, 0);

		final Calendar end = Calendar.getInstance();
		end.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endSplit[0]));
		end.set(Calendar.MINUTE, Integer.parseInt(endSplit[1]));
		end.set(Calendar.SECOND, 0);

		ArrayList<String> rangeEveryHour = new ArrayList<String>();

		do {
			// Minutes are padded to two digits, hours are not, so a slot reads 9:05 rather than
			// 09:05.
			String min = "" + start.get(Calendar.MINUTE);
			if(min.length() == 1) {
				min = "0" + min;
			}
			rangeEveryHour.add(start.get(Calendar.HOUR_OF_DAY) + ":" + min);
			start.add(Calendar.MINUTE, QueueConfig.getInstance().getBookingIntervalInMin());
		} while(start.before(end));

		MySpinnerAdapter timeAdapter = new MySpinnerAdapter(getActivity(), rangeEveryHour);
		timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(timeAdapter);

		// Preselects the booking's time by building the same hours:minutes key from
		// booking.getTime(); if no slot matches, the spinner keeps its first item.
		if(booking != null) {
			String hour = booking.getTime().split(":")[0];
			String min = booking.getTime().split(":")[1];
			if (min.length() == 1) {
				min = "0" + min;
			}

			int position = rangeEveryHour.indexOf(hour + ":" + min);
			if (position != -1) {
				spinner.setSelection(position);
			}
		}
	}

    /**
     * Sets up the booking grid as wrapping rows of cards laid out from the start edge. The adapter
     * is created in a post on the RecyclerView, which runs after layout, because BookingsAdapter
     * takes the RecyclerView's width; a null context means the fragment is no longer attached and
     * the setup is skipped. Until it runs bookingsAdapter stays null, which refreshBooking checks
     * for.
     */
    private void initBooking() {
		recyclerView = view.findViewById(R.id.recyclerView_bookings);
		recyclerView.setNestedScrollingEnabled(false);
		FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(getContext());
		flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
		flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);
		flexboxLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
		recyclerView.setLayoutManager(flexboxLayoutManager);
        recyclerView.post(adapterSetupRunnable = new Runnable() {
			@Override
			public void run() {
            	final Context context = getContext();
            	if (context != null) {
					int recyclerViewWidth = recyclerView.getWidth();
					bookingsAdapter = new BookingsAdapter(context, FragmentBooking.this, recyclerViewWidth);
					// The first list is for the calendar's selected date, narrowed by the current
					// search text; initFilters needs the adapter, so it runs only after this.
					bookingsAdapter.setBookingList(calendarView.getSelectedDate(), searchBar.getText().toString());
					recyclerView.setAdapter(bookingsAdapter);
					initFilters();
				}
			}
        });
	}

	/**
	 * Performs the highlighted action on a tapped booking. With ACTION_NONE the tap opens the
	 * detail panel; ACTION_DIAL opens the dialer for the booking's phone number with no status
	 * check. Every other action needs the booking's status to be waiting, otherwise an alert is
	 * shown; arrive, no-show and call also need the booking to be today, while cancel works on any
	 * date. Example: a waiting booking for tomorrow with Arrive selected only shows the not-today
	 * alert; with Cancel selected it asks for confirmation and then sends the cancelled status.
	 */
	private void doAction(Booking booking){
		if(selectedAction == ACTION_NONE){
			showBookingDetail(booking);
		}
		else {
			List<Integer> statusList = new ArrayList<Integer>(
				Arrays.asList(
					ACTION_ARRIVE,
					ACTION_CANCEL,
					ACTION_NO_SHOW,
					ACTION_CALL,
                    ACTION_DIAL
				)
			);

			// The list holds every action code except ACTION_NONE, which was handled above, so any
			// index stored by an action bar click passes.
			if(statusList.contains(selectedAction)) {
			    if (selectedAction == ACTION_DIAL) {
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                    dialIntent.setData(Uri.parse("tel:" + booking.getTel()));
                    // Only starts the dialer when some activity resolves the intent, so on a
                    // device without one the tap does nothing.
                    if (dialIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(dialIntent);
                    }
                } else if (booking.getStatus().equals("waiting")) {
				    if (!DateUtils.isToday(booking.getDateAsCalendarDay().getDate().getTime()) && selectedAction != ACTION_CANCEL) {
                        AlertBuilder alertDialog = new AlertBuilder(getActivity());
                        alertDialog.setMessage(getString(R.string.message_booking_is_not_today))
                                .setPositiveButton(getString(R.string.dialog_ok), null);
                        AlertDialog dialog = alertDialog.create();
                        configDialog(dialog);
                        dialog.show();
                        return;
                    }
                    String action = "";
                    // The request starts with an empty status and this fragment as listener; the
                    // branches below set the status before any execute, and for the call action
                    // the status is picked only when a dialog button is pressed.
                    final Network.Request.MarkBookingStatus request = new Network.Request.MarkBookingStatus(booking.getId(), "", this);
                    if (selectedAction == ACTION_ARRIVE) {
                        request.setStatus("arrived");
                        action = getString(R.string.booking_action_arrive);
                    } else if (selectedAction == ACTION_CANCEL) {
                        request.setStatus("cancelled");
                        action = getString(R.string.booking_action_cancel);
                    } else if (selectedAction == ACTION_NO_SHOW) {
                        request.setStatus("noShow");
                        action = getString(R.string.booking_action_no_show);
                    }
                    // A call outcome is recorded as callFail or callSuccess from the dialog's
                    // buttons; the neutral button closes the dialog and sends nothing.
                    if (selectedAction == ACTION_CALL) {
                        AlertBuilder alertDialog = new AlertBuilder(getActivity());
                        alertDialog.setMessage(getString(R.string.dialog_call_message))
                                .setNegativeButton(getString(R.string.dialog_status_fail), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        request.setStatus("callFail");
                                        WebService.getInstance(getActivity()).new MarkBookingStatusWebServiceTask().execute(request);
                                    }
                                })
                                .setNeutralButton(getString(R.string.dialog_cancel), null)
                                .setPositiveButton(getString(R.string.dialog_status_success), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        request.setStatus("callSuccess");
                                        WebService.getInstance(getActivity()).new MarkBookingStatusWebServiceTask().execute(request);
                                    }
                                });
                        AlertDialog dialog = alertDialog.create();
                        configDialog(dialog);
                        dialog.show();
                    } else {
                        AlertBuilder alertDialog = new AlertBuilder(getActivity());
                        // The confirmation text is built with String.format from the booking's
                        // name, phone number and the action label chosen above; only OK sends the
                        // request.
                        alertDialog.setMessage(String.format(getString(R.string.mark_status_confirmation), booking.getFullName(false), booking.getTel(), action))
                                .setNegativeButton(getString(R.string.dialog_cancel), null)
                                .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        WebService.getInstance(getActivity()).new MarkBookingStatusWebServiceTask().execute(request);
                                    }
                                });
                        AlertDialog dialog = alertDialog.create();
                        configDialog(dialog);
                        dialog.show();
                    }
                } else {
                    AlertBuilder alertDialog = new AlertBuilder(getActivity());
                    alertDialog.setMessage(getString(R.string.message_booking_is_not_waiting_status))
                            .setPositiveButton(getString(R.string.dialog_ok), null);
                    AlertDialog dialog = alertDialog.create();
                    configDialog(dialog);
                    dialog.show();
                }
			}
		}
	}

    /**
     * Refreshes the list in two steps. First, on the main thread, it blocks the screen with the
     * progress overlay, scrolls to the top or just stops any fling, and redraws the calendar
     * decorators. Then, 400 ms later on the background thread, it rebuilds the adapter's list:
     * with dateHasChanged it loads the selected date or, in CALENDAR_ALL mode, all dates via null;
     * otherwise it only reapplies the search text to the current list. Nothing here hides the
     * overlay; that happens in onRecyclerViewAnimationsFinished after a notify event.
     */
    public void refreshBooking(final boolean dateHasChanged, final boolean resetScrollPosition) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showProgressBar(true);
                if (resetScrollPosition) {
                    recyclerView.scrollToPosition(0);
                } else {
                    recyclerView.stopScroll();
                }
                calendarView.invalidateDecorators();
            }
        });

        backgroundHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The adapter only exists after the setup post in initBooking has run, so a
                // refresh before that does nothing beyond the main-thread part.
                if (bookingsAdapter == null) {
                    return;
                }
                final String searchBarText = searchBar.getText().toString();
                if (dateHasChanged) {
                    if (calendarToggle == CALENDAR_MONTH) {
                        bookingsAdapter.setBookingList(calendarView.getSelectedDate(), searchBarText);
                    } else if (calendarToggle == CALENDAR_ALL) {
                        bookingsAdapter.setBookingList(null, searchBarText);
                    }
                } else {
                    bookingsAdapter.refreshBookingList(searchBarText);
                }
            }
        }, 400);
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread behind the work already queued there. After
     * notifying the adapter, a posted runnable waits for item animations to finish and then hides
     * the progress overlay that refreshBooking showed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(Event.NotifyDataSetChanged event) {
        bookingsAdapter.notifyDataSetChanged();
        new Handler().post(new WaitForAnimationsToFinishRunnable(this));
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(Event.NotifyItemRangeChanged event) {
        // Uses the start index and count carried by the event.
        bookingsAdapter.notifyItemRangeChanged(event.startIndex, event.size);
        new Handler().post(new WaitForAnimationsToFinishRunnable(this));
    }

	/**
	 * Binds the ten filter buttons to the adapter once it exists: each gets its
	 * BookingsAdapter.Filter id and its checked state from the adapter's map without firing a
	 * change event, and then the adapter itself becomes its checked-change listener, so later
	 * toggles go straight to the adapter.
	 */
	private void initFilters() {
        // Filters title
        TextView filtersTitle = view.findViewById(R.id.textview_filters_title);
        filtersTitle.setTextColor(bookingsCustomization.getSubFontColor());

        EnumMap<BookingsAdapter.Filter, Boolean> filtersMap = bookingsAdapter.getFilters();

		BookingsFilterButton[] bookingsFilterButtons = new BookingsFilterButton[] {
		        view.findViewById(R.id.filter_waiting),
                view.findViewById(R.id.filter_arrived),
                view.findViewById(R.id.filter_cancelled),
                view.findViewById(R.id.filter_no_show),
                view.findViewById(R.id.filter_no_modification),
                view.findViewById(R.id.filter_modified),
                view.findViewById(R.id.filter_local_reservation),
                view.findViewById(R.id.filter_remote_reservation),
                view.findViewById(R.id.filter_remote_cancellation),
                view.findViewById(R.id.filter_enable_all)
        };

		for (BookingsFilterButton bookingsFilterButton : bookingsFilterButtons) {
		    switch (bookingsFilterButton.getId()) {
                case R.id.filter_waiting:
                    bookingsFilterButton.setFilterId(BookingsAdapter.Filter.WAITING.getId());
                    bookingsFilterButton.setCheckedNoEvent(filtersMap.get(BookingsAdapter.Filter.WAITING));
                    break;
                case R.id.filter_arrived:
                    bookingsFilterButton.setFilterId(BookingsAdapter.Filter.ARRIVED.getId());
                    bookingsFilterButton.setCheckedNoEvent(filtersMap.get(BookingsAdapter.Filter.ARRIVED));
                    break;
                case R.id.filter_cancelled:
                    bookingsFilterButton.setFilterId(BookingsAdapter.Filter.CANCELLED.getId());
                    bookingsFilterButton.setCheckedNoEvent(filtersMap.get(BookingsAdapter.Filter.CANCELLED));
                    break;
                case R.id.filter_no_show:
                    bookingsFilterButton.setFilterId(BookingsAdapter.Filter.NO_SHOW.getId());
                    bookingsFilterButton.setCheckedNoEvent(filtersMap.get(BookingsAdapter.Filter.NO_SHOW));
                    break;
                case R.id.filter_no_modification:
                    bookingsFilterButton.setFilterId(BookingsAdapter.Filter.NO_MODIFICATION.getId());
                    bookingsFilterButton.setCheckedNoEvent(filtersMap.get(BookingsAdapter.Filter.NO_MODIFICATION));
                    break;
                case R.id.filter_modified:
                    bookingsFilterButton.setFilterId(BookingsAdapter.Filter.MODIFIED.getId());
                    bookingsFilterButton.setCheckedNoEvent(filtersMap.get(BookingsAdapter.Filter.MODIFIED));
                    break;
                case R.id.filter_local_reservation:
                    bookingsFilterButton.setFilterId(BookingsAdapter.Filter.LOCAL_RESERVATION.getId());
                    bookingsFilterButton.setCheckedNoEvent(filtersMap.get(BookingsAdapter.Filter.LOCAL_RESERVATION));
                    break;
                case R.id.filter_remote_reservation:
                    bookingsFilterButton.setFilterId(BookingsAdapter.Filter.REMOTE_RESERVATION.getId());
                    bookingsFilterButton.setCheckedNoEvent(filtersMap.get(BookingsAdapter.Filter.REMOTE_RESERVATION));
                    break;
                case R.id.filter_remote_cancellation:
                    bookingsFilterButton.setFilterId(BookingsAdapter.Filter.REMOTE_CANCELLATION.getId());
                    bookingsFilterButton.setCheckedNoEvent(filtersMap.get(BookingsAdapter.Filter.REMOTE_CANCELLATION));
                    break;
                case R.id.filter_enable_all:
                    bookingsFilterButton.setFilterId(BookingsAdapter.Filter.ENABLE_ALL.getId());
                    bookingsFilterButton.setCheckedNoEvent(filtersMap.get(BookingsAdapter.Filter.ENABLE_ALL));
                    break;
            }
		    bookingsFilterButton.setOnCheckedChangeListener(bookingsAdapter);
        }
	}

	/**
	 * Colors every filter button the same way from the enabled and disabled customization styles;
	 * only the four status filters, waiting, arrived, cancelled and no-show, get their status
	 * color as indicator, all others use white.
	 */
	private void initFilterCustomization(BookingsFilterButton[] bookingsFilterButtons) {

	    for (int i = 0; i < bookingsFilterButtons.length; i++){
            BookingsFilterButton bookingsFilterButton = bookingsFilterButtons[i];
            int indicatorColor = Color.WHITE;
            if (bookingsFilterButton.getId() == R.id.filter_waiting){
                indicatorColor = bookingsCustomization.getStatus().getWaitingStatusColor();
            } else if (bookingsFilterButton.getId() == R.id.filter_arrived){
                indicatorColor = bookingsCustomization.getStatus().getArrivedStatusColor();
            } else if (bookingsFilterButton.getId() == R.id.filter_cancelled){
                indicatorColor = bookingsCustomization.getStatus().getCancelledStatusColor();
            } else if (bookingsFilterButton.getId() == R.id.filter_no_show){
                indicatorColor = bookingsCustomization.getStatus().getNoShowStatusColor();
            }
            bookingsFilterButton.applyStyle(bookingsCustomization.getEnabled().getFontColor(),
                    bookingsCustomization.getEnabled().getBackgroundColor(),
                    bookingsCustomization.getDisabled().getFontColor(),
                    bookingsCustomization.getDisabled().getBackgroundColor(),
                    bookingsCustomization.getDisabled().getBorderColor(),
                    indicatorColor);
        }
    }

	/**
	 * Sets up the calendar: a range from today to bookingMaxDays days ahead, weeks starting on
	 * Sunday, no paging, and listeners that keep the decorators and the list in step with the
	 * chosen date, the visible month and the all-bookings switch.
	 */
	private void initCalendar() {
	    View viewClipPathTouchLayer = view.findViewById(R.id.view_display_all_bookings_touch_layer);
	    calendarView = view.findViewById(R.id.calendar);
		mSwitchDisplayAllBookings = view.findViewById(R.id.switch_display_all_bookings);
        // Taps on the touch layer over the switch are forwarded to the switch's toggle.
        viewClipPathTouchLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSwitchDisplayAllBookings.toggle();
            }
        });
        TextView mTextViewDisplayAllBookings = view.findViewById(R.id.textView_display_all_bookings);
        mTextViewDisplayAllBookings.setTextColor(bookingsCustomization.getCalendar().getFontColor());

		Calendar maxCal = Calendar.getInstance();
		// Calendar is lenient by default, so a day past the month's end rolls over: on 25 January
		// with 14 max days, DATE becomes 39, which resolves to 8 February.
		maxCal.set(Calendar.DATE, maxCal.get(Calendar.DATE) + QueueConfig.getInstance().getBookingMaxDays());

		calendarView.state()
				.edit()
				.setFirstDayOfWeek(Calendar.SUNDAY)
				.setMinimumDate(CalendarDay.today())
				.setMaximumDate(maxCal).commit();

		calendarView.setTitleAnimationOrientation(MaterialCalendarView.VERTICAL);
		calendarView.setSelectedDate(CalendarDay.today());
		calendarView.setDynamicHeightEnabled(false);
		// A fully transparent selection color hides the widget's own selection highlight, leaving
		// the selected day's look to the decorators.
		calendarView.setSelectionColor(Color.parseColor("#00FFFFFF"));
		calendarView.setPagingEnabled(false);
		calendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
			@Override
			public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
				// Decorators that depend on the visible month are told the new month before the
				// calendar redraws them.
				dOutOfRange.setCurrentMonth(date.getMonth());
				dBookings.setCurrentMonth(date.getMonth());
				calendarView.invalidateDecorators();
			}
		});
		calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
			@Override
			public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
				// Choosing a date always returns to single-day mode: the selected and bookings
				// decorators get the new day, every decorator leaves display-all mode, the switch
				// is unchecked, and the list reloads for that date from the top.
				calendarToggle = CALENDAR_MONTH;

				dSelected.setDisplayAll(false);
				dSelected.setSelectedDay(date);

				dBookings.setDisplayAll(false);
				dBookings.setSelectedDay(date);

				decoratorLeftPaddingHighlight.setDisplayAll(false);
				decoratorNormalHighlight.setDisplayAll(false);
				decoratorRightPaddingHighlight.setDisplayAll(false);
				decoratorStartEnd.setDisplayAll(false);

				mSwitchDisplayAllBookings.setChecked(false);

				refreshBooking(true, true);
			}
		});
		mSwitchDisplayAllBookings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				// Checked means all dates; every display-all decorator follows the switch and the
				// list reloads from the top. The action resets to ACTION_NONE, so a card tap then
				// opens the detail panel, unless Cancel was selected, which stays.
				calendarToggle = (b) ? CALENDAR_ALL : CALENDAR_MONTH;

				dSelected.setDisplayAll(b);

				dBookings.setDisplayAll(b);

				decoratorLeftPaddingHighlight.setDisplayAll(b);
				decoratorNormalHighlight.setDisplayAll(b);
				decoratorRightPaddingHighlight.setDisplayAll(b);
				decoratorStartEnd.setDisplayAll(b);

				if (selectedAction != ACTION_CANCEL) {
					selectedAction = ACTION_NONE;
					refreshActionBarCustomization();
				}

				refreshBooking(true, true);
			}
		});
		// Runs after the listeners are attached but before the view is shown, so the decorators
		// those listeners change already exist.
		calendarCustomization();
	}

	/**
	 * Applies fonts and colors to the calendar title, week-day header and arrows, then creates the
	 * eight decorators from the calendar's current minimum, maximum and selected date, all
	 * starting outside display-all mode, and adds them. Called from initCalendar and again by the
	 * customization retry after removeDecorators.
	 */
	private void calendarCustomization(){
		QueueCustomization.getInstance();
		int titleFontSize = (int) getResources().getDimension(R.dimen.bookings_calendar_title_fontSize);
		int weekTitleFontSize = (int) getResources().getDimension(R.dimen.bookings_calendar_weekDay_title_fontSize);
        int weekFontSize = (int) getResources().getDimension(R.dimen.bookings_calendar_weekDay_fontSize);
        // The dimension is truncated to whole pixels by the int cast before being stored as a
        // float.
        float bookingSpanRadius = (int) getResources().getDimension(R.dimen.bookings_calendar_bookings_span_radius);

		final CalendarDay selectedDay = calendarView.getSelectedDate();

		calendarView.setArrowColor(bookingsCustomization.getCalendar().getArrowTintColor());
		calendarView.setTitleFormatter(new MaterialCalendarTitleFormatter(titleFontSize, bookingsCustomization.getCalendar().getMonthFontColor()));

		calendarView.setWeekDayFormatter(new MaterialCalendarWeekDayFormatter(weekTitleFontSize, bookingsCustomization.getCalendar().getWeekFontColor()));

		dNormal = new DecoratorNormal(calendarView.getMinimumDate(), calendarView.getMaximumDate(), weekFontSize, bookingsCustomization.getCalendar().getEnabledDayFontColor());
		dOutOfRange = new DecoratorOutOfRange(calendarView.getMinimumDate(), calendarView.getMaximumDate(), selectedDay.getMonth(), weekFontSize, bookingsCustomization.getCalendar().getDisabledDayFontColor());
		dSelected = new DecoratorSelected(selectedDay, false, bookingsCustomization.getCalendar().getSelectedColor());
		dBookings = new DecoratorBookings(calendarView.getMinimumDate(), calendarView.getMaximumDate(), selectedDay, false, selectedDay.getMonth(), bookingSpanRadius, bookingsCustomization.getCalendar().getSelectedColor());

		decoratorLeftPaddingHighlight = new DecoratorLeftPaddingHighlight(calendarView.getMinimumDate(), calendarView.getMaximumDate(), false, bookingsCustomization.getCalendar().getHighlightColor());
		decoratorNormalHighlight = new DecoratorNormalHighlight(calendarView.getMinimumDate(), calendarView.getMaximumDate(), false, bookingsCustomization.getCalendar().getHighlightColor());
		decoratorRightPaddingHighlight = new DecoratorRightPaddingHighlight(calendarView.getMinimumDate(), calendarView.getMaximumDate(), false, bookingsCustomization.getCalendar().getHighlightColor());
		decoratorStartEnd = new DecoratorStartEnd(calendarView.getMinimumDate(), calendarView.getMaximumDate(), false, bookingsCustomization.getCalendar().getSelectedColor());

		calendarView.addDecorators(
				dNormal,
				dOutOfRange,
				dBookings,
				dSelected,
				decoratorLeftPaddingHighlight,
				decoratorNormalHighlight,
				decoratorRightPaddingHighlight,
				decoratorStartEnd
		);
	}

	/**
	 * Every dialog from doAction goes through here: the show and dismiss listeners receive this
	 * fragment, outside touches do not cancel the dialog, and FLAG_NOT_FOCUSABLE is set on its
	 * window.
	 */
	public void configDialog(AlertDialog dialog) {
		dialog.setOnShowListener(new CustomDialogOnShowListener(this));
		dialog.setOnDismissListener(new CustomDialogOnDismissListener(this));
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	}

	/**
	 * An update task result reloads the list while keeping the scroll position; a status mark
	 * result sets the action bar back to Arrive. These calls can touch views that no longer exist
	 * after a tab change, so any exception is logged instead of thrown.
	 */
	@Override
	public void onSuccess(int taskType) {
		try {
            if(taskType == WEBSERVICE_UPDATE_BOOKING) {
                refreshBooking(false, false);
            }
            else if (taskType == WEBSERVICE_MARK_BOOKING_STATUS){
                selectedAction = ACTION_ARRIVE;
                refreshActionBarCustomization();
            }
        } catch (Exception e) {
		    Log.i(TAG, "Changed tab before webservice succeeded");
		    e.printStackTrace();
        }
	}

	@Override
	public void onFail() {
        // Writes the failure to the log only when the host is MainActivity; with no activity
        // attached, instanceof is false and nothing happens.
        if (getActivity() instanceof MainActivity) {
            LogWriter.getInstance().appendErrorToLog(getActivity(), getString(R.string.error_response_failed), true);
        }
	}

    /**
     * Mirrors the adapter's filter map onto the buttons on the main thread without firing their
     * listeners, then reloads the list from the top. Both go through mainHandler, so the button
     * update runs before the refresh's main-thread part.
     */
    @Override
    public void onFiltersChanged(@NotNull final EnumMap<BookingsAdapter.Filter, Boolean> filters) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<BookingsAdapter.Filter, Boolean> filter : filters.entrySet()) {
                    int filterId;
                    switch (filter.getKey()) {
                        case WAITING:
                            filterId = R.id.filter_waiting;
                            break;
                        case ARRIVED:
                            filterId = R.id.filter_arrived;
                            break;
                        case CANCELLED:
                            filterId = R.id.filter_cancelled;
                            break;
                        case NO_SHOW:
                            filterId = R.id.filter_no_show;
                            break;
                        case NO_MODIFICATION:
                            filterId = R.id.filter_no_modification;
                            break;
                        case MODIFIED:
                            filterId = R.id.filter_modified;
                            break;
                        case LOCAL_RESERVATION:
                            filterId = R.id.filter_local_reservation;
                            break;
                        case REMOTE_RESERVATION:
                            filterId = R.id.filter_remote_reservation;
                            break;
                        case REMOTE_CANCELLATION:
                            filterId = R.id.filter_remote_cancellation;
                            break;
                        case ENABLE_ALL:
                            filterId = R.id.filter_enable_all;
                            break;
                        default:
                            filterId = -1;
                            break;
                    }
                    BookingsFilterButton button = view.findViewById(filterId);
                    button.setCheckedNoEvent(filter.getValue());
                }
            }
        });
        refreshBooking(false, true);
    }

    /**
     * Posted after an adapter notify so the check for running item animations happens after the
     * messages already queued on the main thread; holds the fragment weakly and does nothing once
     * it is gone.
     */
    private static class WaitForAnimationsToFinishRunnable implements Runnable {

        private WeakReference<FragmentBooking> fragmentBookingWeakReference;

        WaitForAnimationsToFinishRunnable(FragmentBooking fragmentBooking) {
            fragmentBookingWeakReference = new WeakReference<>(fragmentBooking);
        }

        @Override
        public void run() {
            FragmentBooking fragmentBooking = fragmentBookingWeakReference.get();
            if (fragmentBooking != null) {
                fragmentBooking.waitForAnimationsToFinish();
            }
        }
    }

    /**
     * Show-transition listener for the detail panel. At the start it posts the work that dismisses
     * the keyboard, disables the reservation button, switches to ACTION_NONE so later card taps
     * load their booking into the open panel, and hands the panel its booking; at the end it marks
     * the panel as shown.
     */
    static class ShowBookingDetailTransitionListener implements Transition.TransitionListener {
        WeakReference<FragmentBooking> fragmentBookingWeakReference;
        Booking booking;

        ShowBookingDetailTransitionListener(FragmentBooking fragmentBooking, Booking booking) {
            fragmentBookingWeakReference = new WeakReference<>(fragmentBooking);
            this.booking = booking;
        }

        @Override
        public void onTransitionStart(Transition transition) {
            final FragmentBooking weakSelf = fragmentBookingWeakReference.get();
            if (weakSelf == null) {
                return;
            }
            weakSelf.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Kotlin.dismissKeyboard(weakSelf.getActivity());
                    weakSelf.reservationButton.setEnabled(false);
                    weakSelf.selectedAction = ACTION_NONE;
                    weakSelf.refreshActionBarCustomization();
                    weakSelf.bookingDetailPanel.setBooking(booking);
                }
            });
        }

        @Override
        public void onTransitionEnd(Transition transition) {
            FragmentBooking fragmentBooking = fragmentBookingWeakReference.get();
            if (fragmentBooking == null) {
                return;
            }
            fragmentBooking.bookingDetailPanelHidden = false;
        }

        @Override
        public void onTransitionCancel(Transition transition) {

        }

        @Override
        public void onTransitionPause(Transition transition) {

        }

        @Override
        public void onTransitionResume(Transition transition) {

        }
    }

    /**
     * Dismiss-transition listener; only the end callback does anything. It puts the action back to
     * Arrive unless another action was picked while the panel was open, empties the panel, marks
     * it hidden, re-enables the reservation button and dismisses the keyboard.
     */
    static class DismissBookingDetailTransitionListener implements Transition.TransitionListener {
        WeakReference<FragmentBooking> fragmentBookingWeakReference;

        DismissBookingDetailTransitionListener(FragmentBooking fragmentBooking) {
            fragmentBookingWeakReference = new WeakReference<>(fragmentBooking);
        }

        @Override
        public void onTransitionEnd(Transition transition) {
            final FragmentBooking weakSelf = fragmentBookingWeakReference.get();
            if (weakSelf == null) {
                return;
            }
            weakSelf.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (weakSelf.selectedAction == ACTION_NONE){
                        weakSelf.selectedAction = ACTION_ARRIVE;
                    }
                    weakSelf.refreshActionBarCustomization();
                    weakSelf.bookingDetailPanel.clean();
                    weakSelf.bookingDetailPanelHidden = true;
                    weakSelf.reservationButton.setEnabled(true);
                    Kotlin.dismissKeyboard(weakSelf.getActivity());
                }
            });
        }

        @Override
        public void onTransitionStart(Transition transition) {

        }

        @Override
        public void onTransitionCancel(Transition transition) {

        }

        @Override
        public void onTransitionPause(Transition transition) {

        }

        @Override
        public void onTransitionResume(Transition transition) {

        }
    }

    /**
     * Posted so it runs on the main thread. A hidden panel is animated in with ChangeBounds and
     * receives its booking from the transition listener; an open panel simply switches to the new
     * booking.
     */
    private void showBookingDetail(final Booking booking) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.stopScroll();
                if (bookingDetailPanelHidden) {
                    ChangeBounds transition = new ChangeBounds();
                    transition.addListener(new ShowBookingDetailTransitionListener(FragmentBooking.this, booking));
                    TransitionManager.beginDelayedTransition((ConstraintLayout) view, transition);
                    showBookingDetailConstraintSet.applyTo((ConstraintLayout) view);
                } else {
                    bookingDetailPanel.setBooking(booking);
                }
            }
        });
    }

    /**
     * The zero duration makes the panel return without animation; the cleanup runs in the
     * listener's end callback.
     */
    private void dismissBookingDetail() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.stopScroll();
                ChangeBounds transition = new ChangeBounds();
                transition.setDuration(0);
                transition.addListener(new DismissBookingDetailTransitionListener(FragmentBooking.this));
                TransitionManager.beginDelayedTransition((ConstraintLayout) view, transition);
                originalConstraintSet.applyTo((ConstraintLayout) view);
            }
        });
    }

    /**
     * Only the action bar's status marks report here.
     */
    @Override
    public void onFail(@NotNull Network.Task task) {
        onFail();
    }

    /**
     * Treats every successful network task as a status mark, resetting the action bar to Arrive.
     */
    @Override
    public void onSuccess(@NotNull Network.Task task) {
        onSuccess(WEBSERVICE_MARK_BOOKING_STATUS);
    }

    /**
     * A short tap performs the highlighted action through doAction.
     */
    @Override
    public void onClick(@NotNull Booking booking) {
        doAction(booking);
    }

    /**
     * A long tap opens the detail panel whatever action is highlighted, and returning true
     * consumes it.
     */
    @Override
    public boolean onLongClick(@NotNull Booking booking) {
        showBookingDetail(booking);
        return true;
    }

    /**
     * After the MQTT connection comes back, the bookings are fetched again; a lost connection does
     * nothing here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MQTTManager.Event.ConnectionStatus event) {
	    if (event.isConnected()) {
            WebService.getInstance(getActivity()).new UpdateBookingPanelWebServiceTask().execute(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event.DismissBookingDetailPanel event) {
        dismissBookingDetail();
    }

    /**
     * Called by the item animator when its current animations end; waits another 400 ms and checks
     * again through WaitForAnimationsToFinishRunnable, so animations started meanwhile are also
     * waited for and the overlay is only lifted once a check finds none running.
     */
    private static class AnimationFinishedListener implements RecyclerView.ItemAnimator.ItemAnimatorFinishedListener {

        private WeakReference<FragmentBooking> fragmentBookingWeakReference;

        AnimationFinishedListener(FragmentBooking fragmentBooking) {
            fragmentBookingWeakReference = new WeakReference<>(fragmentBooking);
        }

        @Override
        public void onAnimationsFinished() {
            FragmentBooking fragmentBooking = fragmentBookingWeakReference.get();
            if (fragmentBooking != null) {
                new Handler().postDelayed(new WaitForAnimationsToFinishRunnable(fragmentBooking), 400);
            }
        }
    }

    /**
     * Loops until the list is idle: while the RecyclerView is animating, the item animator's
     * isRunning registers a listener that schedules another check; when a check finds nothing
     * animating, the progress overlay is hidden.
     */
    private void waitForAnimationsToFinish() {
        if (recyclerView.isAnimating()) {
            recyclerView.getItemAnimator().isRunning(new AnimationFinishedListener(this));
        } else {
            onRecyclerViewAnimationsFinished();
        }
    }

	private void onRecyclerViewAnimationsFinished() {
            showProgressBar(false);
	}

    public void showProgressBar(boolean show) {
        disableUserInteraction(show,true);
    }

    /**
     * Shows or hides the blocking overlay over the booking list; the spinner only shows when both
     * block and showProgressBar are true, and block false hides both. Returns early once
     * onDestroyView has nulled view.
     */
    public void disableUserInteraction(boolean block, boolean showProgressBar) {
        // View is null when the fragment has been destroyed
        if (view == null) {
            return;
        }
        ViewGroup bookingsBlockedView = view.findViewById(R.id.viewGroup_bookings_blocked_view);
        ProgressBar progressBar = view.findViewById(R.id.progressBar_bookings_blocked_view);
        progressBar.setVisibility((block && showProgressBar) ? View.VISIBLE : View.GONE);
        bookingsBlockedView.setVisibility(block ? View.VISIBLE : View.GONE);
    }

    /**
     * Lets other code show or hide the progress overlay by posting this event while the fragment
     * is started.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event.ShowProgressBar event) {
        showProgressBar(event.getShow());
    }

    /**
     * Event types posted on EventBus to this fragment. The private constructor means only these
     * nested classes can extend Event.
     */
    public static abstract class Event {

        private Event() {

        }

        public static class NotifyDataSetChanged extends Event {

            public NotifyDataSetChanged() {

            }
        }

        public static class NotifyItemRangeChanged extends Event {

            /**
             * Package-private fields read directly by the NotifyItemRangeChanged handler.
             */
            int startIndex, size;

            public NotifyItemRangeChanged(int start, int size) {
                startIndex = start;
                this.size = size;
            }
        }

        public static class DismissBookingDetailPanel extends Event {

            public DismissBookingDetailPanel() {

            }
        }

        public static class ShowProgressBar extends Event {

            private boolean show;

            public ShowProgressBar(boolean show) {
                this.show = show;
            }

            public boolean getShow() {
                return show;
            }
        }

    }
}
