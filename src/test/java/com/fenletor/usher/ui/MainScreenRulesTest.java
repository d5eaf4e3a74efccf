/*
 * Checks rules that the main screen depends on, with a ShopServer started before each test and
 * stopped after it. Passwords are checked before and after a config is validated through
 * QueueConfig. Two configs rewritten by MainScreenTest.restartWith cover the hidden booking and
 * table-plan tabs and menu items and a short ScreenSaver value. The last test shows that a touch
 * restarts the countdown to LockedActivity.
 */
package com.fenletor.usher.ui;

import static com.fenletor.usher.ui.MainScreenTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import com.fenletor.usher.R;
import com.fenletor.usher.TestShop;
import com.fenletor.usher.common.CommonUtils;
import com.fenletor.usher.common.ConfigHelper;
import com.fenletor.usher.common.LogoUpdater;
import com.fenletor.usher.common.QueueConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import shopserver.ShopServer;

/** The rules the main screen's jobs rest on: passwords, the tab set and menu items per config, the idle time-out. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenRulesTest {
    private ShopServer server;

    @Before
    public void setUp() {
        LogoUpdater.firstLaunchUpdateChecking = false;
        server = TestShop.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void unlockTakesTheUsherOrBuiltInPasswordAndSettingsTheAdminOrBuiltInOne() throws Exception {
        // before a config has loaded (each fetch starts so), only the built-in password opens
        QueueConfig.getInstance().setConfigLoadSuccess(false);
        assertFalse(CommonUtils.checkPassword("0"));
        assertFalse(CommonUtils.checkAdminPassword("0"));
        assertTrue(CommonUtils.checkAdminPassword("5889"));
        String config = new String(Files.readAllBytes(Paths.get("stubs/server/goqueue.json")), StandardCharsets.UTF_8);
        boolean[] loaded = new boolean[1];
        // The listener records whether the stub config passed validation; the assertion right
        // after the call requires success to have been called before setQueueConfig returned.
        QueueConfig.getInstance().setQueueConfig(RuntimeEnvironment.getApplication(), new JSONObject(config), new ConfigHelper.ConfigValidationListener() {
            @Override
            public void error(String msg) {
            }

            @Override
            public void success() {
                loaded[0] = true;
            }
        });
        assertTrue(loaded[0]);
        // Once loaded, checkPassword takes "1234" and "5889", and checkAdminPassword takes "4321"
        // and "5889". Neither takes the other's config password, and the empty string fails.
        assertTrue(CommonUtils.checkPassword("1234"));
        assertTrue(CommonUtils.checkPassword("5889"));
        assertFalse(CommonUtils.checkPassword("4321"));
        assertFalse(CommonUtils.checkPassword(""));
        assertTrue(CommonUtils.checkAdminPassword("4321"));
        assertTrue(CommonUtils.checkAdminPassword("5889"));
        assertFalse(CommonUtils.checkAdminPassword("1234"));
    }

    @Test
    public void withoutBookingOrTablePlanTheirTabsAndMenuItemsAreHidden() throws Exception {
        // Each key's true value is followed by its false value, so booking and the table plan are
        // switched off for this server.
        server = MainScreenTest.restartWith(server, "\"bookingEnable\": true", "\"bookingEnable\": false",
                "\"tablePlan\": {\"enable\": true", "\"tablePlan\": {\"enable\": false");
        MainActivity main = (MainActivity) TestShop.launch("u");
        // With both off, the tab radio group is gone and main_ui holds FragmentQueue.
        assertEquals(View.GONE, main.findViewById(R.id.fragment_radio_group).getVisibility());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_ui) instanceof FragmentQueue);

        // Tapping the logo area opens the popup menu, read back from ShadowPopupMenu.
        main.findViewById(R.id.view_goQueue_logo_touch_area).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertFalse(menu.getMenu().findItem(R.id.option_table_plan).isVisible());
        assertFalse(menu.getMenu().findItem(R.id.option_quota_fragment).isVisible());
        // The offline table item stays visible with both features off.
        assertTrue(menu.getMenu().findItem(R.id.option_offline_table).isVisible());
    }

    @Test
    public void aTouchStartsTheIdleCountdownAgain() throws Exception {
        // ScreenSaver goes from "600" to "3"; the waits below treat the value as 3 seconds.
        server = MainScreenTest.restartWith(server, "\"ScreenSaver\": \"600\"", "\"ScreenSaver\": \"3\"");
        MainActivity main = (MainActivity) TestShop.launch("u");
        // The condition is never true, so this is a plain 1000 ms wait.
        TestShop.waitFor(() -> false, 1000);
        // Arguments are downTime, eventTime, action, x, y and metaState, giving a down touch at
        // (1, 1).
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // At about 3.5 s after launch, an untouched timer of 3 s would already have locked;
        // staying open shows that the touch restarted it.
        assertFalse("still open past the first time-out", TestShop.waitFor(() -> next(main) != null, 2500));
        // The restarted countdown ends about 3 s after the touch, inside this 3000 ms window.
        assertTrue(TestShop.waitFor(() -> LockedActivity.class.getName().equals(next(main)), 3000));
    }
}
