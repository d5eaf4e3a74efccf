/*
 * Launches LaunchActivity against a ShopServer and checks which screen follows or what failure it
 * shows. Mode "u" opens MainActivity and mode "c" opens ClientActivity. With the server stopped,
 * the failure text and buttons appear, and Retry reaches MainActivity once a server runs again on
 * the same ports. A config with a renamed required key shows the schema failure. The server of
 * each test is stopped in @After.
 */
package com.fenletor.usher.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.fenletor.usher.R;
import com.fenletor.usher.TestShop;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import shopserver.ShopServer;

/** LaunchActivity against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LaunchServerTest {
    private ShopServer server;

    @After
    public void stopServer() {
        // server stays null if TestShop.start throws, so the null check keeps @After from hiding
        // that failure.
        if (server != null)
            server.stop();
    }

    @Test
    public void usherModeOpensMainActivity() throws Exception {
        server = TestShop.start();
        // TestShop.launch takes the mode string and returns the activity that the launch opened.
        assertEquals(MainActivity.class, TestShop.launch("u").getClass());
    }

    @Test
    public void clientModeOpensClientActivity() throws Exception {
        server = TestShop.start();
        assertEquals(ClientActivity.class, TestShop.launch("c").getClass());
    }

    @Test
    public void withTheServerDownShowsFailureThenRetryOpensMain() throws Exception {
        // Start then stop leaves nothing listening on the ports, so the launch fails to reach the
        // server.
        server = TestShop.start();
        server.stop();
        // The mode is set by hand because this test builds LaunchActivity itself rather than using
        // TestShop.launch.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.pref_mode), "u").commit();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        TextView details = launch.findViewById(R.id.detailTextView);
        String failed = launch.getString(R.string.apps_start_failed);
        // startsWith accepts any text that follows the failure message in the details view.
        assertTrue(TestShop.waitFor(() -> details.getText().toString().startsWith(failed), 30000));
        assertEquals(View.VISIBLE, launch.findViewById(R.id.retryButton).getVisibility());
        assertEquals(View.VISIBLE, launch.findViewById(R.id.workOfflineButton).getVisibility());

        // Restarting on the old ports with the stub files makes the next retry succeed.
        server = ShopServer.start(server.getHttpPort(), server.getMqttPort(), new File("stubs/server"));
        launch.findViewById(R.id.retryButton).performClick();
        Intent[] next = new Intent[1];
        // The next screen is read from the activity's shadow, because Retry starts it from the
        // activity.
        assertTrue(TestShop.waitFor(() -> (next[0] = shadowOf(launch).getNextStartedActivity()) != null, 30000));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void aConfigWithoutARequiredFieldShowsTheSchemaFailure() throws Exception {
        Path dir = Files.createTempDirectory("shop");
        // dir is new, so copying without REPLACE_EXISTING cannot collide with an existing file.
        for (String name : new String[] {"goqueue.json", "goqueue_customization.json"})
            Files.copy(Paths.get("stubs/server", name), dir.resolve(name));
        String config = new String(Files.readAllBytes(dir.resolve("goqueue.json")), StandardCharsets.UTF_8);
        // Renaming the first "shopcode" key removes that field, and the details must then name it.
        Files.write(dir.resolve("goqueue.json"), config.replaceFirst("\"shopcode\"", "\"shopcodeX\"").getBytes(StandardCharsets.UTF_8));
        server = TestShop.start();
        server.stop();
        server = ShopServer.start(server.getHttpPort(), server.getMqttPort(), dir.toFile());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.pref_mode), "u").commit();

        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        TextView splash = launch.findViewById(R.id.splashTextView);
        String failed = launch.getString(R.string.error_schema_failed);
        // The splash text must equal the schema-failure string, not just begin with it.
        assertTrue(TestShop.waitFor(() -> splash.getText().toString().equals(failed), 30000));
        String details = ((TextView) launch.findViewById(R.id.detailTextView)).getText().toString();
        assertTrue(details, details.contains("shopcode"));
    }
}
