/*
 * Runs the app's startup screen. Creating the activity locks the orientation, prepares the project
 * folders, starts a Wi-Fi reset on a worker thread, drops the cached queue, booking and quota list
 * instances, wires the buttons and starts the MQTT service. Each resume re-creates the about-info
 * helper and runs the update check in initPart1. initPart2 fires two config web-service tasks
 * whose listeners share a finished counter and an error list, and handlePart2Callback hands off to
 * initPart3 once both have reported. initPart3 either switches to the main activity or shows retry
 * controls and schedules an automatic retry, which onPause cancels by clearing the handler.
 */
package com.fenletor.usher.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.kevincheng.deviceextensions.Device;
import com.fenletor.common.GoQueueApplication;
import com.fenletor.common.Utils;
import com.fenletor.common.mqtt.MQTTManager;
import com.fenletor.common.network.NetworkHelper;
import com.fenletor.common.network.WifiScanReceiver;
import com.fenletor.common.ui.AboutInfo;
import com.fenletor.usher.R;
import com.fenletor.usher.booking.BookingListInstance;
import com.fenletor.usher.common.CommonUtils;
import com.fenletor.usher.common.ConfigHelper;
import com.fenletor.usher.common.ConfigManager;
import com.fenletor.usher.common.QueueConfig;
import com.fenletor.usher.common.QueueCustomization;
import com.fenletor.usher.common.WebService;
import com.fenletor.usher.queue.QueueListInstance;
import com.fenletor.usher.quota.QuotaListInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class LaunchActivity extends FragmentActivity {
    private static final String TAG = LaunchActivity.class.getSimpleName();
    /**
     * Created on the thread that builds the activity, so the delayed retry posted in initPart3
     * runs there. onPause and the retry button both clear every pending callback on it.
     */
    Handler handler = new Handler();
    ConfigManager configManager;

    /**
     * Created in onResume and unregistered and nulled in onPause, so at most one instance is
     * registered while the screen is in front.
     */
    private AboutInfo mAboutInfo = null;

    /**
     * Shared by both part-2 listeners. Messages collect here and the counter tracks how many of
     * the two tasks have reported, whether they succeeded or failed. initPart2 resets both before
     * starting the tasks.
     */
    private List<String> part2ErrorMessage = new ArrayList<>();
    private int part2FinishedTasks = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sticky fullscreen is applied only on non-rooted devices. onWindowFocusChanged repeats
        // this check each time the window gains focus.
        if (!Device.Companion.isRooted())
            Utils.setStickFullScreen(getWindow().getDecorView());
        // Pins the orientation to whatever the device is in at creation. Any value other than
        // landscape, including undefined, becomes portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_launch);

        configManager = ConfigManager.getInstance(this);

        configManager.initProjectFolders();

        // Returns at once. When Wi-Fi is enabled in the preferences, the network work happens on a
        // separate thread and does not delay the rest of onCreate.
        resetWifi();

        // Clears any cached list singletons before the configuration is fetched again further on.
        QueueListInstance.destroyInstance();
        BookingListInstance.destroyInstance();
        QuotaListInstance.destroyInstance();

        initButtons();

        // Also restarted on every retry click, including the automatic one posted after a failed
        // start.
        MQTTManager.getShared().startService();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mAboutInfo != null) {
            mAboutInfo.unregisterReceiver();
            mAboutInfo = null;
        }

        // Drops the pending 60-second automatic retry so it cannot fire while the screen is
        // paused. The next onResume starts over from initPart1.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mAboutInfo = new AboutInfo(this);

        // Runs on every resume, not just the first, so returning to this screen repeats the update
        // check.
        initPart1();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!Device.Companion.isRooted())
            Utils.setStickFullScreen(getWindow().getDecorView());
    }

    private void initButtons() {
        // The logo is replaced only when the image file exists on disk. Otherwise the layout's
        // default image stays.
        if (new File(ConfigManager.IMAGE_MAIN_DIR).exists()) {
            ImageView img = findViewById(R.id.launch_logo);
            img.setImageBitmap(BitmapFactory.decodeFile(ConfigManager.IMAGE_MAIN_DIR));
        }

        findViewById(R.id.connectWifi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetWifi();
            }
        });

        findViewById(R.id.retryButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancels any scheduled automatic retry first, so a manual click and the timer do
                // not both start part 2.
                handler.removeCallbacksAndMessages(null);
                MQTTManager.getShared().startService();
                // initPart2 resets the counter and messages itself, so repeated clicks start from
                // a clean state.
                initPart2();
            }
        });

        // The offline button gets a listener only in usher mode and is hidden in client mode.
        if (configManager.isUsherMode()) {
            findViewById(R.id.workOfflineButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Finishes this screen before opening the offline screen. That screen's back
                    // button starts a new LaunchActivity, which runs the whole startup again.
                    finish();
                    startActivity(new Intent(LaunchActivity.this, OfflineActivity.class));
                }
            });
        } else if (configManager.isClientMode()) {
            findViewById(R.id.workOfflineButton).setVisibility(View.GONE);
        }

        findViewById(R.id.preferenceButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtils.openPreferenceDialog(LaunchActivity.this);
            }
        });
    }

    private void initPart1() {
        CommonUtils.checkApplicationUpdate(this);
    }

    /**
     * Resets the spinner, status text, retry button and detail view, then starts both config tasks
     * one after the other. The tasks are not chained to each other.
     */
    public void initPart2() {
        ((ProgressBar) findViewById(R.id.splashProgressBar)).setAlpha(1.0f);
        ((TextView) findViewById(R.id.splashTextView)).setText(getResources().getText(R.string.apps_starting_up));
        // These resets must happen before the tasks start. Leftover counts from a previous attempt
        // would make the >= 2 check pass before the new tasks finish.
        part2ErrorMessage.clear();
        part2FinishedTasks = 0;
        findViewById(R.id.retryButton).setVisibility(View.GONE);
        ScrollView detailScrollView = findViewById(R.id.detailScrollView);
        detailScrollView.setVisibility(View.GONE);
        TextView detailTextView = findViewById(R.id.detailTextView);
        detailTextView.setText("");

        // Both listeners follow the same pattern: count the result, keep any message, then check
        // whether both tasks are done. This makes the order in which they finish irrelevant.
        WebService.getInstance(this).new GetGlobalAppsCustomizationWebServiceTask(LaunchActivity.this).setListener(new ConfigHelper.ConfigValidationListener() {
            @Override
            public void error(@NotNull String s) {
                part2FinishedTasks++;
                part2ErrorMessage.add(s);
                handlePart2Callback();
            }

            @Override
            public void success() {
                part2FinishedTasks++;
                handlePart2Callback();
            }
        }).execute();

        WebService.getInstance(this).new GetGlobalAppsConfigWebServiceTask(LaunchActivity.this).setListener(new ConfigHelper.ConfigValidationListener() {

            @Override
            public void error(@NotNull String s) {
                part2FinishedTasks++;
                part2ErrorMessage.add(s);
                handlePart2Callback();
            }

            @Override
            public void success() {
                part2FinishedTasks++;
                handlePart2Callback();
            }
        }).execute();
    }

    /**
     * Does nothing until the count reaches 2. Then it joins any messages with a blank line between
     * them, so errors "A" and "B" become "A\n\nB". With no messages it calls the no-argument form,
     * which passes null.
     */
    private synchronized void handlePart2Callback() {
        if (part2FinishedTasks >= 2)
            if (part2ErrorMessage.size() > 0)
                initPart3(TextUtils.join("\n\n", part2ErrorMessage));
            else
                initPart3();
    }

    public void initPart3() {
        initPart3(null);
    }

    /**
     * The outcome depends on the load flags of QueueConfig and QueueCustomization, not on str. If
     * both loaded, it proceeds to the main activity even when messages were passed. If either
     * failed, str only selects which failure text is shown.
     */
    public void initPart3(String str) {
        if (!QueueConfig.getInstance().isConfigLoadSuccess() || !QueueCustomization.getInstance().isConfigLoadSuccess()) {
            final Button retryButton = findViewById(R.id.retryButton);
            retryButton.setVisibility(View.VISIBLE);

            final Button workOfflineButton = findViewById(R.id.workOfflineButton);
            workOfflineButton.setVisibility(View.VISIBLE);

            ((ProgressBar) findViewById(R.id.splashProgressBar)).setAlpha(0.0f);

            ScrollView detailScrollView = findViewById(R.id.detailScrollView);
            TextView detailTextView = findViewById(R.id.detailTextView);
            TextView splashTextView = findViewById(R.id.splashTextView);

            // A non-null str holds the joined validation messages. They are shown in the
            // scrollable detail view under the schema-failure title.
            if (str != null) {
                splashTextView.setText(R.string.error_schema_failed);
                detailScrollView.setVisibility(View.VISIBLE);
                detailTextView.setText(str);
            } else {
                splashTextView.setText(R.string.apps_start_failed);
            }

            // Even on failure, if the customization loaded, its background and font colours are
            // applied to this screen. Color.parseColor expects strings such as "#RRGGBB".
            if (QueueCustomization.getInstance().isConfigLoadSuccess()) {
                findViewById(R.id.startup_main).setBackgroundColor(Color.parseColor(QueueCustomization.getInstance().getBackground()));
                retryButton.setTextColor(Color.parseColor(QueueCustomization.getInstance().getFont()));
                workOfflineButton.setTextColor(Color.parseColor(QueueCustomization.getInstance().getFont()));
                splashTextView.setTextColor(Color.parseColor(QueueCustomization.getInstance().getFont()));
                detailTextView.setTextColor(Color.parseColor(QueueCustomization.getInstance().getFont()));
                ((Button) findViewById(R.id.connectWifi)).setTextColor(Color.parseColor(QueueCustomization.getInstance().getFont()));
                ((Button) findViewById(R.id.preferenceButton)).setTextColor(Color.parseColor(QueueCustomization.getInstance().getFont()));
            }

            // Clicks the retry button programmatically after 60 × 1000 = 60000 ms. This follows
            // the same path as a manual retry: clear the handler, restart MQTT, rerun part 2.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.retryButton).performClick();
                }
            }, 1000 * 60); // retry webservice in 60 secs

        } else {
            // Reached only when both configs report a successful load.
            CommonUtils.switchMainActivity(this);
        }
    }

    /**
     * The Wi-Fi preference defaults to the def_enabled_wifi resource. When it is off, Wi-Fi is
     * simply switched off and no worker thread starts.
     */
    private void resetWifi() {
        if (!configManager.getConfigPref().getBoolean(getString(R.string.pref_enabled_wifi), getResources().getBoolean(R.bool.def_enabled_wifi))) {
            NetworkHelper.setWifiEnabled(this, false);
        } else {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Gives the worker a Looper; only the call that creates the scan receiver
                    // runs loop() at the end and keeps its thread alive.
                    Looper.prepare();

                    boolean isNetworkReady = false;

                    // Every file in the local APK folder is made executable and then deleted.
                    // listFiles returns null when the folder is missing, which the check skips.
                    File[] localApks = new File(ConfigManager.LOCAL_APK_DIR).listFiles();
                    if (localApks != null) {
                        for (File localApk : localApks) {
                            localApk.setExecutable(true);
                            localApk.delete();
                        }
                    }

                    // Matches names such as wificonfig.json or wificonfig-2.xml. Only the last
                    // entry of the returned array is moved into the project folder under the Wi-Fi
                    // config file name.
                    File[] files = Utils.listFilesMatching(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "wificonfig([0-9-]+|).(json|xml)");
                    if (files != null && files.length > 0) {
                        Log.d(TAG, "wificonfig found!");
                        for (File file : files) {
                            Log.d(TAG, file.getAbsolutePath());
                        }
                        File wifiConfigSource = files[files.length - 1];
                        File wifiConfigDest = new File(ConfigManager.LOCAL_PROJECT_DIR + ConfigManager.WIFI_CONFIG_FILE_NAME);
                        wifiConfigSource.renameTo(wifiConfigDest);
                    }

                    NetworkHelper.setWifiNetwork();

                    NetworkHelper.setChannelMapping(getResources());

                    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                    // Wi-Fi configurations are added only when no network is available, followed
                    // by a 500 ms pause before the active network is read.
                    if (!Utils.isNetworkAvailable(getApplicationContext())) {
                        NetworkHelper.addWifiConfigures(wm);

                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo mWifi = connManager.getActiveNetworkInfo();

                    try {
                        // Ready only when the active network exists and is Wi-Fi. An exception
                        // while checking counts as ready, which skips the enable step below.
                        isNetworkReady = mWifi != null && mWifi.getType() == ConnectivityManager.TYPE_WIFI;
                    } catch (Exception e) {
                        Log.e(TAG, "check wifi", e);
                        isNetworkReady = true;
                    }

                    // Switches Wi-Fi on and polls every 100 ms until the manager reports it
                    // enabled, blocking only this worker thread.
                    if (!isNetworkReady) {
                        Log.d(TAG, "turn on wifi");
                        wm.setWifiEnabled(true);
                        while (!wm.isWifiEnabled()) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        Log.d(TAG, "connecting to wifi");
                    }

                    // Once a process: each receiver registers itself and arms its own alarms
                    GoQueueApplication application = (GoQueueApplication) getApplication();
                    // Records whether this thread created the shared receiver. The check-and-set
                    // is done while locked on the application object, so concurrent resets create
                    // only one receiver.
                    boolean createdReceiver = false;
                    synchronized (application) {
                        if (application.getWifiScanReceiver() == null) {
                            application.setWifiScanReceiver(new WifiScanReceiver(getApplicationContext()));
                            createdReceiver = true;
                        }
                    }

                    if (createdReceiver)
                        Looper.loop();
                }
            }).start();

        }
    }
}
