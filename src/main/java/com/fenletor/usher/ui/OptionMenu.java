/*
 * Builds the options popup from menu_option. Item visibility and toggle titles come from the
 * QueueConfig singleton at the moment of construction, so a menu does not follow later config
 * changes. Clicks are handled by one listener that mostly hands work to CommonUtils helpers,
 * casting the stored context to FragmentActivity or MainActivity. The version item shows the
 * package's version name.
 */
package com.fenletor.usher.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.fragment.app.FragmentActivity;

import com.fenletor.common.GoQueueApplication;
import com.fenletor.usher.R;
import com.fenletor.usher.common.CommonUtils;
import com.fenletor.usher.common.QueueConfig;
import com.fenletor.usher.model.WebPagePopup;
import com.fenletor.usher.queue.WebPageWindow;

import java.text.SimpleDateFormat;

/**
 * Popup menu that inflates, configures and shows itself on construction. Some items cast the
 * context to MainActivity and show only when the menu is built by it; the others cast it to
 * FragmentActivity.
 */
public class OptionMenu extends PopupMenu {

    private static final String TAG = OptionMenu.class.getSimpleName();
    /**
     * Kept for the click listener and the version lookup. Its casts assume it is an activity.
     */
    Context context;

    public OptionMenu(Context context, View anchor) {
        super(context, anchor);

        this.context = context;

        getMenuInflater().inflate(R.menu.menu_option, getMenu());

        // The quota item's visibility follows whether the config has booking.
        if (QueueConfig.getInstance().isHasBooking()) {
            getMenu().findItem(R.id.option_quota_fragment).setVisible(true);
        } else {
            getMenu().findItem(R.id.option_quota_fragment).setVisible(false);
        }

        if ("stable".matches("demoClient")) {
            getMenu().findItem(R.id.option_sufficient_table_toggle).setVisible(false);
            getMenu().findItem(R.id.option_quota_fragment).setVisible(false);
        }

        // The toggle titles reflect the current service and remote-queuing states.
        if (QueueConfig.getInstance().getServiceEnabled()) {
            getMenu().findItem(R.id.option_toggle_service).setTitle(R.string.option_toggle_service_on);
        } else {
            getMenu().findItem(R.id.option_toggle_service).setTitle(R.string.option_toggle_service_off);
        }

        if (QueueConfig.getInstance().getRemoteQueuingEnabled()) {
            getMenu().findItem(R.id.option_toggle_remote_queuing).setTitle(R.string.option_toggle_remote_queuing_on);
        } else {
            getMenu().findItem(R.id.option_toggle_remote_queuing).setTitle(R.string.option_toggle_remote_queuing_off);
        }

        // Hidden when there is no popup config or its table plan is disabled. The table-plan click
        // case dereferences the popup without its own null check.
        if (QueueConfig.getInstance().getWebPagePopup() == null || !QueueConfig.getInstance().getWebPagePopup().getTablePlan().isEnable()) {
            getMenu().findItem(R.id.option_table_plan).setVisible(false);
        }

        getMenu().findItem(R.id.option_toggle_service).setVisible(false);
        getMenu().findItem(R.id.option_toggle_remote_queuing).setVisible(false);
        getMenu().findItem(R.id.option_sufficient_table_toggle).setVisible(false);
        getMenu().findItem(R.id.option_quota_fragment).setVisible(false);

        // The items that work on MainActivity's screen
        if (!(context instanceof MainActivity)) {
            getMenu().findItem(R.id.option_table_plan).setVisible(false);
            getMenu().findItem(R.id.option_offline_table).setVisible(false);
        }

        getMenu().findItem(R.id.version).setTitle(getVersionString());

        setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    // A hard refresh goes through switchLaunchActivity. A plain refresh calls
                    // switchMainActivity, the same call LaunchActivity makes after both configs
                    // load.
                    case R.id.hard_refresh:
                        CommonUtils.switchLaunchActivity((FragmentActivity) context);
                        return true;
                    case R.id.refresh_activity:
                        CommonUtils.switchMainActivity((FragmentActivity) context);
                        return true;
                    case R.id.option_configuration:
                        CommonUtils.openPreferenceDialog(context);
                        return true;
                    case R.id.option_toggle_service:
                        break;
                    case R.id.option_toggle_remote_queuing:
                        break;
                    case R.id.option_table_plan:
                        MainActivity mainActivity = (MainActivity) context;
                        WebPagePopup webPagePopup = QueueConfig.getInstance().getWebPagePopup();
                        // The window is built with the application context, sized from the popup
                        // config, and shown over MainActivity's constraintLayout_main view.
                        WebPageWindow webPageWindow = new WebPageWindow(GoQueueApplication.appContext, webPagePopup.getWindowWidth(), webPagePopup.getWindowHeight(), webPagePopup.getTablePlan().getWebPage());
                        webPageWindow.show(mainActivity.findViewById(R.id.constraintLayout_main));
                        return true;
                    case R.id.option_skip_all_ticket:
                        CommonUtils.skipAllTicketsDialog(context);
                        return true;
                    case R.id.option_quota_fragment:
                        MainActivity mainActivityQuota = ((MainActivity) context);
                        // Switches only when another fragment is showing, avoiding a repeat
                        // transaction and tab restyle.
                        if (mainActivityQuota.getCurrentFragment() != MainActivity.FRAGMENT_BOOKING_SETTINGS) {
                            CommonUtils.switchFragmentQuota((FragmentActivity) context);
                            mainActivityQuota.setCurrentFragment(MainActivity.FRAGMENT_BOOKING_SETTINGS);
                            mainActivityQuota.updateTabsCustomization();
                        }
                        return true;
                    case R.id.option_lock_screen:
                        CommonUtils.switchLockScreen((FragmentActivity) context);
                        return true;
                    case R.id.option_offline_table:
                        MainActivity mainActivityOffline = ((MainActivity) context);
                        // Same guard for the offline table.
                        if (mainActivityOffline.getCurrentFragment() != MainActivity.FRAGMENT_OFFLINE) {
                            CommonUtils.switchFragmentOffline((FragmentActivity) context);
                            mainActivityOffline.setCurrentFragment(MainActivity.FRAGMENT_OFFLINE);
                            mainActivityOffline.updateTabsCustomization();
                        }
                        return true;
                }
                // Any id without a case that returns returns false, so the click is not consumed.
                return false;
            }
        });
        // Shows itself at the end of construction, so callers only need to create the menu.
        show();
    }

    public void destroy() {
        // Only dismisses the popup. Nothing else is released.
        dismiss();
    }

    /**
     * Any failure while reading the package info gives an empty title instead of an exception.
     */
    private String getVersionString() {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return "Version " + pInfo.versionName + " (" + SimpleDateFormat.getInstance().format(1582202038749L) + ")";
        } catch (Exception ex) {
            return "";
        }
    }
}
