/*
 * Runs the main kiosk screen. It builds a top bar with the brand logo, shop code, clock and
 * network, server and printer icons, and swaps the content fragment between the queue, booking and
 * quota views through a tab group that appears only when booking is enabled. Each onResume
 * registers with EventBus, binds MQTT, starts the idle timer and sound player and schedules a
 * period restart, and onPause undoes each of these. initCategories picks the active period from
 * QueueConfig and schedules a finish-and-restart of this activity at the next period boundary; an
 * idle timeout replaces the activity with LockedActivity. Colours come from QueueCustomization and
 * are retried every 5 seconds until that config has loaded.
 */
package com.fenletor.usher.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.kevincheng.deviceextensions.Device;
import com.fenletor.common.mqtt.MQTTCentralizedManagementService;
import com.fenletor.common.Kotlin;
import com.fenletor.common.Utils;
import com.fenletor.common.mqtt.MQTTManager;
import com.fenletor.common.network.NetworkHelper;
import com.fenletor.common.printer.PrinterInstance;
import com.fenletor.common.timer.ActiveActivityUserInteractionCallbackListener;
import com.fenletor.common.timer.IdleTimerCallbackListener;
import com.fenletor.common.timer.IdleTimerFacade;
import com.fenletor.common.ui.AboutInfo;
import com.fenletor.usher.R;
import com.fenletor.usher.common.CommonUtils;
import com.fenletor.usher.common.ConfigManager;
import com.fenletor.usher.common.LogWriter;
import com.fenletor.usher.common.LogoUpdater;
import com.fenletor.usher.common.QueueConfig;
import com.fenletor.usher.common.QueueCustomization;
import com.fenletor.usher.model.Period;
import com.fenletor.usher.printer.sunmi.SunmiPrinterInstance;
import com.fenletor.usher.sound.SoundPlayer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

/**
 * Implements IdleTimerCallbackListener so that IdleTimerFacade can call idleTimeoutOccurred once
 * it is registered in onResume.
 */
public class MainActivity extends FragmentActivity implements IdleTimerCallbackListener {
    private static final String TAG = "MainActivity";

    /**
     * These values are compared against FragmentButton.getValue() in the tab listener; only 0, 1
     * and 3 switch a fragment there.
     */
    public static final int FRAGMENT_QUEUE = 0;
    public static final int FRAGMENT_BOOKING = 1;
    public static final int FRAGMENT_OFFLINE = 2;
    public static final int FRAGMENT_BOOKING_SETTINGS = 3;

    /**
     * Overwritten with the tapped tab's value on every tab change, so it can also hold
     * FRAGMENT_BOOKING_SETTINGS.
     */
    private int currentFragment = FRAGMENT_QUEUE; // 0: Queue, 1: Booking

    private AboutInfo aboutInfo = null;

    /**
     * Recomputed on every initCategories call; true only when the active period has more than one
     * category for today.
     */
    private boolean hasCategory = false;
    /**
     * Set only when initCategories finds an active period, and cleared to null by deinitCategories
     * in onPause.
     */
    private Period period;
    /**
     * One restart timer per resume; deinitCategories cancels it so a paused activity does not
     * restart itself.
     */
    private Timer periodTimer;
    /**
     * Pending colour retry; null means none is pending, and the retry checks for null so a timer
     * cancelled in onDestroy does not reapply colours.
     */
    Timer customizationTimer;

    /**
     * Non-null only between onResume and onPause; onUserInteraction forwards touches through it to
     * reset the idle count.
     */
    private ActiveActivityUserInteractionCallbackListener activeActivityUserInteractionCallbackListener = null;

    /**
     * Non-null while the status popup is showing; the click guard uses it to prevent stacked
     * popups, and the dismiss listener resets it.
     */
    private PopupWindow mSystemTrayDetailPopupWindow;

    /**
     * Holds the last option menu so it can be dismissed before a new one is opened or the activity
     * pauses.
     */
    private OptionMenu mOptionMenu = null;

    /**
     * Last connection state from the MQTT ConnectionStatus event, shown as the server connection
     * row in the status popup.
     */
    private boolean isServerConnectionSucceeded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sticky full screen is applied only on non-rooted devices; onWindowFocusChanged repeats
        // the same call each time focus changes.
        if (!Device.Companion.isRooted()) {
            Utils.setStickFullScreen(getWindow().getDecorView());
        }

        // Locks the orientation to the one the device had at creation, so later rotation does not
        // change the layout.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_main_revamp);

        findViewById(R.id.imageView_brandLogo).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long click on the shop logo switches the main activity
                CommonUtils.switchMainActivity(MainActivity.this);
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });

        // The tab group exists only when booking is enabled; otherwise it is hidden and the queue
        // fragment set in onCreate stays.
        if (QueueConfig.getInstance().isHasBooking()) {
            FragmentRadioGroup fragmentRadioGroup = findViewById(R.id.fragment_radio_group);
            fragmentRadioGroup.setOnCheckedChangeListener(new FragmentRadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(@NotNull View radioGroup, @NotNull View radioButton, boolean isChecked, int value) {
                    // The tab value is unboxed in the comparisons below; a value other than 0, 1
                    // or 3 switches no fragment but is still stored.
                    Integer _value = ((FragmentButton)radioButton).getValue();

                    if (_value == FRAGMENT_QUEUE) {
                        CommonUtils.switchFragmentQueue(MainActivity.this);
                    } else if (_value == FRAGMENT_BOOKING) {
                        CommonUtils.switchFragmentBooking(MainActivity.this);
                    } else if (_value == FRAGMENT_BOOKING_SETTINGS) {
                        CommonUtils.switchFragmentQuota(MainActivity.this);
                    }

                    // The tab is stored first, and the tabs are recoloured after the switch.
                    currentFragment = _value;
                    updateTabsCustomization();
                }
            });
        } else {
            findViewById(R.id.fragment_radio_group).setVisibility(View.GONE);
        }

        findViewById(R.id.view_goQueue_logo_touch_area).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The previous menu is closed first, so only one menu is open at a time.
                if (mOptionMenu != null) {
                    mOptionMenu.dismiss();
                }

                mOptionMenu = new OptionMenu(MainActivity.this, v);
            }
        });

        findViewById(R.id.view_systme_tray).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeated taps are ignored while the popup is open; onDismiss sets the field back
                // to null.
                if(mSystemTrayDetailPopupWindow != null){
                    return;
                }

                View popupView = getLayoutInflater().inflate(R.layout.viewgroup_system_tray_detail, null);

                // Full-screen popup shown at the centre of the main layout
                mSystemTrayDetailPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                // The popup is focusable, set to match-parent size and centred on the main layout,
                // so it covers the whole screen.
                mSystemTrayDetailPopupWindow.showAtLocation(
                        (View) findViewById(R.id.constraintLayout_main),
                        Gravity.CENTER,
                        0,
                        0);

                // Outside touches are disabled and the background removed after showing; update()
                // below applies these changes to the visible popup.
                mSystemTrayDetailPopupWindow.setOutsideTouchable(false);
                mSystemTrayDetailPopupWindow.setBackgroundDrawable(null);

                // Fill in the details and set up the close action
                configSystemTrayDetailPopupWindow(mSystemTrayDetailPopupWindow, false);

                // Re-applies the window settings changed after showAtLocation.
                mSystemTrayDetailPopupWindow.update();
            }
        });

        ((TextView) findViewById(R.id.textView_shopCode)).setText(QueueConfig.getInstance().getShopCode());

        // Today's log is created before the first fragment is shown, so fragments can write to it.
        LogWriter.getInstance().createTodaysLog();
        CommonUtils.switchFragmentQueue(this);

        // Applies logo and colours now, or starts the 5-second retry if the customization has not
        // loaded yet.
        initCustomization();

        // Bind the Sunmi printer on a Sunmi device, where PrinterInstance prints with it
        if (Build.MANUFACTURER.equalsIgnoreCase("SUNMI"))
            SunmiPrinterInstance.Companion.getShared().binding(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregistering here pairs with register in onResume; EventBus throws if the same
        // subscriber is registered twice.
        EventBus.getDefault().unregister(this);

        MQTTManager.getShared().doUnbind(this);

        // Unregisters the receiver of the AboutInfo created in onResume; a new one is built on the
        // next resume.
        if (aboutInfo != null) {
            aboutInfo.unregisterReceiver();
            aboutInfo = null;
        }

        ((NetworkConnectionIcon) findViewById(R.id.view_network_connection_icon)).stopMonitoring();

        // Drops the period and cancels the restart timer; onResume recomputes both from the
        // current time.
        deinitCategories();

        // The listener is cleared before the timer stops, so no timeout reaches the paused
        // activity.
        IdleTimerFacade.getInstance(this).setIdleTimerCallbackListener(null);
        IdleTimerFacade.getInstance(this).stopIdleTimer();

        // Stops onUserInteraction from forwarding touches while paused.
        activeActivityUserInteractionCallbackListener = null;

        // The player is destroyed on each pause and set up again in onResume.
        SoundPlayer.getInstance().destroy();

        // Closes any open option menu so it does not outlive the paused screen.
        if (mOptionMenu != null) {
            mOptionMenu.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registration makes the two @Subscribe handlers below receive events on the main thread.
        EventBus.getDefault().register(this);

        // Binding is undone with doUnbind in onPause.
        MQTTManager.getShared().doBind(this);

        // Must follow a matching deinitCategories, since it creates a new periodTimer without
        // cancelling an older one.
        initCategories();

        // A fresh AboutInfo is made each resume to pair with the unregister in onPause.
        aboutInfo = new AboutInfo(this);

        ((NetworkConnectionIcon) findViewById(R.id.view_network_connection_icon)).startMonitoring();

        // The callback is set, the touch forwarder stored, then the timer started, so a timeout
        // can always reach this activity.
        IdleTimerFacade.getInstance(this).setIdleTimerCallbackListener(this);
        activeActivityUserInteractionCallbackListener = IdleTimerFacade.getInstance(this);
        IdleTimerFacade.getInstance(this).startIdleTimer();

        SoundPlayer.getInstance().init(this);
        // Rereads the interruptible setting each resume so config changes take effect without a
        // restart.
        SoundPlayer.getInstance().setQueueInterruptable(QueueConfig.getInstance().isQueueInterruptable());
        SoundPlayer.getInstance().setListener(new SoundPlayer.SoundProgressListener() {
            @Override
            public void onStart() {
                // Publishes an empty message under the topic prefix when a sound starts, and
                // onDone does the same with playSoundEnd/.
                MQTTManager.getShared().publishMessageToBroker(MQTTManager.getTopicPrefix() + "playSoundStart/", "");
            }

            @Override
            public void onDone() {
                MQTTManager.getShared().publishMessageToBroker(MQTTManager.getTopicPrefix() + "playSoundEnd/", "");
            }
        });


        // Queries the MQTT connection status; its return value is not used here.
        MQTTManager.getShared().getConnectionStatus();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The static flag limits the logo download to the first start in the process.
        if (LogoUpdater.firstLaunchUpdateChecking) {
            LogoUpdater.getInstance(this).downloadLogo();
            LogoUpdater.firstLaunchUpdateChecking = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling and nulling the retry timer makes any retry already posted to the UI thread
        // skip initCustomization.
        if (customizationTimer != null) {
            customizationTimer.cancel();
            customizationTimer = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies sticky full screen on every focus change, under the same rooted check as
        // onCreate.
        if (!Device.Companion.isRooted()) {
            Utils.setStickFullScreen(getWindow().getDecorView());
        }
    }

    /**
     * Sets the logo from the image file and, when QueueCustomization has loaded, paints the
     * background, text, clock and icons with its colours; otherwise it reschedules itself.
     */
    private void initCustomization() {
        // Initial shop logo
        ((ImageView) findViewById(R.id.imageView_brandLogo)).setImageBitmap(BitmapFactory.decodeFile(ConfigManager.IMAGE_MAIN_DIR));

        // Initial colors
        QueueCustomization queueCustomization = QueueCustomization.getInstance();
        // Once the config has loaded, any pending retry is cancelled so colours are not applied
        // twice.
        if (queueCustomization.isConfigLoadSuccess()) {
            if (customizationTimer != null) {
                customizationTimer.cancel();
                customizationTimer = null;
            }

            updateTabsCustomization();

            // Color.parseColor needs strings such as #RRGGBB or #AARRGGBB and throws
            // IllegalArgumentException on other input.
            findViewById(R.id.constraintLayout_main).setBackgroundColor(Color.parseColor(queueCustomization.getBackground()));

            ((TextView) findViewById(R.id.textView_shopCode)).setTextColor(Color.parseColor(queueCustomization.getFont()));
            ((TextClock) findViewById(R.id.textClock_main)).setTextColor(Color.parseColor(queueCustomization.getFont()));
            ((TextView) findViewById(R.id.battery_charge)).setTextColor(Color.parseColor(queueCustomization.getFont()));

            ((NetworkConnectionIcon) findViewById(R.id.view_network_connection_icon)).applyStyle(Color.parseColor(queueCustomization.getFont()));
            ((ServerConnectionIcon) findViewById(R.id.view_server_connection_icon)).applyStyle(Color.parseColor(queueCustomization.getFont()));
            ((PrinterStatusIcon) findViewById(R.id.view_printer_status_icon)).applyStyle(Color.parseColor(queueCustomization.getFont()));
        } else {
            // Config not loaded yet: a new one-shot Timer fires after 5000 ms and posts
            // initCustomization to the UI thread, since views may only be touched there. This
            // repeats every 5 seconds until the load succeeds.
            if (customizationTimer != null) customizationTimer.cancel();
            customizationTimer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the retry if onDestroy has already cancelled and nulled the
                            // timer.
                            if (customizationTimer != null) initCustomization();
                        }
                    });
                }
            };
            customizationTimer.schedule(task, 5000);

        }
    }

    /**
     * Gives all three tabs the same normal tint, pressed tint and pressed background from
     * QueueCustomization; it does nothing until that config has loaded.
     */
    public void updateTabsCustomization() {
        // Initial colors
        QueueCustomization queueCustomization = QueueCustomization.getInstance();
        if (queueCustomization.isConfigLoadSuccess()) {
            ((FragmentButton) findViewById(R.id.fragmentButton_queueing)).setNormalTintColor(Color.parseColor(queueCustomization.getFont()));
            ((FragmentButton) findViewById(R.id.fragmentButton_queueing)).setPressedTintColor(Color.parseColor(queueCustomization.getButtonSelectedFont()));
            ((FragmentButton) findViewById(R.id.fragmentButton_queueing)).setPressedBackgroundColor(Color.parseColor(queueCustomization.getButtonSelectedBG()));

            ((FragmentButton) findViewById(R.id.fragmentButton_booking)).setNormalTintColor(Color.parseColor(queueCustomization.getFont()));
            ((FragmentButton) findViewById(R.id.fragmentButton_booking)).setPressedTintColor(Color.parseColor(queueCustomization.getButtonSelectedFont()));
            ((FragmentButton) findViewById(R.id.fragmentButton_booking)).setPressedBackgroundColor(Color.parseColor(queueCustomization.getButtonSelectedBG()));

            ((FragmentButton) findViewById(R.id.fragmentButton_booking_settings)).setNormalTintColor(Color.parseColor(queueCustomization.getFont()));
            ((FragmentButton) findViewById(R.id.fragmentButton_booking_settings)).setPressedTintColor(Color.parseColor(queueCustomization.getButtonSelectedFont()));
            ((FragmentButton) findViewById(R.id.fragmentButton_booking_settings)).setPressedBackgroundColor(Color.parseColor(queueCustomization.getButtonSelectedBG()));
        }
    }

    /**
     * Returns the value stored by the tab listener or setCurrentFragment.
     */
    public int getCurrentFragment() {
        return currentFragment;
    }

    /**
     * Only stores the value; it does not switch the fragment.
     */
    public void setCurrentFragment(int currentFragment) {
        this.currentFragment = currentFragment;
    }



    /**
     * Picks the first period in list order that is active now, and schedules a restart for its end
     * or for the nearest start. hasCategory becomes true only when today's category list has more
     * than one entry, and is reset on each call.
     */
    private void initCategories() {
        // With no periods configured, only hasCategory is reset and no restart timer is scheduled.
        QueueConfig queueConfig = QueueConfig.getInstance();
        if (queueConfig.getPeriodList().size() > 0) {
            boolean active = false;

            Calendar today = Calendar.getInstance();
            List<Period> periodList = queueConfig.getPeriodList();
            // If no period is active, this ends up holding the last period in the list, but that
            // branch does not use it.
            Period latestPeriod = new Period();

            // Search active Period
            for (int i = 0; i < periodList.size() && !active; i ++) {
                latestPeriod = periodList.get(i);
                // The loop stops at the first active period, so list order decides between
                // overlapping periods.
                active = latestPeriod.isActivePeriod(today);
            }

            hasCategory = false;
            if (active) {
                period = latestPeriod;

                if (period.getCategoryForToday().size() > 1) {
                    hasCategory = true;
                }
            }

            // Find the appropriate Period & Set timer to call reload
            periodTimer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Restarts the activity with its own intent, so onCreate and onResume run
                    // again and pick the period for the new time.
                    finish();
                    Intent intent = getIntent();
                    startActivity(intent);
                }
            };

            // A clone, so that shifting the refresh time leaves today unchanged for the
            // comparisons below.
            Calendar nextRefresh = (Calendar)today.clone();

            if (active) {
                // Active period exist, set to call reload at the end of the period
                String localBestPeriodEndTimeString[] = latestPeriod.getTo().split(":");

                String todayHourString = "" + today.get(Calendar.HOUR_OF_DAY);
                String todayMinuteString = "" + today.get(Calendar.MINUTE);

                Integer todayHour = Integer.valueOf(todayHourString);
                Integer todayMinute = Integer.valueOf(todayMinuteString);
                Integer endHour = Integer.parseInt(localBestPeriodEndTimeString[0]);
                Integer endMinute = Integer.parseInt(localBestPeriodEndTimeString[1]);

                // An end time earlier than now moves the restart to tomorrow. For an active period
                // 22:00–02:00 at 23:15, 23 > 2, so the restart falls at 02:00 the next day.
                if (todayHour > endHour || (todayHour == endHour && todayMinute > endMinute)) {
                    nextRefresh.add(Calendar.DAY_OF_YEAR, 1);
                }
                // Seconds are zeroed, so an end of 12:00 at 12:00:40 gives a time already past,
                // which java.util.Timer runs immediately.
                nextRefresh.set(Calendar.HOUR_OF_DAY, endHour);
                nextRefresh.set(Calendar.MINUTE, endMinute);
                nextRefresh.set(Calendar.SECOND, 0);
            } else {
                // Active period doesn't exist, find the nearest start time then call reload
                String currentHourString = "" + today.get(Calendar.HOUR_OF_DAY);
                String currentMinuteString = "" + today.get(Calendar.MINUTE);

                Integer currentHour = Integer.valueOf(currentHourString);
                Integer currentMinute = Integer.valueOf(currentMinuteString);

                Calendar closestToday = null;

                for (int i = 0; i < periodList.size(); i++) {
                    Calendar fromDate = (Calendar) today.clone();
                    String[] from = periodList.get(i).getFrom().split(":");
                    Integer fromHour = Integer.parseInt(from[0]);
                    Integer fromMinute = Integer.parseInt(from[1]);

                    // A start earlier than now counts as tomorrow's; a start in the current minute
                    // stays today.
                    if (currentHour > fromHour  || (currentHour == fromHour && currentMinute > fromMinute)) {
                        fromDate.add(Calendar.DAY_OF_YEAR, 1);
                    }
                    fromDate.set(Calendar.HOUR_OF_DAY, fromHour);
                    fromDate.set(Calendar.MINUTE, fromMinute);
                    fromDate.set(Calendar.SECOND, 0);

                    // With periods starting 09:00 and 14:00 at 13:00, 09:00 is tomorrow (20 hours
                    // away) and 14:00 is 1 hour away, so 14:00 is chosen. A strict less-than keeps
                    // the earlier list entry on ties.
                    if (closestToday == null || (fromDate.getTimeInMillis() - today.getTimeInMillis()) < (closestToday.getTimeInMillis() - today.getTimeInMillis())) {
                        closestToday = fromDate;
                    }
                }
                nextRefresh = closestToday;
            }

            // Schedule restart timer
            periodTimer.schedule(task, nextRefresh.getTime());
        } else {
            // With no periods there is no category split, and period keeps whatever value it had
            // (null after onPause).
            hasCategory = false;
        }
    }

    /**
     * Reverses initCategories; called from onPause so each resume starts clean.
     */
    private void deinitCategories() {
        period = null;

        if (periodTimer != null) {
            periodTimer.cancel();
            periodTimer = null;
        }
    }

    /**
     * Reflects the last initCategories call, made in the latest onResume.
     */
    public boolean isHasCategory() {
        return hasCategory;
    }

    /**
     * Null when no period was active at the last resume, or after onPause.
     */
    public Period getPeriod() {
        return period;
    }

    @Override
    public void idleTimeoutOccurred() {
        // Replaces this screen with LockedActivity when the idle timer runs out.
        finish();
        startActivity(new Intent(this, LockedActivity.class));
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // Each touch restarts the idle count; nothing is forwarded while paused, when the field is
        // null.
        if (activeActivityUserInteractionCallbackListener != null) {
            activeActivityUserInteractionCallbackListener.activeActivityUserInteractionOccurred();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MQTTManager.Event.ConnectionStatus connectionStatus) {
        // Stores the state for the status popup, updates the server icon and logs an error on each
        // disconnect event.
        isServerConnectionSucceeded = connectionStatus.isConnected();

        ((ServerConnectionIcon) findViewById(R.id.view_server_connection_icon)).connection(connectionStatus.isConnected());
        if (!isServerConnectionSucceeded) {
            LogWriter.getInstance().appendErrorToLog(this, getString(R.string.error_disconnected), false);
        }
    }

    /**
     * Sets only the server icon, leaving isServerConnectionSucceeded and the popup's server row
     * unchanged.
     */
    public void updateMqttStatus(boolean isConnected) {
        ((ServerConnectionIcon) findViewById(R.id.view_server_connection_icon)).connection(isConnected);
    }

    /**
     * Looks up the popup's value views and, unless skipDetails is true, fills in date, time,
     * battery, shop, version, network, Wi-Fi, server, printer, MQTT and local printer rows, hiding
     * rows that do not apply. It also wires the close area and the dismiss reset; with skipDetails
     * true none of this runs, including the close handling.
     */
    private void configSystemTrayDetailPopupWindow(final PopupWindow popupWindow, Boolean skipDetails){
        View contentView = popupWindow.getContentView();

        TextView mDate = contentView.findViewById(R.id.textview_system_tray_detail_about_section_date_value);
        TextView mTime = contentView.findViewById(R.id.textview_system_tray_detail_about_section_time_value);
        TextView mBattery = contentView.findViewById(R.id.textview_system_tray_detail_about_section_battery_value);
        TextView mShopCode = contentView.findViewById(R.id.textview_system_tray_detail_about_section_shop_code_value);
        TextView mShopAddress = contentView.findViewById(R.id.textview_system_tray_detail_about_section_shop_address_value);
        TextView mShopPhone = contentView.findViewById(R.id.textview_system_tray_detail_about_section_shop_phone_value);
        TextView mAppVersion = contentView.findViewById(R.id.textview_system_tray_detail_about_section_app_version_value);

        TextView mNetworkStatus = contentView.findViewById(R.id.textview_system_tray_detail_network_section_network_status_value);
        TextView mNetworkType = contentView.findViewById(R.id.textview_system_tray_detail_network_section_network_type_value);
        TextView mIP = contentView.findViewById(R.id.textview_system_tray_detail_network_section_ip_address_value);
        TextView mSSID = contentView.findViewById(R.id.textview_system_tray_detail_network_section_ssid_value);
        TextView mWiFiChannel = contentView.findViewById(R.id.textview_system_tray_detail_network_section_wifi_channel_value);
        TextView mWiFiSignal = contentView.findViewById(R.id.textview_system_tray_detail_network_section_wifi_signal_value);
        TextView mServerConnection = contentView.findViewById(R.id.textview_system_tray_detail_network_section_server_connection_value);
        TextView mPrinterStatus = contentView.findViewById(R.id.textview_system_tray_detail_network_section_printer_status_value);

        TextView mqttServiceStatus = contentView.findViewById(R.id.textview_system_tray_detail_system_section_matt_service_status_value);
        TextView mLocalPrinterSettingStatus = contentView.findViewById(R.id.textview_system_tray_detail_system_section_local_printer_setting_status_value);
        TextView mLocalPrinterTarget = contentView.findViewById(R.id.textview_system_tray_detail_system_section_local_printer_target_value);
        TextView mPrintFrom = contentView.findViewById(R.id.textview_system_tray_detail_system_section_print_from_value);
        TextView mSoundFrom = contentView.findViewById(R.id.textview_system_tray_detail_system_section_sound_from_value);

        if (!skipDetails) {
            Date now = new Date();

            // Formats use Locale.ENGLISH, so the AM/PM marker stays in English whatever the device
            // language.
            SimpleDateFormat sdfDate = new SimpleDateFormat("dd / MM / yyyy", Locale.ENGLISH);
            SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

            // When QueueConfig's version is at least 3020000, the printer status, local printer
            // and print-from rows are hidden, though they are still filled in below.
            if (QueueConfig.getInstance().getVersion() >= 3020000) {
                contentView.findViewById(R.id.viewgroup_system_tray_detail_network_section_printer_status).setVisibility(View.GONE);
                contentView.findViewById(R.id.viewgroup_system_tray_detail_system_section_local_printer_setting_status).setVisibility(View.GONE);
                contentView.findViewById(R.id.viewgroup_system_tray_detail_system_section_local_printer_target).setVisibility(View.GONE);
                contentView.findViewById(R.id.viewgroup_system_tray_detail_system_section_print_from).setVisibility(View.GONE);
            }
            //获取本地日期
            mDate.setText(sdfDate.format(now));

            //获取本地时间
            mTime.setText(sdfTime.format(now));

            //获取电池状态
            Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // registerReceiver with a null receiver returns the last sticky battery intent without
            // registering anything.
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            if (status != BatteryManager.BATTERY_STATUS_UNKNOWN) {
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                float batteryPct = 0f;

                if (level != -1 && scale != -1) {
                    // Level 45 with scale 100 gives 0.45, shown as "45%"; %.0f rounds to whole
                    // percent.
                    batteryPct = level / (float) scale;
                    mBattery.setText(String.format("%.0f", (batteryPct * 100)) + "%");
                } else {
                    // The status is known but the level or scale is missing, so the row stays and
                    // shows N/A.
                    mBattery.setText("N/A");
                }
            } else {
                // If the battery status is unknown, hide the section
                contentView.findViewById(R.id.viewgroup_system_tray_detail_about_section_battery).setVisibility(View.GONE);
            }

            //商店资料
            mShopCode.setText(QueueConfig.getInstance().getShopCode().trim());
            mShopAddress.setText(QueueConfig.getInstance().getShopAddress().trim());
            mShopPhone.setText(QueueConfig.getInstance().getShopTel().trim());

            //GO Queue Version Name
            String versionName = "";
            try {
                // Prefixes the package version name with "v" and appends a fixed bracketed suffix;
                // if the lookup fails the text stays empty.
                versionName = "v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + " (1582202038)";
            } catch (PackageManager.NameNotFoundException e) {

            }
            mAppVersion.setText(versionName);

            //获取网络类型
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when there is no default network, which is handled
            // in the else branch.
            NetworkInfo network = connMgr.getActiveNetworkInfo();
            if (network != null) {
                mNetworkStatus.setText(R.string.connection_status_normal);

                // Network types other than Wi-Fi and Ethernet leave the type row at its layout
                // text.
                if (network.getType() == ConnectivityManager.TYPE_WIFI) {
                    mNetworkType.setText(R.string.connection_type_wifi);
                } else if (network.getType() == ConnectivityManager.TYPE_ETHERNET) {
                    mNetworkType.setText(R.string.connection_type_ethernet);
                    // On Ethernet the Wi-Fi rows are hidden, though they are still filled in
                    // below.
                    contentView.findViewById(R.id.viewgroup_system_tray_detail_network_section_ssid).setVisibility(View.GONE);
                    contentView.findViewById(R.id.viewgroup_system_tray_detail_network_section_wifi_channel).setVisibility(View.GONE);
                    contentView.findViewById(R.id.viewgroup_system_tray_detail_network_section_wifi_signal).setVisibility(View.GONE);
                }

                String ipAddress = NetworkHelper.getLocalIpAddress();
                // A null address shows as an empty row.
                if (ipAddress == null)
                    ipAddress = "";

                mIP.setText(ipAddress);

                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if(wifiManager != null){
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    String SSID = wifiInfo.getSSID();
                    // getSSID returns the name in double quotes, so the first and last characters
                    // are removed, for example "\"Lobby\"" becomes Lobby.
                    mSSID.setText(SSID.substring(1, SSID.length() - 1));

                    // Find connected Wi-Fi channel and signal
                    boolean channelFound = false;
                    List<ScanResult> scanResults = wifiManager.getScanResults();
                    for (ScanResult scanResult : scanResults) {
                        // Finds the scan result with the connected BSSID and shows its channel;
                        // only the first match is used.
                        if (!channelFound && wifiInfo.getBSSID() != null && wifiInfo.getBSSID().equals(scanResult.BSSID)) {
                            channelFound = true;
                            mWiFiChannel.setText(String.valueOf(NetworkHelper.convertFrequency2Channel(scanResult.frequency)));
                        }
                    }
                    // No matching scan result means the channel is unknown, so its row is hidden.
                    if (!channelFound) {
                        contentView.findViewById(R.id.viewgroup_system_tray_detail_network_section_wifi_channel).setVisibility(View.GONE);
                    }

                    // Calculate signal
                    int numberOfLevels = 5;
                    // calculateSignalLevel with 5 levels returns 0 to 4, mapped to one string
                    // each; 0 also covers any other value.
                    int wifiSignalLevel = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), numberOfLevels);
                    mWiFiSignal.setText(wifiSignalLevel == 4 ? getString(R.string.wifi_level_4) :
                                        wifiSignalLevel == 3 ? getString(R.string.wifi_level_3) :
                                        wifiSignalLevel == 2 ? getString(R.string.wifi_level_2) :
                                        wifiSignalLevel == 1 ? getString(R.string.wifi_level_1) :
                                                               getString(R.string.wifi_level_0));
                }
            } else {
                contentView.findViewById(R.id.viewgroup_system_tray_detail_network_section_network_type).setVisibility(View.GONE);
                contentView.findViewById(R.id.viewgroup_system_tray_detail_network_section_ip_address).setVisibility(View.GONE);
                contentView.findViewById(R.id.viewgroup_system_tray_detail_network_section_ssid).setVisibility(View.GONE);
                contentView.findViewById(R.id.viewgroup_system_tray_detail_network_section_wifi_channel).setVisibility(View.GONE);
                contentView.findViewById(R.id.viewgroup_system_tray_detail_network_section_wifi_signal).setVisibility(View.GONE);

                mNetworkStatus.setText(R.string.connection_status_offline);
            }

            // Server connection
            mServerConnection.setText(isServerConnectionSucceeded ? R.string.connection_status_succeeded : R.string.connection_status_failed);

            // Printer status
            int printerStatus = QueueConfig.getInstance().getPrinterStatus();
            // 0 means normal; each brand-specific error code maps to a message, and any other code
            // shows the unknown-error text followed by the number, for example 99 gives that text
            // plus "99".
            mPrinterStatus.setText(printerStatus == 0 ? this.getString(R.string.printer_normal) :
                                   printerStatus == PrinterInstance.PrinterError.EpsonPrinter.NoResponse.INSTANCE.getCode() ? this.getString(R.string.error_printer_no_response) :
                                   printerStatus == PrinterInstance.PrinterError.EpsonPrinter.Offline.INSTANCE.getCode() ? this.getString(R.string.error_printer_offline) :
                                   printerStatus == PrinterInstance.PrinterError.EpsonPrinter.CoverIsOpen.INSTANCE.getCode() ? this.getString(R.string.error_printer_cover_open) :
                                   printerStatus == PrinterInstance.PrinterError.EpsonPrinter.OutOfPaper.INSTANCE.getCode() ? this.getString(R.string.error_printer_paper_end) :
                                   printerStatus == PrinterInstance.PrinterError.StarMicronicsPrinter.CoverIsOpen.INSTANCE.getCode() ? this.getString(R.string.error_printer_cover_open) :
                                   printerStatus == PrinterInstance.PrinterError.StarMicronicsPrinter.AutoCutterError.INSTANCE.getCode() ? this.getString(R.string.error_printer_auto_cutter) :
                                   printerStatus == PrinterInstance.PrinterError.StarMicronicsPrinter.Offline.INSTANCE.getCode() ? this.getString(R.string.error_printer_offline) :
                                   printerStatus == PrinterInstance.PrinterError.StarMicronicsPrinter.OverTemperature.INSTANCE.getCode() ? this.getString(R.string.error_printer_over_temperature) :
                                   printerStatus == PrinterInstance.PrinterError.StarMicronicsPrinter.OutOfPaper.INSTANCE.getCode() ? this.getString(R.string.error_printer_paper_end) :
                                   printerStatus == PrinterInstance.PrinterError.PaperNearEnd.INSTANCE.getCode() ? this.getString(R.string.error_printer_paper_near_end) :
                                                                                 this.getString(R.string.error_printer_unknown) + printerStatus);

            // MQTT
            mqttServiceStatus.setText(MQTTCentralizedManagementService.Companion.isServiceRunning() ? R.string.service_is_running_positive : R.string.service_is_running_negative);

            // Local printer setting
            final SharedPreferences configPref = ConfigManager.getInstance(this).getConfigPref();
            // The local printer setting defaults to disabled when it was never saved.
            Boolean isLocalPrinterSettingEnable = configPref.getBoolean(this.getString(R.string.pref_use_printer), false);
            mLocalPrinterSettingStatus.setText(isLocalPrinterSettingEnable ? R.string.enable : R.string.disable);

            if (isLocalPrinterSettingEnable) {
                String printerBrand = configPref.getString(this.getString(R.string.pref_printer_brand), "");
                String printerTarget = configPref.getString(this.getString(R.string.pref_printer_target), "");

                // Brand and target both default to empty; if either is empty the target shows as
                // not set.
                if (printerBrand.isEmpty() || printerTarget.isEmpty()) {
                    mLocalPrinterTarget.setText(R.string.not_set_yet);
                } else {
                    mLocalPrinterTarget.setText(printerBrand + "\n" + printerTarget);
                }
            } else {
                // Without a local printer setting the target row is hidden.
                contentView.findViewById(R.id.viewgroup_system_tray_detail_system_section_local_printer_target).setVisibility(View.GONE);
            }

            // Print from
            mPrintFrom.setText(Kotlin.getGoQueueRoleNameBy(QueueConfig.getInstance().getPrintFrom()));

            // Sound from
            mSoundFrom.setText(Kotlin.getGoQueueRoleNameBy(QueueConfig.getInstance().getSoundFrom()));

            // Only this area closes the popup, since outside touches are disabled.
            contentView.findViewById(R.id.view_systemTrayDetail_closeArea).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                }
            });

            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Clearing the field lets the tray click open a new popup.
                    mSystemTrayDetailPopupWindow = null;
                }
            });
        }
    }

    /**
     * The printer icon shows an error whenever the stored printer status is not 0, refreshed on
     * each configuration change event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MQTTManager.Event.QueueConfigurationHasChanged queueConfigurationHasChanged) {
        ((PrinterStatusIcon) findViewById(R.id.view_printer_status_icon)).updatePrinterIcon(QueueConfig.getInstance().getPrinterStatus() != 0);
    }
}
