/*
 * Robolectric tests for WaiterActivity and its WaiterViewModel. setUp stores usher mode and an
 * Epson printer target, makes one service action unbindable, and deletes today's log files before
 * rebuilding the logger; tearDown clears the logger's adapters. start builds the activity and
 * waits for its two tabs, and page taps one tab and returns that page's list. Data reaches the
 * lists from log files, Logger calls and printer jobs; the last test feeds the view model
 * directly.
 */
package com.fenletor.waiter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fenletor.common.GoQueueApplication;
import com.fenletor.common.log.MessageLog;
import com.fenletor.common.log.WaiterViewModel;
import com.fenletor.common.printer.PrinterInstance;
import com.fenletor.usher.R;
import com.fenletor.usher.TestShop;
import com.fenletor.usher.common.ConfigManager;
import com.fenletor.usher.common.LogoUpdater;
import com.fenletor.usher.common.WebService;
import com.fenletor.usher.ui.PreferenceActivity;
import com.nshmura.recyclertablayout.RecyclerTabLayout;
import com.orhanobut.logger.Logger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import shopserver.ShopServer;

/** The waiter screen: today's logs and the live ones, the printer's jobs, the tabs and the settings. */
@RunWith(RobolectricTestRunner.class)
public class WaiterActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Binding to this service action fails under Robolectric, so the printer code cannot reach
        // that service during these tests.
        shadowOf(app).declareActionUnbindable("woyou.aidlservice.jiuiv5.IWoyouService");
        LogoUpdater.firstLaunchUpdateChecking = false;
        // commit() writes synchronously, so the mode and printer settings are stored before any
        // activity is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_mode), "u")
                .putBoolean(app.getString(R.string.pref_use_printer), true)
                .putString(app.getString(R.string.pref_printer_brand), app.getString(R.string.printer_brand_epson_value))
                .putString(app.getString(R.string.pref_printer_target), "TCP:printer").commit();
        // Today's log files still hold the lines and print jobs that earlier classes logged in this JVM.
        File[] logged = new File(ConfigManager.LOCAL_LOGS_DIR, new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date())).listFiles();
        // listFiles gives null when today's folder does not exist yet, so there is nothing to
        // delete.
        if (logged != null)
            for (File file : logged)
                file.delete();
        // Rebuilt after the deletion, so the logger starts on an empty set of today's files.
        GoQueueApplication.rebuildLogger();
    }

    @After
    public void tearDown() {
        // Removes the adapters rebuildLogger added, so Logger calls made after this test do not go
        // through them.
        Logger.clearLogAdapters();
    }

    private WaiterActivity start() {
        WaiterActivity waiter = Robolectric.buildActivity(WaiterActivity.class).setup().get();
        // The tab strip is a RecyclerView, and the activity counts as ready once it has two tab
        // children.
        assertTrue(TestShop.waitFor(() -> ((RecyclerView) waiter.findViewById(R.id.recyclerTabLayout)).getChildCount() == 2, 5000));
        return waiter;
    }

    /** The rows of the pager's page at position, once the view model has given them. */
    private static RecyclerView page(WaiterActivity waiter, int position) {
        ViewPager pager = waiter.findViewById(R.id.viewPager_main);
        ((RecyclerView) waiter.findViewById(R.id.recyclerTabLayout)).getChildAt(position).performClick();
        // The condition never holds, so this only pauses for the given time before the current
        // page is checked.
        TestShop.waitFor(() -> false, 200);
        assertEquals(position, pager.getCurrentItem());
        // Assumes the pager's children are in tab order, so child 0 is the print jobs page and
        // child 1 the logs page.
        return pager.getChildAt(position).findViewById(R.id.recyclerview_logs);
    }

    private static String row(RecyclerView list, int index) {
        return ((TextView) list.getChildAt(index).findViewById(R.id.textView_message)).getText().toString();
    }

    @Test
    public void logsTabShowsTodaysFilesNewestFirstAndAddsEachNewLine() throws Exception {
        String day = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        File folder = new File(ConfigManager.LOCAL_LOGS_DIR + File.separator + day);
        folder.mkdirs();
        // One file for today holding two lines, an INFO line followed by an ERROR line.
        try (FileWriter out = new FileWriter(new File(folder, "usher_" + day + "_0.csv"))) {
            out.write("1,2030.01.15 09:00:00.000,INFO,GQ,[A.kt:1],run,opened\n");
            out.write("2,2030.01.15 09:00:01.000,ERROR,GQ,[A.kt:2],run,failed\n");
        }
        WaiterActivity waiter = start();
        RecyclerView logs = page(waiter, 1);
        assertTrue(TestShop.waitFor(() -> logs.getChildCount() == 2, 5000));
        // Newest first: the ERROR line, written second, is on row 0 and uses the error text color.
        assertTrue(row(logs, 0).endsWith(",failed"));
        assertEquals(ContextCompat.getColor(app, R.color.log_text_color_error),
                ((TextView) logs.getChildAt(0).findViewById(R.id.textView_message)).getCurrentTextColor());

        // A new Logger line must appear as a third row at the top without reopening the page.
        Logger.w("the queue is long");
        assertTrue(TestShop.waitFor(() -> logs.getChildCount() == 3, 5000));
        assertTrue(row(logs, 0), row(logs, 0).endsWith(",the queue is long"));
    }

    @Test
    public void printJobsTabShowsEachJobOfThePrinter() throws Exception {
        WaiterActivity waiter = start();
        RecyclerView jobs = page(waiter, 0);
        // A 100×50 bitmap is compressed to JPEG and sent as Base64 image data.
        Bitmap bitmap = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // a job of the staff or kiosk screen: printed under the token of the server's print request
        ShopServer server = TestShop.start();
        String token;
        try {
            token = WebService.getJSONFromUrlUsingPOST("http://localhost:" + server.getHttpPort() + "/service.ashx?action=requestPrintTicket",
                    new JSONObject().put("ticket_column", 0).put("ppl", 1)).getJSONObject("printData").getString("token");
        } finally {
            server.stop();
        }
        // The returned id is what the job row must show as its token. Printing goes to the Epson
        // target set up in setUp.
        String id = PrinterInstance.Companion.getShared().printImageWithBase64(token, Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP), null);

        assertTrue(TestShop.waitFor(() -> jobs.getChildCount() == 1 && "PrintSuccessful".equals(
                ((TextView) jobs.getChildAt(0).findViewById(R.id.textView_print_job_status)).getText().toString()), 20000));
        assertEquals(id, ((TextView) jobs.getChildAt(0).findViewById(R.id.textView_print_job_token)).getText().toString());
        // The elapsed time is expected to read under ten seconds, as "00:00:0" followed by one
        // more digit.
        assertTrue(((TextView) jobs.getChildAt(0).findViewById(R.id.textView_print_job_elapsed_time)).getText().toString().contains("00:00:0"));
    }

    @Test
    public void settingIconOpensTheMenuAndMenuKeyThePreferences() {
        WaiterActivity waiter = start();
        waiter.findViewById(R.id.imageview_setting_icon).performClick();
        TestShop.waitFor(() -> false, 200);
        assertSame(waiter.getOptionMenu(), ShadowPopupMenu.getLatestPopupMenu());

        // Only the key-up of the menu key is sent, and it must open the preferences.
        waiter.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertEquals(PreferenceActivity.class.getName(), shadowOf(waiter).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void viewModelCapsTheLogsAndFollowsAPrintJobFromItsLines() {
        WaiterViewModel model = new WaiterViewModel();
        ArrayList<MessageLog> lines = new ArrayList<>();
        for (int i = 0; i < 301; i++)
            lines.add(new MessageLog(Log.INFO, i + ",2030.01.15 09:00:00.000,INFO,GQ,[A.kt:1],run,line " + i));
        // 301 lines are given and the model keeps 300.
        model.reinitialize(lines);
        assertEquals(300, model.getMessageLogs().getValue().size());
        // Three lines for Token@7, all from PrinterInstance.kt: created at 09:00:00, an error at
        // 09:01:05, and successful at 09:02:10. The elapsed time is 09:02:10 − 09:00:00 =
        // 00:02:10, and hasError is false because the job ended with success.
        model.addMessageLog(new MessageLog(Log.INFO, "0,2030.01.15 09:00:00.000,INFO,GQ,[PrinterInstance.kt:9],log,Token@7 | Created"));
        model.addMessageLog(new MessageLog(Log.ERROR, "0,2030.01.15 09:01:05.000,ERROR,GQ,[PrinterInstance.kt:9],log,Token@7 | Error(EpsonPrinter.OutOfPaper)"));
        model.addMessageLog(new MessageLog(Log.INFO, "0,2030.01.15 09:02:10.000,INFO,GQ,[PrinterInstance.kt:9],log,Token@7 | PrintSuccessful"));
        // Token@8 comes from another source file. It joins the logs, still capped at 300 with the
        // newest at index 0, but it does not become a print job.
        model.addMessageLog(new MessageLog(Log.INFO, "0,2030.01.15 09:02:11.000,INFO,GQ,[Other.kt:9],log,Token@8 | Created"));

        assertEquals(300, model.getMessageLogs().getValue().size());
        assertTrue(model.getMessageLogs().getValue().get(0).getMessage().endsWith("Token@8 | Created"));
        assertEquals(1, model.getPrintJobList().getValue().size());
        assertEquals("7", model.getPrintJobList().getValue().get(0).getToken());
        assertEquals("00:02:10", model.getPrintJobList().getValue().get(0).getElapsedTime());
        assertEquals(false, model.getPrintJobList().getValue().get(0).getHasError());
    }
}
