/*
 * Prints tickets through PrinterAdapter under Robolectric, with the Epson, Star and Sunmi printer
 * classes recording jobs in static PRINTED lists and reading their state from static STATUS
 * objects the tests set. setUp loads goqueue.json and goqueue_customization.json from stubs/server
 * into QueueConfig and QueueCustomization, failing on any validation error, selects an Epson
 * printer and clears both recorders; tearDown removes logger adapters, the log receiver and any
 * forced status. print() sends one ticket, waits for the job's final status, checks every status
 * belongs to that job and returns the status names alone. Tests cover logged statuses read back by
 * the waiter view model, receipt heights per layout, each brand's error statuses and the built-in
 * Sunmi printer.
 */
package com.fenletor.common.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.fenletor.common.GoQueueApplication;
import com.fenletor.common.log.CustomCsvFormatStrategy;
import com.fenletor.common.log.MessageLog;
import com.fenletor.common.log.PrintJobRecord;
import com.fenletor.common.log.WaiterViewModel;
import com.fenletor.usher.R;
import com.fenletor.usher.TestShop;
import com.fenletor.usher.common.ConfigHelper;
import com.fenletor.usher.common.ConfigManager;
import com.fenletor.usher.common.QueueConfig;
import com.fenletor.usher.common.QueueCustomization;
import com.fenletor.usher.ui.MainActivity;
import com.fenletor.usher.queue.Ticket;
import com.orhanobut.logger.Logger;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarPrinterStatus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * Printing a ticket: PrinterAdapter renders the customization's receipt and PrinterInstance prints
 * it on the printer the settings name, on the printer SDKs' stand-ins, with the shop's config from
 * the server stand-in's files read by the app's own loaders.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {
    private Application app;
    /**
     * Kept so layout() can change the ticket version and load it again.
     */
    private JSONObject customization;
    /**
     * Registered only by the logging test; tearDown unregisters it when set.
     */
    private BroadcastReceiver logLines;
    /** The statuses of the jobs, "id status", as the listener got them. */
    private final List<String> statuses = new CopyOnWriteArrayList<>();
    /**
     * Turns any config validation error into a test failure.
     */
    private final ConfigHelper.ConfigValidationListener loaded = new ConfigHelper.ConfigValidationListener() {
        @Override
        public void error(String msg) {
            throw new AssertionError(msg);
        }

        @Override
        public void success() {
        }
    };
    /**
     * Only the job overload records; the id-and-status overload is ignored.
     */
    private final PrinterInstance.PrintJobListener listener = new PrinterInstance.PrintJobListener() {
        @Override
        public void onStatusChanged(String id, PrinterInstance.PrintJobStatus status) {
        }

        @Override
        public void onStatusChanged(PrinterInstance.PrintJob job) {
            // Stored as "id status", which print() splits back apart.
            statuses.add(job.getId() + " " + job.getStatus());
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        QueueConfig.getInstance().setQueueConfig(app, new JSONObject(read("goqueue.json")), loaded);
        customization = new JSONObject(read("goqueue_customization.json"));
        QueueCustomization.getInstance().setQueueCustomization(app, customization, loaded);
        usePrinter(app.getString(R.string.printer_brand_epson_value));
        Printer.PRINTED.clear();
        Printer.STATUS = new PrinterStatusInfo();
        StarIOPort.PRINTED.clear();
        StarIOPort.STATUS = new StarPrinterStatus();
    }

    @After
    public void tearDown() {
        Logger.clearLogAdapters();
        if (logLines != null)
            LocalBroadcastManager.getInstance(app).unregisterReceiver(logLines);
        Printer.STATUS = new PrinterStatusInfo();
        StarIOPort.STATUS = new StarPrinterStatus();
    }

    private static String read(String name) throws Exception {
        // Resolved against the working directory, where the stubs folder is expected.
        return new String(Files.readAllBytes(Paths.get("stubs/server", name)), StandardCharsets.UTF_8);
    }

    private void usePrinter(String brand) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_use_printer), true)
                .putString(app.getString(R.string.pref_printer_brand), brand)
                .putString(app.getString(R.string.pref_printer_target), "TCP:192.168.0.50")
                .commit();
    }

    private static Ticket ticket(int pax) {
        Ticket ticket = new Ticket();
        ticket.setGroup(0);
        ticket.setTicketNumber("007");
        ticket.setFullTicketNo("A007");
        ticket.setNumOfPeople(String.valueOf(pax));
        ticket.setCreateDate("15 Jan 2030");
        ticket.setCreateTime("19:05");
        return ticket;
    }

    /** Prints the ticket and returns its statuses once the job has ended. */
    private List<String> print(Ticket ticket) {
        statuses.clear();
        // Returns the job's id, which prefixes every status the listener records for it.
        String id = PrinterAdapter.Companion.getShared().printTicket(null, ticket, listener);
        // A near-end status comes before the final one, so Created, PaperNearEnd keeps waiting
        // until success or an error follows; up to 20 s.
        assertTrue(statuses.toString(), TestShop.waitFor(() -> statuses.size() > 1
                && !statuses.get(statuses.size() - 1).endsWith("PaperNearEnd"), 20000));
        for (String status : statuses)
            assertTrue(status, status.startsWith(id + " "));
        List<String> named = new CopyOnWriteArrayList<>();
        // Strips "id " from each entry, leaving e.g. "PrintSuccessful".
        for (String status : statuses)
            named.add(status.substring(id.length() + 1));
        return named;
    }

    private static void image(String path, int height) throws Exception {
        new File(path).getParentFile().mkdirs();
        // A solid black 200-pixel-wide PNG of the given height, written at the configured image
        // path.
        Bitmap bitmap = Bitmap.createBitmap(200, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void layout(String version) throws Exception {
        customization.getJSONObject("ticket").put("ticketVersion", version);
        QueueCustomization.getInstance().setQueueCustomization(app, customization, loaded);
    }

    @Test
    public void printsTheTicketOnTheSettingsPrinterAndLogsEachStatusForTheWaiterScreen() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_mode), "u").commit();
        // Rebuilt after setting the mode, so the logger is set up for the usher.
        GoQueueApplication.rebuildLogger();
        WaiterViewModel waiter = new WaiterViewModel();
        logLines = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each logged line becomes a MessageLog for the waiter model, which derives
                // print-job records from the lines.
                waiter.addMessageLog(new MessageLog(intent.getIntExtra(CustomCsvFormatStrategy.BROADCAST_LOG_LEVEL_KEY, 0),
                        intent.getStringExtra(CustomCsvFormatStrategy.BROADCAST_MESSAGE_KEY)));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(logLines, new IntentFilter(CustomCsvFormatStrategy.BROADCAST_EVENT_NAME));

        assertEquals(Arrays.asList("Created", "PrintSuccessful"), print(ticket(2)));
        assertEquals(1, Printer.PRINTED.size());
        // The rendered receipt is expected to be 576 pixels wide.
        assertEquals(576, Printer.PRINTED.get(0).getWidth());

        // The job id, taken from the first recorded status.
        String id = statuses.get(0).split(" ")[0];
        assertTrue(TestShop.waitFor(() -> waiter.getPrintJobList().getValue().size() == 1, 5000));
        PrintJobRecord job = waiter.getPrintJobList().getValue().get(0);
        assertEquals(id, job.getToken());
        assertEquals("PrintSuccessful", job.getStatus());
        assertNotNull(job.getElapsedTime());
    }

    @Test
    public void eachLayoutDrawsTheReceiptWithItsImages() throws Exception {
        // (Robolectric's legacy graphics decode a missing file as a 100 x 100 image, so the
        // images are always there here.)
        image(ConfigManager.IMAGE_RECEIPT_DIR, 100);
        image(ConfigManager.IMAGE_PROMOTION_DIR, 50);
        image(ConfigManager.IMAGE_RECEIPT_FOOTER_DIR, 30);
        print(ticket(2));
        image(ConfigManager.IMAGE_RECEIPT_DIR, 60);
        image(ConfigManager.IMAGE_PROMOTION_DIR, 20);
        image(ConfigManager.IMAGE_RECEIPT_FOOTER_DIR, 10);
        print(ticket(2));
        // Shrinking the images by 40, 30 and 20 pixels shrinks the receipt by their 90-pixel sum,
        // so each image adds its full height in the default layout.
        assertEquals(40 + 30 + 20, Printer.PRINTED.get(0).getHeight() - Printer.PRINTED.get(1).getHeight());

        layout("chubb");
        print(ticket(2));
        print(ticket(6));
        // The chubb layout gives 900 pixels for 2 people and 120 more for 6.
        assertEquals(900, Printer.PRINTED.get(2).getHeight());
        assertEquals(900 + 120, Printer.PRINTED.get(3).getHeight());

        layout("aia");
        assertEquals(Arrays.asList("Created", "PrintSuccessful"), print(ticket(2)));
        assertEquals(576, Printer.PRINTED.get(4).getWidth());
        // The aia receipt must be taller than 120 pixels.
        assertTrue(Printer.PRINTED.get(4).getHeight() > 60 + 60);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // legacy graphics decode the missing logo as 100 x 100
    public void chubbAndAiaLayoutsPrintWithoutAReceiptLogo() throws Exception {
        // Removes the receipt logo so both layouts must print without it.
        new File(ConfigManager.IMAGE_RECEIPT_DIR).delete();
        layout("chubb");
        assertEquals(Arrays.asList("Created", "PrintSuccessful"), print(ticket(2)));
        layout("aia");
        assertEquals(Arrays.asList("Created", "PrintSuccessful"), print(ticket(2)));
    }

    @Test
    public void printerStatesGiveTheirStatusesPerBrand() throws Exception {
        // Near end still prints, with PaperNearEnd reported before success.
        Printer.STATUS.paper = Printer.PAPER_NEAR_END;
        assertEquals(Arrays.asList("Created", "PaperNearEnd", "PrintSuccessful"), print(ticket(2)));
        Printer.STATUS.online = Printer.FALSE;
        Printer.STATUS.coverOpen = Printer.TRUE;
        // Offline with the cover open reports the cover error, not offline.
        assertEquals(Arrays.asList("Created", "Error(EpsonPrinter.CoverIsOpen)"), print(ticket(2)));
        Printer.STATUS.coverOpen = Printer.FALSE;
        Printer.STATUS.paper = Printer.PAPER_EMPTY;
        // Still offline, cover closed and paper empty reports out of paper; neither error sends a
        // job, so only one was printed.
        assertEquals(Arrays.asList("Created", "Error(EpsonPrinter.OutOfPaper)"), print(ticket(2)));
        assertEquals(1, Printer.PRINTED.size());

        usePrinter(app.getString(R.string.printer_brand_star_value));
        assertEquals(Arrays.asList("Created", "PrintSuccessful"), print(ticket(2)));
        // Star jobs are recorded as raw bytes; only the first and last byte are checked.
        byte[] job = StarIOPort.PRINTED.get(0);
        assertEquals(0x1b, job[0]);
        assertEquals(0x42, job[job.length - 1]);
        StarIOPort.STATUS.receiptPaperNearEmptyInner = true;
        assertEquals(Arrays.asList("Created", "PaperNearEnd", "PrintSuccessful"), print(ticket(2)));
        StarIOPort.STATUS.coverOpen = true;
        assertEquals(Arrays.asList("Created", "Error(StarMicronicsPrinter.CoverIsOpen)"), print(ticket(2)));
        assertEquals(2, StarIOPort.PRINTED.size());

        // With the printer turned off in settings, Star reports offline and sends nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_use_printer), false).commit();
        assertEquals(Arrays.asList("Created", "Error(StarMicronicsPrinter.Offline)"), print(ticket(2)));
        assertEquals(2, StarIOPort.PRINTED.size());
    }

    @Test
    public void aSunmiDevicePrintsOnItsBuiltInPrinter() {
        ShadowBuild.setManufacturer("SUNMI");
        Intent bind = new Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage("woyou.aidlservice.jiuiv5");
        // Robolectric hands this binder to the app's bind request for the Sunmi print service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.WoyouService"), new IWoyouService.Device());
        Robolectric.buildActivity(MainActivity.class).create(); // the usher's screen binds it
        // Runs the queued bind so the service connection is in place before printing.
        shadowOf(Looper.getMainLooper()).idle();
        IWoyouService.PRINTED.clear();
        // The printer setting is off, yet the built-in printer still prints and Epson gets
        // nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_use_printer), false).commit();

        assertEquals(Arrays.asList("Created", "PrintSuccessful"), print(ticket(2)));
        assertEquals(1, IWoyouService.PRINTED.size());
        assertTrue(Printer.PRINTED.isEmpty());
    }
}
