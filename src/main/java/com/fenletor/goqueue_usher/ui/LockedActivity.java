/*
 * Full-screen lock screen that pulses its background between yellow and red and animates the logo;
 * tapping anywhere on the layout opens the unlock dialog. While in the foreground it makes sure
 * MQTTService runs, binds the UI messenger and sets the sound player to screen 2 with the queue's
 * interruptable flag. onPause stops the service, unbinds and destroys the sound player, so every
 * resume sets all of this up again.
 */
package com.fenletor.goqueue_usher.ui;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenletor.goqueue_usher.R;
import com.fenletor.goqueue_usher.common.CommonUtils;
import com.fenletor.goqueue_usher.common.ConfigManager;
import com.fenletor.goqueue_usher.common.QueueConfig;
import com.fenletor.goqueue_usher.mqtt.MQTTService;
import com.fenletor.goqueue_usher.mqtt.MQTTUIMessenger;
import com.fenletor.goqueue_usher.sound.SoundPlayer;

public class LockedActivity extends FragmentActivity {

	/**
	 * Kept in a field so onDestroy can cancel it; it repeats forever otherwise.
	 */
	private ObjectAnimator background;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock);

		final LinearLayout lockScreen = (LinearLayout) findViewById(R.id.lock_layout);
		lockScreen.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonUtils.unlockDialog(LockedActivity.this);
			}
		});

		ImageView logo = (ImageView) findViewById(R.id.lock_logo);
		Bitmap bm = BitmapFactory.decodeFile(ConfigManager.IMAGE_MAIN_DIR);
		logo.setImageBitmap(bm);

		// animation
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.lock_logo_animation);
		logo.startAnimation(animation);

		// lock screen background color animation
		background = ObjectAnimator.ofInt(lockScreen, "backgroundColor", Color.YELLOW, Color.RED);
		background.setDuration(1000);
		// ArgbEvaluator blends each colour channel separately; without it the packed int would be
		// interpolated as one number and show unrelated colours.
		background.setEvaluator(new ArgbEvaluator());
		// Infinite reverse repeat: one second from yellow to red, the next from red back to
		// yellow, and so on.
		background.setRepeatCount(ValueAnimator.INFINITE);
		background.setRepeatMode(ValueAnimator.REVERSE);
		background.setInterpolator(new AccelerateInterpolator());
		background.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		boolean isServiceRunning = CommonUtils.isServiceRunning(this, MQTTService.class.getCanonicalName());
		// The service is started only when the check finds it not running; binding follows either
		// way.
		if (!isServiceRunning) {
			startService(new Intent(this, MQTTService.class));
		}
		MQTTUIMessenger.getInstance(this).doBindService();
		SoundPlayer.getInstance().init(this);
		SoundPlayer.getInstance().setScreen(2);

		// Set at every resume because onPause destroys the sound player.
		SoundPlayer.getInstance().setQueueInterruptable(QueueConfig.getInstance().isQueueInterruptable());
	}

	@Override
	protected void onPause() {
		super.onPause();

		// stop MQTT service when leaving the screen
		stopService(new Intent(this, MQTTService.class));
		MQTTUIMessenger.getInstance(this).doUnbindService();

		// stop sound playback
		SoundPlayer.getInstance().setScreen(0);
		SoundPlayer.getInstance().destroy();
	}

	@Override
	protected void onDestroy() {
		if (background != null) {
			background.cancel();
		}
		super.onDestroy();
	}
}
