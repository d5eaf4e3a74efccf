/*
 * Builds and shows the settings popup from the configuration button. The popup shown is the
 * separate popupMenu field, made and shown entirely inside the constructor, so creating an
 * OptionMenu is what displays it. At construction, items are shown, hidden or retitled from
 * QueueConfig. Each click switches screens through CommonUtils, opens a dialog, or starts a
 * WebService task. Several items cast context to MainActivity, so it must be created with a
 * MainActivity.
 */
package com.fenletor.goqueue_usher.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.fenletor.goqueue_usher.R;
import com.fenletor.goqueue_usher.common.CommonUtils;
import com.fenletor.goqueue_usher.common.QueueConfig;
import com.fenletor.goqueue_usher.common.WebService;
import com.fenletor.goqueue_usher.model.PostWebServiceListener;

import java.text.SimpleDateFormat;

public class OptionMenu extends PopupMenu {
    
    private static final String TAG = OptionMenu.class.getSimpleName();
    
    PopupMenu popupMenu;
    Context context;
    
    public OptionMenu(final Context context, View view) {
		super(context, view);
        
        this.context = context;
        
        popupMenu = new PopupMenu(context, view);

		popupMenu.getMenuInflater().inflate(R.menu.menu_option, popupMenu.getMenu());
		
		// The booking-settings item is offered only when booking is enabled.
		if (QueueConfig.getInstance().isHasBooking()) {
		    popupMenu.getMenu().findItem(R.id.option_quota_fragment).setVisible(true);
		} else {
		    popupMenu.getMenu().findItem(R.id.option_quota_fragment).setVisible(false);
		}
		
		if ("stable".matches("ngauKee")) {
			popupMenu.getMenu().findItem(R.id.option_sufficient_table_toggle).setVisible(false);
			popupMenu.getMenu().findItem(R.id.option_quota_fragment).setVisible(false);
		}
		
		// Titles show the current state of each toggle. With the service disabled, the
		// skip-all-tickets item is also hidden.
		if (QueueConfig.getInstance().getServiceEnabled()) {
			popupMenu.getMenu().findItem(R.id.option_toggle_service).setTitle(R.string.option_toggle_service_on);
		} else {
			popupMenu.getMenu().findItem(R.id.option_skip_all_ticket).setVisible(false);
			popupMenu.getMenu().findItem(R.id.option_toggle_service).setTitle(R.string.option_toggle_service_off);
		}
		
		if (QueueConfig.getInstance().getRemoteQueuingEnabled()) {
		    popupMenu.getMenu().findItem(R.id.option_toggle_remote_queuing).setTitle(R.string.option_toggle_remote_queuing_on);
		} else {
		    popupMenu.getMenu().findItem(R.id.option_toggle_remote_queuing).setTitle(R.string.option_toggle_remote_queuing_off);
		}
        popupMenu.getMenu().findItem(R.id.version).setTitle(getVersionString());
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		    @Override
		    public boolean onMenuItemClick(MenuItem item) {
		        // Each handled item returns true; any other id returns false so the menu does not
		        // treat the click as handled.
		        switch (item.getItemId()) {
		            case R.id.hard_refresh:
						CommonUtils.switchLaunchActivity((FragmentActivity) context);
						return true;
		            case R.id.option_configuration:

						CommonUtils.openPreferenceDialog(context);
						
						return true;
		            case R.id.option_offline_table:
		            	
		        		// Works like the tab handlers in MainActivity: it switches only if not
		        		// already there, sets currentFragment, then recolours the tabs, which
		        		// leaves both tabs in their default colours.
		        		MainActivity activity = ((MainActivity) context);
		        		if (activity.getCurrentFragment() != MainActivity.FRAGMENT_OFFLINE) {
		        			CommonUtils.switchFragmentOffline((MainActivity) context);
		        			activity.setCurrentFragment(MainActivity.FRAGMENT_OFFLINE);
		        			activity.updateTabsCustomization();
		        		}
						
		        		return true;
		            case R.id.option_lock_screen:
		            	
		            	CommonUtils.switchLockScreen((FragmentActivity) context);
		            	
		        		return true;
		            case R.id.option_skip_all_ticket:
						
		            	CommonUtils.skipAllTicketsDialog(context);
		            	
		        		return true;
		            case R.id.option_quota_fragment:
		        		
		        		MainActivity activity1 = ((MainActivity) context);
		    			// Opening booking settings works the same way, recording
		    			// FRAGMENT_BOOKING_SETTINGS so a second click does not reload it.
		    			if (activity1.getCurrentFragment() != MainActivity.FRAGMENT_BOOKING_SETTINGS) {
		    				CommonUtils.switchFragmentQuota((FragmentActivity) context);
		    				activity1.setCurrentFragment(MainActivity.FRAGMENT_BOOKING_SETTINGS);
		                    activity1.updateTabsCustomization();
		                }
		            	
		            	return true;
		            case R.id.refresh_activity:
		        		
		            	CommonUtils.switchMainActivity((FragmentActivity) context);
		            	return true;
		            case R.id.option_sufficient_table_toggle:
		        		
		            	// This task gets no listener, so MainActivity is not told of its result.
		            	WebService.getInstance(context).new ToggleSufficientModeWebServiceTask().execute();
		            	return true;
		            case R.id.option_toggle_service:
						
		            	// MainActivity is passed as the PostWebServiceListener, and its onSuccess
		            	// then toggles the matching QueueConfig flag, so the local state changes
		            	// only after the server accepts the change.
		            	WebService.getInstance(context).new ToggleServiceWebServiceTask().execute(new PostWebServiceListener[]{(MainActivity) context});
						return true;
		            case R.id.option_toggle_remote_queuing:
						
						WebService.getInstance(context).new ToggleRemoteQueuingWebServiceTask().execute(new PostWebServiceListener[]{(MainActivity) context});
						return true;
		        }
		        return false;
		    }
		});

		popupMenu.show();
    }
    
    /**
     * Builds the text for the version item from the package's versionName; any exception, such as
     * a missing package entry, leaves it empty.
     */
    private String getVersionString() {

        String version = "";
        try {
            PackageManager mPackageManager = context.getPackageManager();
            PackageInfo curPackageInfo = mPackageManager.getPackageInfo(context.getPackageName(), 0);
            // The date in brackets comes from a fixed millisecond constant, formatted in the
            // device's default date-time style, so it is the same on every run and does not show
            // the install or run time.
            version = "Version " + curPackageInfo.versionName + " (" + SimpleDateFormat.getInstance().format(1516262974671L) + ")";
        } catch (Exception e) {
        }
        return version;
    }
}
