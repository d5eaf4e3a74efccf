/*
 * Builds FirstActivity under Robolectric with ten permissions granted and checks each way out of
 * it: a stored mode forwards straight to LaunchActivity, no stored mode shows both tiles, and
 * tapping a tile stores its mode and opens LaunchActivity. The last test denies one permission and
 * checks that a tap then raises a dialog whose positive button opens the app's settings page. Each
 * result is read from the activity shadow's queue of started intents and from the default
 * preferences.
 */
package com.fenletor.usher.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import com.fenletor.usher.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {
    private Application app;

    /**
     * Runs before each test, so every activity is built with the ten permissions already granted
     * unless a test denies one afterwards.
     */
    @Before
    public void grantPermissions() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WAKE_LOCK);
    }

    @Test
    public void storedModeForwardsToLaunch() {
        // Stored before the activity is built, because the forward happens during setup().
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_mode), app.getString(R.string.mode_value_usher)).commit();

        FirstActivity activity = Robolectric.buildActivity(FirstActivity.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        // Setup alone started LaunchActivity, with no tap needed.
        assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withoutModeShowsTheTwoTiles() {
        FirstActivity activity = Robolectric.buildActivity(FirstActivity.class).setup().get();

        // Without a stored mode nothing is started until a tile is tapped.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_first_usher).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_first_client).getVisibility());
    }

    @Test
    public void tappingATileStoresItsModeAndOpensLaunch() {
        FirstActivity activity = Robolectric.buildActivity(FirstActivity.class).setup().get();

        activity.findViewById(R.id.layout_first_client).performClick();

        // The client tile stores "c", the same value TestShop.launch uses for client mode.
        assertEquals("c", PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.pref_mode), null));
        assertEquals(LaunchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDeniedPermissionShowsTheDialogThatOpensThisAppsSettings() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FirstActivity activity = Robolectric.buildActivity(FirstActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // With one permission denied, all ten permissions are requested together, not just the one
        // that is missing.
        assertEquals(10, request.requestedPermissions.length);

        int[] results = new int[request.requestedPermissions.length];
        // The array starts at 0, which is PERMISSION_GRANTED, so only the entry at index 7 reports
        // a denial.
        results[7] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // After the denial, the tap raises the dialog instead of storing a mode.
        activity.findViewById(R.id.layout_first_usher).performClick();
        // Discards anything started earlier, so the next read returns the intent sent by the
        // dialog button.
        shadowOf(activity).clearNextStartedActivities();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the button click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page is aimed at this app through a package: URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // No mode was stored, so FirstActivity will ask again the next time it starts.
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.pref_mode), null));
    }
}
