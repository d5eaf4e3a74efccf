/*
 * Runs the main usher screen: a header with logo, shop code, battery, clock and MQTT status; two
 * tabs and a settings button; and a fragment area that CommonUtils swaps. onCreate wires the views
 * and shows the queue fragment. onResume starts the MQTT service, binds the messenger, picks the
 * active period, and starts the idle timer and sound player, and onPause undoes each of these for
 * every visible session. currentFragment is shared with OptionMenu, which sets it and calls
 * updateTabsCustomization. Two timers are used: one retries the colour setup until it loads, and
 * one restarts the activity at period boundaries.
 */
package com.fenletor.goqueue_usher.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenletor.common.timer.ActiveActivityUserInteractionCallbackListener;
import com.fenletor.common.timer.IdleTimerCallbackListener;
import com.fenletor.common.timer.IdleTimerFacade;
import com.fenletor.common.ui.AboutInfo;
import com.fenletor.goqueue_usher.R;
import com.fenletor.goqueue_usher.common.AlertBuilder;
import com.fenletor.goqueue_usher.common.CommonUtils;
import com.fenletor.goqueue_usher.common.ConfigManager;
import com.fenletor.goqueue_usher.common.LogWriter;
import com.fenletor.goqueue_usher.common.LogoUpdater;
import com.fenletor.goqueue_usher.common.QueueConfig;
import com.fenletor.goqueue_usher.common.QueueCustomization;
import com.fenletor.goqueue_usher.model.Period;
import com.fenletor.goqueue_usher.model.PostWebServiceListener;
import com.fenletor.goqueue_usher.mqtt.MQTTService;
import com.fenletor.goqueue_usher.mqtt.MQTTUIMessenger;
import com.fenletor.goqueue_usher.sound.SoundPlayer;

import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends FragmentActivity implements
		IdleTimerCallbackListener, PostWebServiceListener {
	
	private static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * Values held in currentFragment, which OptionMenu also compares and sets.
	 * updateTabsCustomization highlights only QUEUE and BOOKING, so the offline and
	 * booking-settings views leave both tabs in their default colours.
	 */
	public static final int FRAGMENT_QUEUE = 0;
	public static final int FRAGMENT_BOOKING = 1;
	public static final int FRAGMENT_OFFLINE = 2;
	public static final int FRAGMENT_BOOKING_SETTINGS = 3;

	/**
	 * Static, so the logo download in onStart runs once per process and not again each time the
	 * activity is recreated, as initCategories does when it calls finish and startActivity.
	 */
	static boolean firstLaunchUpdateChecking = true;
	private int currentFragment = 0;
	private Timer periodTimer;
	
	/**
	 * Request codes that onSuccess uses to pick which QueueConfig flag to toggle.
	 */
	public static final int WEBSERVICE_TOGGLE_SERVICE = 0;
	public static final int WEBSERVICE_TOGGLE_REMOTE_QUEUING = 1;
	
	private AboutInfo aboutInfo = null;
	
	/**
	 * True only when an active period was found and it has more than one category for today; read
	 * through isHasCategory.
	 */
	private boolean hasCategory = false;
	private Period period;
	
	/**
	 * Holds the idle timer facade only between onResume and onPause, so touches reset the idle
	 * countdown only while this activity is in front.
	 */
	private ActiveActivityUserInteractionCallbackListener activeActivityUserInteractionCallbackListener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Locks the orientation the device had at creation, so the screen stays that way
		// afterwards.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.activity_main);

		findViewById(R.id.logo_image).setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				CommonUtils.switchMainActivity(MainActivity.this);
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
		
		findViewById(R.id.fragment_queue).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Skips reloading a tab that is already shown. currentFragment is set before
				// recolouring because updateTabsCustomization reads it to choose the selected
				// colours.
				if (currentFragment != FRAGMENT_QUEUE) {
					CommonUtils.switchFragmentQueue(MainActivity.this);
					currentFragment = FRAGMENT_QUEUE;
					updateTabsCustomization();
				}
			}
		});

		findViewById(R.id.fragment_booking).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentFragment != FRAGMENT_BOOKING) {
					CommonUtils.switchFragmentBooking(MainActivity.this);
					currentFragment = FRAGMENT_BOOKING;
					updateTabsCustomization();
				}
			}
		});
		
		// The booking tab exists only when booking is enabled in QueueConfig.
		if (QueueConfig.getInstance().isHasBooking()) {
			findViewById(R.id.fragment_booking).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.fragment_booking).setVisibility(View.GONE);
		}

		findViewById(R.id.fragment_configurations).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				new OptionMenu(MainActivity.this, view);
			}
		});
		
		if ("stable".matches("ngauKee")) {
			findViewById(R.id.counter_text).setVisibility(View.VISIBLE);
			ConfigManager cm = ConfigManager.getInstance(this);
			SharedPreferences sp = cm.getConfigPref();
			((TextView) findViewById(R.id.counter_text)).setText(sp.getString(getString(R.string.pref_counter), getString(R.string.def_counter)));
		} else { 
			findViewById(R.id.counter_text).setVisibility(View.GONE);
		}
		
		findViewById(R.id.battery_box).setVisibility(View.VISIBLE);
		
		findViewById(R.id.shop_box).setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.shop_box)).setText(QueueConfig.getInstance().getShopCode());
		findViewById(R.id.shop_box).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				String message = "Shop Code: " + QueueConfig.getInstance().getShopCode() + "\n" + QueueConfig.getInstance().getShopAddress();
				
				AlertBuilder builder = new AlertBuilder(MainActivity.this);
				builder.setMessage(message)
						.setPositiveButton(MainActivity.this.getString(R.string.dialog_close), null);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
		
		// Makes today's log before later steps, such as refreshMqttUI, append to it.
		LogWriter.getInstance().createTodaysLog();

		// The queue fragment is shown first, which matches currentFragment's starting value of
		// FRAGMENT_QUEUE (0).
		CommonUtils.switchFragmentQueue(MainActivity.this);
		
    	initCustomization();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// A new AboutInfo is made on each onResume, so the old one's receiver is unregistered and
		// dropped here.
		if (aboutInfo!=null){
			aboutInfo.unregisterReceiver();
			aboutInfo=null;
		}
		
		deinitCategories();
		
		// Undoes onResume: unbinds the messenger before stopping the service, and clears the idle
		// listener before stopping the timer so no timeout reaches a paused activity.
		MQTTUIMessenger.getInstance(this).doUnbindService();
		stopService(new Intent(this, MQTTService.class));
		IdleTimerFacade.getInstance(this).setIdleTimerCallbackListener(null);
		IdleTimerFacade.getInstance(this).stopIdleTimer();
		activeActivityUserInteractionCallbackListener = null;
		SoundPlayer.getInstance().destroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Starts the service only if it is not already running; the messenger binds to it below.
		if (!CommonUtils.isServiceRunning(this, MQTTService.class.getCanonicalName())) {
			startService(new Intent(this, MQTTService.class));
		}
		
		initCategories();
		
		aboutInfo = new AboutInfo(this);
		
		MQTTUIMessenger.getInstance(this).doBindService();
		
		// The listener is registered before the timer starts so a timeout always has a receiver.
		IdleTimerFacade.getInstance(this).setIdleTimerCallbackListener(this);
		activeActivityUserInteractionCallbackListener = IdleTimerFacade.getInstance(this);
		IdleTimerFacade.getInstance(this).startIdleTimer();
		
		// init runs before the interrupt flag and listener are set on the player.
		SoundPlayer.getInstance().init(this);
		SoundPlayer.getInstance().setQueueInterruptable(QueueConfig.getInstance().isQueueInterruptable());
        // Each playback start and end publishes an empty payload to its own broker topic.
        SoundPlayer.getInstance().setListener(new SoundPlayer.SoundProgressListener() {
			@Override
			public void onStart() {
				MQTTUIMessenger.getInstance(MainActivity.this).publishToBroker("wo/gq/playSoundStart/", "");
			}

			@Override
			public void onDone() {
				MQTTUIMessenger.getInstance(MainActivity.this).publishToBroker("wo/gq/playSoundEnd/", "");
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (firstLaunchUpdateChecking) {
			LogoUpdater.getInstance(this).downloadLogo();
			firstLaunchUpdateChecking = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a pending colour retry so it cannot touch the views of a destroyed activity.
		if (customizationTimer != null) {
			customizationTimer.cancel();
			customizationTimer = null;
		}
	}

	private void testFunction() {
		
		CommonUtils.switchMainActivity(this);
	}

	/**
	 * Non-null only while a colour retry is pending; the retry checks it on the UI thread, so
	 * nulling it in onDestroy stops a retry that is already queued.
	 */
	Timer customizationTimer;
	private void initCustomization() {
		
		ImageView logo = (ImageView) findViewById(R.id.logo_image);
		// decodeFile returns null when the file is missing or unreadable, and setImageBitmap(null)
		// then clears the logo.
		Bitmap bmp = BitmapFactory.decodeFile(ConfigManager.IMAGE_MAIN_DIR);
	    logo.setImageBitmap(bmp);
		
		QueueCustomization qc = QueueCustomization.getInstance();
		// Once the config has loaded, any pending retry is stopped and the colours are applied.
		// Each colour string must be one Color.parseColor accepts, such as "#RRGGBB", or it throws
		// IllegalArgumentException.
		if (qc.isConfigLoadSuccess()) {
			
        	if (customizationTimer != null) {
        		customizationTimer.cancel();
        		customizationTimer = null;
        	}
			
			updateTabsCustomization();
			
			findViewById(R.id.counter_text).setBackgroundColor(Color.parseColor(qc.getButtonsDefaultBG()));
			((Button) findViewById(R.id.counter_text)).setTextColor(Color.parseColor(qc.getButtonsDefaultFont()));

			findViewById(R.id.fragment_configurations).setBackgroundColor(Color.parseColor(qc.getButtonsDefaultBG()));
			((Button) findViewById(R.id.fragment_configurations)).setTextColor(Color.parseColor(qc.getButtonsDefaultFont()));
			
			findViewById(R.id.background_layout).setBackgroundColor(Color.parseColor(qc.getBackground()));
			
			findViewById(R.id.battery_box).setBackgroundColor(Color.parseColor(qc.getButtonsDefaultBG()));
			((TextView) findViewById(R.id.battery_level)).setTextColor(Color.parseColor(qc.getButtonsDefaultFont()));
			((TextView) findViewById(R.id.battery_charge)).setTextColor(Color.parseColor(qc.getButtonsDefaultFont()));
			
			findViewById(R.id.shop_box).setBackgroundColor(Color.parseColor(qc.getButtonsDefaultBG()));
			((Button) findViewById(R.id.shop_box)).setTextColor(Color.parseColor(qc.getButtonsDefaultFont()));
			
			findViewById(R.id.clock_box).setBackgroundColor(Color.parseColor(qc.getButtonsDefaultBG()));
			((TextView) findViewById(R.id.clock_text)).setTextColor(Color.parseColor(qc.getButtonsDefaultFont()));
			
			findViewById(R.id.about).setBackgroundColor(Color.parseColor(qc.getButtonsDefaultBG()));
			((TextView) findViewById(R.id.ssid)).setTextColor(Color.parseColor(qc.getButtonsDefaultFont()));
			((TextView) findViewById(R.id.channel)).setTextColor(Color.parseColor(qc.getButtonsDefaultFont()));
			((TextView) findViewById(R.id.ipAddress)).setTextColor(Color.parseColor(qc.getButtonsDefaultFont()));

			((TextView) findViewById(R.id.mqtt_status)).setTextColor(Color.parseColor(qc.getButtonsDefaultFont()));
			
		} else {

			// retry until the customization config has loaded
			if (customizationTimer != null)
				customizationTimer.cancel();
			// One-shot retry every 5 seconds until the config loads. For example, a config that
			// loads at 12 s is tried at 5, 10 and 15 s and applied at 15 s. The view work is
			// posted with runOnUiThread because the timer runs on its own thread.
			customizationTimer = new Timer();
			TimerTask timerTask = new TimerTask() {
				
				@Override
				public void run() {
					MainActivity.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (customizationTimer != null)
								initCustomization();
						}
					});
				}
			};
			customizationTimer.schedule(timerTask, 5000);
		}
	}
	
	public void updateTabsCustomization() {
		QueueCustomization qc = QueueCustomization.getInstance();
		if (qc.isConfigLoadSuccess()) {
			// The shown tab gets the selected background and font colours; the other tab gets the
			// default ones.
			findViewById(R.id.fragment_queue).setBackgroundColor(currentFragment == FRAGMENT_QUEUE ? Color.parseColor(qc.getButtonSelectedBG()) : Color.parseColor(qc.getButtonsDefaultBG()));
			((Button) findViewById(R.id.fragment_queue)).setTextColor(currentFragment == FRAGMENT_QUEUE ? Color.parseColor(qc.getButtonSelectedFont()) : Color.parseColor(qc.getButtonsDefaultFont()));
			
			findViewById(R.id.fragment_booking).setBackgroundColor(currentFragment == FRAGMENT_BOOKING ? Color.parseColor(qc.getButtonSelectedBG()) : Color.parseColor(qc.getButtonsDefaultBG()));
			((Button) findViewById(R.id.fragment_booking)).setTextColor(currentFragment == FRAGMENT_BOOKING ? Color.parseColor(qc.getButtonSelectedFont()) : Color.parseColor(qc.getButtonsDefaultFont()));
		}
	}
	
	public int getCurrentFragment() {
		
		return currentFragment;
	}
	
	public void setCurrentFragment(int value) {
		
		currentFragment = value;
	}
	
	/**
	 * Finds the first period that is active now, stores it in period, and sets hasCategory. Unless
	 * there is exactly one period, it also schedules a restart for when the current period ends
	 * or, if none is active, when the next one starts.
	 */
	private void initCategories() {
		
		QueueConfig qc = QueueConfig.getInstance();
        if (qc.getPeriodList().size() > 0) {
        	
    		Calendar now = Calendar.getInstance();
    		
    		boolean found = false;
        	List<Period> list = qc.getPeriodList();
        	// Starts as a blank Period. If no period is active, the loop leaves the last one here,
        	// but it is used only when found is true.
        	Period curPeriod = new Period();
        	// The loop stops at the first active period, so list order decides between overlapping
        	// periods.
        	for (int i = 0; i < list.size() && !found; i++) {
        		curPeriod = list.get(i);
        		found = curPeriod.isActivePeriod(now);
        	}
        	
        	hasCategory = false;
        	if (found) {
        		period = curPeriod;
            	if (period.getCategoryForToday().size() > 1)
            		hasCategory = true;
	        }
        	
            if (qc.getPeriodList().size() != 1) {
            	
            	// restart the activity when the current period ends or the next one begins
            	periodTimer = new Timer();
            	TimerTask mNewTimerTask = new TimerTask() {
            		
            		@Override
            		public void run() {
            			// Runs on the timer thread. It finishes this activity and starts it again
            			// with the same intent, so onCreate and onResume run again and
            			// initCategories picks up the new period.
            			MainActivity.this.finish();
            			MainActivity.this.startActivity(MainActivity.this.getIntent());
            		}
            	};
            	
            	Calendar nextCalendar = Calendar.getInstance();
            	
            	String[] nextArray;
            	if (found) {
            		// Times are expected as "H:mm" strings; splitting gives hour then minute, and
            		// parseInt throws if either part is not a number.
            		nextArray = period.getTo().split(":");
            	} else {
            		Period nextPeriod = qc.getNextPeriod(now);
            		nextArray = nextPeriod.getFrom().split(":");
            		
            		String calHour = "" + now.get(Calendar.HOUR_OF_DAY);
            		String calMin = "" + now.get(Calendar.MINUTE);
            		if (calMin.length() == 1)
            			calMin = "0" + calMin;
            		String calTime = calHour + ":" + calMin;
            		
            		// If the next start is earlier than now, the restart moves to
            		// tomorrow. At 21:30 with a next start of 11:00, 11:00 is earlier, so day +
            		// 1. The lenient Calendar rolls day 32 into the next month.
            		if (Integer.parseInt(nextArray[0]) * 60 + Integer.parseInt(nextArray[1])
            				< now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE))
            			nextCalendar.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) + 1);
            	}
            	
				// Example: an active period ending at 14:30 gives a restart today at 14:30:03.
				// java.util.Timer runs a task whose time has already passed at once.
				nextCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(nextArray[0]));
				nextCalendar.set(Calendar.MINUTE, Integer.parseInt(nextArray[1]));
				nextCalendar.set(Calendar.SECOND, 3);
				Log.i(TAG, nextCalendar.getTime().toString());
				
				periodTimer.schedule(mNewTimerTask, nextCalendar.getTime());
	            
            }
        } else {
        	hasCategory = false;
        }
	}

	/**
	 * Clears the period and cancels the restart timer so a paused activity does not restart
	 * itself; onResume rebuilds both.
	 */
	private void deinitCategories() {
		
		period = null;
		if (periodTimer != null) {
			periodTimer.cancel();
			periodTimer = null;
		}
		
	}
	
	public boolean isHasCategory() {
		
		return hasCategory;
	}
	
	public Period getPeriod() {
		
		return period;
	}
	
	/**
	 * Last connection state reported through updateMqttStatus; false until the first report.
	 */
	private boolean mqttStatus = false;
	
	public void updateMqttStatus(boolean status) {
		
		mqttStatus = status;
		refreshMqttUI();
	}

	/**
	 * When the service is disabled in QueueConfig, "service disabled" is shown whatever the
	 * connection state. Each call made while disconnected appends an error to the log, even if the
	 * service is disabled.
	 */
	public void refreshMqttUI() {

		TextView mqttIcon = (TextView) findViewById(R.id.mqtt_status);
		mqttIcon.setText(QueueConfig.getInstance().getServiceEnabled()?
				(mqttStatus ? R.string.mqtt_status_on : R.string.mqtt_status_off) : R.string.service_disabled);
		
		if (!mqttStatus)
			LogWriter.getInstance().appendErrorToLog(this, getString(R.string.error_disconnected), true);
	}
	
	@Override
	public void idleTimeoutOccurred() {
		
		// On idle timeout this activity is replaced by LockedActivity; the facade is held again
		// only after a later onResume.
		finish();
		Intent intent = new Intent(this, LockedActivity.class);
		startActivity(intent);
	}
	
	@Override
    public void onUserInteraction() {
    	
        super.onUserInteraction();
        // The listener is null outside onResume..onPause, so touches then do not reach the idle
        // timer.
        if (activeActivityUserInteractionCallbackListener != null)
	    	activeActivityUserInteractionCallbackListener.activeActivityUserInteractionOccurred();
    }
	
	@Override
	public void onSuccess(int requestCode) {

		// The local flag changes only after the web service succeeds. Any exception here is logged
		// and swallowed, so the flag may then stay unchanged.
		try {

			if (requestCode == WEBSERVICE_TOGGLE_SERVICE) {     // toggle service
				
				// refreshMqttUI follows because the status text depends on whether the service is
				// enabled.
				QueueConfig.getInstance().toggleServiceEnabled();
				refreshMqttUI();
			} else if (requestCode == WEBSERVICE_TOGGLE_REMOTE_QUEUING) {     // toggle remote queuing
			
				QueueConfig.getInstance().toggleRemoteQueuingEnabled();
			}
		} catch (Exception e) {
			
			Log.i(TAG, "Changed tab before webservice succeeded");
			e.printStackTrace();
		}
		
	}
	
	/**
	 * On failure nothing changes, so the QueueConfig flags and the status text keep their previous
	 * values.
	 */
	@Override
	public void onFail() {

	}
}
