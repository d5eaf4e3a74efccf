package com.fenletor.usher;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.fenletor.common.mqtt.MQTTCentralizedManagementService;
import com.fenletor.common.timer.IdleTimerFacade;
import com.fenletor.usher.common.ConfigHelper;
import com.fenletor.usher.common.QueueConfig;
import com.fenletor.usher.ui.LaunchActivity;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import shopserver.ShopServer;

/** Test helper: the server stand-in with the app's settings pointed at it, and waiting on the app's threads. */
public final class TestShop {
    private TestShop() {
    }

    /**
     * Starts the server stand-in, points the app's server and broker settings at it and grants the permissions.
     * The framework's clock (1970 here) is set to the JVM's, which the app mixes with it, and EventBus's
     * main-thread poster, which outlives each test's looper, is sent a message in case the end of an earlier
     * test dropped the one it waits for. The idle timer's facade, one for the process, is replaced: screens of
     * earlier tests never pause, and the timers that they left running call only their own facade's listener.
     */
    public static ShopServer start() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        try {
            Field poster = EventBus.class.getDeclaredField("mainThreadPoster");
            poster.setAccessible(true);
            Handler handler = (Handler) poster.get(EventBus.getDefault());
            handler.sendMessage(handler.obtainMessage());
            Field idle = IdleTimerFacade.class.getDeclaredField("instance");
            idle.setAccessible(true);
            IdleTimerFacade earlier = (IdleTimerFacade) idle.get(null);
            if (earlier != null) {
                earlier.setIdleTimerCallbackListener(null);
                earlier.stopIdleTimer();
            }
            idle.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ShopServer server = ShopServer.start();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_server_ip), "http://localhost:" + server.getHttpPort())
                .putString(app.getString(R.string.pref_mqtt_ip), "tcp://localhost:" + server.getMqttPort())
                .commit();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WAKE_LOCK);
        return server;
    }

    /** Loads the config into QueueConfig through the app's own validation, failing on its message. */
    public static void loadConfig(JSONObject config) {
        QueueConfig.getInstance().setQueueConfig(RuntimeEnvironment.getApplication(), config,
                new ConfigHelper.ConfigValidationListener() {
                    @Override
                    public void error(String msg) {
                        throw new AssertionError(msg);
                    }

                    @Override
                    public void success() {
                    }
                });
    }

    /**
     * Runs the app's MQTT service as LaunchActivity asked for it (Robolectric records startService without
     * running it); the test gives paho's client a real MqttService binder first.
     */
    public static ServiceController<MQTTCentralizedManagementService> runMqttService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent start = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(MQTTCentralizedManagementService.class.getName()))
                start = i;
        }
        assertNotNull("LaunchActivity started no MQTT service", start);
        return Robolectric.buildService(MQTTCentralizedManagementService.class, start).create().startCommand(0, 1);
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Stores the mode ("u" or "c"), starts LaunchActivity and returns the screen that it opens, started. */
    public static Activity launch(String mode) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_mode), mode).commit();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(launch).getNextStartedActivity()) != null, 30000);
        assertNotNull("LaunchActivity opened no screen", next[0]);
        return Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
    }
}
