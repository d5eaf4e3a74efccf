/*
 * Drives the staff screen and the kiosk through Robolectric against a shop server started for each
 * test, then checks the tickets the server holds and the receipts counted in Printer.PRINTED.
 * openShop starts the server, turns printing on, clears the printed list and loads the config
 * through the app's own tasks, in that order, so that screens opened later see both settings and
 * config. Every screen built through open is recorded so closeShop can take it down before the
 * server stops. The helpers poll rather than wait a fixed time: until allows ten seconds, and
 * tapFor retries a tap until the tagged dialog shows.
 */
package com.fenletor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.epson.epos2.printer.Printer;
import com.fenletor.usher.R;
import com.fenletor.usher.TestShop;
import com.fenletor.usher.common.ConfigHelper;
import com.fenletor.usher.common.QueueConfig;
import com.fenletor.usher.common.QueueCustomization;
import com.fenletor.usher.common.WebService;
import com.fenletor.usher.ui.LockedActivity;
import com.fenletor.usher.ui.OptionMenu;
import com.fenletor.usher.ui.PreferenceActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import shopserver.ShopServer;

/**
 * The AIA staff screen (MobileQueueActivity) and kiosk (ClientQueueActivity) against the server
 * stand-in with the sample shop (groups A 1-2 and B 3-4 for customers, B shown first, C 5+ staff
 * only; the phone check on, pattern ^([0-9]{8}|[0-9]{11})$), printing on the Epson stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AiaQueueTest {
    /**
     * Started in openShop and replaced by the idle-time test, which is why closeShop stops
     * whichever server is current.
     */
    private ShopServer server;
    /**
     * Each controller built by open, kept so closeShop can pause, stop and destroy it.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void openShop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Makes any bind for that service action fail in the shadowed application.
        shadowOf(app).declareActionUnbindable("woyou.aidlservice.jiuiv5.IWoyouService");
        server = TestShop.start();
        // commit writes synchronously, so the printer switch, brand and target are in place before
        // any screen reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_use_printer), true)
                .putString(app.getString(R.string.pref_printer_brand), app.getString(R.string.printer_brand_epson_value))
                .putString(app.getString(R.string.pref_printer_target), "TCP:192.168.0.9").commit();
        // PRINTED is static and outlives a test, so it is cleared here and each test counts only
        // its own prints.
        Printer.PRINTED.clear();
        // Runs after the server starts because both tasks fetch from it.
        loadConfig();
    }

    @After
    public void closeShop() {
        // Takes every recorded screen down in the order it opened, before the server goes away.
        for (ActivityController<?> c : screens)
            c.pause().stop().destroy();
        server.stop();
    }

    /** The config and customization, loaded by the app's own tasks as LaunchActivity does. */
    private void loadConfig() {
        Application app = RuntimeEnvironment.getApplication();
        // Each task reports once through the shared listener, adding "ok" or its error message, so
        // two entries mean both tasks have finished.
        List<String> ends = new ArrayList<>();
        ConfigHelper.ConfigValidationListener listener = new ConfigHelper.ConfigValidationListener() {
            @Override
            public void error(String message) {
                ends.add(message);
            }

            @Override
            public void success() {
                ends.add("ok");
            }
        };
        WebService.getInstance(app).new GetGlobalAppsConfigWebServiceTask(app).setListener(listener).execute();
        WebService.getInstance(app).new GetGlobalAppsCustomizationWebServiceTask(app).setListener(listener).execute();
        // Waits at most 10000 ms for both reports.
        assertTrue(TestShop.waitFor(() -> ends.size() == 2, 10000));
        // The entries list is the failure message, so a failed load shows which error came back.
        assertTrue(ends.toString(), QueueConfig.getInstance().isConfigLoadSuccess() && QueueCustomization.getInstance().isConfigLoadSuccess());
    }

    private <T extends Activity> T open(Class<T> type) {
        // setup carries the activity through create, start and resume and makes it visible.
        ActivityController<T> c = Robolectric.buildActivity(type).setup();
        screens.add(c);
        // Runs posted main-looper work so the group list has laid out its rows before a test reads
        // them.
        idle();
        return c.get();
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void until(BooleanSupplier condition) {
        // Fails the test when the condition is still false after 10000 ms.
        assertTrue(TestShop.waitFor(condition, 10000));
    }

    /** The group buttons of the screen's list, in order. */
    private static List<Button> groups(Activity screen) {
        // Only rows laid out as children are read, so the count is the number of rows shown.
        RecyclerView list = screen.findViewById(R.id.recyclerview_quene);
        List<Button> buttons = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            buttons.add(list.getChildAt(i).findViewById(R.id.button_ticket_group));
        return buttons;
    }

    /** Taps until the tap takes (the screens ignore taps for a second or so after they open) and the dialog shows. */
    private static Dialog tapFor(View button, FragmentActivity screen, String tag) {
        // The staff screen drops a tap that comes too soon after the last one, so tap again only
        // when a tap brought no dialog.
        for (int tries = 0; tries < 5 && dialog(screen, tag) == null; tries++) {
            // With up to five taps each waiting up to 3000 ms, a tap has about fifteen seconds in
            // all to take.
            button.performClick();
            TestShop.waitFor(() -> dialog(screen, tag) != null, 3000);
        }
        // Null when none of the five taps brought the dialog.
        return dialog(screen, tag);
    }

    private static Dialog dialog(FragmentActivity screen, String tag) {
        DialogFragment f = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        // Null when the fragment is absent, has no dialog yet, or its dialog is not showing, so
        // callers can poll for a dialog opening and for it closing.
        return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : f.getDialog();
    }

    private static void keys(Dialog phone, String digits) {
        // ids[i] is the key for digit i, so c - '0' maps '7' to ids[7]; a non-digit character
        // would index outside the array.
        int[] ids = {R.id.tel_b0, R.id.tel_b1, R.id.tel_b2, R.id.tel_b3, R.id.tel_b4, R.id.tel_b5, R.id.tel_b6, R.id.tel_b7, R.id.tel_b8, R.id.tel_b9};
        for (char c : digits.toCharArray())
            phone.findViewById(ids[c - '0']).performClick();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static boolean toast(String text) {
        // Only the latest toast counts, so an earlier toast with the same text stops matching once
        // another shows.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /** An action of the server stand-in, called as the app calls it. */
    private JSONObject post(String action, Object... keyValues) throws Exception {
        JSONObject data = new JSONObject();
        // Arguments alternate key and value: post("inquiryTicket", "group", 0, "ticket", 1) sends
        // {"group":0,"ticket":1}; an odd count would index past the end.
        for (int i = 0; i < keyValues.length; i += 2)
            data.put((String) keyValues[i], keyValues[i + 1]);
        // Reads the port each call, so the URL stays right after the server restarts on the same
        // port.
        return WebService.getJSONFromUrlUsingPOST("http://localhost:" + server.getHttpPort() + "/service.ashx?action=" + action, data);
    }

    private JSONObject serverTicket(int group, int number) throws Exception {
        // Group 0 is A and group 1 is B in these tests, so serverTicket(0, 1) is ticket A001.
        return post("inquiryTicket", "group", group, "ticket", number).getJSONObject("ticketData");
    }

    @Test
    public void staffTakesATicketWithRoomAndPhoneAndItIsPrinted() throws Exception {
        MobileQueueActivity staff = open(MobileQueueActivity.class);
        // On the staff screen the first row is group A.
        Button groupA = groups(staff).get(0);
        assertEquals("A.  1-2 people", groupA.getText().toString());

        Dialog room = tapFor(groupA, staff, "roomSelectDialog");
        // Lets the screen apply its lock before the disabled states are checked.
        idle();
        // While the room dialog is open the other groups, Inquire and the settings icon are
        // disabled.
        assertFalse(groups(staff).get(1).isEnabled());
        assertFalse(staff.findViewById(R.id.button_queue_inquiry).isEnabled());
        assertFalse(staff.findViewById(R.id.imageview_main_toolbar_setting).isEnabled());
        assertEquals(" Enter the room - 0", text(room, R.id.textview_room_select_desc));
        ((EditText) room.findViewById(R.id.edittext_room_input)).setText("1203");
        room.findViewById(R.id.button_confirm).performClick();

        // Confirming the room opens the phone dialog.
        until(() -> dialog(staff, "phoneDialog") != null);
        Dialog phone = dialog(staff, "phoneDialog");
        // The staff phone dialog hides the status line that the kiosk shows.
        assertEquals(View.GONE, phone.findViewById(R.id.tel_input_status).getVisibility());
        // Eight digits, which match the first branch of the phone pattern.
        keys(phone, "91234567");
        phone.findViewById(R.id.tel_bsubmit).performClick();

        // Waiting for both the toast and a re-enabled group shows the take has ended and unlocked
        // the screen.
        until(() -> toast("Ticket printed") && groups(staff).get(1).isEnabled());
        assertEquals(1, Printer.PRINTED.size());
        assertTrue(staff.findViewById(R.id.button_queue_inquiry).isEnabled() && staff.findViewById(R.id.imageview_main_toolbar_setting).isEnabled());
        JSONObject ticket = serverTicket(0, 1);
        assertEquals("A001", ticket.getString("fullTicketNo"));
        // The stored number has 852 in front of the typed digits: "91234567" becomes
        // "85291234567".
        assertEquals("85291234567", ticket.getString("tel"));
        assertEquals("1203", ticket.getJSONObject("info").getString("roomInfo"));
    }
    @Test
    public void everyEndOfAStaffTakeUnlocksTheScreenAndAFailureShowsItsToast() throws Exception {
        MobileQueueActivity staff = open(MobileQueueActivity.class);
        Dialog room = tapFor(groups(staff).get(0), staff, "roomSelectDialog");
        // Cancelling the room dialog must also unlock the screen.
        room.findViewById(R.id.button_cancel).performClick();
        until(() -> groups(staff).get(1).isEnabled() && staff.findViewById(R.id.button_queue_inquiry).isEnabled());

        Application app = RuntimeEnvironment.getApplication();
        // With printing off the ticket is still taken, but printing reports failure code 2001.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_use_printer), false).commit();
        tapFor(groups(staff).get(0), staff, "roomSelectDialog").findViewById(R.id.button_confirm).performClick();
        until(() -> dialog(staff, "phoneDialog") != null);
        // Skip submits the ticket with no phone number.
        dialog(staff, "phoneDialog").findViewById(R.id.tel_skip).performClick();
        until(() -> toast("Printing the ticket failed: 2001") && groups(staff).get(1).isEnabled());
        // The server keeps the ticket even though the print failed.
        assertEquals("A001", serverTicket(0, 1).getString("fullTicketNo"));

        // With the server down the request itself fails, so the toast carries code 0002 and its
        // own spacing before the colon.
        server.stop();
        tapFor(groups(staff).get(0), staff, "roomSelectDialog").findViewById(R.id.button_confirm).performClick();
        until(() -> toast("Printing the ticket failed : 0002") && groups(staff).get(1).isEnabled());
        // None of the three takes printed: the first was cancelled, the second had printing off,
        // the third never got a ticket.
        assertTrue(Printer.PRINTED.isEmpty());
    }

    @Test
    public void roomAndPhoneDialogsThatTheSystemRecreatesCloseAndFreeTheGroups() throws Exception {
        MobileQueueActivity staff = open(MobileQueueActivity.class);
        // The staff screen is opened first and the kiosk second, matching the order of tags, so
        // screens.get(i) pairs with tags[i].
        tapFor(groups(staff).get(0), staff, "roomSelectDialog");
        ClientQueueActivity kiosk = open(ClientQueueActivity.class);
        tapFor(groups(kiosk).get(0), kiosk, "phoneDialog");
        String[] tags = {"roomSelectDialog", "phoneDialog"};
        for (int i = 0; i < tags.length; i++) {
            // as on a configuration change: each dialog comes back without the request it was given
            FragmentActivity recreated = (FragmentActivity) screens.get(i).recreate().get();
            idle();
            // The dialog the system rebuilds closes itself, so nothing stays under the tag and the
            // first group is enabled again.
            assertNull(recreated.getSupportFragmentManager().findFragmentByTag(tags[i]));
            assertTrue(groups(recreated).get(0).isEnabled());
        }
    }

    @Test
    public void kioskShowsTheCustomerGroupsAndTakesATicketAfterThePhoneDialog() throws Exception {
        ClientQueueActivity kiosk = open(ClientQueueActivity.class);
        List<Button> groups = groups(kiosk);
        // Only groups A and B appear; the staff-only group C does not.
        assertEquals(2, groups.size());
        // B is listed before A.
        assertEquals("3-4 people", groups.get(0).getText().toString());
        assertEquals("1-2 people", groups.get(1).getText().toString());

        // The kiosk goes straight to the phone dialog, with no room step.
        Dialog phone = tapFor(groups.get(0), kiosk, "phoneDialog");
        // The logo stays disabled while the dialog is open.
        assertFalse(kiosk.findViewById(R.id.imageview_main_toolbar_logo).isEnabled());
        assertEquals("Enter your phone number to be notified by SMS", text(phone, R.id.tel_input_status));
        assertEquals("Phone number", text(phone, R.id.tel_instructions_title));
        phone.findViewById(R.id.tel_skip).performClick();

        until(() -> toast("Ticket printed") && kiosk.findViewById(R.id.imageview_main_toolbar_logo).isEnabled());
        assertEquals(1, Printer.PRINTED.size());
        // Group 1 is B; its ticket records pax 3, the low end of the 3-4 range.
        JSONObject ticket = serverTicket(1, 1);
        assertEquals("B001", ticket.getString("fullTicketNo"));
        assertEquals(3, ticket.getInt("pax"));
        // A skipped phone step stores an empty number.
        assertEquals("", ticket.getString("tel"));
    }

    @Test
    public void thePhoneKeypadMasksCapsDeletesValidatesAndCloses() throws Exception {
        ClientQueueActivity kiosk = open(ClientQueueActivity.class);
        Dialog phone = tapFor(groups(kiosk).get(1), kiosk, "phoneDialog");
        TextView field = phone.findViewById(R.id.telephone_field);
        // The newest digit shows briefly while earlier ones are masked.
        keys(phone, "1234");
        assertEquals("***4", field.getText().toString());
        // After one second the newest digit is masked as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("****", field.getText().toString());
        // The field icon toggles between the plain and masked number.
        phone.findViewById(R.id.imageview_telephone_field).performClick();
        assertEquals("1234", field.getText().toString());
        // Reset deletes only the last digit.
        phone.findViewById(R.id.tel_breset).performClick();
        assertEquals("123", field.getText().toString());
        phone.findViewById(R.id.imageview_telephone_field).performClick();
        assertEquals("***", field.getText().toString());

        keys(phone, "456789");
        // "123" plus "456789" is nine digits, but only eight are kept, so the final 9 is dropped.
        assertEquals("*******8", field.getText().toString());
        // Switching country code allows more digits but leaves the eight typed.
        phone.findViewById(R.id.btn_tel_country_code_cn).performClick();
        // Eight digits fail the check for this country code.
        phone.findViewById(R.id.tel_bsubmit).performClick();
        assertTrue(toast("Incorrect phone number"));
        // An invalid number keeps the dialog open.
        assertTrue(phone.isShowing());
        keys(phone, "9012");
        // Eight digits plus "901" fill the eleven places, so the final 2 is dropped.
        assertEquals("**********1", field.getText().toString());

        phone.findViewById(R.id.tel_close).performClick();
        until(() -> dialog(kiosk, "phoneDialog") == null && kiosk.findViewById(R.id.imageview_main_toolbar_logo).isEnabled());
        // Closing took no ticket, so the server has no A001.
        assertEquals("noTicket", post("inquiryTicket", "group", 0, "ticket", 1).getString("response"));
    }

    /** Types the number and taps Inquire until the inquiry dialog shows. */
    private static Dialog inquire(MobileQueueActivity staff, String number) {
        // Waits for any earlier inquiry dialog to be gone, so tapFor cannot return the old one.
        until(() -> dialog(staff, "inquiryDialog") == null);
        ((EditText) staff.findViewById(R.id.edittext_queue_top)).setText(number);
        return tapFor(staff.findViewById(R.id.button_queue_inquiry), staff, "inquiryDialog");
    }

    private static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The message of the latest alert dialog, or null when none has shown.
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    @Test
    public void staffLooksUpATicketAndReprintsJumpsAndBacksItIntoTheQueue() throws Exception {
        // Two tickets in group A, then A002 is skipped, all through the server.
        post("requestTicket", "ticket_column", 0, "ppl", 1);
        post("requestTicket", "ticket_column", 0, "ppl", 2);
        post("skipTicket", "ticket_no", "002", "group", 0);
        MobileQueueActivity staff = open(MobileQueueActivity.class);

        Dialog found = inquire(staff, "2");
        assertEquals("Status: 過號", text(found, R.id.textview_ticket_status));
        assertEquals("Ticket number: A002", text(found, R.id.textview_ticket_no));
        // Back queue is offered for a skipped ticket.
        assertEquals(View.VISIBLE, found.findViewById(R.id.button_back_queue).getVisibility());
        found.findViewById(R.id.button_back_queue).performClick();
        until(() -> "歸隊成功".equals(alert()) && dialog(staff, "inquiryDialog") == null);
        assertEquals("waiting", serverTicket(0, 2).getString("status"));
        // A successful back queue clears the number field.
        assertEquals("", ((EditText) staff.findViewById(R.id.edittext_queue_top)).getText().toString());

        found = inquire(staff, "2");
        assertEquals("Status: 等候中", text(found, R.id.textview_ticket_status));
        // A waiting ticket is not offered back queue.
        assertEquals(View.GONE, found.findViewById(R.id.button_back_queue).getVisibility());
        found.findViewById(R.id.button_jump_queue).performClick();
        until(() -> "置頂成功".equals(alert()));
        // The jump moves A002 to position 1.
        assertEquals(1, serverTicket(0, 2).getInt("pos"));

        found = inquire(staff, "1");
        found.findViewById(R.id.button_reprint).performClick();
        // Reprint prints once and closes the dialog.
        until(() -> Printer.PRINTED.size() == 1 && dialog(staff, "inquiryDialog") == null);

        found = inquire(staff, "9");
        assertEquals("No such ticket", text(found, R.id.textview_ticket_status));
        // For an unknown ticket Reprint is INVISIBLE, so it is hidden but still takes its space.
        assertEquals(View.INVISIBLE, found.findViewById(R.id.button_reprint).getVisibility());
        found.findViewById(R.id.button_back).performClick();
        until(() -> dialog(staff, "inquiryDialog") == null);
        // Back closes the dialog but keeps the typed number.
        assertEquals("9", ((EditText) staff.findViewById(R.id.edittext_queue_top)).getText().toString());
    }

    @Test
    public void aJumpAnsweredAfterTheInquiryClosedLeavesTheStaffScreenRunning() throws Exception {
        post("requestTicket", "ticket_column", 0, "ppl", 1);
        post("requestTicket", "ticket_column", 0, "ppl", 2);
        MobileQueueActivity staff = open(MobileQueueActivity.class);
        Dialog found = inquire(staff, "2");
        // the jump's reply waits until the inquiry has closed
        CountDownLatch hold = new CountDownLatch(1);
        // The serial executor runs one task at a time, so work queued after this blocking task
        // waits until hold is counted down.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        found.findViewById(R.id.button_jump_queue).performClick();
        // Closes the inquiry while the jump's reply is still held.
        found.findViewById(R.id.button_back).performClick();
        until(() -> staff.getSupportFragmentManager().findFragmentByTag("inquiryDialog") == null);
        hold.countDown();
        CountDownLatch answered = new CountDownLatch(1);
        // Queued behind every earlier task on the serial executor, so its countdown means those
        // tasks have run.
        AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown);
        until(() -> answered.getCount() == 0);
        // Delivers the reply's posted main-thread work after the dialog is gone; the test fails if
        // that crashes the screen.
        idle();
        // The jump still reached the server.
        assertEquals(1, serverTicket(0, 2).getInt("pos"));
    }

    @Test
    public void settingsOpenFromTheStaffIconAndMenuAndFromTheKioskMenuAndLogoHold() {
        MobileQueueActivity staff = open(MobileQueueActivity.class);
        staff.findViewById(R.id.imageview_main_toolbar_setting).performClick();
        // The settings icon shows an OptionMenu.
        assertTrue(ShadowPopupMenu.getLatestPopupMenu() instanceof OptionMenu);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(menu).isShowing());
        // The offline table and table plan items are hidden on this screen.
        assertFalse(menu.getMenu().findItem(R.id.option_offline_table).isVisible() || menu.getMenu().findItem(R.id.option_table_plan).isVisible());
        staff.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        // The menu key shows a fresh OptionMenu, not the earlier one.
        assertTrue(ShadowPopupMenu.getLatestPopupMenu() instanceof OptionMenu && ShadowPopupMenu.getLatestPopupMenu() != menu);

        ClientQueueActivity kiosk = open(ClientQueueActivity.class);
        // On the kiosk the menu key asks for a password instead of showing the menu.
        kiosk.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(ask.findViewById(R.id.password));
        ask.dismiss();

        View logo = kiosk.findViewById(R.id.imageview_main_toolbar_logo);
        long t = SystemClock.uptimeMillis();
        // A press with a 1-pixel move, then three seconds on the clock, counts as a hold on the
        // logo and brings up the password dialog.
        logo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        logo.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 11, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        ((EditText) ask.findViewById(R.id.password)).setText("4321");
        // Confirming the password makes the kiosk start PreferenceActivity.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent next = shadowOf(kiosk).getNextStartedActivity();
        assertEquals(PreferenceActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void theKioskLocksAfterTheConfigsIdleTime() throws Exception {
        // A copy of the shop files where only the config's ScreenSaver value changes, from "600"
        // to "1".
        Path dir = Files.createTempDirectory("shop");
        Files.copy(Paths.get("stubs/server/goqueue_customization.json"), dir.resolve("goqueue_customization.json"));
        String config = new String(Files.readAllBytes(Paths.get("stubs/server/goqueue.json")), StandardCharsets.UTF_8);
        // The replace needs that exact text; if it is absent the config keeps 600 and the wait
        // below times out.
        Files.write(dir.resolve("goqueue.json"), config.replace("\"ScreenSaver\": \"600\"", "\"ScreenSaver\": \"1\"").getBytes(StandardCharsets.UTF_8));
        server.stop();
        // Restarting on the same ports keeps the app's URLs valid.
        server = ShopServer.start(server.getHttpPort(), server.getMqttPort(), dir.toFile());
        // Reloads the singleton so the kiosk sees the one-unit idle time.
        loadConfig();

        ClientQueueActivity kiosk = open(ClientQueueActivity.class);
        // When the idle time runs out the kiosk finishes and starts LockedActivity.
        until(kiosk::isFinishing);
        assertEquals(LockedActivity.class.getName(), shadowOf(kiosk).getNextStartedActivity().getComponent().getClassName());
    }
}
