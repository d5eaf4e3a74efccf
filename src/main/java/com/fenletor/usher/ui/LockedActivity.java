/*
 * Shows a lock screen: the stored logo with a loaded animation over a layout whose background
 * cycles between yellow and red. Tapping the layout opens the unlock dialog. While the screen is
 * in front, it binds MQTT and points the sound player at the lock screen. Pausing unbinds, resets
 * the screen state and destroys the player, and onDestroy stops the colour animation.
 */
package com.fenletor.usher.ui;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.kevincheng.deviceextensions.Device;
import com.fenletor.common.Utils;
import com.fenletor.common.mqtt.MQTTManager;
import com.fenletor.usher.R;
import com.fenletor.usher.common.CommonUtils;
import com.fenletor.usher.common.ConfigManager;
import com.fenletor.usher.common.QueueConfig;
import com.fenletor.usher.sound.SoundPlayer;

public class LockedActivity extends FragmentActivity {

    private ObjectAnimator objectAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (!Device.Companion.isRooted())
            Utils.setStickFullScreen(getWindow().getDecorView());

        setContentView(R.layout.activity_lock);

        LinearLayout lock_layout = findViewById(R.id.lock_layout);
        lock_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.unlockDialog(LockedActivity.this);
            }
        });

        ImageView lock_logo = findViewById(R.id.lock_logo);
        // Unlike LaunchActivity, this decodes the logo without first checking that the file
        // exists.
        lock_logo.setImageBitmap(BitmapFactory.decodeFile(ConfigManager.IMAGE_MAIN_DIR));
        lock_logo.startAnimation(AnimationUtils.loadAnimation(this, R.anim.lock_logo_animation));

        // ofInt on "backgroundColor" calls setBackgroundColor on the layout. ArgbEvaluator blends
        // each colour channel instead of counting through raw integers. Each pass takes 1000 ms
        // and reverses forever.
        objectAnimator = ObjectAnimator.ofInt(lock_layout, "backgroundColor", Color.YELLOW, Color.RED);
        objectAnimator.setDuration(1000);
        objectAnimator.setEvaluator(new ArgbEvaluator());
        objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
        objectAnimator.setRepeatMode(ValueAnimator.REVERSE);
        objectAnimator.setInterpolator(new AccelerateInterpolator());
        objectAnimator.start();
    }


    @Override
    protected void onResume() {
        super.onResume();

        MQTTManager.getShared().doBind(this);
        // Initialised on every resume because onPause destroys the player.
        SoundPlayer.getInstance().init(this);
        SoundPlayer.getInstance().setScreen(SoundPlayer.ACTIVITY_LOCK_SCREEN);
        // Interruptibility is read from QueueConfig each time the screen resumes.
        SoundPlayer.getInstance().setQueueInterruptable(QueueConfig.getInstance().isQueueInterruptable());
    }

    @Override
    protected void onPause() {
        super.onPause();

        MQTTManager.getShared().doUnbind(this);
        SoundPlayer.getInstance().setScreen(SoundPlayer.ACTIVITY_OTHER);
        SoundPlayer.getInstance().destroy();
    }

    @Override
    protected void onDestroy() {
        // The animator repeats infinitely, so it is cancelled here before the activity is torn
        // down.
        if (objectAnimator != null)
            objectAnimator.cancel();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!Device.Companion.isRooted())
            Utils.setStickFullScreen(getWindow().getDecorView());
    }
}
