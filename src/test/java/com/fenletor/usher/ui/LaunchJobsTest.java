/*
 * Runs LaunchActivity against a ShopServer that serves copies of the two stub config files from a
 * fresh temporary directory, so each test can rewrite them before or during a launch. The @Before
 * method takes the ports from TestShop.start, stops that server, and starts a new one on the same
 * ports rooted at the copy. It also sets mode "u". The tests cover the failure screen after
 * renamed schema keys, the one-minute retry, the APK update check through the shadow
 * PackageManager, and the wificonfig import with its scan alarms. Results show up asynchronously,
 * so they are polled with TestShop.waitFor under time limits.
 */
package com.fenletor.usher.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenletor.common.network.WifiScanReceiver;
import com.fenletor.common.ui.AboutInfo;
import com.fenletor.usher.R;
import com.fenletor.usher.TestShop;
import com.fenletor.usher.common.ConfigManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.Supplier;

import shopserver.ShopServer;

/** LaunchActivity's jobs against the server stand-in, serving a copy of the shop's files that a test may change. */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobsTest {
    private Application app;
    private ShopServer server;
    private Path dir;

    @Before
    public void startShop() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new directory per test keeps one test's edits out of the others and out of
        // stubs/server.
        dir = Files.createTempDirectory("shop");
        copyShop();
        // The first server only supplies the HTTP and MQTT ports; the one started next on those
        // same ports serves dir instead.
        server = TestShop.start();
        server.stop();
        server = ShopServer.start(server.getHttpPort(), server.getMqttPort(), dir.toFile());
        // commit writes synchronously, so mode "u" is stored before any LaunchActivity is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_mode), "u").commit();
    }

    @After
    public void stopShop() {
        // Stopping per test frees the ports that the next test's TestShop.start may hand out
        // again.
        server.stop();
    }

    private void copyShop() throws Exception {
        // REPLACE_EXISTING lets a later call restore the original files over broken ones, as the
        // retry test does.
        for (String name : new String[] {"goqueue.json", "goqueue_customization.json"})
            Files.copy(Paths.get("stubs/server", name), dir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
    }

    private void write(String name, String text) throws Exception {
        // Creates parents for names such as "apk/revision.txt"; for a top-level name the parent is
        // dir, which already exists.
        Files.createDirectories(dir.resolve(name).getParent());
        Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    private void breakSchemas() throws Exception {
        // replaceFirst renames only the first quoted key, so each file loses one field; the
        // failure test then expects "shopcode" in the details.
        write("goqueue.json", read("goqueue.json").replaceFirst("\"shopcode\"", "\"shopcodeX\""));
        write("goqueue_customization.json", read("goqueue_customization.json").replaceFirst("\"ticket\"", "\"ticketX\""));
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
    }

    /** Starts LaunchActivity and waits for the failure buttons. */
    private LaunchActivity failedLaunch() {
        // setup() runs the activity through create, start and resume; the retry button turning
        // visible within 30000 ms marks the failed start.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertTrue(TestShop.waitFor(() -> launch.findViewById(R.id.retryButton).getVisibility() == View.VISIBLE, 30000));
        return launch;
    }

    /** Starts LaunchActivity and returns the next screen started. */
    private Intent launched() {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        // A one-slot array lets the lambda keep the intent. getNextStartedActivity removes what it
        // returns, so the result must be saved on the same call that found it.
        Intent[] next = new Intent[1];
        assertTrue(TestShop.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 30000));
        return next[0];
    }

    @Test
    public void aFailedStartShowsTheSchemaMessagesAndItsButtonsWork() throws Exception {
        breakSchemas();
        LaunchActivity launch = failedLaunch();

        assertEquals(app.getString(R.string.error_schema_failed), ((TextView) launch.findViewById(R.id.splashTextView)).getText().toString());
        String details = ((TextView) launch.findViewById(R.id.detailTextView)).getText().toString();
        // Each file's error opens with "Error from <name>\n", and "\n\nError from goqueue" shows
        // the two blocks are separated by a blank line.
        assertTrue(details, details.contains("Error from goqueue.json\n") && details.contains("shopcode")
                && details.contains("Error from goqueue_customization.json\n") && details.contains("\n\nError from goqueue"));
        assertEquals(View.VISIBLE, launch.findViewById(R.id.workOfflineButton).getVisibility());

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched on first so that the click turning it off can be seen.
        wifi.setWifiEnabled(true);
        launch.findViewById(R.id.connectWifi).performClick();
        assertFalse(wifi.isWifiEnabled());

        launch.findViewById(R.id.preferenceButton).performClick();
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) password.findViewById(R.id.password)).setText(ConfigManager.DEF_ADMIN_PASSWORD);
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work that the dialog's button posted to the main looper before the started
        // activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PreferenceActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        launch.findViewById(R.id.workOfflineButton).performClick();
        assertEquals(OfflineActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedStartRetriesEveryMinuteUntilTheConfigLoads() throws Exception {
        breakSchemas();
        failedLaunch();
        // Restores the valid files while the failure screen is up, so the next retry can load
        // them.
        copyShop();

        // idleFor advances Robolectric's clock: at 59 s nothing has started, and the extra second
        // to 60 s fires the retry, whose load is then polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent[] next = new Intent[1];
        assertTrue(TestShop.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 30000));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void theUpdateCheckInstallsOnlyANewerApkOfTheSameSignerAndElseStartsUp() throws Exception {
        write("apk/revision.txt", "{\"versionCode\":98}");
        write("apk/goQueue_usher.apk", "an APK");
        PackageManager pm = app.getPackageManager();
        // Two signatures with different bytes; only whether they are equal matters to the check.
        Signature ours = new Signature("0a0b"), theirs = new Signature("0c0d");
        // Gives the installed package the signer "ours", which the archive infos below either
        // match or don't.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {ours};
        // setPackageArchiveInfo is keyed by this path, so an archive lookup of the APK at this
        // location returns the info set for it.
        String apk = ConfigManager.LOCAL_APK_DIR + ConfigManager.APK_FILE_NAME;

        // another signer, an APK that is not newer, an unreadable revision.txt: start-up goes on
        shadowOf(pm).setPackageArchiveInfo(apk, apkInfo(98, theirs));
        assertEquals(MainActivity.class.getName(), launched().getComponent().getClassName());
        shadowOf(pm).setPackageArchiveInfo(apk, apkInfo(97, ours));
        assertEquals(MainActivity.class.getName(), launched().getComponent().getClassName());
        write("apk/revision.txt", "98");
        assertEquals(MainActivity.class.getName(), launched().getComponent().getClassName());

        // a newer APK of this app's signer goes to the package installer
        write("apk/revision.txt", "{\"versionCode\":98}");
        // Revision and archive both say 98 with our signer, the only case here that yields an
        // install intent.
        shadowOf(pm).setPackageArchiveInfo(apk, apkInfo(98, ours));
        Intent install = launched();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The intent's data path ends with the local APK path, so the installer is given the file
        // the check examined.
        assertTrue(install.getDataString(), install.getData().getPath().endsWith(apk));
    }

    /**
     * Builds the PackageInfo that an archive lookup returns: this app's package name, the given
     * version and a single signer.
     */
    private PackageInfo apkInfo(int versionCode, Signature signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        info.versionCode = versionCode;
        info.signatures = new Signature[] {signer};
        return info;
    }

    @Test
    public void withWifiSetUpOnTheWificonfigFileIsMovedAndItsNetworksAdded() throws Exception {
        // With this preference on, launching does the Wi-Fi setup that this test checks.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_enabled_wifi), true).commit();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        File wificonfig = new File(downloads, "wificonfig-2.xml");
        Files.write(wificonfig.toPath(), "<wificonfig><network><ssid>MyShop</ssid><password>secret</password></network></wificonfig>".getBytes(StandardCharsets.UTF_8));
        // The controller is built without setup so the network can be faked before onCreate runs.
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class);
        LaunchActivity launch = controller.get();
        // A disconnected mobile network is set on both the activity's and the application's
        // ConnectivityManager, so either lookup sees no connection.
        NetworkInfo none = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) launch.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(none);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(none);

        controller.setup();

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Counts scheduled alarms whose PendingIntent carries WIFI_SCAN_ACTION; alarms with a null
        // operation are skipped before the shadow is asked for an intent.
        Supplier<Long> scans = () -> shadowOf(alarms).getScheduledAlarms().stream().filter(alarm -> alarm.operation != null &&
                WifiScanReceiver.WIFI_SCAN_ACTION.equals(shadowOf(alarm.operation).getSavedIntent().getAction())).count();
        // A scan alarm appearing within 10000 ms shows that Wi-Fi setup ran.
        assertTrue(TestShop.waitFor(() -> scans.get() > 0, 10000));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // SSIDs are stored in double quotes, hence "\"MyShop\"".
        assertEquals("\"MyShop\"", wifi.getConfiguredNetworks().get(0).SSID);
        // The file has moved: it is gone from Downloads and present under LOCAL_PROJECT_DIR.
        assertFalse(wificonfig.exists());
        assertTrue(new File(ConfigManager.LOCAL_PROJECT_DIR + ConfigManager.WIFI_CONFIG_FILE_NAME).exists());

        // Fakes a connection to MyShop on both WifiManager and ConnectivityManager before the
        // receiver is called.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("MyShop");
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Android hands a receiver that an activity registered the activity; Robolectric hands it the activity's base context
        AboutInfo.mWifiConnectionChangeReceiver.onReceive(launch, new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        TextView ssid = launch.findViewById(R.id.ssid);
        assertEquals(View.VISIBLE, ssid.getVisibility());
        assertEquals("\"MyShop\"", ssid.getText().toString());

        // Connect Wi-Fi sets Wi-Fi up again, but the scan alarms stay one chain
        launch.findViewById(R.id.connectWifi).performClick();
        // waitFor returns false when 2000 ms pass without the count going above 1, so setup has
        // not added a second alarm chain.
        assertFalse(TestShop.waitFor(() -> scans.get() > 1, 2000));
    }
}
