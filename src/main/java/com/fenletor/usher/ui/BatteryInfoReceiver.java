/*
 * Shows the phone's battery state inside the hosting activity each time a battery broadcast
 * arrives, using views found on that activity. onReceive stores the activity and level, hides the
 * battery box when the status is unknown, and otherwise fills in the progress bar, percentage
 * text, bar colour and charging label. At 50 percent or less while not charging, a self-reposting
 * Runnable on a Handler toggles the bar between its level colour and a transparent drawable. The
 * `activity`, `level`, `lighten` and `flashing` fields are shared across these steps, so onReceive
 * must run before any flashing starts.
 */
package com.fenletor.usher.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenletor.usher.R;

public class BatteryInfoReceiver extends BroadcastReceiver {
    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that constructed the receiver, and the flash steps run there.
     */
    private Handler flashHandler = new Handler();
    /**
     * When true, the next flash step paints the level colour; when false, it paints the
     * transparent drawable; every step flips it.
     */
    private boolean lighten = true;
    private int interval = 450; // in milliseconds
    /**
     * Keeps startFlashingBattery from launching a second reposting chain, which would double the
     * blink rate.
     */
    private boolean flashing = false;
    /**
     * Latest EXTRA_LEVEL, or 0 when the extra is absent; each flash step re-reads it, so the blink
     * colour follows the newest broadcast.
     */
    int level;
    /**
     * Taken from the Context on every broadcast and null before the first one, which is why
     * flashBattery checks it.
     */
    private Activity activity;

    private Runnable flashRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing the flag here lets a later startFlashingBattery start a new chain after
            // this one ends.
            if (activity.isFinishing() || activity.isDestroyed()) {
                flashing = false;
                return;
            }
            flashBattery();
            // The runnable reposts itself, so each phase lasts 450 ms and a full on/off cycle
            // takes 900 ms until removeCallbacks stops it or the activity finishes or is destroyed.
            flashHandler.postDelayed(this, interval);
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Works only if the Context is an Activity; any other Context throws
            // ClassCastException, which the catch below swallows, leaving the views untouched.
            activity = (Activity) context;
            // The -1 default is not BATTERY_STATUS_UNKNOWN, so a missing status still shows the
            // box.
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

            LinearLayout batteryBox = (LinearLayout) activity.findViewById(R.id.battery_box);
            if (status == BatteryManager.BATTERY_STATUS_UNKNOWN) {
                batteryBox.setVisibility(View.GONE);
            } else {
                batteryBox.setVisibility(View.VISIBLE);
                ProgressBar batteryIcon = (ProgressBar) activity.findViewById(R.id.battery_progressbar);
                // The level is used directly as the percentage; EXTRA_SCALE is not read. For
                // example, 37 gives progress 37 and the text "37%".
                batteryIcon.setProgress(level);
                // Battery level text
                TextView batteryLevelText = (TextView) activity.findViewById(R.id.battery_level);
                batteryLevelText.setText(Integer.toString(level) + "%");
                // Change progress bar color
                setProgressBarColor(batteryIcon);

                // Only CHARGING suppresses flashing. Level 45 while discharging flashes, 45 while
                // charging stops, and 50 while FULL still flashes.
                if (level <= 50 && status != BatteryManager.BATTERY_STATUS_CHARGING) startFlashingBattery();
                else stopFlashingBattery();

                // Charging / Charged Text
                TextView chargeText = (TextView) activity.findViewById(R.id.battery_charge);
                if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                    chargeText.setText(activity.getResources().getText(R.string.battery_charging));
                    chargeText.setVisibility(View.VISIBLE);
                } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
                    chargeText.setText(activity.getResources().getText(R.string.battery_charged));
                    chargeText.setVisibility(View.VISIBLE);
                } else {
                    chargeText.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Thresholds: 50 and above is green, 20 to 49 is yellow, and below 20 is red. For example, 50
     * is green, 20 is yellow and 19 is red.
     */
    private void setProgressBarColor(ProgressBar batteryIcon) {
        if (level >= 50) {
            batteryIcon.setProgressDrawable(activity.getResources().getDrawable(R.drawable.progressbar_green));
        } else if (level >= 20) {
            batteryIcon.setProgressDrawable(activity.getResources().getDrawable(R.drawable.progressbar_yellow));
        } else {
            batteryIcon.setProgressDrawable(activity.getResources().getDrawable(R.drawable.progressbar_red));
        }
    }

    /**
     * One blink step: it shows the level colour or hides the bar, then flips `lighten` for the
     * next step.
     */
    private void flashBattery() {
        if (activity != null) {
            ProgressBar batteryIcon = (ProgressBar) activity.findViewById(R.id.battery_progressbar);
            if (lighten) {
                setProgressBarColor(batteryIcon);
            } else {
                batteryIcon.setProgressDrawable(activity.getResources().getDrawable(R.drawable.progressbar_transparent));
            }
            lighten = !lighten;
        }
    }

    private void startFlashingBattery() {
        if (!flashing) {
            // run() is called directly, so the first toggle happens at once on the calling thread,
            // and later toggles are posted.
            flashRunnable.run();
            flashing = true;
        }
    }

    private void stopFlashingBattery() {
        if (flashing) {
            // Only pending posts are dropped. onReceive set the level colour just before calling
            // this, so the bar is left solid.
            flashHandler.removeCallbacks(flashRunnable);
            flashing = false;
        }
    }
}
