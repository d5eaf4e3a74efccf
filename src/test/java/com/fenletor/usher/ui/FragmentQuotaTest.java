/*
 * Runs FragmentQuota under Robolectric against a ShopServer from TestShop, with tomorrow's custom
 * lunch quotas and dinner full mark posted over HTTP before MainActivity is launched and its
 * booking settings button tapped. setUp waits for the fragment, for today's lunch rows from the
 * config defaults, and for the fetched quota list to mark tomorrow's dinner full. Tests act on the
 * calendar, the period list and the plus, minus, save and full buttons, then check the rows,
 * button colours and the server's booking settings list read through post. Only the full-book test
 * starts the MQTT services; tearDown destroys whatever was started, stops the server and drops the
 * QuotaListInstance singleton.
 */
package com.fenletor.usher.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenletor.common.mqtt.MQTTCentralizedManagementService;
import com.fenletor.usher.R;
import com.fenletor.usher.TestShop;
import com.fenletor.usher.common.LogoUpdater;
import com.fenletor.usher.common.QueueCustomization;
import com.fenletor.usher.quota.QuotaListInstance;
import com.fenletor.usher.ui.calendar.QuotaSpan;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.eclipse.paho.android.service.MqttService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;

import shopserver.ShopServer;

/**
 * The quota screen (FragmentQuota) against the server stand-in. Tomorrow holds custom lunch quotas 0 and 99 and a
 * fully booked dinner on the server before the screen opens; today is on the config's defaults (lunch 4 and 2, dinner
 * 6 and 3).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class FragmentQuotaTest {
    /**
     * Fixed when the test instance is built; tomorrow is derived in setUp.
     */
    private final CalendarDay today = CalendarDay.today();
    /**
     * Calendar.add rolls the month and year over, so tomorrow is right on a month's last day.
     */
    private CalendarDay tomorrow;
    private ShopServer server;
    private View screen;
    /**
     * Both controllers stay null unless connectMqtt ran, which tearDown checks.
     */
    private ServiceController<MqttService> paho;
    private ServiceController<MQTTCentralizedManagementService> mqtt;

    @Before
    public void setUp() throws Exception {
        LogoUpdater.firstLaunchUpdateChecking = false;
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow = CalendarDay.from(c);
        server = TestShop.start();
        // The body uses single quotes and bare keys, which org.json accepts; post re-serializes it
        // to strict JSON before sending.
        post("addBookingQuota", "{date:'" + key(tomorrow) + "',settings:[{label:'2-seat table',period:'L',unit:'table',quota:0,min:1,max:2},"
                + "{label:'4-seat table',period:'L',unit:'table',quota:99,min:3,max:4}]}");
        // Period D is dinner and L is lunch, as the period list on screen orders them.
        post("markFullBook", "{date:'" + key(tomorrow) + "',period:'D',full:true}");
        MainActivity main = (MainActivity) TestShop.launch("u");
        // The button gets a raw touch down and up rather than performClick.
        tap(main.findViewById(R.id.fragmentButton_booking_settings));
        assertTrue(TestShop.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_ui) instanceof FragmentQuota, 10000));
        screen = main.getSupportFragmentManager().findFragmentById(R.id.main_ui).getView();
        // Today has no custom entries, so lunch shows the defaults 4 and 2.
        assertTrue(TestShop.waitFor(() -> rows().equals("2-seat table 4, 4-seat table 2"), 10000));
        // the defaults show before the screen's fetch replies: only its reply knows tomorrow's dinner as fully booked
        assertTrue(TestShop.waitFor(() -> QuotaListInstance.getInstance().isFullBook(tomorrow, "D"), 10000));
    }

    @After
    public void tearDown() {
        if (mqtt != null)
            mqtt.destroy();
        if (paho != null)
            paho.destroy();
        server.stop();
        // The singleton keeps the fetched quotas, so it is destroyed to give the next test a fresh
        // one.
        QuotaListInstance.destroyInstance();
    }

    @Test
    public void viewListsTheDefaultsOrTheDaysCustomQuotasAndMarksTheCalendar() throws Exception {
        // Today carries no quota spans; quotaSpans gives -1 when the day view is missing or
        // unstyled, so 0 means decorated with none.
        assertEquals(0, quotaSpans(today));
        // Index 1 is dinner, whose defaults are 6 and 3.
        period(1);
        assertTrue(TestShop.waitFor(() -> rows().equals("2-seat table 6, 4-seat table 3"), 5000));
        assertFalse(full());
        // Tomorrow's dinner is fully booked but still lists the default quantities; the full
        // button turns to the selected colour.
        pick(tomorrow);
        assertEquals("lunch quotas and dinner fully booked", 2, quotaSpans(tomorrow));
        assertTrue(TestShop.waitFor(this::full, 5000));
        assertEquals("2-seat table 6, 4-seat table 3", rows());
        period(0);
        assertTrue(TestShop.waitFor(() -> rows().equals("2-seat table 0, 4-seat table 99"), 5000));
        assertFalse(full());
    }

    @Test
    public void saveAddsTheQuotasOfADefaultDayAndEditsThoseOfACustomDay() throws Exception {
        // Save stays disabled until a quantity differs from what is stored.
        assertFalse(save().isEnabled());
        // Raises today's 2-seat lunch quota from 4 to 5.
        row(0, R.id.quota_increment_button).performClick();
        assertTrue(TestShop.waitFor(() -> rows().equals("2-seat table 5, 4-seat table 2") && save().isEnabled(), 5000));
        save().performClick();
        assertTrue(TestShop.waitFor(() -> serverQuotas(today, false).size() == 2 && !save().isEnabled(), 10000));
        // A default day has no entries, so save creates both rows, with unit, min and max taken
        // from the defaults.
        assertEquals("[L 2-seat table table 5 1 2, L 4-seat table table 2 3 4]", serverQuotas(today, false).toString());

        // The entry ids before the edit, compared afterwards to show the save changed tomorrow's
        // entries rather than adding new ones.
        List<String> ids = serverQuotas(tomorrow, true);
        pick(tomorrow);
        assertTrue(TestShop.waitFor(() -> rows().equals("2-seat table 0, 4-seat table 99"), 5000));
        row(0, R.id.quota_increment_button).performClick();
        assertTrue(TestShop.waitFor(save()::isEnabled, 5000));
        save().performClick();
        assertTrue(TestShop.waitFor(() -> serverQuotas(tomorrow, false).toString().equals("[L 2-seat table table 1 1 2, L 4-seat table table 99 3 4]")
                && !save().isEnabled(), 10000));
        assertEquals("edited in place", ids, serverQuotas(tomorrow, true));
    }

    @Test
    public void plusAndMinusStopAtTheLimits() throws Exception {
        pick(tomorrow);
        assertTrue(TestShop.waitFor(() -> rows().equals("2-seat table 0, 4-seat table 99"), 5000));
        // Tomorrow's 2-seat quota is 0 and its 4-seat quota 99, so these rows hide minus and plus:
        // 0 and 99 are the bounds.
        assertEquals(View.INVISIBLE, row(0, R.id.quota_decrement_button).getVisibility());
        assertEquals(View.VISIBLE, row(0, R.id.quota_increment_button).getVisibility());
        assertEquals(View.VISIBLE, row(1, R.id.quota_decrement_button).getVisibility());
        assertEquals(View.INVISIBLE, row(1, R.id.quota_increment_button).getVisibility());
        // 99 minus 1 gives 98, which brings plus back and enables save.
        row(1, R.id.quota_decrement_button).performClick();
        assertTrue(TestShop.waitFor(() -> rows().equals("2-seat table 0, 4-seat table 98"), 5000));
        assertEquals(View.VISIBLE, row(1, R.id.quota_increment_button).getVisibility());
        assertTrue(save().isEnabled());
        row(1, R.id.quota_increment_button).performClick();
        assertTrue(TestShop.waitFor(() -> rows().equals("2-seat table 0, 4-seat table 99"), 5000));
        // Back at 99 the row matches the stored value, so save turns off again.
        assertFalse("back at the saved value", save().isEnabled());
    }

    @Test
    public void leavingADayWithUnsavedChangesAsksFirstAndAFailedSaveShowsTheError() throws Exception {
        row(0, R.id.quota_increment_button).performClick();
        assertTrue(TestShop.waitFor(save()::isEnabled, 5000));
        pick(tomorrow);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getContext().getString(R.string.quota_unsaved_changes), shadowOf(ask).getMessage().toString());
        // Back is no answer: it would leave the calendar on tomorrow and the list on today
        ask.onBackPressed();
        assertTrue(ask.isShowing());
        // The negative answer keeps today selected with the unsaved 5 still in place.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // A condition that never holds, used to pass 300 ms of time.
        TestShop.waitFor(() -> false, 300);
        assertEquals(today, calendar().getSelectedDate());
        assertEquals("2-seat table 5, 4-seat table 2", rows());
        assertTrue(save().isEnabled());

        pick(tomorrow);
        // The positive answer drops the unsaved change and loads tomorrow's stored quotas.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestShop.waitFor(() -> rows().equals("2-seat table 0, 4-seat table 99") && !save().isEnabled(), 5000));

        row(0, R.id.quota_increment_button).performClick();
        assertTrue(TestShop.waitFor(save()::isEnabled, 5000));
        // With the server down, the save request fails and the screen shows the general failure
        // message; the wait allows up to 15 s for the request to give up.
        server.stop();
        save().performClick();
        String failure = screen.getContext().getString(R.string.error_quota_general_failure);
        assertTrue(TestShop.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && failure.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 15000));
    }

    @Test
    public void fullyBookedTogglesThePeriodOnTheServerAndTheButtonFollowsItsPush() throws Exception {
        // Connected first, since the full button follows the server's push and not the request's
        // reply.
        connectMqtt();
        Button fullButton = screen.findViewById(R.id.quota_full_button);
        assertFalse(full());
        fullButton.performClick();
        assertTrue(TestShop.waitFor(this::full, 10000));
        assertTrue(serverFull(today, "L"));
        fullButton.performClick();
        assertTrue(TestShop.waitFor(() -> !full(), 10000));
        assertFalse(serverFull(today, "L"));
        // Once cleared, the button is back on the customization's default background.
        assertEquals(Color.parseColor(QueueCustomization.getInstance().getButtonsDefaultBG()), ((ColorDrawable) fullButton.getBackground()).getColor());
    }

    @Test
    public void anEmptyQuotaReplyClearsTheFullyBookedMark() throws Exception {
        // Dinner, then tomorrow, whose dinner is marked full.
        period(1);
        pick(tomorrow);
        assertTrue(TestShop.waitFor(this::full, 5000));
        // the server's reply once no day holds quotas or full-book marks
        QuotaListInstance.getInstance().setCustomQuotaList(new JSONObject());
        assertTrue(TestShop.waitFor(() -> !full(), 5000));
    }

    // ---------------------------------------------------------------- the screen

    private MaterialCalendarView calendar() {
        return screen.findViewById(R.id.calendar);
    }

    private Button save() {
        return screen.findViewById(R.id.quota_save_button);
    }

    /** The full button shows the selected colours. */
    private boolean full() {
        // Compared with the customization's selected background colour; any other colour counts as
        // not full.
        return ((ColorDrawable) screen.findViewById(R.id.quota_full_button).getBackground()).getColor()
                == Color.parseColor(QueueCustomization.getInstance().getButtonSelectedBG());
    }

    /** "label quantity" of each quota row, joined with ", ". */
    private String rows() {
        // Only laid-out children are read, so rows lists the visible quota rows.
        List<String> rows = new ArrayList<>();
        ListView list = screen.findViewById(R.id.quota_quota_listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.quota_label)).getText() + " " + ((TextView) row.findViewById(R.id.quota_quantity_textview)).getText());
        }
        return String.join(", ", rows);
    }

    private View row(int index, int id) {
        return ((ListView) screen.findViewById(R.id.quota_quota_listview)).getChildAt(index).findViewById(id);
    }

    private void period(int index) {
        ((ListView) screen.findViewById(R.id.quota_period_listview)).getChildAt(index).performClick();
    }

    /** Taps the day in the calendar, paging to its month first. */
    private void pick(CalendarDay day) throws Exception {
        // The calendar is paged only when the month differs; the day view must exist before it can
        // be tapped.
        if (calendar().getCurrentDate().getMonth() != day.getMonth())
            calendar().setCurrentDate(day);
        TestShop.waitFor(() -> dayView(day) != null, 5000);
        dayView(day).performClick();
        // A 300 ms pause lets the fragment load the day's list.
        TestShop.waitFor(() -> false, 300);
    }

    /** The number of QuotaSpans that the decorators put on the day. */
    private int quotaSpans(CalendarDay day) {
        View v = dayView(day);
        // -1 when the day is not shown or its text carries no spans; otherwise the count of
        // QuotaSpan objects over the whole text.
        return v == null || !(((TextView) v).getText() instanceof Spanned) ? -1
                : ((Spanned) ((TextView) v).getText()).getSpans(0, ((TextView) v).getText().length(), QuotaSpan.class).length;
    }

    private View dayView(CalendarDay day) {
        return find(calendar(), day);
    }

    private static View find(View v, CalendarDay day) {
        // DayView is matched by simple class name and its date read through reflection; only
        // visible day views count, so hidden ones with the same date are passed over.
        if (v.getClass().getSimpleName().equals("DayView") && v.getVisibility() == View.VISIBLE) {
            try {
                java.lang.reflect.Method getDate = v.getClass().getMethod("getDate");
                getDate.setAccessible(true);
                return day.equals(getDate.invoke(v)) ? v : null;
            } catch (ReflectiveOperationException e) {
                // A missing or failing getDate fails the test instead of reading as not found.
                throw new AssertionError(e);
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), day);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static void tap(View v) {
        // Down and up at the same instant, at (1, 1) in the view's own coordinates.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Runs the MQTT service that LaunchActivity started and waits until the server's quota pushes reach the app. */
    private void connectMqtt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The Paho service is created and bound to the app by hand, so the app's MQTT service can
        // reach its binder.
        paho = Robolectric.buildService(MqttService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), paho.get().onBind(new Intent()));
        mqtt = TestShop.runMqttService();
        Calendar c = Calendar.getInstance();
        // A day 60 days ahead is used as a probe, kept clear of today and tomorrow.
        c.add(Calendar.DAY_OF_MONTH, 60);
        CalendarDay probe = CalendarDay.from(c);
        // The mark is posted again every 500 ms, up to 40 times, until the app's quota list shows
        // it; this covers pushes sent before the app had subscribed.
        for (int i = 0; i < 40 && !QuotaListInstance.getInstance().isFullBook(probe, "L"); i++) {
            post("markFullBook", "{date:'" + key(probe) + "',period:'L',full:true}");
            TestShop.waitFor(() -> QuotaListInstance.getInstance().isFullBook(probe, "L"), 500);
        }
        assertTrue("no quota push reached the app", QuotaListInstance.getInstance().isFullBook(probe, "L"));
    }

    // ---------------------------------------------------------------- the server

    private static String key(CalendarDay day) {
        // The zero-based month becomes 01 to 12, zero-padded, giving the yyyy-MM-dd keys the
        // server uses.
        return String.format("%04d-%02d-%02d", day.getYear(), day.getMonth() + 1, day.getDay());
    }

    private JSONObject post(String action, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.getHttpPort() + "/service.ashx?action=" + action).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(new JSONObject(json).toString().getBytes(StandardCharsets.UTF_8));
        }
        // A reply other than 200 fails the test, with the action as the message.
        assertEquals(action, 200, c.getResponseCode());
        // The \A delimiter makes Scanner return the whole body in one token; an empty body reads
        // as {}.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(s.hasNext() ? s.next() : "{}");
        }
    }

    /** The server's quotas (not full-book entries) of the day: their ids, or "period label unit quota min max". */
    private List<String> serverQuotas(CalendarDay day, boolean ids) {
        try {
            // The list maps date keys to that day's entries; a day with none has no key, so the
            // loop yields an empty list.
            JSONArray all = post("getBookingSettingsList", "{}").optJSONArray(key(day));
            List<String> quotas = new ArrayList<>();
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject q = all.getJSONObject(i);
                // Entries with a full field are full-book marks, not quotas, and are skipped.
                if (!q.has("full"))
                    quotas.add(ids ? q.getString("id") : q.getString("period") + " " + q.getString("label") + " " + q.getString("unit")
                            + " " + q.getInt("quota") + " " + q.getInt("min") + " " + q.getInt("max"));
            }
            return quotas;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private boolean serverFull(CalendarDay day, String period) throws Exception {
        JSONArray all = post("getBookingSettingsList", "{}").optJSONArray(key(day));
        // True only when an entry for that period is marked full; a missing day gives false.
        for (int i = 0; all != null && i < all.length(); i++)
            if (all.getJSONObject(i).optBoolean("full") && all.getJSONObject(i).getString("period").equals(period))
                return true;
        return false;
    }
}
