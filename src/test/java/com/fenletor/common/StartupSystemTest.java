/*
 * Runs the app under Robolectric to check three startup paths end to end: a boot broadcast
 * scheduling the alarm that relaunches FirstActivity, the CSV disk logger writing lines and
 * broadcasting them locally for the waiter screen to read back, and the usher's error log being
 * written, shown in the error bar and uploaded to the shop server. setUp grants every permission
 * the manifest requests, removes all Logger adapters so no earlier logger keeps writing, and
 * empties today's log directory so each test's first CSV file is number 0. csv(n) builds the path
 * where the logger is expected to put its nth file of the day.
 */
package com.fenletor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenletor.common.log.CustomCsvFormatStrategy;
import com.fenletor.common.log.CustomDiskLogStrategy;
import com.fenletor.common.log.MessageLog;
import com.fenletor.usher.R;
import com.fenletor.usher.TestShop;
import com.fenletor.usher.common.ConfigManager;
import com.fenletor.usher.common.LogWriter;
import com.fenletor.usher.ui.FirstActivity;
import com.fenletor.usher.ui.MainActivity;
import com.fenletor.waiter.ui.WaiterActivity;
import com.orhanobut.logger.Logger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import shopserver.ShopServer;

/** Start after boot, the CSV logger and the usher's error log. */
@RunWith(RobolectricTestRunner.class)
public class StartupSystemTest {
    private Application app;
    /**
     * Today's date as eight digits, year then month then day, shared by the log directory and
     * every file name.
     */
    private String today;
    /**
     * Today's subdirectory of the local logs directory, where the numbered CSV files are expected.
     */
    private File todaysLogs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Grants every permission the app declares, so no code path under test is refused at a
        // permission check.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Logger.clearLogAdapters();
        today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        todaysLogs = new File(ConfigManager.LOCAL_LOGS_DIR, today);
        // listFiles gives null when the directory does not exist yet; leftover files from an
        // earlier test would make csv(0) non-empty before anything is logged and break the length
        // checks.
        File[] old = todaysLogs.listFiles();
        if (old != null)
            for (File file : old)
                file.delete();
    }

    /**
     * For n = 1 this is usher_<today>_1.csv inside today's directory; numbering starts at 0.
     */
    private File csv(int n) {
        return new File(todaysLogs, "usher_" + today + "_" + n + ".csv");
    }

    @Test
    public void bootCompletedSetsTheAlarmThatLaunchesTheAppAfterTheDelay() {
        // The delay preference is stored as a string, here 45 seconds.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_delay_seconds_at_startup), "45").commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the boot receiver, which is only queued on the main looper until idled.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // 45 seconds become 45000 ms added to elapsed realtime; exact equality relies on the clock
        // not moving between scheduling and this read.
        assertEquals(SystemClock.elapsedRealtime() + 45000, alarm.triggerAtTime);
        assertEquals(FirstActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void afterTheModeIsPickedTheLoggerWritesCsvLinesThatTheWaiterScreenReadsBack() throws Exception {
        List<Intent> broadcasts = new ArrayList<>();
        // Collects every local broadcast the CSV strategy sends, one per written line.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(CustomCsvFormatStrategy.BROADCAST_EVENT_NAME));
        // Clicking the usher layout picks the mode, after which the CSV logger is in place.
        Robolectric.buildActivity(FirstActivity.class).setup().get().findViewById(R.id.layout_first_usher).performClick();

        // The comma and the newline check how a message is escaped inside one CSV line.
        Logger.w("paper low,\nrefill");

        // Writing happens off the test thread, so this polls up to 10 s for both the file and the
        // broadcast.
        assertTrue(TestShop.waitFor(() -> csv(0).length() > 0 && !broadcasts.isEmpty(), 10000));
        String line = new String(Files.readAllBytes(csv(0).toPath()), StandardCharsets.UTF_8);
        // Expected fields: counter, timestamp, level, tag, source file and line, calling method,
        // then the message with its newline turned into " <br> " while its comma is left as is.
        assertTrue(line, line.matches("\\d+,\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3},WARN,[^,]*,\\[StartupSystemTest\\.java:\\d+\\],"
                + "afterTheModeIsPickedTheLoggerWritesCsvLinesThatTheWaiterScreenReadsBack,paper low, <br> refill\n"));
        // The broadcast carries the same line without its trailing newline.
        assertEquals(line.trim(), broadcasts.get(0).getStringExtra(CustomCsvFormatStrategy.BROADCAST_MESSAGE_KEY));
        assertEquals(Logger.WARN, broadcasts.get(0).getIntExtra(CustomCsvFormatStrategy.BROADCAST_LOG_LEVEL_KEY, 0));

        // Reading back reverses the escaping: " <br> " becomes a newline again and WARN maps to
        // Log.WARN.
        MessageLog read = Robolectric.buildActivity(WaiterActivity.class).get().loadPreviousLogsAsync().get(0);
        assertEquals(Log.WARN, read.getLevel());
        assertTrue(read.getMessage(), read.getMessage().endsWith(",paper low,\nrefill"));
    }

    @Test
    public void aFullLogFileGoesOnInTheNextNumberedFileAndTheWaiterScreenReadsThemAll() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_mode), "u").commit();
        // A 100-byte limit per file; the write handler runs on the main looper, so nothing is
        // written until it is idled.
        CustomDiskLogStrategy disk = new CustomDiskLogStrategy(new CustomDiskLogStrategy.WriteHandler(
                Looper.getMainLooper(), ConfigManager.LOCAL_LOGS_DIR, ConfigManager.getLogFileNamePrefix(), 100));

        // Each line is 56 or 57 bytes, so the first two (56 + 57 = 113) fill file 0 past the limit
        // and the third is expected in file 1.
        for (String level : new String[] {"INFO", "ERROR", "DEBUG"})
            disk.log(0, null, "1,2024.01.01 00:00:00.000," + level + ",tag,[A.kt:1],run,message\n");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(csv(0).length() >= 100 && csv(1).length() > 0 && !csv(2).exists());
        List<MessageLog> read = Robolectric.buildActivity(WaiterActivity.class).get().loadPreviousLogsAsync();
        // Reading back returns the newest line first: DEBUG, written last, leads and INFO, written
        // first, ends the list.
        assertEquals(3, read.size());
        assertEquals(Log.DEBUG, read.get(0).getLevel());
        assertEquals(Log.INFO, read.get(2).getLevel());
    }

    @Test
    public void theUshersErrorLogShowsTheErrorBarAndIsUploaded() throws Exception {
        ShopServer server = TestShop.start();
        try {
            MainActivity main = (MainActivity) TestShop.launch("u");

            // The error goes to the usher's plain-text error log, separate from the CSV files.
            LogWriter.getInstance().appendErrorToLog(main, "printer jam", true);

            String name = "usher_" + today + ".txt";
            // String.valueOf turns a not-yet-uploaded entry into "null", so the wait keeps polling
            // instead of failing on null; up to 30 s.
            assertTrue(TestShop.waitFor(() -> String.valueOf(server.uploadedLogs().get(name)).contains("\t\tprinter jam\n"), 30000));
            assertTrue(new String(Files.readAllBytes(new File(ConfigManager.LOCAL_LOGS_DIR, name).toPath()), StandardCharsets.UTF_8).contains("\t\tprinter jam"));
            LinearLayout errorBar = main.findViewById(R.id.error_bar);
            assertTrue(errorBar.getChildCount() > 0);
            // The newest error row is the last child; its second child holds the message text.
            ViewGroup row = (ViewGroup) errorBar.getChildAt(errorBar.getChildCount() - 1);
            assertEquals("printer jam", ((TextView) row.getChildAt(1)).getText().toString());
        } finally {
            server.stop();
        }
    }
}
