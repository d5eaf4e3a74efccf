/*
 * Robolectric tests that drive the booking screen of MainActivity with synthetic taps, typed text
 * and dialog buttons, while a ShopServer started by TestShop answers the app's HTTP booking
 * actions. setUp seeds four bookings over HTTP through call(), registers a dialer, launches the
 * activity and opens the booking tab. Each test then acts on the screen and waits in settle()
 * until the list, the panel or the server's own records (read back by serverBookings and
 * serverBooking) reach the expected state. Server updates are imitated by posting EventBus
 * OutgoingMessage events built from a getBookingList reply. The main looper only moves when
 * settle, run, drain or tap advance it, so timed refreshes and searches run only inside those
 * helpers.
 */
package com.fenletor.usher.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenletor.common.mqtt.MQTTCentralizedManagementService;
import com.fenletor.usher.R;
import com.fenletor.usher.TestShop;
import com.fenletor.usher.booking.BookingFieldRadioButton;
import com.fenletor.usher.booking.BookingListInstance;
import com.fenletor.usher.common.LogoUpdater;
import com.fenletor.usher.ui.calendar.BookingsSpan;
import com.fenletor.usher.ui.calendar.HighlightSpan;
import com.fenletor.usher.ui.calendar.SelectedSpan;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import shopserver.ShopServer;

/**
 * The booking screen's jobs, each run from its start (the booking tab of the usher screen) against
 * the server stand-in. The server holds, for today, Amy (12:00) and Bob (19:00) waiting and Cat
 * (13:00) arrived, and for tomorrow Dan (12:30).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class FragmentBookingTest {
    /**
     * Replaced in every setUp and stopped in tearDown; several tests also stop it partway through
     * so that the app's next request fails.
     */
    private ShopServer server;
    /**
     * The activity under test; every view is looked up through it, so each lookup reflects the
     * fragment that is shown at that moment.
     */
    private MainActivity main;
    /**
     * The bookings RecyclerView. names(), rows() and card() read only its attached children, so a
     * booking scrolled out of the laid-out area is invisible to them.
     */
    private RecyclerView list;
    /**
     * Kept in the server's yyyy/MM/dd form for seeding; the app shows dates with dashes, which is
     * why the assertions call replace('/', '-').
     */
    private String today, tomorrow;

    @Before
    public void setUp() throws Exception {
        // Static state is reset before the activity starts, since static fields can carry over
        // from an earlier test run in the same process.
        LogoUpdater.firstLaunchUpdateChecking = false;
        // Drops the shared booking list instance so the new activity builds its list from this
        // test's server and not from a list left by an earlier test.
        BookingListInstance.destroyInstance();
        // The tests rely on the server numbering bookings in the order they are added: Amy 1, Bob
        // 2, Cat 3, Dan 4, and a booking created in a test 5.
        server = TestShop.start();
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd");
        Calendar c = Calendar.getInstance();
        today = f.format(c.getTime());
        // Calendar.add rolls over month and year, so on the last day of a month tomorrow falls in
        // the next month, which turnTo handles.
        c.add(Calendar.DATE, 1);
        tomorrow = f.format(c.getTime());
        add(today, "12:00", "Amy Chan", "91234567", 2);
        add(today, "19:00", "Bob Lee", "92345678", 4);
        add(today, "13:00", "Cat Wong", "93456789", 3);
        add(tomorrow, "12:30", "Dan Ho", "94567890", 2);
        // Cat is booking 3 because she is added third; marking her arrived leaves two waiting
        // bookings today, which the default waiting filter shows.
        call("markBookingStatus", new JSONObject().put("id", "3").put("status", "arrived"));
        // A dialer on the device, so the dial action is offered.
        ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Dial");
        // Robolectric's package manager starts with no apps, so resolving ACTION_DIAL fails unless
        // an activity with a matching default-category tel filter is registered.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(dialer);
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(dialer, dial);

        // TestShop.launch returns the activity it starts; the cast assumes it is MainActivity.
        main = (MainActivity) TestShop.launch("u");
        // The booking tab is not shown at launch, so it is opened before the list is looked up;
        // findViewById would return null before that.
        tap(main.findViewById(R.id.fragmentButton_booking));
        list = main.findViewById(R.id.recyclerView_bookings);
        // Waits for the first fetch to reach the list, so every test starts from a filled list and
        // setUp fails at once if the fetch never arrives.
        assertTrue(settle(() -> names().contains("Amy Chan")));
    }

    @After
    public void tearDown() {
        // The server is stopped after each test so the next test's setUp can start and seed its
        // own.
        server.stop();
    }

    @Test
    public void browse() throws Exception {
        // Today: waiting bookings only, under the date and period headers, numbered within the day.
        assertEquals(Arrays.asList(today.replace('/', '-'), "(2)", "Lunch", "1", "12:00", "Amy Chan", "Dinner", "3",
                "19:00", "Bob Lee"), rows());
        MaterialCalendarView calendar = main.findViewById(R.id.calendar);
        CalendarDay next = day(tomorrow);
        turnTo(calendar, next);
        // Tomorrow holds Dan's booking, so its day carries a BookingsSpan while nothing is
        // selected yet.
        assertTrue(spans(calendar, next).contains(BookingsSpan.class));
        // Each visible day must be dark (#212121) if it lies within the calendar's minimum and
        // maximum and in the shown month, otherwise grey (#BDBDBD); color() reads the last colour
        // span.
        for (View v : dayViews(calendar)) {
            CalendarDay d = date(v);
            boolean enabled = d.isInRange(calendar.getMinimumDate(), calendar.getMaximumDate())
                    && d.getMonth() == calendar.getCurrentDate().getMonth();
            assertEquals(d.toString(), Color.parseColor(enabled ? "#212121" : "#BDBDBD"), color(v));
        }

        // Another day: all its bookings, that day selected.
        tap(dayView(calendar, next));
        // Selecting another day shows that day's bookings whatever their status, here only Dan.
        assertTrue(settle(() -> names().equals(Arrays.asList("Dan Ho"))));
        assertTrue(spans(calendar, next).contains(SelectedSpan.class));
        // While the day is selected its SelectedSpan replaces the BookingsSpan.
        assertFalse(spans(calendar, next).contains(BookingsSpan.class));

        // Display all: every day, the range highlighted; the sticky header follows the list.
        tap(main.findViewById(R.id.view_display_all_bookings_touch_layer));
        assertTrue(settle(() -> names().contains("Amy Chan") && names().contains("Cat Wong")));
        // Nine items here: today's date header, Lunch, Amy, Cat, Dinner, Bob, then tomorrow's date
        // header, Lunch, Dan.
        assertEquals(9, list.getAdapter().getItemCount());
        assertTrue(spans(calendar, next).contains(HighlightSpan.class));
        // In display-all mode only the two end days of the calendar's range carry a SelectedSpan;
        // days between them, such as tomorrow, carry a HighlightSpan.
        for (View v : dayViews(calendar))
            assertEquals(date(v).equals(calendar.getMinimumDate()) || date(v).equals(calendar.getMaximumDate()),
                    spans(calendar, date(v)).contains(SelectedSpan.class));
        // Scrolling by the top of Bob's row brings that row to the top of the list, under the
        // sticky header.
        list.scrollBy(0, ((View) card("Bob Lee").getParent()).getTop());
        // Gives the list time to lay out after the scroll before the header is drawn.
        run();
        // The header drawn over the top follows the row beneath it, so it now names today's Dinner
        // period instead of the first header.
        assertEquals(Arrays.asList(today.replace('/', '-'), "(1)", "Dinner"), stickyHeader());

        // The server's update by MQTT; an older list, then a fetch once the connection comes back.
        add(today, "14:00", "Eve Ng", "95678901", 5);
        // Eve was added on the server only; the list learns of her through the pushed update,
        // which adds one Lunch card to today: 9 becomes 10.
        push();
        assertTrue(settle(() -> list.getAdapter().getItemCount() == 10));
        // A reply without today's key pushed afterwards replaces the list, leaving tomorrow's date
        // header, Lunch and Dan: 3 items.
        JSONObject all = call("getBookingList", new JSONObject());
        all.remove(today.replace('/', '-'));
        push(all);
        assertTrue(settle(() -> list.getAdapter().getItemCount() == 3));
        // A connectionStatus event with status true makes the app fetch the list again, restoring
        // the 10 items held by the server.
        EventBus.getDefault().post(new MQTTCentralizedManagementService.MQTTEvent.OutgoingMessage(
                new JSONObject().put("action", "connectionStatus").put("status", true)));
        assertTrue(settle(() -> list.getAdapter().getItemCount() == 10));
    }

    @Test
    public void filterAndSearch() throws Exception {
        BookingsFilterButton waiting = main.findViewById(R.id.filter_waiting);
        BookingsFilterButton all = main.findViewById(R.id.filter_enable_all);
        // Waiting is the only status filter checked when the screen opens.
        assertTrue(waiting.isChecked());
        // Status filters add up: waiting plus arrived shows all three of today's bookings in time
        // order.
        tap(main.findViewById(R.id.filter_arrived));
        assertTrue(settle(() -> names().equals(Arrays.asList("Amy Chan", "Cat Wong", "Bob Lee"))));
        // Unticking waiting leaves arrived alone, so only Cat stays.
        tap(waiting);
        assertTrue(settle(() -> names().equals(Arrays.asList("Cat Wong"))));
        // With modified ticked, no arrived booking matches, since Cat has not been edited; ticking
        // no_modification brings her back.
        tap(main.findViewById(R.id.filter_modified));
        assertTrue(settle(() -> names().isEmpty()));
        tap(main.findViewById(R.id.filter_no_modification));
        assertTrue(settle(() -> names().equals(Arrays.asList("Cat Wong"))));
        // Remote reservation alone matches nothing; local reservation brings Cat back, as she was
        // added through the server's addBooking action.
        tap(main.findViewById(R.id.filter_remote_reservation));
        assertTrue(settle(() -> names().isEmpty()));
        tap(main.findViewById(R.id.filter_local_reservation));
        assertTrue(settle(() -> names().equals(Arrays.asList("Cat Wong"))));
        // Swapping arrived for cancelled, no-show and remote cancellation leaves no match, as no
        // booking of today has those statuses.
        tap(main.findViewById(R.id.filter_arrived));
        tap(main.findViewById(R.id.filter_cancelled));
        tap(main.findViewById(R.id.filter_no_show));
        tap(main.findViewById(R.id.filter_remote_cancellation));
        assertTrue(settle(() -> names().isEmpty()));
        // Enable-all shows all three and unticks the individual filters, as the next two
        // assertions check.
        tap(all);
        assertTrue(settle(() -> names().size() == 3));
        assertTrue(all.isChecked());
        assertFalse(waiting.isChecked() || ((BookingsFilterButton) main.findViewById(R.id.filter_no_show)).isChecked());
        // Ticking a single filter again turns enable-all off and narrows the list to Amy and Bob.
        tap(waiting);
        assertTrue(settle(() -> names().equals(Arrays.asList("Amy Chan", "Bob Lee"))));
        assertFalse(all.isChecked());

        // Search: telephone, name (any case), reference number, a second after the last key.
        EditText search = main.findViewById(R.id.editText_bookings_search_bar);
        // Enable-all is ticked so the searches below run over all three of today's bookings.
        tap(all);
        // The filter tap queued a refresh that filters by the text current when it runs; draining
        // first keeps that refresh from landing after the search text is typed.
        drain();
        // Matches part of Cat's number 93456789 and no other.
        search.setText("9345");
        assertTrue(settle(() -> names().equals(Arrays.asList("Cat Wong"))));
        drain();
        // Lower-case text still finds Bob Lee, so the name match ignores case.
        search.setText("bob");
        assertTrue(settle(() -> names().equals(Arrays.asList("Bob Lee"))));
        drain();
        // Typing r0001 and then r000 within the delay starts only one search, for the last text.
        search.setText("r0001");
        search.setText("r000");
        // After 900 ms of the one-second delay no search has run, so the list still shows the
        // previous result, Bob.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(Arrays.asList("Bob Lee"), names());
        // r000 then matches all three reference numbers; had r0001 run, only Amy would be left.
        assertTrue(settle(() -> names().size() == 3));
        // The search icon clears the text, then (with no text) brings the keyboard to the bar.
        tap(main.findViewById(R.id.imageView_bookings_search_bar_icon));
        assertEquals("", search.getText().toString());
        tap(main.findViewById(R.id.imageView_bookings_search_bar_icon));
        assertTrue(search.hasFocus());
    }

    @Test
    @Config(qualifiers = "+xhdpi")
    public void filterButtonsTakeTheirPaddingAsIsAtAHigherDensity() {
        BookingsFilterButton waiting = main.findViewById(R.id.filter_waiting);
        // At xhdpi the button's padding must equal the dimension as resources convert it, so the
        // density scaling is applied only once.
        assertEquals(main.getResources().getDimensionPixelSize(R.dimen.filter_left_right_padding), waiting.getPaddingLeft());
        assertEquals(main.getResources().getDimensionPixelSize(R.dimen.filter_top_bottom_padding), waiting.getPaddingTop());
    }

    @Test
    public void markBooking() throws Exception {
        // Arrive (the action chosen at start) on a waiting booking of today, confirmed.
        tap(card("Amy Chan"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mark the booking of Amy Chan (91234567) as Arrived?", shadowOf(d).getMessage());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Marking reaches the server, but the list does not change until the next push.
        assertTrue(settle(() -> serverBooking("1").optBoolean("arrived")));
        push();
        // With only the waiting filter on, Amy drops out once she is arrived, leaving Bob.
        assertTrue(settle(() -> names().equals(Arrays.asList("Bob Lee"))));

        // A booking that is not waiting.
        tap(main.findViewById(R.id.filter_arrived));
        assertTrue(settle(() -> names().contains("Cat Wong")));
        tap(card("Cat Wong"));
        assertEquals(str(R.string.message_booking_is_not_waiting_status), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Another day: no-show is refused, cancel is allowed.
        MaterialCalendarView calendar = main.findViewById(R.id.calendar);
        turnTo(calendar, day(tomorrow));
        tap(dayView(calendar, day(tomorrow)));
        assertTrue(settle(() -> names().equals(Arrays.asList("Dan Ho"))));
        // No-show is refused for a booking that is not today, and no request is sent.
        tap(main.findViewById(R.id.action_no_show_button));
        tap(card("Dan Ho"));
        assertEquals(str(R.string.message_booking_is_not_today), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Cancelling is allowed on another day and is confirmed through the same kind of dialog as
        // arriving.
        tap(main.findViewById(R.id.action_cancel_button));
        tap(card("Dan Ho"));
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mark the booking of Dan Ho (94567890) as Cancelled?", shadowOf(d).getMessage());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(settle(() -> serverBooking("4").optBoolean("cancelled")));
        // Only booking 4 was cancelled; Amy's arrival left her cancelled flag unset.
        assertFalse(serverBooking("1").optBoolean("cancelled"));
        // After a mark the action bar is back on arrive.
        assertTrue(settle(this::arriveChosen));
        // The cancel button falls back to the grey #757575 once the mark is done.
        assertEquals(Color.parseColor("#757575"), ((TextView) main.findViewById(R.id.action_cancel_button)).getCurrentTextColor());

        // A mark that does not reach the server is logged on the screen.
        View errors = main.findViewById(R.id.error_bar);
        tap(main.findViewById(R.id.action_cancel_button));
        // The server is stopped after the cancel action is chosen, so the confirmed request fails.
        server.stop();
        tap(card("Dan Ho"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The error bar's texts carry no id, so texts() is asked for View.NO_ID.
        assertTrue(settle(() -> texts(errors, View.NO_ID).contains(str(R.string.error_response_failed))));
    }

    @Test
    public void callResultAndDial() throws Exception {
        // With call chosen, a tap asks whether the call got through; the positive button records
        // callSuccess and the negative one callFail.
        tap(main.findViewById(R.id.action_call_button));
        tap(card("Bob Lee"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.dialog_call_message), shadowOf(d).getMessage());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After each answer the action bar returns to arrive.
        assertTrue(settle(() -> serverBooking("2").optBoolean("callSuccess") && arriveChosen()));
        tap(main.findViewById(R.id.action_call_button));
        tap(card("Amy Chan"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(settle(() -> serverBooking("1").optBoolean("callFail") && arriveChosen()));
        // Both answers, success and failure, give the card a called icon once the list is
        // refreshed by the push.
        push();
        assertTrue(settle(() -> ((ImageView) card("Bob Lee").findViewById(R.id.imageView_booking_called)).getDrawable() != null));
        assertNotNull(((ImageView) card("Amy Chan").findViewById(R.id.imageView_booking_called)).getDrawable());

        tap(main.findViewById(R.id.action_dial_button));
        tap(card("Bob Lee"));
        // The dial intent resolves only because setUp registered an activity for ACTION_DIAL on
        // the tel scheme.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:92345678", dial.getDataString());

        // Calling switched off in the settings: no dial action.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean(str(R.string.pref_enableCalling_key), false).commit();
        // Switching away and back rebuilds the booking fragment, which reads the setting again and
        // leaves out the dial button.
        tap(main.findViewById(R.id.fragmentButton_queueing));
        tap(main.findViewById(R.id.fragmentButton_booking));
        assertNull(main.findViewById(R.id.action_dial_button));
        assertNotNull(main.findViewById(R.id.action_call_button));
    }

    @Test
    public void viewAndEdit() throws Exception {
        View panel = main.findViewById(R.id.viewGroup_booking_detail_panel);
        View buttons = panel.findViewById(R.id.viewGroup_booking_detail_buttons);
        // The panel's right edge while it is hidden, used later to tell that it has slid away
        // again; an open panel sits at left 0.
        int hidden = panel.getRight();
        // A long click opens the panel even while an action is chosen.
        card("Amy Chan").performLongClick();
        assertTrue(settle(() -> panel.getLeft() == 0));
        // The time slot and time spinners share one item id, so fields() returns both 11:00-15:00
        // and 12:00 next to each other.
        assertEquals(Arrays.asList("1", "Ref. no.  R0001", "Amy Chan", "91234567", today.replace('/', '-'), "11:00-15:00",
                "12:00", "2"), fields(panel));
        // Amy was seeded with title ms, memberLevel normal, category 0 and specialRequest 0, shown
        // as Miss, Normal, Dine in and Baby chair.
        assertEquals(Arrays.asList("Miss", "Normal", "Dine in", "Waiting", "Baby chair"), checked(panel));
        assertEquals(View.GONE, buttons.getVisibility());

        // An edit shows the buttons, and undoing it hides them again; Cancel asks, then restores.
        EditText name = panel.findViewById(R.id.editText_booking_detail_contact_name);
        // The buttons follow whether the fields differ from the saved booking, so typing the old
        // name back hides them again.
        name.setText("Amy Chen");
        assertEquals(View.VISIBLE, buttons.getVisibility());
        name.setText("Amy Chan");
        assertEquals(View.GONE, buttons.getVisibility());
        name.setText("Amy Chen");
        // Cancel asks first; the positive answer restores the saved values and hides the buttons.
        panel.findViewById(R.id.viewGroup_booking_detail_cancel_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run();
        assertEquals("Amy Chan", name.getText().toString());
        assertEquals(View.GONE, buttons.getVisibility());

        // Edit name, people, title, special requests, status, member type, date (the picker), time
        // slot and time, then confirm: editBooking and markBookingStatus.
        name.setText("Amy Chen");
        // One plus takes the people count from 2 to 3, which the server later reports as pax 3.
        panel.findViewById(R.id.button_booking_field_input_people_component_plus).performClick();
        ((BookingFieldRadioButton) panel.findViewById(R.id.viewGroup_booking_detail_title_radio_mrs)).toggle();
        // Special request item 2 is added to the Baby chair already chosen, so the server stores
        // 0,2.
        panel.findViewById(R.id.viewGroup_booking_detail_special_request_item_2).performClick();
        ((BookingFieldRadioButton) panel.findViewById(R.id.viewGroup_booking_detail_status_radio_cancelled)).toggle();
        radio(panel, "VIP").toggle();
        panel.findViewById(R.id.textView_booking_detail_date).performClick();
        // The date picker opens in a popup window, so its calendar is found through the latest
        // popup and not through the activity.
        MaterialCalendarView picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.materialCalendarView_booking_detail);
        turnTo(picker, day(tomorrow));
        tap(dayView(picker, day(tomorrow)));
        assertEquals(tomorrow.replace('/', '-'), ((TextView) panel.findViewById(R.id.textView_booking_detail_date)).getText().toString());
        ((Spinner) panel.findViewById(R.id.spinner_booking_detail_time_slots)).setSelection(1);
        run();
        ((Spinner) panel.findViewById(R.id.spinner_booking_detail_times)).setSelection(2);
        run();
        // One confirm sends both the field edit, flagged editted on the server, and the status
        // change to cancelled.
        panel.findViewById(R.id.viewGroup_booking_detail_confirm_button).performClick();
        assertTrue(settle(() -> serverBooking("1").optBoolean("cancelled") && serverBooking("1").optBoolean("editted")));
        JSONObject amy = serverBooking("1");
        assertEquals("Amy Chen", amy.getString("name"));
        assertEquals(3, amy.getInt("pax"));
        assertEquals("mrs", amy.getString("title"));
        assertEquals("0,2", amy.getString("specialRequest"));
        assertEquals("vip", amy.getString("memberLevel"));
        assertEquals(tomorrow.replace('/', '-') + " 16:00:00", amy.getString("bookingDate"));
        // Once the save is answered the buttons hide, as the fields now match the saved booking.
        assertTrue(settle(() -> buttons.getVisibility() == View.GONE));

        // A save that does not reach the server says so and keeps the edit; closing then asks first.
        name.setText("Amy X");
        // With the server stopped the save fails; the dialog says so and the edit stays, so the
        // buttons remain visible.
        server.stop();
        panel.findViewById(R.id.viewGroup_booking_detail_confirm_button).performClick();
        assertTrue(settle(() -> str(R.string.error_booking_request_fail).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(View.VISIBLE, buttons.getVisibility());
        // Closing with unsaved changes asks first: the negative answer keeps the panel open at
        // left 0, the positive one slides it back out.
        panel.findViewById(R.id.view_booking_detail_close_button_touch_layer).performClick();
        latestDialog(R.string.message_protect_unsaved_booking_changes).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        run();
        assertEquals(0, panel.getLeft());
        panel.findViewById(R.id.view_booking_detail_close_button_touch_layer).performClick();
        latestDialog(R.string.message_protect_unsaved_booking_changes).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(settle(() -> panel.getRight() == hidden));

        // With no action chosen (as after the display-all switch) a tap opens the panel; another
        // day offers only waiting and cancelled.
        tap(main.findViewById(R.id.view_display_all_bookings_touch_layer));
        // the list is filled off the main thread before the refresh that its filter change starts scrolls to the top:
        // the progress bar goes only after that
        assertTrue(settle(() -> list.getAdapter().getItemCount() >= 9
                && main.findViewById(R.id.progressBar_bookings_blocked_view).getVisibility() == View.GONE));
        // Dan's card is at the end of the nine items and card() sees only attached rows, so the
        // list is scrolled to the last one first.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        assertTrue(settle(() -> names().contains("Dan Ho")));
        tap(card("Dan Ho"));
        assertTrue(settle(() -> panel.getLeft() == 0));
        assertEquals("Dan Ho", name.getText().toString());
        // Dan's booking is tomorrow, so the status group offers only Waiting and Cancelled.
        assertEquals(Arrays.asList("Waiting", "Cancelled"), texts(panel.findViewById(R.id.viewGroup_booking_detail_status_radio_group),
                R.id.textView_booking_field_radio_button_name));
    }

    @Test
    public void anEditMadeWhileASaveIsOnItsWayStaysUnsaved() throws Exception {
        View panel = main.findViewById(R.id.viewGroup_booking_detail_panel);
        card("Amy Chan").performLongClick();
        assertTrue(settle(() -> panel.getLeft() == 0));
        ((EditText) panel.findViewById(R.id.editText_booking_detail_contact_name)).setText("Amy Chen");
        // The people count is changed after confirm but before the save's reply is handled.
        panel.findViewById(R.id.viewGroup_booking_detail_confirm_button).performClick();
        panel.findViewById(R.id.button_booking_field_input_people_component_plus).performClick();
        // the save's reply is handled when the progress bar goes
        assertTrue(settle(() -> "Amy Chen".equals(serverBooking("1").optString("name"))
                && main.findViewById(R.id.progressBar_bookings_blocked_view).getVisibility() == View.GONE));
        // The server got the name but not the later people change.
        assertEquals(2, serverBooking("1").getInt("pax"));
        // The reply does not clear the later edit: the buttons stay visible for it.
        assertEquals(View.VISIBLE, panel.findViewById(R.id.viewGroup_booking_detail_buttons).getVisibility());
    }

    @Test
    public void create() throws Exception {
        View panel = main.findViewById(R.id.viewGroup_booking_detail_panel);
        int hidden = panel.getRight();
        // The reservation button opens an empty panel for a new booking, dated today.
        tap(main.findViewById(R.id.button_reservation));
        assertTrue(settle(() -> panel.getLeft() == 0));
        List<String> fields = fields(panel);
        assertEquals(Arrays.asList("", "", today.replace('/', '-')), fields.subList(0, 3));
        // A new booking starts with 0 people, which is why fill() taps plus twice.
        assertEquals("0", fields.get(fields.size() - 1));
        // A booking that does not exist yet has no status to choose.
        assertEquals(View.GONE, panel.findViewById(R.id.viewGroup_booking_detail_status_radio_group).getVisibility());

        // Confirm checks the name, the telephone against the config's pattern and the people.
        EditText tel = panel.findViewById(R.id.editText_booking_detail_contact_phone_number);
        tel.setText("123");
        panel.findViewById(R.id.viewGroup_booking_detail_confirm_button).performClick();
        // All failed checks are reported together, one per line: empty name, a telephone that
        // fails the pattern, and zero people.
        assertEquals(str(R.string.validation_name_empty) + "\n" + str(R.string.validation_incorrect_tel_no) + "\n"
                + str(R.string.validation_incorrect_num_of_ppl), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        tel.setText("");
        panel.findViewById(R.id.viewGroup_booking_detail_confirm_button).performClick();
        // An empty telephone gives its own message in place of the pattern message.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(str(R.string.validation_tel_empty)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Neither failed confirm sent anything: the server still holds the four seeded bookings.
        assertEquals(4, serverBookings().length());

        fill(panel, "Gus Tam", "97890123");
        ((Spinner) panel.findViewById(R.id.spinner_booking_detail_time_slots)).setSelection(0);
        run();
        // Take away is stored as category 1, next to Dine in as 0.
        radio(panel, "Take away").toggle();
        panel.findViewById(R.id.viewGroup_booking_detail_confirm_button).performClick();
        // The new booking gets id 5 and the panel slides away once the server answers.
        assertTrue(settle(() -> serverBooking("5") != null && panel.getRight() == hidden));
        JSONObject gus = serverBooking("5");
        assertEquals("Gus Tam", gus.getString("name"));
        assertEquals("97890123", gus.getString("tel"));
        assertEquals(2, gus.getInt("pax"));
        assertEquals("1", gus.getString("category"));
        assertEquals(today.replace('/', '-') + " 11:00:00", gus.getString("bookingDate"));
        // The list shows Gus only after a push brings the server's list.
        push();
        assertTrue(settle(() -> names().contains("Gus Tam")));

        // A booking that does not reach the server: the panel stays and says so.
        tap(main.findViewById(R.id.button_reservation));
        assertTrue(settle(() -> panel.getLeft() == 0));
        fill(panel, "Hal Yip", "98901234");
        server.stop();
        panel.findViewById(R.id.viewGroup_booking_detail_confirm_button).performClick();
        assertTrue(settle(() -> str(R.string.error_new_booking_request_fail).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        // A failed new booking keeps the panel open, with its fields still filled.
        assertEquals(0, panel.getLeft());
    }

    /**
     * Fills a new booking's name and telephone and taps plus twice, taking people from 0 to 2.
     */
    private static void fill(View panel, String name, String tel) {
        ((EditText) panel.findViewById(R.id.editText_booking_detail_contact_name)).setText(name);
        ((EditText) panel.findViewById(R.id.editText_booking_detail_contact_phone_number)).setText(tel);
        panel.findViewById(R.id.button_booking_field_input_people_component_plus).performClick();
        panel.findViewById(R.id.button_booking_field_input_people_component_plus).performClick();
    }

    /** The panel's radio button with the given label. */
    private static BookingFieldRadioButton radio(View panel, String label) {
        List<View> all = new ArrayList<>();
        shown(panel, all);
        for (View v : all)
            if (v instanceof BookingFieldRadioButton && ((BookingFieldRadioButton) v).getText().equals(label))
                return (BookingFieldRadioButton) v;
        throw new AssertionError("no " + label);
    }

    // ---------------------------------------------------------------- helpers

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Checks the message first so that a different dialog fails the test before one of its buttons
     * is pressed.
     */
    private static AlertDialog latestDialog(int message) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(message), shadowOf(d).getMessage());
        return d;
    }

    /**
     * Parses yyyy/MM/dd and subtracts one from the month, since this CalendarDay.from overload
     * takes months from 0: 03 becomes 2.
     */
    private static CalendarDay day(String yyyyMMdd) {
        String[] p = yyyyMMdd.split("/");
        return CalendarDay.from(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
    }

    /** The calendar's day views on the month page that is shown. */
    private static List<View> dayViews(MaterialCalendarView calendar) {
        List<View> all = new ArrayList<>(), days = new ArrayList<>();
        views(calendar, all);
        for (View v : all)
            if (v.getClass().getSimpleName().equals("DayView") && v.isShown())
                days.add(v);
        return days;
    }

    /**
     * Reads the day through the view's public getDate by reflection; any reflection failure fails
     * the test.
     */
    private static CalendarDay date(View dayView) {
        try {
            Method m = dayView.getClass().getMethod("getDate");
            m.setAccessible(true);
            return (CalendarDay) m.invoke(dayView);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Turns the calendar to the day's month (tomorrow may be in the next one). */
    private static void turnTo(MaterialCalendarView calendar, CalendarDay day) {
        if (day.getMonth() != calendar.getCurrentDate().getMonth())
            calendar.goToNext();
        TestShop.waitFor(() -> true, 0);
    }

    /**
     * Fails the test when the day is not among the shown day views, for example when its month is
     * not turned to.
     */
    private static View dayView(MaterialCalendarView calendar, CalendarDay day) {
        for (View v : dayViews(calendar))
            if (day.equals(date(v)))
                return v;
        throw new AssertionError("no " + day + " shown");
    }

    /** The kinds of span that the decorators put on the day. */
    private static List<Class<?>> spans(MaterialCalendarView calendar, CalendarDay day) {
        List<Class<?>> out = new ArrayList<>();
        CharSequence t = ((TextView) dayView(calendar, day)).getText();
        if (t instanceof Spanned)
            for (Object o : ((Spanned) t).getSpans(0, t.length(), Object.class))
                out.add(o.getClass());
        return out;
    }

    /** The colour that the decorators give the day's number (the last one set wins). */
    private static int color(View dayView) {
        CharSequence t = ((TextView) dayView).getText();
        ForegroundColorSpan[] s = ((Spanned) t).getSpans(0, t.length(), ForegroundColorSpan.class);
        return s[s.length - 1].getForegroundColor();
    }

    /**
     * Collects the view and all descendants depth first, hidden ones included.
     */
    private static void views(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                views(((ViewGroup) v).getChildAt(i), out);
    }

    /** The views that the root shows (itself, its visible children, theirs...). */
    private static void shown(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                shown(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Results follow the depth-first order of the shown views, not the order of the ids given;
     * View.NO_ID picks text views that have no id.
     */
    private static List<String> texts(View root, int... ids) {
        List<View> all = new ArrayList<>();
        shown(root, all);
        List<String> out = new ArrayList<>();
        for (View v : all)
            for (int id : ids)
                if (v.getId() == id && v instanceof TextView)
                    out.add(((TextView) v).getText().toString());
        return out;
    }

    /** The list's rows as shown: headers (date, count, period) and cards (index, time, name). */
    private List<String> rows() {
        return texts(list, R.id.textView_bookings_date_header_date, R.id.textView_bookings_date_header_number_of_people,
                R.id.textView_bookings_period_header_period, R.id.textView_booking_index_tag, R.id.textView_booking_time,
                R.id.textView_booking_contact_name);
    }

    private List<String> names() {
        return texts(list, R.id.textView_booking_contact_name);
    }

    /** The texts of the header that the list draws over its top. */
    private List<String> stickyHeader() throws Exception {
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        Field f = list.getItemDecorationAt(0).getClass().getDeclaredField("headerView");
        f.setAccessible(true);
        return texts((View) f.get(list.getItemDecorationAt(0)), R.id.textView_bookings_sticky_date_header_date,
                R.id.textView_bookings_sticky_date_header_number_of_people, R.id.textView_bookings_sticky_date_header_period);
    }

    /** The detail panel's text fields as shown. */
    private static List<String> fields(View panel) {
        return texts(panel, R.id.textView_booking_detail_index_tag, R.id.textView_booking_detail_reference_number,
                R.id.editText_booking_detail_contact_name, R.id.editText_booking_detail_contact_phone_number,
                R.id.textView_booking_detail_date, R.id.textView_booking_detail_time_slot_spinner_item,
                R.id.editText_booking_field_number_of_people_value);
    }

    /** The labels of the panel's checked radio buttons and special requests. */
    private static List<String> checked(View panel) {
        List<View> all = new ArrayList<>();
        shown(panel, all);
        List<String> out = new ArrayList<>();
        for (View v : all)
            if (v instanceof Checkable && ((Checkable) v).isChecked())
                out.add(texts(v, R.id.textView_booking_field_radio_button_name, R.id.textView_booking_field_special_request_name).get(0));
        return out;
    }

    /** Whether the action bar shows arrive as the chosen action (in the main font colour). */
    private boolean arriveChosen() {
        return ((TextView) main.findViewById(R.id.action_arrive_button)).getCurrentTextColor() == Color.parseColor("#212121");
    }

    /** The card in the list that shows the given name. */
    private View card(String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView n = row.findViewById(R.id.textView_booking_contact_name);
            if (n != null && n.getText().toString().equals(name))
                return row.findViewById(R.id.view_booking_card_view);
        }
        throw new AssertionError("no card for " + name + " in " + names());
    }

    /**
     * Every seeded booking has title ms, special request 0, category 0 and normal member level,
     * which the detail panel shows as Miss, Baby chair, Dine in and Normal.
     */
    private void add(String day, String time, String name, String tel, int pax) throws Exception {
        call("addBooking", new JSONObject().put("name", name).put("title", "ms").put("tel", tel).put("pax", pax)
                .put("bookingDate", day + " " + time + ":00").put("specialRequest", "0").put("category", "0")
                .put("memberLevel", "normal"));
    }

    /** The server's bookings, all days. */
    private JSONArray serverBookings() throws Exception {
        JSONArray out = new JSONArray();
        JSONObject all = call("getBookingList", new JSONObject());
        for (Iterator<String> days = all.keys(); days.hasNext(); ) {
            JSONArray a = all.getJSONArray(days.next());
            for (int i = 0; i < a.length(); i++)
                out.put(a.getJSONObject(i));
        }
        return out;
    }

    /** The server's booking with the given id, or null. */
    private JSONObject serverBooking(String id) {
        try {
            JSONArray a = serverBookings();
            for (int i = 0; i < a.length(); i++)
                if (a.getJSONObject(i).getString("id").equals(id))
                    return a.getJSONObject(i);
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The server's update as MQTT brings it: the incoming-message event that MQTTManager takes. */
    private void push() throws Exception {
        push(call("getBookingList", new JSONObject()));
    }

    /**
     * The booking list is sent as a string inside the booking field, next to the getBookingList
     * action.
     */
    private static void push(JSONObject bookings) throws Exception {
        EventBus.getDefault().post(new MQTTCentralizedManagementService.MQTTEvent.OutgoingMessage(
                new JSONObject().put("action", "getBookingList").put("booking", bookings.toString())));
    }

    /** One action on the server stand-in, sent as the app sends it; its reply. */
    private JSONObject call(String action, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.getHttpPort()
                + "/service.ashx?action=" + action).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; )
                buf.write(b);
            return new JSONObject(buf.toString("UTF-8"));
        }
    }

    /**
     * Runs the app's threads, moving its clock on (the list refreshes 400 ms after a change, the
     * search a second after the last key) and collecting garbage as a device would (the app holds
     * some listeners only weakly), until the condition holds: for 15 s of the app's clock, however
     * long each collection takes, and at least 15 s of real time for its server calls.
     */
    private static boolean settle(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        for (int step = 0; step < 150 || System.currentTimeMillis() < end; step++) {
            System.gc();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Returns as soon as the condition holds; false on timeout or interruption, which
            // callers turn into a failure with assertTrue.
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Runs the app's threads until no search or list refresh that earlier steps queued is left, the
     * one in hand included: a refresh filters by the text at the time it runs.
     */
    private void drain() throws Exception {
        Object booking = main.getSupportFragmentManager().findFragmentById(R.id.main_ui);
        Field search = FragmentBooking.class.getDeclaredField("searchBookingsHandler");
        Field background = FragmentBooking.class.getDeclaredField("backgroundHandler");
        search.setAccessible(true);
        background.setAccessible(true);
        Handler searches = (Handler) search.get(booking), refreshes = (Handler) background.get(booking);
        assertTrue(settle(() -> !searches.hasMessagesOrCallbacks() && !refreshes.hasMessagesOrCallbacks()));
        // Posting an empty task to the refresh handler and blocking on it returns only after any
        // refresh already running there has finished, since its looper handles tasks in order.
        refreshes.runWithScissors(() -> { }, 5000);
    }

    /** Runs the app's threads for two seconds of its clock. */
    private static void run() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Sends a down and an up at (1, 1) with the same timestamp, so the view sees a click without
     * movement, then calls TestShop.waitFor with a condition that is already true.
     */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        TestShop.waitFor(() -> true, 0);
    }
}
