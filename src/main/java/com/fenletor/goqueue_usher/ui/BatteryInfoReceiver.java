package com.fenletor.goqueue_usher.ui;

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

import com.fenletor.goqueue_usher.R;

/**
 * BroadcastReceiver to obtain battery life information and show it in the UI.
 *
 * If the battery status is unknown, the UI would not show the battery bar.
 * When the battery level is low, the battery indicator flashes.
 */
public class BatteryInfoReceiver extends BroadcastReceiver {

    /**
     * Reference to the current activity is needed to manipulate the Views.
     */
    private Activity activity;

    /**
     * Used to handle the flashing battery thread.
     */
    private Handler flashHandler = new Handler();

    /**
     * Used to determine if the battery progress bar should be lightened or darkened.
     */
    private boolean lighten = true;

    /**
     * Used to control the battery flashing interval.
     */
    private int interval = 450;

    /**
     * Stores the current battery percentage.
     */
    int level;

    /**
     * Flagged when the battery indicator starts flashing.
     */
    private boolean flashing = false;


    /**
     * The function to be called whenever this receiver obtains an intent.
     * @param context private application context.
     * @param intent the obtained intent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The receiver must be registered with an Activity as its context. Any other context fails
        // this cast, and the catch block at the end only prints the stack trace.
        try {
            activity = (Activity)context;

            // Obtain charging status information
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            // Obtain levels from intent
            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

            LinearLayout batteryBox = (LinearLayout)activity.findViewById(R.id.battery_box);

            // If the battery status is unknown
            if (status == BatteryManager.BATTERY_STATUS_UNKNOWN) {
                // Hide the battery status bar
                batteryBox.setVisibility(View.GONE);
            } else {
                batteryBox.setVisibility(View.VISIBLE);

                ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.battery_progressbar);
                // Set the progress bar to reflect the percentage
                progressBar.setProgress(level);
                TextView levelView = (TextView) activity.findViewById(R.id.battery_level);
                // Set the text to reflect the percentage
                levelView.setText(Integer.toString(level) + "%");

                // Set the correct progress bar color
                setProgressBarColor(progressBar);

                // Flashing runs at 50 and below and stops above 50, while the green color starts
                // at 50 itself.
                if (level > 50) {
                    stopFlashingBattery();
                } else {
                    startFlashingBattery();
                }

                TextView chargeText = (TextView) activity.findViewById(R.id.battery_charge);
                // If it is charging then display a charging text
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
     * Set the battery progress bar color according to the percentage.
     * @param progressBar the progress bar to be manipulated.
     */
    private void setProgressBarColor(ProgressBar progressBar) {
        // The thresholds run from high to low. For example, 35 fails the first test and passes the
        // second, so it is yellow, and 19 is red.
        if (level >= 50) {
            progressBar.setProgressDrawable(activity.getResources().getDrawable(R.drawable.progressbar_green));
        } else if (level >= 20) {
            progressBar.setProgressDrawable(activity.getResources().getDrawable(R.drawable.progressbar_yellow));
        } else {
            progressBar.setProgressDrawable(activity.getResources().getDrawable(R.drawable.progressbar_red));
        }
    }

    /**
     * Function defined by a runnable thread, used to flash the battery indicator when the battery
     * level is low.
     */
    private void flashBattery() {
        if (activity != null) {
            // Flashing is done alternately, by first setting the indicator to the proper color, and next
            // setting it to transparent.
            ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.battery_progressbar);

            // Each call alternates between the real color and transparent. At 450 ms per call, one
            // full on/off cycle takes 900 ms.
            if (lighten) {
                setProgressBarColor(progressBar);
            } else {
                progressBar.setProgressDrawable(activity.getResources().getDrawable(R.drawable.progressbar_transparent));
            }
            lighten = !lighten;
        }
    }

    /**
     * Runnable that flashes the battery indicator and schedules itself again after the interval.
     */
    private Runnable flashRunnable = new Runnable() {
        @Override
        public void run() {
            if (activity.isFinishing() || activity.isDestroyed()) {
                flashing = false;
                return;
            }
            flashBattery();
            // The Runnable re-posts itself, so it runs until removeCallbacks takes out the pending
            // post or the activity finishes or is destroyed.
            flashHandler.postDelayed(this,interval);
        }
    };

    /**
     * Start the battery flashing process.
     */
    private void startFlashingBattery() {
        // The flag keeps repeated low-battery broadcasts from starting extra self-posting chains,
        // which would each add their own toggles.
        if (!flashing) {
            // The first toggle happens at once on the calling thread. Later toggles go through
            // flashHandler.
            flashRunnable.run();
            flashing = true;
        }
    }

    /**
     * Stop the battery flashing process.
     */
    private void stopFlashingBattery() {
        if (flashing) {
            flashHandler.removeCallbacks(flashRunnable);
            flashing = false;
        }
    }
}
