/*
 * Drives MQTT push end to end: the app runs as an usher with its MQTT service connected to the
 * shop server's broker, while a separate paho client publishes messages and HTTP posts to the
 * server trigger the pushes other devices would cause. setUp starts the server, stores the device
 * name and an Epson printer target, binds a real paho MqttService so MqttAndroidClient gets a
 * binder, resets the printer's recorded jobs and status, drops leftover screens from the event bus
 * and registers the test itself; tearDown undoes this with the server stopped last even if the
 * rest throws. The test records each OutgoingMessage the service hands on and samples the printer
 * status at each QueueConfigurationHasChanged event. The first group checks connection, pushed
 * actions, printing reports and sounds; the second checks status-code order, topic choice and
 * dropping messages without an action.
 */
package com.fenletor.common.mqtt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.fenletor.usher.R;
import com.fenletor.usher.TestShop;
import com.fenletor.usher.booking.BookingListInstance;
import com.fenletor.usher.common.LogoUpdater;
import com.fenletor.usher.common.QueueConfig;
import com.fenletor.usher.queue.QueueListInstance;
import com.fenletor.usher.queue.Ticket;
import com.fenletor.usher.quota.QuotaListInstance;
import com.fenletor.usher.sound.SoundPlayer;
import com.fenletor.usher.ui.FirstActivity;
import com.fenletor.usher.ui.FragmentQueue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import shopserver.ShopServer;

/**
 * MQTT push: MQTTManager on the app's MQTTCentralizedManagementService, against the server
 * stand-in's broker. Robolectric records startService without running the service, and its
 * bindService hands out no binder: the tests run the service that LaunchActivity asked for and give
 * paho's MqttAndroidClient the binder of a real paho MqttService.
 */
@RunWith(RobolectricTestRunner.class)
public class MQTTManagerTest {
    /**
     * Device name stored in the preferences; it makes up the device's own topic, "wo/gq/tab1/".
     */
    private static final String DEVICE = "tab1";

    private Application app;
    private ShopServer server;
    /**
     * The real paho service whose binder Robolectric hands out whenever the app binds MqttService.
     */
    private ServiceController<MqttService> paho;
    /**
     * The app's own service, set only by connect(); it stays null in tests that never connect,
     * hence the check in tearDown.
     */
    private ServiceController<MQTTCentralizedManagementService> service;
    /**
     * Test-side broker client, created lazily by shop() and reconnected after it drops.
     */
    private MqttClient shop;
    /** What the app's service handed on from the broker (and its connection statuses). */
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();
    /** The printer status of each panel the app took in. */
    private final List<Integer> printerStatuses = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        LogoUpdater.firstLaunchUpdateChecking = false;
        app = RuntimeEnvironment.getApplication();
        server = TestShop.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_device_name), DEVICE)
                .putBoolean(app.getString(R.string.pref_use_printer), true)
                .putString(app.getString(R.string.pref_printer_brand), app.getString(R.string.printer_brand_epson_value))
                .putString(app.getString(R.string.pref_printer_target), "TCP:192.168.0.50")
                .commit();
        paho = Robolectric.buildService(MqttService.class).create();
        // Robolectric's bindService gives no binder by default; this makes every bind to
        // MqttService get paho's real one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), paho.get().onBind(new Intent()));
        Printer.PRINTED.clear();
        // A fresh status object, so one test's forced printer state does not carry into the next.
        Printer.STATUS = new PrinterStatusInfo();
        // Called before registering the test, since only Activity and Fragment subscribers are
        // dropped and the test instance must stay registered.
        releaseScreens();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        // Unregistered first, so no events reach the lists while services shut down.
        EventBus.getDefault().unregister(this);
        try {
            // The reconnect test disconnects this client itself and the broker may already be
            // gone, so only a still-connected client is disconnected.
            if (shop != null && shop.isConnected())
                shop.disconnect();
            if (service != null)
                service.destroy();
            paho.destroy();
            SoundPlayer.getInstance().destroy(); // as pausing the main screen does
            releaseScreens();
        } finally {
            // The server is stopped even if shutting down the services throws, so its ports are
            // free for the next test.
            server.stop();
        }
    }

    /**
     * Screens that tests leave open (Robolectric never pauses them) still listen on the app's event
     * bus: the connection events of a real MQTT service would reach them. Let them go, as their
     * onPause or onDestroy would.
     */
    private static void releaseScreens() {
        // Reads EventBus's private map of subscribers by field name, since EventBus offers no
        // public list of them.
        Map<Object, ?> subscribers = ReflectionHelpers.getField(EventBus.getDefault(), "typesBySubscriber");
        // Iterates over a copy because unregistering removes entries from the live map.
        for (Object subscriber : new ArrayList<>(subscribers.keySet())) {
            if (subscriber instanceof Activity || subscriber instanceof Fragment)
                EventBus.getDefault().unregister(subscriber);
        }
    }

    @Subscribe
    public void onMessage(MQTTCentralizedManagementService.MQTTEvent.OutgoingMessage message) {
        // Events can arrive on other threads while the test polls, hence the copy-on-write lists.
        received.add(message.getJsonObject());
    }

    @Subscribe
    public void onPanel(MQTTManager.Event.QueueConfigurationHasChanged event) {
        // Samples the status at the moment the panel changes; later reads could miss short-lived
        // values.
        printerStatuses.add(QueueConfig.getInstance().getPrinterStatus());
    }

    /** Launches the app as an usher and runs the MQTT service that LaunchActivity started. */
    private Activity connect() throws Exception {
        Activity screen = TestShop.launch("u");
        service = TestShop.runMqttService();
        return screen;
    }

    private static boolean serverIconOnline(Activity main) {
        ImageView icon = main.findViewById(R.id.imageView_server_connection_status);
        // Online only when the icon was created from ico_server; any other drawable counts as
        // offline.
        return shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ico_server;
    }

    /** A client of the broker, for what the server stand-in does not push and to hear the app. */
    private MqttClient shop() throws Exception {
        // After the broker restarts the old client is disconnected, so a new one with the same
        // client id is made.
        if (shop == null || !shop.isConnected()) {
            shop = new MqttClient("tcp://localhost:" + server.getMqttPort(), "shop-test", new MemoryPersistence());
            shop.connect();
        }
        return shop;
    }

    private void publish(String topic, String json) throws Exception {
        // QoS 1 and not retained, so a probe never lingers for a subscriber that joins later.
        shop().publish(topic, json.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    /** Probes the topic until the app's service hands the probe on (its subscription is in place). */
    private boolean subscribed(String topic) throws Exception {
        // nanoTime makes each probe unique, so probes answered by earlier calls cannot match this
        // one.
        String probe = "probe-" + topic + "-" + System.nanoTime();
        // Up to 20 rounds of 500 ms, about 10 s; the probe is resent each round because a message
        // published before the subscription is active is lost.
        for (int i = 0; i < 20; i++) {
            publish(topic, new JSONObject().put("probe", probe).toString());
            if (TestShop.waitFor(() -> received.stream().anyMatch(m -> probe.equals(m.optString("probe"))), 500))
                return true;
        }
        return false;
    }

    /** A server action, as the other devices of the shop send it. */
    private JSONObject post(String action, String json) throws Exception {
        // The action goes in the query string and its JSON in the POST body.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.getHttpPort() + "/service.ashx?action=" + action).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails, with the action name as the message.
        assertEquals(action, 200, c.getResponseCode());
        // The "\A" delimiter reads the whole body as one token; an empty body becomes "{}".
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(s.hasNext() ? s.next() : "{}");
        }
    }

    private int serverPrinterStatus() throws Exception {
        // An empty updateTicketPanel post returns the panel, whose systemStatus.printer holds what
        // the app last reported.
        return post("updateTicketPanel", "").getJSONObject("systemStatus").getInt("printer");
    }

    /**
     * Every wait in these tests allows 20 s.
     */
    private static boolean waitFor(BooleanSupplier condition) {
        return TestShop.waitFor(condition, 20000);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void connectsWithTheModesTopicsAndReconnectsAfterTheBrokerReturns() throws Exception {
        Activity main = connect();
        assertTrue("server icon online", waitFor(() -> serverIconOnline(main)));
        assertTrue(subscribed("wo/gq/all"));
        assertTrue(subscribed("wo/gq/" + DEVICE + "/"));
        assertTrue(subscribed("wo/gq/usherpanel"));

        // The test client is disconnected before the broker stops; shop() builds a new one for the
        // later probe.
        shop.disconnect();
        server.stop();
        assertTrue("server icon offline", waitFor(() -> !serverIconOnline(main)));
        // Restarted on the same ports, so the broker address the app already holds still works.
        server = ShopServer.start(server.getHttpPort(), server.getMqttPort(), new File("stubs/server"));
        assertTrue("server icon online again", waitFor(() -> serverIconOnline(main)));
        assertTrue(subscribed("wo/gq/usherpanel"));
    }

    @Test
    public void pushedActionsUpdateTheListsAndReboot() throws Exception {
        Activity main = connect();
        assertTrue(subscribed("wo/gq/usherpanel"));

        // the print's status report brings a second panel with new tickets: near end tells it apart
        Printer.STATUS.paper = Printer.PAPER_NEAR_END;
        post("requestTicket", "{\"ticket_column\":0,\"ppl\":2}");
        // Waits for both the ticket and status 2000, which the near-end printer status brings, so
        // the second panel is told apart from the first.
        assertTrue("ticket panel", waitFor(() -> QueueListInstance.getInstance().getQueueTable().get(0).getTicketList().size() == 1
                && QueueConfig.getInstance().getPrinterStatus() == 2000));
        Ticket ticket = QueueListInstance.getInstance().getQueueTable().get(0).getTicketList().get(0);

        // The queue field is a JSON array sent as a string, hence the escaped quotes; status
        // "answer" is expected to set IVRS_ANSWER on the ticket.
        publish("wo/gq/usherpanel", "{\"action\":\"updateIvrs\",\"queue\":\"[{\\\"group\\\":0,\\\"ticket\\\":\\\"" + ticket.getTicketNumber() + "\\\",\\\"status\\\":\\\"answer\\\"}]\"}");
        assertTrue("ivrs status", waitFor(() -> ticket.getIvrsStatus() == Ticket.IVRS_ANSWER));

        post("addBooking", "{\"name\":\"Chan\",\"tel\":\"91234567\",\"pax\":4,\"bookingDate\":\"2030/01/15 19:00:00\"}");
        // CalendarDay.from takes months from 0 here, so 0 matches the booking's January date.
        assertTrue("booking list", waitFor(() -> BookingListInstance.getInstance().getBookingDays().contains(CalendarDay.from(2030, 0, 15))));

        post("addBookingQuota", "{\"date\":\"2030-01-15\",\"settings\":[{\"label\":\"Dinner\",\"period\":\"D\",\"unit\":\"time\",\"quota\":8}]}");
        assertTrue("quota list", waitFor(() -> QuotaListInstance.getInstance().getCustomQuotaDate().contains("2030-01-15")));

        // The reboot action is sent on this device's own topic.
        publish("wo/gq/" + DEVICE + "/", "{\"action\":\"reboot\"}");
        assertTrue("restarted", waitFor(() -> ShadowProcess.wasKilled(Process.myPid())));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Looks for an activity PendingIntent aimed at FirstActivity among all alarms, the
        // relaunch after the kill.
        assertTrue("relaunch alarm", shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a -> a.operation != null
                && shadowOf(a.operation).isActivity() && new ComponentName(app, FirstActivity.class).equals(shadowOf(a.operation).getSavedIntent().getComponent())));
        // The pushed actions also set the turn-screen-on window flag on the main screen.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
    }

    @Test
    public void reprintReportsThePrinterStatusToTheServerAndTheIconFollows() throws Exception {
        Activity main = connect();
        assertTrue(subscribed("wo/gq/usherpanel"));
        post("requestTicket", "{\"ticket_column\":0,\"ppl\":2}");
        assertTrue(waitFor(() -> QueueListInstance.getInstance().getQueueTable().get(0).getTicketList().size() == 1));
        // printFrom is the usher: the new ticket is printed here
        assertTrue("new ticket printed", waitFor(() -> Printer.PRINTED.size() == 1));
        Printer.PRINTED.clear();
        // The exclamation mark that should follow the printer status.
        View errorMark = main.findViewById(R.id.imageView_printer_error_exclamation_mark);

        // An offline printer is expected to report 2004, show the error mark, send 2004 to the
        // server and print nothing.
        Printer.STATUS.online = Printer.FALSE;
        post("reprint", "{\"group\":0,\"ticketNo\":\"001\"}");
        assertTrue("offline reported", waitFor(() -> QueueConfig.getInstance().getPrinterStatus() == 2004 && errorMark.getVisibility() == View.VISIBLE));
        assertEquals(2004, serverPrinterStatus());
        assertTrue(Printer.PRINTED.isEmpty());

        // A fresh status prints again and reports 0, which hides the mark and clears the server's
        // status.
        Printer.STATUS = new PrinterStatusInfo();
        post("reprint", "{\"group\":0,\"ticketNo\":\"001\"}");
        assertTrue("printed", waitFor(() -> QueueConfig.getInstance().getPrinterStatus() == 0 && errorMark.getVisibility() == View.GONE));
        assertEquals(0, serverPrinterStatus());
        assertEquals(1, Printer.PRINTED.size());
    }

    @Test
    public void theQueueScreensSoundStartAndEndArePublished() throws Exception {
        // the shared player still has the listeners of main screens that earlier tests left open
        SoundPlayer.getInstance().destroy();
        Activity main = connect();
        assertTrue(waitFor(() -> serverIconOnline(main)));
        List<String> sounds = new CopyOnWriteArrayList<>();
        // "+" matches one topic level, so this hears device topics and the sound topics; each
        // entry is the topic followed by the payload.
        shop().subscribe("wo/gq/+/", (topic, message) -> sounds.add(topic + message));
        post("requestTicket", "{\"ticket_column\":0,\"ppl\":2}");
        assertTrue(waitFor(() -> QueueListInstance.getInstance().getQueueTable().get(0).getTicketList().size() == 1));
        Ticket ticket = QueueListInstance.getInstance().getQueueTable().get(0).getTicketList().get(0);

        // The queue fragment sits in the main_ui container of the usher's screen.
        FragmentQueue queue = (FragmentQueue) ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_ui);
        queue.doAction(ticket);
        // The player's private TextToSpeech, read by reflection to reach Robolectric's shadow.
        ShadowTextToSpeech tts = shadowOf((TextToSpeech) ReflectionHelpers.getField(SoundPlayer.getInstance(), "textToSpeech"));
        // The listener is set once the announcement has been requested.
        assertTrue("called", waitFor(() -> tts.getUtteranceProgressListener() != null));
        // the speech engine's part: the announcement starts and ends
        tts.getUtteranceProgressListener().onStart("startNumber" + ticket.getFullTicket() + "_0");
        tts.getUtteranceProgressListener().onDone("endNumber" + ticket.getFullTicket() + "_1");
        assertTrue(sounds.toString(), waitFor(() -> sounds.size() == 2));
        // Each entry equals the bare topic, so both sound messages are expected with empty
        // payloads and in this order.
        assertEquals("wo/gq/playSoundStart/", sounds.get(0));
        assertEquals("wo/gq/playSoundEnd/", sounds.get(1));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void printerStatusCodes_paperNearEndSuppressesTheLaterSuccess() throws Exception {
        connect();
        assertTrue(subscribed("wo/gq/usherpanel"));
        post("requestTicket", "{\"ticket_column\":0,\"ppl\":2}");
        assertTrue(waitFor(() -> QueueListInstance.getInstance().getQueueTable().get(0).getTicketList().size() == 1 && Printer.PRINTED.size() == 1));
        Printer.PRINTED.clear();

        // Near end still prints; then offline with the cover open is expected to report 2002, and
        // a fresh status prints and reports 0.
        Printer.STATUS.paper = Printer.PAPER_NEAR_END;
        post("reprint", "{\"group\":0,\"ticketNo\":\"001\"}");
        assertTrue(waitFor(() -> Printer.PRINTED.size() == 1));
        Printer.STATUS = new PrinterStatusInfo();
        Printer.STATUS.online = Printer.FALSE;
        Printer.STATUS.coverOpen = Printer.TRUE;
        post("reprint", "{\"group\":0,\"ticketNo\":\"001\"}");
        assertTrue(waitFor(() -> printerStatuses.contains(2002)));
        Printer.STATUS = new PrinterStatusInfo();
        post("reprint", "{\"group\":0,\"ticketNo\":\"001\"}");
        // Waits for the second print and for 0 as the latest sampled status.
        assertTrue(waitFor(() -> Printer.PRINTED.size() == 2 && printerStatuses.get(printerStatuses.size() - 1) == 0));

        // Consecutive duplicates are collapsed from the first 2000 on, so samples 2000, 2000,
        // 2002, 0 become 2000, 2002, 0.
        List<Integer> sent = new ArrayList<>();
        // from the near end on: the statuses before it (the first print's 0 may come late) come before its 2000
        for (int status : printerStatuses.subList(printerStatuses.indexOf(2000), printerStatuses.size()))
            if (sent.isEmpty() || sent.get(sent.size() - 1) != status)
                sent.add(status);
        assertEquals(Arrays.asList(2000, 2002, 0), sent);
    }

    @Test
    public void theTopicsFollowTheModeAndTheDevice() {
        String broker = "tcp://localhost:" + server.getMqttPort();
        String[][] expected = {{"u", "wo/gq/usherpanel"}, {"c", "wo/gq/client"}};
        for (String[] mode : expected) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_mode), mode[0]).commit();
            MQTTManager.getShared().startService();
            // Robolectric records the start instead of running it; each call here consumes one
            // recorded intent.
            Intent start = shadowOf(app).getNextStartedService();
            // The Launcher extra carries the broker address, topics and QoS the service will use.
            MQTTCentralizedManagementService.Launcher launcher = (MQTTCentralizedManagementService.Launcher) start.getSerializableExtra("Launcher");
            assertEquals(broker, launcher.getBrokerURI());
            // Topics are always the shared one, the device's own, then the mode's: "u" gives
            // usherpanel, "c" gives client.
            assertArrayEquals(new String[] {"wo/gq/all", "wo/gq/" + DEVICE + "/", mode[1]}, launcher.getTopic());
            assertArrayEquals(new int[] {1, 1, 1}, launcher.getQos());
        }
    }

    @Test
    public void aMessageWithoutAnActionIsDropped() throws Exception {
        // A plain activity bound to the manager shows the window flags the manager sets.
        Activity bound = Robolectric.buildActivity(Activity.class).setup().get();
        MQTTManager.getShared().doBind(bound);
        JSONObject queue = new JSONObject("{\"systemStatus\":{\"break\":0,\"sufficient\":0,\"service\":1,\"remote\":0,\"printer\":2004}}");
        // Starts from 0 so any applied systemStatus.printer of 2004 is visible.
        QueueConfig.getInstance().setPrinterStatus(0);

        // One message lacks the action key and one has an empty action; neither may apply the
        // panel or turn the screen on.
        EventBus.getDefault().post(new MQTTCentralizedManagementService.MQTTEvent.OutgoingMessage(new JSONObject().put("queue", queue)));
        EventBus.getDefault().post(new MQTTCentralizedManagementService.MQTTEvent.OutgoingMessage(new JSONObject().put("action", "").put("queue", queue)));
        assertEquals(0, QueueConfig.getInstance().getPrinterStatus());
        assertEquals(0, bound.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // With an action the same queue is applied: printer status 2004 and the turn-screen-on
        // flag.
        EventBus.getDefault().post(new MQTTCentralizedManagementService.MQTTEvent.OutgoingMessage(new JSONObject().put("action", "updateTicketPanel").put("queue", queue)));
        assertEquals(2004, QueueConfig.getInstance().getPrinterStatus());
        assertTrue((bound.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
        MQTTManager.getShared().doUnbind(bound);
    }
}
