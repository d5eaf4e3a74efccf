/*
 * Starts LaunchActivity five seconds after any broadcast this receiver gets, by posting a delayed
 * Runnable to a Handler on the receiving thread's looper.
 */
package com.fenletor.goqueue_usher.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

public class StartupIntentReceiver extends BroadcastReceiver {
    private static final String TAG = StartupIntentReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d(TAG, "onReceive on boot!");

        final Handler handler = new Handler();
        Runnable runnable = new Runnable(){
            public void run() {
                Intent myStarterIntent =new Intent(context, LaunchActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required because the receiver's context is not an
                // activity.
                myStarterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(myStarterIntent);
            }
        };
        handler.postDelayed(runnable, 5000);
    }
}
