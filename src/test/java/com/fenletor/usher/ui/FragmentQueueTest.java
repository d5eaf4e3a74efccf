/*
 * Drives the queue tab of MainActivity under Robolectric against a local ShopServer that serves a
 * rewritten copy of the stub config, and checks what the panel shows and which requests reach the
 * server. startShop writes that config to a temporary directory, restarts the server on the ports
 * TestShop chose, and connects an MQTT client that turns the server's updateTicketPanel pushes
 * into EventBus OutgoingMessage events and collects its reprint pushes. Each test seeds tickets
 * over HTTP with take or call, opens the screen with open, then acts on views and polls with
 * until, which idles the main looper between checks. stopShop closes the relay and drains the
 * looper before stopping the server.
 */
package com.fenletor.usher.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.fenletor.common.mqtt.MQTTCentralizedManagementService;
import com.fenletor.usher.R;
import com.fenletor.usher.TestShop;
import com.fenletor.usher.common.CommonUtils;
import com.fenletor.usher.common.OfflineWebview;
import com.fenletor.usher.queue.QueueListInstance;
import com.fenletor.usher.queue.Ticket;
import com.fenletor.usher.sound.SoundPlayer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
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
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import shopserver.ShopServer;

/**
 * The queue screen (MainActivity's first tab) against the server stand-in. The shop's config is the
 * sample one with page layout, two tickets a page, and its first period (two categories) set
 * around now. The server's MQTT pushes reach the app as the MQTT service hands them on: as
 * OutgoingMessage events to MQTTManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class FragmentQueueTest {
    /**
     * Restarted in startShop to serve from the temporary config directory, on the ports of the
     * server TestShop started.
     */
    private ShopServer server;
    /**
     * Subscribed to the usher panel topic; it relays panel pushes to the app and records reprint
     * pushes.
     */
    private MqttClient relay;
    /**
     * Synchronized because Paho calls messageArrived on its own thread while the test thread reads
     * and clears this list.
     */
    private final List<JSONObject> reprints = Collections.synchronizedList(new ArrayList<>());
    /**
     * main, screen and list are set by open and stay null in a test until it calls open.
     */
    private MainActivity main;
    private View screen;
    private ListView list;

    @Before
    public void startShop() throws Exception {
        // The SoundPlayer and QueueListInstance singletons outlive each test, so they are reset
        // before the test as well as after it.
        leaveTheScreen();
        // Holds the customization file and the rewritten config; ShopServer.start is given this
        // directory.
        Path dir = Files.createTempDirectory("shop");
        Files.copy(Paths.get("stubs/server/goqueue_customization.json"), dir.resolve("goqueue_customization.json"));
        // Parsed with Gson so single properties can be overridden before the file is written back.
        JsonObject config = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/goqueue.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // With paging on and two tickets a page, the four waiting tickets of the first test fill
        // two pages.
        config.addProperty("pageLayout", true);
        config.addProperty("listNumPerPage", 2);
        JsonObject period = config.getAsJsonArray("period").get(0).getAsJsonObject();
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.US);
        // From two hours before now to two hours after, formatted as HH:mm, so that the first
        // period covers the current time of day.
        period.addProperty("from", hhmm.format(System.currentTimeMillis() - 7200_000L));
        period.addProperty("to", hhmm.format(System.currentTimeMillis() + 7200_000L));
        // Eight copies of the same two-category list, so the add popup offers categories 0 and 1;
        // the resume test narrows these to "0" alone.
        period.add("category", JsonParser.parseString("[" + String.join(",", Collections.nCopies(8, "[\"0\",\"1\"]")) + "]"));
        Files.write(dir.resolve("goqueue.json"), config.toString().getBytes(StandardCharsets.UTF_8));
        // TestShop.start is used only for its ports: that server is stopped and a new one starts
        // on the same HTTP and MQTT ports, serving from dir.
        server = TestShop.start();
        server.stop();
        server = ShopServer.start(server.getHttpPort(), server.getMqttPort(), dir.toFile());

        // MemoryPersistence keeps the client's in-flight state in memory only, so no files are
        // written.
        relay = new MqttClient("tcp://localhost:" + server.getMqttPort(), "queue-test", new MemoryPersistence());
        relay.setCallback(new MqttCallback() {
            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                // Only the action field is read: panel updates go to the app as if the MQTT
                // service had received them, reprints are kept for the edit test, and any other
                // action is dropped.
                JSONObject json = new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8));
                if (json.getString("action").equals("updateTicketPanel"))
                    EventBus.getDefault().post(new MQTTCentralizedManagementService.MQTTEvent.OutgoingMessage(json));
                else if (json.getString("action").equals("reprint"))
                    reprints.add(json);
            }

            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        relay.connect();
        // QoS 1 on the topic the server pushes panel and reprint messages to.
        relay.subscribe("wo/gq/usherpanel", 1);
        // Deletes the offline page left by an earlier test, so offlinePage reads only what this
        // test's app writes.
        new File(OfflineWebview.getInstance().getWebViewURL()).delete();
    }

    @After
    public void stopShop() throws Exception {
        // Disconnect is called only on a connected client; close releases the client either way.
        if (relay.isConnected())
            relay.disconnect();
        relay.close();
        // hands on what the relay still had queued, before this test's looper goes
        shadowOf(Looper.getMainLooper()).idle();
        // The server stops only after the looper has handed on the relay's last events.
        server.stop();
        leaveTheScreen();
    }

    /** What pausing the queue screen and MainActivity does to the shared player and queue list. */
    private static void leaveTheScreen() {
        // The screen is set to ACTIVITY_OTHER before destroy, and the list's fragment reference is
        // cleared, the same steps as pausing the screen.
        SoundPlayer.getInstance().setScreen(SoundPlayer.ACTIVITY_OTHER);
        SoundPlayer.getInstance().destroy();
        QueueListInstance.getInstance().setFragmentQueue(null);
    }

    @Test
    public void thePanelShowsGroupsWaitingCountsAndPagesAndFollowsPushes() throws Exception {
        // Group 0 gets A001 (1), A002 (2) and A003 (1); group 1 gets B001 (3): four tickets, two
        // pages of two.
        take(0, 1);
        take(0, 2);
        take(0, 1);
        take(1, 3);
        open();
        View header = screen.findViewById(R.id.queue_list_header_container);
        until(() -> rows(list).equals(Arrays.asList("A001", "A002")));
        assertEquals("2 people", text(list.getChildAt(1), R.id.ticket_subtitle));
        assertEquals("ALL", text(header, R.id.queue_header_title));
        // The ALL header counts waiting tickets across every group: 3 in A plus 1 in B gives 4.
        assertEquals("4", text(header, R.id.queue_header_people));
        assertEquals("1 / 2", text(header, R.id.queue_header_index));
        // Buttons with ids 100 and up are the group buttons in column order; a group with a
        // waiting ticket shows its first number, and an empty one its letter, as C does.
        Button groupB = screen.findViewById(101);
        assertEquals("A001", ((Button) screen.findViewById(100)).getText().toString());
        assertEquals("B001", groupB.getText().toString());
        assertEquals("C", ((Button) screen.findViewById(102)).getText().toString());
        assertEquals(Color.parseColor("#2E7D32"), ((ColorDrawable) groupB.getBackground()).getColor());

        // The ALL list runs group A and then group B, so page 2 holds A003 and B001, and the down
        // button is disabled on the last page.
        header.findViewById(R.id.scroll_down_button).performClick();
        until(() -> rows(list).equals(Arrays.asList("A003", "B001")));
        assertEquals("2 / 2", text(header, R.id.queue_header_index));
        assertFalse(header.findViewById(R.id.scroll_down_button).isEnabled());
        header.findViewById(R.id.scroll_top_button).performClick();
        until(() -> rows(list).equals(Arrays.asList("A001", "A002")));
        // on the last page, another usher seats one ticket and skips one: the push leaves one page
        header.findViewById(R.id.scroll_down_button).performClick();
        // Seating 001 and skipping 002 leave two tickets, which fit one page, so the panel falls
        // back to page 1 of 1.
        call("seatedTicket&group=0&ticket_no=001");
        call("skipTicket&group=0&ticket_no=002");
        until(() -> rows(list).equals(Arrays.asList("A003", "B001")) && "1 / 1".equals(text(header, R.id.queue_header_index)));

        // Group B's filter shows only its tickets; its header title comes from the config's label
        // for group B, and the count covers that group alone.
        groupB.performClick();
        until(() -> rows(list).equals(Collections.singletonList("B001")));
        assertEquals("3-4 people", text(header, R.id.queue_header_title));
        assertEquals("1", text(header, R.id.queue_header_people));

        // a ticket taken elsewhere arrives by the server's push
        take(1, 4);
        until(() -> rows(list).equals(Arrays.asList("B001", "B002")));
        assertEquals("2", text(header, R.id.queue_header_people));
        // The offline page still lists A003 from group A while group B is selected, so it covers
        // every group and not just the filtered list.
        String page = offlinePage();
        assertTrue(page.contains("A003") && page.contains("B002"));

        // once every queue is empty, the offline page is empty too
        call("seatedTicket&group=0&ticket_no=003");
        call("seatedTicket&group=1&ticket_no=001");
        call("seatedTicket&group=1&ticket_no=002");
        until(() -> rows(list).isEmpty());
        page = offlinePage();
        assertFalse(page.contains("A003") || page.contains("B002"));
    }

    @Test
    public void takingATicketSendsTheRequestAndTheNewTicketShows() throws Exception {
        open();
        // In the popup the number pad first fills the people count; tapping the telephone box
        // moves pad input to the telephone.
        screen.findViewById(R.id.action_add_button).performClick();
        View popup = popup();
        pad(popup, "3");
        popup.findViewById(R.id.tel_no_box).performClick();
        pad(popup, "91234567");
        tap(popup, "Window seat");
        tap(popup, "Take away");
        // With 3 people the server numbers the ticket B001; the two toggled options arrive as
        // specialrequest 2 and category 1.
        popup.findViewById(R.id.add_ticket_submit_button).performClick();

        JsonObject ticket = serverTicket("B001");
        assertEquals("3", ticket.get("pax").getAsString());
        assertEquals("91234567", ticket.get("tel").getAsString());
        assertEquals("2", ticket.get("specialrequest").getAsString());
        assertEquals("1", ticket.get("category").getAsString());
        until(() -> rows(list).equals(Collections.singletonList("B001")));
    }

    @Test
    public void aResumeIntoAPeriodWithOneCategoryOffersNoCategories() throws Exception {
        open();
        JSONObject config;
        // Reads the config the server now serves, so that only the first period's categories
        // change.
        try (InputStream in = new URL("http://localhost:" + server.getHttpPort() + "/goqueue.json").openStream()) {
            config = new JSONObject(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).toString());
        }
        config.getJSONArray("period").getJSONObject(0).put("category", new JSONArray(Collections.nCopies(8, new JSONArray("[\"0\"]"))));
        // loadConfig alone changes nothing on screen; the pause and resume make the activity read
        // the config again before the popup opens.
        TestShop.loadConfig(config);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        screen.findViewById(R.id.action_add_button).performClick();
        assertEquals(View.GONE, popup().findViewById(R.id.category_gridview).getVisibility());
    }

    @Test
    public void theAddTicketPopupChecksTheNumberAndTheTelephone() throws Exception {
        open();
        screen.findViewById(R.id.action_add_button).performClick();
        View popup = popup();
        // Submitting with no people count shows the empty-count alert and sends nothing.
        popup.findViewById(R.id.add_ticket_submit_button).performClick();
        assertEquals(main.getString(R.string.validation_num_of_ppl_empty), alertMessage());

        pad(popup, "2");
        popup.findViewById(R.id.tel_no_box).performClick();
        pad(popup, "123");
        popup.findViewById(R.id.add_ticket_submit_button).performClick();
        // A three-digit telephone is rejected with an alert, and the popup stays open so the input
        // can be fixed.
        assertEquals(main.getString(R.string.validation_incorrect_tel_no), alertMessage());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        // an empty telephone passes
        pad(popup, "C");
        popup.findViewById(R.id.add_ticket_submit_button).performClick();
        assertEquals("", serverTicket("A001").get("tel").getAsString());
    }

    @Test
    public void callSeatAndSkipReachTheServerAndACallIsAnnounced() throws Exception {
        take(0, 1);
        take(0, 2);
        open();
        until(() -> rows(list).size() == 2);
        Published published = new Published();
        EventBus.getDefault().register(published);
        try {
            // With no action button selected, tapping a row calls its ticket on the server, and
            // the app speaks its number.
            tapRow("A001");
            until(() -> serverTicket("A001").get("called").getAsBoolean());
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            until(() -> "A001".equals(shadowOf(tts).getLastSpokenText()));
            // Feeding the engine's progress listener a start and then a done utterance makes the
            // app publish the sound start and end topics, which Published collects.
            shadowOf(tts).getUtteranceProgressListener().onStart("startNumberA001_0");
            shadowOf(tts).getUtteranceProgressListener().onDone("endNumberA001_1");
            assertTrue(published.topics.containsAll(Arrays.asList("wo/gq/playSoundStart/", "wo/gq/playSoundEnd/")));
            // the engine, once ready, gets the app's own earcons
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            Field earcons = TextToSpeech.class.getDeclaredField("mEarcons");
            earcons.setAccessible(true);
            Map<?, ?> registered = (Map<?, ?>) earcons.get(tts);
            assertEquals(Uri.parse("android.resource://" + main.getPackageName() + "/" + R.raw.sdd), registered.get("[dd]"));
            assertEquals(Uri.parse("android.resource://" + main.getPackageName() + "/" + R.raw.snew), registered.get("[new]"));
        } finally {
            EventBus.getDefault().unregister(published);
        }

        // a seat goes without asking once the app's row knows A001 as called, which the server's push (not the call's reply) brings
        until(() -> ((Ticket) list.getItemAtPosition(list.getPositionForView(row("A001")))).isTicketCalled());
        // Seat mode: the next row tap seats that ticket on the server.
        screen.findViewById(R.id.action_seat_button).performClick();
        tapRow("A001");
        until(() -> serverTicket("A001").get("seated").getAsBoolean());
        // a seat answer returns the action bar to call
        until(() -> ((ColorDrawable) screen.findViewById(R.id.action_call_button).getBackground()).getColor() == Color.parseColor("#263238"));

        screen.findViewById(R.id.action_skip_button).performClick();
        // the config keeps called tickets, so skip first asks for auto or manual skip
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        until(() -> rows(list).equals(Collections.singletonList("A002")));
        tapRow("A002");
        // In skip mode a row tap asks for confirmation, and the positive button sends the skip.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> serverTicket("A002").get("skipped").getAsBoolean());
    }

    @Test
    public void swipingARowRightSeatsItAndLeftSkipsIt() throws Exception {
        take(0, 1);
        take(0, 1);
        open();
        until(() -> rows(list).size() == 2);
        // swipe drags from 10% to 90% of the list width for right and the reverse for left; right
        // seats, left skips.
        swipe("A001", true);
        until(() -> serverTicket("A001").get("seated").getAsBoolean());
        until(() -> rows(list).equals(Collections.singletonList("A002")));
        swipe("A002", false);
        until(() -> serverTicket("A002").get("skipped").getAsBoolean());
    }

    @Test
    public void editingChangesTheTicketItsStatusAndReprintsIt() throws Exception {
        take(0, 1);
        open();
        until(() -> rows(list).size() == 1);
        screen.findViewById(R.id.action_edit_button).performClick();
        tapRow("A001");
        View popup = popup();
        // The edit popup starts on the people count: 2 replaces 1, then the telephone box takes
        // the next digits.
        pad(popup, "2");
        popup.findViewById(R.id.tel_no_box).performClick();
        pad(popup, "98765432");
        // Toggling these two options changes the ticket to specialrequest 0 and category 1, as the
        // wait below checks.
        tap(popup, "Baby chair");
        tap(popup, "Take away");
        popup.findViewById(R.id.edit_ticket_submit_button).performClick();
        // each changed field goes out as its own request, one after the other
        until(() -> {
            JsonObject ticket = serverTicket("A001");
            return ticket.get("pax").getAsString().equals("2") && ticket.get("tel").getAsString().equals("98765432")
                    && ticket.get("category").getAsString().equals("1") && ticket.get("specialrequest").getAsString().equals("0");
        });

        screen.findViewById(R.id.action_edit_button).performClick();
        tapRow("A001");
        // The edit popup's own call button calls the ticket without leaving edit mode.
        popup().findViewById(R.id.edit_button_call).performClick();
        until(() -> serverTicket("A001").get("called").getAsBoolean());

        screen.findViewById(R.id.action_edit_button).performClick();
        tapRow("A001");
        reprints.clear(); // the one that taking the ticket pushed
        popup().findViewById(R.id.edit_button_reprint).performClick();
        until(() -> !reprints.isEmpty());
        assertEquals("001", reprints.get(0).getString("ticketNo"));
    }

    @Test
    public void skipCalledKeepsTheConfiguredNumberAndSkipAllEmptiesTheQueue() throws Exception {
        // Four tickets A001 to A004, of which the server calls the first three before the screen
        // opens.
        for (int i = 0; i < 4; i++)
            take(0, 1);
        for (String no : new String[] {"001", "002", "003"})
            call("callTicket&group=0&ticket_no=" + no);
        open();
        until(() -> rows(list).size() == 2);

        screen.findViewById(R.id.action_skip_button).performClick();
        // The positive button chooses the skip of called tickets, acting on the server at once
        // without a row tap.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // skipCalledTicketKeep is 2: the oldest called ticket goes, the two latest stay
        until(() -> serverTicket("A001").get("skipped").getAsBoolean());
        assertFalse(serverTicket("A002").get("skipped").getAsBoolean());
        assertFalse(serverTicket("A003").get("skipped").getAsBoolean());
        assertFalse(serverTicket("A004").get("skipped").getAsBoolean());

        // the option menu's skip all (the menu itself is tested with it) asks for the password
        CommonUtils.skipAllTicketsDialog(main);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText("1234");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> rows(list).isEmpty());
        // The panel reply lists waiting tickets only, so an empty all array means nothing is left
        // to serve.
        assertEquals(0, call("updateTicketPanel").getAsJsonArray("all").size());
        assertTrue(serverTicket("A004").get("skipped").getAsBoolean());
    }

    @Test
    public void theHistoryButtonShowsTheServedTickets() throws Exception {
        take(0, 1);
        take(0, 1);
        take(0, 1);
        call("seatedTicket&group=0&ticket_no=001");
        call("skipTicket&group=0&ticket_no=002");
        open();
        until(() -> rows(list).equals(Collections.singletonList("A003")));

        // The history list shows served tickets in number order, each labelled with the status
        // string for seated or skipped.
        screen.findViewById(R.id.action_history_button).performClick();
        ListView history = screen.findViewById(R.id.history_list);
        until(() -> rows(history).equals(Arrays.asList("A001", "A002")));
        assertEquals(main.getString(R.string.status_seated), text(history.getChildAt(0), R.id.ticket_history_label));
        assertEquals(main.getString(R.string.status_skipped), text(history.getChildAt(1), R.id.ticket_history_label));
    }

    // ---------------------------------------------------------------- helpers

    /** Collects what the app hands to the MQTT service to publish. */
    public static class Published {
        final List<String> topics = Collections.synchronizedList(new ArrayList<>());

        @Subscribe
        public void on(MQTTCentralizedManagementService.MQTTEvent.Topic.PublishMessage message) {
            topics.add(message.getTopic());
        }
    }

    private void open() throws Exception {
        main = (MainActivity) TestShop.launch("u");
        // The queue fragment is found by its tag "queue"; its view must already exist, so this
        // runs after launch returns.
        screen = main.getSupportFragmentManager().findFragmentByTag("queue").getView();
        list = screen.findViewById(R.id.queue_list);
        // the panel that onResume fetches, once handled, undoes no later push
        CountDownLatch fetched = new CountDownLatch(1);
        // AsyncTask.SERIAL_EXECUTOR runs its tasks one at a time in order, so this countDown runs
        // only after every task queued on it before, such as the onResume fetch.
        AsyncTask.SERIAL_EXECUTOR.execute(fetched::countDown);
        until(() -> fetched.getCount() == 0);
        until(() -> list.getAdapter() != null);
    }

    private static void until(BooleanSupplier condition) {
        // Polls for up to 15 s and fails the test by assertion if the condition never holds.
        assertTrue(TestShop.waitFor(() -> {
            // Each poll advances the main looper by 20 ms, so posted and delayed UI work runs
            // between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                // A RuntimeException, such as a missing view or a failed request wrapped by
                // serverTicket, counts as not yet true rather than a failure.
                return condition.getAsBoolean();
            } catch (RuntimeException e) {
                return false;
            }
        }, 15000));
    }

    /** A request at the server, as another usher or the kiosk would make it; returns its reply. */
    private JsonObject call(String action) throws Exception {
        // A plain GET on the server's service endpoint; the reply must be a JSON object, or
        // parsing throws.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + server.getHttpPort()
                + "/service.ashx?action=" + action).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private void take(int group, int people) throws Exception {
        // ticket_column picks the group (0 is A, 1 is B) and ppl the party size; the reply is not
        // read.
        call("requestTicket&ticket_column=" + group + "&ppl=" + people);
    }

    /** The ticket as the server holds it, waiting or served; fails if the server has none. */
    private JsonObject serverTicket(String fullNo) {
        JsonObject[] found = new JsonObject[1];
        until(() -> {
            try {
                // Waiting tickets come from updateTicketPanel and served ones from reviewTickets,
                // so a ticket is found whatever its state.
                for (String action : new String[] {"updateTicketPanel", "reviewTickets"})
                    for (JsonElement t : call(action).getAsJsonArray("all"))
                        if (t.getAsJsonObject().get("fullTicketNo").getAsString().equals(fullNo))
                            return (found[0] = t.getAsJsonObject()) != null;
            } catch (Exception e) {
                // Wrapped so that until treats a failed request as not found yet and retries.
                throw new RuntimeException(e);
            }
            return false;
        });
        return found[0];
    }

    private View popup() {
        // A popup opens through posted work, so 100 ms of looper time passes before the latest
        // popup window is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertNotNull(popup);
        return popup;
    }

    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The ticket numbers of the rows shown. */
    private static String offlinePage() throws IOException {
        // Reads the whole file at the path OfflineWebview reports, as UTF-8; a missing file throws
        // IOException.
        return new String(Files.readAllBytes(Paths.get(OfflineWebview.getInstance().getWebViewURL())), StandardCharsets.UTF_8);
    }

    /**
     * Only children the ListView has laid out are read, so rows shows the visible page and not
     * every adapter item.
     */
    private static List<String> rows(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(text(list.getChildAt(i), R.id.ticket_title));
        return titles;
    }

    private View row(String ticket) {
        until(() -> rows(list).contains(ticket));
        // Looks the row up again after the wait, since the list can change its children while it
        // waits.
        return list.getChildAt(rows(list).indexOf(ticket));
    }

    private void tapRow(String ticket) {
        View row = row(ticket);
        // The adapter position of the row view is used for the click and for the item id.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Taps these keys of the popup's number pad ("C" clears). */
    private static void pad(View popup, String keys) {
        for (char key : keys.toCharArray())
            tap(popup.findViewById(R.id.numpad_gridview), String.valueOf(key));
    }

    /** Taps, in order, the buttons or check boxes of the popup showing these texts. */
    private static void tap(View popup, String... texts) {
        for (String text : texts) {
            View view = find(popup, text);
            assertNotNull("no " + text, view);
            // CompoundButton extends Button, so find also returns check boxes; they are toggled
            // rather than clicked.
            if (view instanceof CompoundButton)
                ((CompoundButton) view).toggle();
            else
                view.performClick();
            // 20 ms of looper time after each tap lets the popup react before the next one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static View find(View view, String text) {
        // Depth-first search: the first Button that is shown and whose text matches exactly wins;
        // hidden matches are skipped.
        if (view instanceof Button && ((Button) view).getText().toString().equals(text) && view.isShown())
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Drags the row most of the list's width to one side and lets its slide-out finish. */
    private void swipe(String ticket, boolean right) {
        View row = row(ticket);
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        // Coordinates are on screen: the list's origin plus the row's vertical middle.
        float y = at[1] + row.getTop() + row.getHeight() / 2f;
        // For a right swipe on a 1000-px-wide list at x 0, the drag runs from 100 through 500 to
        // 900; a left swipe runs the other way.
        float x = at[0] + (right ? 0.1f : 0.9f) * list.getWidth();
        float end = at[0] + (right ? 0.9f : 0.1f) * list.getWidth();
        long down = SystemClock.uptimeMillis();
        // One down, two moves and an up, all sharing the down time as the gesture's start and
        // spread over 400 ms.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, (x + end) / 2, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, end, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_UP, end, y, 0));
        // One second of looper time lets the slide-out animation end before the test checks the
        // server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
