package com.fenletor.usher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenletor.common.mqtt.MQTTCentralizedManagementService;
import com.fenletor.usher.ui.LaunchActivity;

import org.eclipse.paho.android.service.MqttService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import shopserver.ShopServer;

/**
 * The host's part of a start, as a tablet would do it: starts the shop-server stand-in, grants the
 * app's permissions, launches FirstActivity, taps the mode given by -Dmode (usher or client) and
 * follows each screen that the app opens, printing its visible texts and saving a PNG of it under
 * target/screens. It runs the MQTT service that LaunchActivity starts, with paho's MqttService
 * bound. Run it with: mvn -B test -Dtest=StartApp -Dmode=usher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Must come before any activity is built, because TestShop.start() also writes the server
        // and broker addresses into preferences and grants the permissions the screens check.
        ShopServer server = TestShop.start();
        // Created once, up front, so the same binder can be handed to every bindService call for
        // the rest of the run.
        ServiceController<MqttService> paho = Robolectric.buildService(MqttService.class).create();
        // Stays null unless a LaunchActivity is reached; the finally block checks for this before
        // destroying it.
        ServiceController<MQTTCentralizedManagementService> mqtt = null;
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Robolectric answers any bindService for this component with the given binder, so
            // paho's client inside the app talks to a real MqttService.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), paho.get().onBind(new Intent()));
            // Any value other than "client", including an unset property (which defaults to
            // "usher"), taps the usher tile.
            boolean client = "client".equals(System.getProperty("mode", "usher"));

            // setup() runs create, start and resume, so the screen is laid out before show()
            // measures and draws it.
            Activity screen = Robolectric.buildActivity(launcherClass(app)).setup().get();
            show(screen);
            // The tap stands in for the user's choice of mode; FirstActivityTest shows that it
            // stores the mode and opens LaunchActivity.
            screen.findViewById(client ? R.id.layout_first_client : R.id.layout_first_usher).performClick();
            // The cap of five keeps the walk finite if screens keep opening one another.
            for (int screens = 0; screens < 5; screens++) {
                // A one-element array because the lambda can only capture effectively final
                // locals, yet it has to hand the started intent back out.
                Intent[] next = new Intent[1];
                // screen is reassigned below, so the lambda captures this fixed copy instead.
                final Activity shown = screen;
                // Runs the main looper while the app's background work goes on, until it starts another screen.
                if (!TestShop.waitFor(() -> (next[0] = shadowOf(shown).getNextStartedActivity()) != null, 60000)) {
                    // When nothing new opens within 60 seconds, the same screen is saved again in
                    // its later state, overwriting its earlier PNG.
                    show(screen);
                    break;
                }
                // The activity is built from the very intent that was started, so its extras reach
                // the new screen; asSubclass throws if the class is not an Activity.
                screen = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
                // Only the first LaunchActivity starts the service here; after that mqtt is no
                // longer null.
                if (mqtt == null && screen instanceof LaunchActivity)
                    mqtt = TestShop.runMqttService();
                // The condition is never true, so this simply runs the main looper for about three
                // seconds to let the new screen's background work settle before the capture.
                TestShop.waitFor(() -> false, 3000);
                show(screen);
            }
        } finally {
            // Released in the reverse of the order of creation, and even when a wait or a build
            // throws.
            if (mqtt != null)
                mqtt.destroy();
            paho.destroy();
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> launcherClass(Application app) throws ClassNotFoundException {
        // The class comes from the manifest's launcher entry instead of a fixed name; the cast is
        // unchecked because Class.forName yields Class<?>.
        return (Class<? extends Activity>) Class.forName(app.getPackageManager()
                .getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
    }

    /**
     * Prints "== Name:" followed by each visible text on its own indented line. The file is named
     * after the simple class name, so a screen shown twice keeps only its last image.
     */
    private static void show(Activity screen) throws Exception {
        String name = screen.getClass().getSimpleName();
        StringBuilder texts = new StringBuilder();
        View root = screen.getWindow().getDecorView();
        collectTexts(root, texts);
        System.out.println("== " + name + ":" + texts);
        // Sized to the decor view's laid-out size, which is 1280 by 800 under the class's mdpi
        // qualifiers; createBitmap throws when either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // With NATIVE graphics mode this draws real pixels, not an empty bitmap.
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens on the first save; mkdirs just returns false once the directory
        // already exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file.getPath());
    }

    /**
     * Depth-first in child order. isShown() is false when the view or any ancestor is not visible,
     * so a hidden subtree is skipped as a whole.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (!view.isShown())
            return;
        // Every TextView subclass, such as a Button, counts too; empty texts add nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append("\n   ").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
