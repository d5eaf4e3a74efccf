/*
 * Robolectric tests that drive the usher app's screens against a ShopServer, which setUp starts
 * through TestShop.start and tearDown stops. Static helpers send HTTP actions to that server, post
 * broker-shaped messages on the default EventBus, tap views, fill the password dialog and read the
 * next activity a screen started. Most helpers end with a TestShop.waitFor call whose condition
 * already holds; the asserts after them expect posted work to be done by then. Tests that change
 * process-wide state (default time zone, printer discovery lists, LogoUpdater fields, server
 * config) reset it in finally blocks, at their start, or by replacing the server field.
 */
package com.fenletor.usher.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.epson.epos2.discovery.DeviceInfo;
import com.epson.epos2.discovery.Discovery;
import com.fenletor.common.mqtt.MQTTCentralizedManagementService;
import com.fenletor.common.network.NetworkHelper;
import com.fenletor.common.ui.AboutInfo;
import com.fenletor.usher.R;
import com.fenletor.usher.TestShop;
import com.fenletor.usher.common.ConfigManager;
import com.fenletor.usher.common.LogoUpdater;
import com.fenletor.usher.common.OfflineWebview;
import com.fenletor.usher.queue.QueueListInstance;
import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.stream.Stream;

import shopserver.ShopServer;

/** The usher main screen and the system screens around it, each job run from its start against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Replaced by restartServerWith, so tearDown stops whichever server instance is current at the
     * end of the test.
     */
    private ShopServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // With this flag on, the logo test shows that a launch can download logos and restart
        // MainActivity. Every other test would see that extra started activity in next().
        LogoUpdater.firstLaunchUpdateChecking = false;
        server = TestShop.start();
    }

    @After
    public void tearDown() {
        // The running flag lives on a companion object for the whole process.
        // systemTrayPopupShowsTheDetailsAndClosesOnATapOutside sets it to true, so it is cleared
        // here before the next test.
        MQTTCentralizedManagementService.Companion.setServiceRunning(false);
        server.stop();
    }

    /** Calls an action on the server stand-in, as the shop's other devices would. */
    static String call(ShopServer server, String action, String params) throws Exception {
        // The params text is appended to the URL as it is, so it must start with "&", as in
        // "&status=1". Try-with-resources closes the stream even when reading fails.
        try (InputStream in = new URL("http://localhost:" + server.getHttpPort() + "/service.ashx?action=" + action + params).openStream()) {
            // The "\A" delimiter makes the whole body one token. An empty body makes next() throw
            // NoSuchElementException.
            return new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Delivers a message the way the broker does, through MQTTManager. */
    static void mqtt(String json) throws Exception {
        // The JSON is parsed before anything is posted, so malformed text throws JSONException and
        // no event is sent.
        EventBus.getDefault().post(new MQTTCentralizedManagementService.MQTTEvent.OutgoingMessage(new JSONObject(json)));
        TestShop.waitFor(() -> true, 0);
    }

    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // Down and up share one timestamp and the point (1,1), so the view receives a press and
        // release with no delay. That reads as a click rather than a long press.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        TestShop.waitFor(() -> true, 0);
    }

    /** Types the password into the latest password dialog and taps OK. */
    static void enterPassword(String password) {
        // Asserting first makes the test fail with a clear message here. Without it, the
        // findViewById below would fail with a NullPointerException.
        assertTrue(passwordDialogShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestShop.waitFor(() -> true, 0);
    }

    static Intent battery(int level, int status) {
        // Scale is fixed at 100, so the level is already a percentage: battery(45, …) is expected
        // to show "45%".
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status);
    }

    static boolean passwordDialogShowing() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // This counts only a dialog that is still showing and contains the R.id.password field. A
        // dismissed dialog, or the message dialog shown after a wrong password, gives false.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.password) != null;
    }

    static String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static String next(Activity activity) {
        // getNextStartedActivity takes the intent off the shadow's queue, so repeated calls return
        // successive activities and null once none are left.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    static int iconRes(View parent, int id) {
        // Gives the resource id the drawable was created from, so tests compare it with R.drawable
        // constants rather than with bitmaps.
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void mainScreenShowsTheShopSwitchesTabsAndRestartsPerPeriod() throws Exception {
        // "u" is the mode string TestShop.launch takes. The returned activity is cast to
        // MainActivity for that mode.
        MainActivity main = (MainActivity) TestShop.launch("u");
        assertEquals("DEMO01", text(main.getWindow().getDecorView(), R.id.textView_shopCode));
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_radio_group).getVisibility());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_ui) instanceof FragmentQueue);

        // Each tap swaps the fragment in R.id.main_ui. The last step checks that the queueing
        // button brings FragmentQueue back.
        tap(main.findViewById(R.id.fragmentButton_booking));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_ui) instanceof FragmentBooking);
        tap(main.findViewById(R.id.fragmentButton_booking_settings));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_ui) instanceof FragmentQuota);
        assertEquals(MainActivity.FRAGMENT_BOOKING_SETTINGS, main.getCurrentFragment());
        tap(main.findViewById(R.id.fragmentButton_queueing));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_ui) instanceof FragmentQueue);

        // The shop's Lunch period (two categories) ends at 15:00, where Dinner (one category) starts:
        // with the clock at 14:59:55 a long press restarts the screen in Lunch, which restarts itself in Dinner.
        TimeZone zone = TimeZone.getDefault();
        try {
            // target is 14:59:55 as milliseconds into the day, 53,995,000. Subtracting the UTC
            // time of day gives an offset that makes the local clock read 14:59:55. For example,
            // at 10:00:00 UTC (36,000,000) the offset is 17,995,000. The offset can be negative,
            // and its size stays below one day, so the int cast holds it.
            long now = System.currentTimeMillis(), target = (14 * 3600 + 59 * 60 + 55) * 1000L;
            TimeZone.setDefault(new SimpleTimeZone((int) (target - now % 86400000L), "shop"));
            // A long press on the brand logo is expected to finish this screen and start a new
            // MainActivity, whose intent is read next.
            main.findViewById(R.id.imageView_brandLogo).performLongClick();
            Intent restart = shadowOf(main).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
            assertTrue(main.isFinishing());
            // The new screen is built from the restart intent so any extras it carries reach it.
            MainActivity lunch = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
            assertEquals("L", lunch.getPeriod().getCode());
            assertTrue(lunch.isHasCategory());
            // During 15:00:00 itself no period is active yet and the screen restarts again at once.
            MainActivity[] screen = {lunch};
            // The condition restarts == 0 makes the loop run at least once. It then keeps
            // following restarts while the current screen has no period.
            for (int restarts = 0; restarts == 0 || screen[0].getPeriod() == null; restarts++) {
                // Held in a one-slot array because the lambda below can only capture effectively
                // final locals.
                Intent[] boundary = new Intent[1];
                // Each restart may take up to 15 seconds of waiting, and more than 50 restarts
                // fails the test.
                assertTrue(restarts < 50 && TestShop.waitFor(() -> (boundary[0] = shadowOf(screen[0]).getNextStartedActivity()) != null, 15000));
                assertTrue(screen[0].isFinishing());
                screen[0] = Robolectric.buildActivity(MainActivity.class, boundary[0]).setup().get();
            }
            assertEquals("D", screen[0].getPeriod().getCode());
            assertFalse(screen[0].isHasCategory());
        } finally {
            // Put back the real zone so later tests read the real local time.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void statusIconsFollowBatteryNetworkServerAndPrinter() throws Exception {
        MainActivity main = (MainActivity) TestShop.launch("u");
        // The view id is spelt as the layout declares it.
        View bar = main.findViewById(R.id.view_systme_tray);

        // A device hands a receiver the activity that registered it; Robolectric hands it the base context.
        AboutInfo.mBatteryInfoReceiver.onReceive(main, battery(45, BatteryManager.BATTERY_STATUS_CHARGING));
        // Level 45 on the fixed scale of 100 gives "45%".
        assertEquals("45%", text(bar, R.id.battery_level));
        assertEquals(main.getString(R.string.battery_charging), text(bar, R.id.battery_charge));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow connectivity manager now reports a connected Wi-Fi network. The broadcast
        // below makes the tray re-read it.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // At -40 dBm the tray is expected to show the strongest Wi-Fi icon, ico_wifi_4.
        shadowOf(wifi).setRssi(-40);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestShop.waitFor(() -> true, 0);
        assertEquals(R.drawable.ico_wifi_4, iconRes(bar, R.id.imageView_network_connection_status));

        // A false status must switch the server icon to offline and get the disconnect text into a
        // log uploaded to the server within 10 seconds.
        mqtt("{\"action\":\"connectionStatus\",\"status\":false}");
        assertEquals(R.drawable.ico_server_offline, iconRes(bar, R.id.imageView_server_connection_status));
        String disconnected = main.getString(R.string.error_disconnected);
        assertTrue("the disconnect is logged on the server",
                TestShop.waitFor(() -> server.uploadedLogs().values().stream().anyMatch(log -> log.contains(disconnected)), 10000));
        mqtt("{\"action\":\"connectionStatus\",\"status\":true}");
        assertEquals(R.drawable.ico_server, iconRes(bar, R.id.imageView_server_connection_status));

        View mark = main.findViewById(R.id.imageView_printer_error_exclamation_mark);
        // The printer status is set on the server first. The ticket-panel JSON it then returns
        // carries that status to the app inside an updateTicketPanel message, and the exclamation
        // mark follows it.
        call(server, "updatePrinterStatus", "&status=1");
        mqtt("{\"action\":\"updateTicketPanel\",\"queue\":" + call(server, "updateTicketPanel", "") + "}");
        assertEquals(View.VISIBLE, mark.getVisibility());
        call(server, "updatePrinterStatus", "&status=0");
        mqtt("{\"action\":\"updateTicketPanel\",\"queue\":" + call(server, "updateTicketPanel", "") + "}");
        assertEquals(View.GONE, mark.getVisibility());
    }

    @Test
    public void systemTrayPopupShowsTheDetailsAndClosesOnATapOutside() throws Exception {
        MainActivity main = (MainActivity) TestShop.launch("u");
        // commit() writes synchronously, so the printer settings are in place before the tray
        // popup reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_use_printer), true)
                .putString(app.getString(R.string.pref_printer_brand), "epson").putString(app.getString(R.string.pref_printer_target), "TCP:10.0.0.9").commit();
        MQTTCentralizedManagementService.Companion.setServiceRunning(true);
        // Sent as sticky so that a receiver registered later, when the tray opens, still gets
        // battery level 80.
        app.sendStickyBroadcast(battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setBSSID("00:11:22:33:44:55");
        shadowOf(wifi).setSSID("Shop");
        shadowOf(wifi).setRssi(-60);
        // The scan result shares the BSSID of the connection, so the channel is taken from its
        // frequency. 2437 MHz is channel 6 of the 2.4 GHz band: (2437 − 2407) / 5 = 6.
        ScanResult scan = new ScanResult();
        scan.BSSID = "00:11:22:33:44:55";
        scan.frequency = 2437;
        NetworkHelper.setChannelMapping(app.getResources()); // as LaunchActivity does when it sets Wi-Fi up
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(wifi);
        shadowOf(wifiManager).setScanResults(Collections.singletonList(scan));
        mqtt("{\"action\":\"connectionStatus\",\"status\":true}");

        main.findViewById(R.id.view_systme_tray).performClick();
        // Each open creates a new PopupWindow, so the latest one is read from the shadow
        // application.
        PopupWindow tray = shadowOf(app).getLatestPopupWindow();
        assertTrue(tray.isShowing());
        View v = tray.getContentView();
        assertEquals("DEMO01", text(v, R.id.textview_system_tray_detail_about_section_shop_code_value));
        assertEquals("1 Harbour Road", text(v, R.id.textview_system_tray_detail_about_section_shop_address_value));
        assertEquals("21234567", text(v, R.id.textview_system_tray_detail_about_section_shop_phone_value));
        assertEquals("v13.7.0-beta2 (1582202038)", text(v, R.id.textview_system_tray_detail_about_section_app_version_value));
        assertEquals(main.getString(R.string.connection_status_succeeded), text(v, R.id.textview_system_tray_detail_network_section_server_connection_value));
        assertEquals(main.getString(R.string.printer_normal), text(v, R.id.textview_system_tray_detail_network_section_printer_status_value));
        assertEquals(main.getString(R.string.service_is_running_positive), text(v, R.id.textview_system_tray_detail_system_section_matt_service_status_value));
        assertEquals(main.getString(R.string.enable), text(v, R.id.textview_system_tray_detail_system_section_local_printer_setting_status_value));
        assertEquals("epson\nTCP:10.0.0.9", text(v, R.id.textview_system_tray_detail_system_section_local_printer_target_value));
        assertEquals("Usher", text(v, R.id.textview_system_tray_detail_system_section_print_from_value));
        assertEquals("Usher", text(v, R.id.textview_system_tray_detail_system_section_sound_from_value));
        assertEquals("80%", text(v, R.id.textview_system_tray_detail_about_section_battery_value));
        assertEquals("Shop", text(v, R.id.textview_system_tray_detail_network_section_ssid_value));
        assertEquals("6", text(v, R.id.textview_system_tray_detail_network_section_wifi_channel_value));
        assertFalse(text(v, R.id.textview_system_tray_detail_about_section_date_value).isEmpty());

        // A tap on the close area dismisses the tray; the next tap on the tray bar must build and
        // show a new popup.
        v.findViewById(R.id.view_systemTrayDetail_closeArea).performClick();
        assertFalse(tray.isShowing());
        main.findViewById(R.id.view_systme_tray).performClick();
        // Compared by identity, because the dismissed window stays the same object and only a
        // fresh one proves the tray reopened.
        assertTrue("the tray opens again", shadowOf(app).getLatestPopupWindow() != tray && shadowOf(app).getLatestPopupWindow().isShowing());
    }

    @Test
    public void optionMenuItemsDoTheirJobs() throws Exception {
        // Two tickets in columns 0 and 1 (2 and 3 people), requested before launch, so the screen
        // starts with a non-empty queue for the skip-all step.
        call(server, "requestTicket", "&ticket_column=0&ppl=2");
        call(server, "requestTicket", "&ticket_column=1&ppl=3");
        MainActivity main = (MainActivity) TestShop.launch("u");
        main.findViewById(R.id.view_goQueue_logo_touch_area).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        PopupMenu.OnMenuItemClickListener click = shadowOf(menu).getOnMenuItemClickListener();
        // For this shop's configuration, the first list of items must be shown and the second
        // hidden.
        for (int id : new int[] {R.id.hard_refresh, R.id.refresh_activity, R.id.option_configuration, R.id.option_table_plan,
                R.id.option_skip_all_ticket, R.id.option_lock_screen, R.id.option_offline_table, R.id.version})
            assertTrue(menu.getMenu().findItem(id).isVisible());
        for (int id : new int[] {R.id.option_toggle_service, R.id.option_toggle_remote_queuing, R.id.option_quota_fragment,
                R.id.option_sufficient_table_toggle})
            assertFalse(menu.getMenu().findItem(id).isVisible());

        // The listener is called directly with the menu item, which skips drawing the popup menu.
        click.onMenuItemClick(menu.getMenu().findItem(R.id.option_offline_table));
        TestShop.waitFor(() -> true, 0);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_ui) instanceof FragmentOffline);

        click.onMenuItemClick(menu.getMenu().findItem(R.id.option_table_plan));
        PopupWindow plan = shadowOf(app).getLatestPopupWindow();
        assertTrue(plan.isShowing());
        assertEquals(800, plan.getWidth());
        // The page comes from the URL the WebView last loaded.
        String page = shadowOf((WebView) plan.getContentView()).getLastLoadedUrl();
        assertEquals("http://localhost:8080/tableplan/index.html", page);
        // the stand-in that this test started serves the page's path: no FileNotFoundException
        new URL("http://localhost:" + server.getHttpPort() + new URL(page).getPath()).openStream().close();
        plan.dismiss();

        // the screen's first panel is in first: an empty table until then says nothing of the skip
        assertTrue(TestShop.waitFor(() -> QueueListInstance.getInstance().getQueueTable().stream().anyMatch(l -> !l.getTicketList().isEmpty()), 10000));
        click.onMenuItemClick(menu.getMenu().findItem(R.id.option_skip_all_ticket));
        // Skip-all asks for a password first; "1234" is accepted here. The server then clears the
        // queue, which the next two asserts check on the app and on the server.
        enterPassword("1234");
        assertTrue("the server skipped every ticket",
                TestShop.waitFor(() -> QueueListInstance.getInstance().getQueueTable().stream().allMatch(l -> l.getTicketList().isEmpty()), 10000));
        assertTrue(new JSONObject(call(server, "updateTicketPanel", "")).getJSONArray("all").length() == 0);

        click.onMenuItemClick(menu.getMenu().findItem(R.id.option_configuration));
        enterPassword("4321");
        // next() takes one intent off the queue, so each later menu item is checked against the
        // activity it alone started.
        assertEquals(PreferenceActivity.class.getName(), next(main));
        click.onMenuItemClick(menu.getMenu().findItem(R.id.option_lock_screen));
        assertEquals(LockedActivity.class.getName(), next(main));
        click.onMenuItemClick(menu.getMenu().findItem(R.id.hard_refresh));
        assertEquals(LaunchActivity.class.getName(), next(main));
        click.onMenuItemClick(menu.getMenu().findItem(R.id.refresh_activity));
        assertEquals(MainActivity.class.getName(), next(main));
    }

    @Test
    public void idleTimeOutLocksAndThePasswordUnlocks() throws Exception {
        // Restarts the server with the ScreenSaver value changed from 600 to 1, so the idle
        // timeout passes soon after launch.
        restartServerWith("\"ScreenSaver\": \"600\"", "\"ScreenSaver\": \"1\"");
        MainActivity main = (MainActivity) TestShop.launch("u");
        String[] locked = new String[1];
        // Polls for up to 10 seconds until the screen has started another activity, then checks
        // that it is LockedActivity.
        assertTrue(TestShop.waitFor(() -> (locked[0] = next(main)) != null, 10000));
        assertEquals(LockedActivity.class.getName(), locked[0]);
        assertTrue(main.isFinishing());

        LockedActivity lock = Robolectric.buildActivity(LockedActivity.class).setup().get();
        lock.findViewById(R.id.lock_layout).performClick();
        // A wrong password shows the incorrect-password message and starts nothing. Only "1234"
        // leads back to MainActivity.
        enterPassword("0000");
        assertEquals(lock.getString(R.string.password_incorrect), latestDialogMessage());
        assertEquals(null, next(lock));
        lock.findViewById(R.id.lock_layout).performClick();
        enterPassword("1234");
        assertEquals(MainActivity.class.getName(), next(lock));
    }

    @Test
    public void offlineScreenShowsTheQueuePageWrittenOnEachPanelUpdate() throws Exception {
        call(server, "requestTicket", "&ticket_column=0&ppl=2");
        TestShop.launch("u");
        // The panel JSON is fetched from the server and delivered as a broker message. Handling it
        // writes the offline page that is read below.
        mqtt("{\"action\":\"updateTicketPanel\",\"queue\":" + call(server, "updateTicketPanel", "") + "}");
        File page = new File(OfflineWebview.getInstance().getWebViewURL());
        // The first ticket requested in column 0 is expected to appear on the page as A001.
        assertTrue(new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8).contains("A001"));

        OfflineActivity offline = Robolectric.buildActivity(OfflineActivity.class).setup().get();
        WebView web = offline.findViewById(R.id.webview_offline);
        // The offline screen loads the same file through a file: URL.
        assertEquals("file://" + page.getPath(), shadowOf(web).getLastLoadedUrl());
        offline.findViewById(R.id.offline_back_button).performClick();
        assertEquals(LaunchActivity.class.getName(), next(offline));
        assertTrue(offline.isFinishing());
    }

    @Test
    public void preferencesFindPrintersOfEitherBrandAndGoBack() throws Exception {
        // Seeds the static device lists that each brand's discovery returns. The finally block
        // clears them so later tests find no printers.
        Discovery.DEVICES.add(new DeviceInfo("TCP:10.0.0.7"));
        StarIOPort.DEVICES.add(new PortInfo("TCP:10.0.0.8", "00:11:62:00:00:01", "TSP100", ""));
        try {
            PreferenceActivity prefs = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
            android.preference.PreferenceFragment fragment = (android.preference.PreferenceFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content);
            ListPreference counter = (ListPreference) fragment.findPreference("KEY_counter");
            assertNotNull(counter);
            counter.setValue("2");
            // Setting the ListPreference stores the value, which ConfigManager then reads back
            // under the pref_counter key.
            assertEquals("2", ConfigManager.getInstance(prefs).getConfigPref().getString(prefs.getString(R.string.pref_counter), null));
            String deviceName = fragment.findPreference(prefs.getString(R.string.pref_device_name)).getSummary().toString();
            // The device name summary must be exactly ten digits.
            assertTrue(deviceName, deviceName.matches("\\d{10}"));
            assertNotNull(fragment.findPreference(prefs.getString(R.string.pref_enabled_wifi)));

            ((SwitchPreference) fragment.findPreference(prefs.getString(R.string.pref_use_printer))).setChecked(true);
            ListPreference brand = (ListPreference) fragment.findPreference(prefs.getString(R.string.pref_printer_brand));
            ListPreference target = (ListPreference) fragment.findPreference(prefs.getString(R.string.pref_printer_target));
            brand.setValue(prefs.getString(R.string.printer_brand_epson_value));
            // Moves the main looper's clock forward 11 seconds, so delayed work posted after the
            // brand change runs before the target entries are checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            assertArrayEquals(new CharSequence[] {"TCP:10.0.0.7"}, target.getEntryValues());
            assertTrue(target.isEnabled());

            brand.setValue(prefs.getString(R.string.printer_brand_star_value));
            // The other brand's results arrive later, so the first entry is polled for up to 5
            // seconds.
            assertTrue(TestShop.waitFor(() -> target.getEntryValues()[0].equals("TCP:10.0.0.8"), 5000));
            target.setValue("TCP:10.0.0.8");
            assertEquals("TCP:10.0.0.8", target.getSummary().toString());

            // The back key is sent as a key-down event, and leaving the preferences must start
            // LaunchActivity.
            prefs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertEquals(LaunchActivity.class.getName(), next(prefs));
        } finally {
            Discovery.DEVICES.clear();
            StarIOPort.DEVICES.clear();
        }
    }

    @Test
    public void logosAreDownloadedOnceAndTheScreenRestartsToShowThem() throws Exception {
        // The private static singleton is set to null by reflection, so the next getInstance call
        // builds a new LogoUpdater.
        Field instance = LogoUpdater.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        LogoUpdater.firstLaunchUpdateChecking = true;
        File logo = new File(ConfigManager.IMAGE_MAIN_DIR);
        // Deleting the stored logo leaves the screen nothing on disk, so the launch has to
        // download it.
        logo.delete();

        MainActivity main = (MainActivity) TestShop.launch("u");
        String[] restarted = new String[1];
        // The download and restart may take up to 60 seconds.
        assertTrue(TestShop.waitFor(() -> (restarted[0] = next(main)) != null, 60000));
        assertEquals(MainActivity.class.getName(), restarted[0]);
        assertTrue(main.isFinishing());
        // The saved logo must match the server's image byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/conf-images/logo_usher.png")), Files.readAllBytes(logo.toPath()));

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(((BitmapDrawable) ((ImageView) again.findViewById(R.id.imageView_brandLogo)).getDrawable()).getBitmap());
        // The flag is cleared after the first check, so further screens in this process do not
        // download again.
        assertFalse("downloaded once per process", LogoUpdater.firstLaunchUpdateChecking);

        // The next process checks again and, with nothing changed on the server, does not restart.
        instance.set(null, null);
        LogoUpdater.firstLaunchUpdateChecking = true;
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        LogoUpdater updater = LogoUpdater.getInstance(later);
        // Polls the two private counters through count until their sum reaches six. Only then is
        // it checked that no restart was started.
        assertTrue(TestShop.waitFor(() -> count(updater, "successTask") + count(updater, "failTask") == 6, 60000));
        assertEquals(null, next(later));
    }

    /**
     * getDeclaredField finds only fields declared on the runtime class itself, not inherited ones.
     * A missing field or one that is not an int becomes an AssertionError, which fails the test.
     */
    static int count(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.getInt(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void clientModeShowsTheClientPageAndFiveFingersOpenTheAdminPassword() throws Exception {
        // In mode "c", TestShop.launch gives a ClientActivity, which loads the client page from
        // the server.
        ClientActivity client = (ClientActivity) TestShop.launch("c");
        WebView web = client.findViewById(R.id.webview_client);
        assertEquals("http://localhost:" + server.getHttpPort() + "/client/index.html", shadowOf(web).getLastLoadedUrl());

        // One five-pointer event must bring up the admin password dialog within 8 seconds. "4321"
        // then opens the preferences.
        client.dispatchTouchEvent(fingers(5));
        assertTrue(TestShop.waitFor(MainScreenTest::passwordDialogShowing, 8000));
        enterPassword("4321");
        assertEquals(PreferenceActivity.class.getName(), next(client));
    }

    static MotionEvent fingers(int count) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 * i;
            coords[i].y = 10;
        }
        long t = SystemClock.uptimeMillis();
        // The action carries the last pointer's index in its pointer bits. For count 5 this gives
        // ACTION_POINTER_DOWN | (4 << 8). The pointers sit at x 0, 10, 20, 30, 40, all at y 10.
        return MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | ((count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    void restartServerWith(String... fromTo) throws Exception {
        // The returned server replaces the field, so tearDown stops the restarted instance and not
        // the stopped one.
        server = restartWith(server, fromTo);
    }

    /** Restarts the server stand-in on the same ports, serving a copy of its data with config texts replaced (pairs). */
    static ShopServer restartWith(ShopServer server, String... fromTo) throws Exception {
        Path dir = Files.createTempDirectory("shop");
        Path data = Paths.get("stubs/server");
        try (Stream<Path> files = Files.walk(data)) {
            // Each regular file is copied to the same relative path under the temp folder. Its
            // parent folders are created first because walk order does not ensure they exist yet.
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Files.createDirectories(dir.resolve(data.relativize(f)).getParent());
                Files.copy(f, dir.resolve(data.relativize(f)));
            }
        }
        String config = new String(Files.readAllBytes(dir.resolve("goqueue.json")), StandardCharsets.UTF_8);
        // fromTo is read as from/to pairs, so it must hold an even count. Each "from" text must be
        // in the config or the assert fails naming it, and replace changes every occurrence.
        for (int i = 0; i < fromTo.length; i += 2) {
            assertTrue(fromTo[i], config.contains(fromTo[i]));
            config = config.replace(fromTo[i], fromTo[i + 1]);
        }
        Files.write(dir.resolve("goqueue.json"), config.getBytes(StandardCharsets.UTF_8));
        // The old server is stopped before the new one starts on the same HTTP and MQTT ports, so
        // the addresses the app already holds still reach it.
        server.stop();
        return ShopServer.start(server.getHttpPort(), server.getMqttPort(), dir.toFile());
    }
}
