/*
 * Shows the admin settings screen and keeps each setting's summary in step with its stored value.
 * It also searches for receipt printers of the chosen brand and fills the printer target list with
 * what it finds. The fragment watches shared preference changes between onResume and onPause. When
 * the brand or the use-printer switch changes, it restarts or stops the search. Epson results
 * arrive through the DiscoveryListener callback. Star results come from blocking searches run on a
 * private HandlerThread. Both paths write printerTargetList and then post one UI runnable that
 * rebuilds the target ListPreference.
 */
package com.fenletor.usher.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.InputType;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.discovery.DeviceInfo;
import com.epson.epos2.discovery.Discovery;
import com.epson.epos2.discovery.DiscoveryListener;
import com.epson.epos2.discovery.FilterOption;
import com.orhanobut.logger.Logger;
import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.fenletor.usher.R;
import com.fenletor.usher.common.CommonUtils;
import com.fenletor.usher.common.ConfigManager;
import com.fenletor.usher.common.QueueConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PreferenceActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The settings UI is a framework PreferenceFragment, so it goes through
        // getFragmentManager() and not the support manager, and it replaces the whole content
        // view.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new PrefsFragment()).commit();

        // With readAgain false, the XML defaults are written only on the first run, so values the
        // user has already saved are not overwritten.
        PreferenceManager.setDefaultValues(this, R.xml.preference_admin, false);
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back first switches to the launch activity, then still falls through to the default key
        // handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){ CommonUtils.switchLaunchActivity(this);}
        return super.onKeyDown(keyCode, event);
    }


    public static class PrefsFragment extends PreferenceFragment implements
            SharedPreferences.OnSharedPreferenceChangeListener, DiscoveryListener {

        /**
         * The background thread and its Handler run the Star searches, which block, off the main
         * thread. They are created in onCreate and torn down in onDestroy.
         */
        private HandlerThread mDiscoveryHandlerThread = null;
        private Handler mDiscoveryHandler = null;

        /**
         * Every preference UI update from discovery is posted here, because the Epson callback and
         * the Star runnable do not run on the main thread.
         */
        Handler uiHandler = new Handler(Looper.getMainLooper());
        /**
         * At most one of these flags is true at a time, because startDiscovery stops any running
         * search before it starts another. The Star runnable also polls its flag so it can abandon
         * its work after stopDiscovery.
         */
        Boolean isEpsonDiscoveryStarted = false, isStarDiscoveryStarted = false;
        /**
         * The discovery callbacks fill this list and updatePrinterTargetListPreference reads it.
         * startDiscovery replaces it with a new list on each run, so results from an earlier run
         * are not mixed in.
         */
        List<String> printerTargetList = new ArrayList<>();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preference_admin);
            if("stable".matches("ngauKee")){
                try {
                    SharedPreferences preferences = ConfigManager.getInstance(getActivity()).getConfigPref();
                    List<String> mList = QueueConfig.getInstance().getCounterList();
                    int def_index = 0;
                    String[] mEntries = new String[mList.size()];
                    for (int index=0; index< mList.size(); index++){
                        mEntries[index] = mList.get(index);
                        if(mList.get(index).matches(preferences.getString(getString(R.string.pref_counter),getString(R.string.def_counter))))
                            def_index = index;
                    }
                    ListPreference counterPref = (ListPreference) findPreference("KEY_counter");
                    counterPref.setEntryValues(mEntries);
                    counterPref.setEntries(mEntries);
                    counterPref.setValueIndex(def_index);
                }
                catch (Exception e){
                    String[] mEntries = {"Empty"};
                    ListPreference counterPref = (ListPreference) findPreference("KEY_counter");
                    counterPref.setEntryValues(mEntries);
                    counterPref.setEntries(mEntries);
                    counterPref.setValueIndex(0);
                }
            }

            // Create a new Thread (HandlerThread) to startDiscovery printers
            mDiscoveryHandlerThread = new HandlerThread("DiscoveryBackgroundThread");
            mDiscoveryHandlerThread.start();
            mDiscoveryHandler = new Handler(mDiscoveryHandlerThread.getLooper());
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                                             Preference preference) {
            if (preference.getKey().equals("pref_back"))
                        CommonUtils.switchLaunchActivity(getActivity());
            else if (preference.getKey().equals("pref_exit")) {
                // finish() followed by System.exit(0) ends the whole process, not just this
                // screen.
                getActivity().finish();
                System.exit(0);
            }
                    return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            updatePrefSummary(findPreference(key));
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceManager().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
            // Listening starts before the summaries are refreshed. Any value that setSummary
            // writes, such as the generated device name, therefore comes back through
            // onSharedPreferenceChanged.
            setSummaryAll((PreferenceScreen) findPreference(ConfigManager.PREF_NAME));

            // If a brand is already saved, setSummaryAll has just started a search through
            // setSummary. This second call stops that one and starts again, so only one search
            // stays active.
            if(((SwitchPreference) findPreference(getString(R.string.pref_use_printer))).isChecked())
                startDiscovery();
        }

        @Override
        public void onPause() {
            // Stopping the listener here pairs with onResume, so changes made while paused do not
            // touch the UI.
            getPreferenceManager().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
            if(((SwitchPreference) findPreference(getString(R.string.pref_use_printer))).isChecked())
                stopDiscovery();
            super.onPause();
        }

        @Override
        public void onDestroy() {
            // Pending Star runnables are dropped before the looper quits. A search already inside
            // searchPrinter still finishes on that thread.
            mDiscoveryHandler.removeCallbacksAndMessages(null);
            mDiscoveryHandlerThread.quit();
            super.onDestroy();
        }

        /**
         * untuk set summary untuk semua screen, category dan preferences
         */
        private void setSummaryAll(PreferenceGroup group) {
            // Only direct children are visited here. Nested categories and screens are reached
            // because setSummary calls back into this method.
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                Preference preference = group.getPreference(i);
                setSummary(preference);
            }
        }

        /**
         * untuk set summary anything spesifik
         */
        public void setSummary(Preference preference) {
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                String key  = listPreference.getKey();
                // The summary shows the entry label for the current value, not the stored value
                // itself.
                preference.setSummary(listPreference.getEntry());

                // matches treats the resource string as a regular expression, so this acts as an
                // equality test only while the key has no regex metacharacters.
                if(key.matches(getString(R.string.pref_printer_brand))) {
                    ListPreference target = (ListPreference) findPreference(getString(R.string.pref_printer_target));
                    String value = listPreference.getValue();
                    if (value != null && !value.isEmpty()) {
                        // Picking a brand clears the old target summary and restarts the search.
                        // With no brand, the target list is disabled.
                        target.setSummary(null);
                        startDiscovery();
                    } else target.setEnabled(false);
                }
            } else if (preference instanceof EditTextPreference) {
                EditTextPreference editTextPreference = (EditTextPreference) preference;
                // The input type must be exactly the text class plus the password variation. Then
                // the summary shows one asterisk per character, so "abc" shows "***". A null text
                // leaves the summary unchanged.
                if( editTextPreference.getEditText().getInputType() == InputType.TYPE_CLASS_TEXT
                        +InputType.TYPE_TEXT_VARIATION_PASSWORD){
                        String summary ="";
                        if(editTextPreference.getText() != null) {
                            for (int i = 0; i < editTextPreference.getText().length(); i++)
                                summary += "*";
                            preference.setSummary(summary);
                        }
                }
                else{
                    // A device name still equal to the default is replaced with the current time
                    // in whole seconds. For example, 5000 ms gives "5". setText persists the new
                    // name, so the change listener comes back here and this time only sets the
                    // summary.
                    if(editTextPreference.getKey().matches(getString(R.string.pref_device_name))
                            && editTextPreference.getText().matches(getString(R.string.def_device_name)))
                        editTextPreference.setText(Long.valueOf(System.currentTimeMillis() / 1000).toString());
                    preference.setSummary(editTextPreference.getText());
                }

            } else if (preference instanceof PreferenceCategory) {
                PreferenceCategory preferenceCategory = (PreferenceCategory) preference;
                setSummaryAll(preferenceCategory);
            } else if (preference instanceof PreferenceScreen) {
                setSummaryAll((PreferenceScreen) preference);
            }
        }


        /**
         * Called for each changed key. Switches get special handling and every other type is
         * passed to setSummary. The lookup can return null for a key with no preference on this
         * screen, and then no branch matches.
         */
        private void updatePrefSummary(Preference preference) {
            if (preference instanceof SwitchPreference) {
                // skip this function if preference is the wifi switch
                if (preference.getKey().matches(getString(R.string.pref_enabled_wifi)))
                    return;
                else
                if(preference.getKey().matches(getString(R.string.pref_use_printer))) {
                    ListPreference brand = (ListPreference) findPreference(getString(R.string.pref_printer_brand));
                    ListPreference target = (ListPreference) findPreference(getString(R.string.pref_printer_target));

                    // Turning printing on disables the target list until a search posts results.
                    // The brand's current value decides which search runs.
                    if(((SwitchPreference) preference).isChecked()) {
                        target.setEnabled(false);
                        startDiscovery();
                    }
                    else{
                        // Turning printing off clears both the summaries and the stored values.
                        // The empty brand value persists and comes back through the listener,
                        // which disables the target list.
                        brand.setSummary(""); brand.setValue("");
                        target.setSummary(""); target.setValue("");
                        stopDiscovery();
                    }
                }
            } else setSummary(preference);
        }

        private void startDiscovery() {

            if (isEpsonDiscoveryStarted || isStarDiscoveryStarted)
                stopDiscovery();

            // The brand value selects the path: the Epson value uses the ePOS2 Discovery API, and
            // the Star value uses StarIO port searches. Any other non-empty value only shows
            // "Searching...".
            String brand = ((ListPreference) findPreference(getString(R.string.pref_printer_brand))).getValue();

            if(brand != null && !brand.isEmpty()) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        findPreference(getString(R.string.pref_printer_target)).setEnabled(false);
                        findPreference(getString(R.string.pref_printer_target)).setSummary("Searching...");
                    }
                });

                printerTargetList = new ArrayList<>();
                if (brand.equals(getString(R.string.printer_brand_epson_value))) {
                    try {
                        Discovery.start(getActivity().getBaseContext(), new FilterOption(), this);
                        // The flag is set only after Discovery.start succeeds, so a failed start
                        // leaves stopDiscovery with nothing to stop.
                        isEpsonDiscoveryStarted = true;

                    } catch (Epos2Exception e) {
                        Logger.e(e, "throwable");
                    }
                } else if (brand.equals(getString(R.string.printer_brand_star_value))) {
                    // The flag is set before posting, so a stopDiscovery that runs before or
                    // during the runnable clears it and the runnable exits at its next check.
                    isStarDiscoveryStarted = true;
                    mDiscoveryHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            // The runnable searches TCP first and then USB. It checks the flag
                            // after each blocking search, because stopDiscovery cannot interrupt a
                            // search already running.
                            ArrayList<String> printerList = new ArrayList<>();
                            Set<String> printerSet = new HashSet<>();

                            try {
                                List<PortInfo> portList;

                                // Get LAN port
                                portList = StarIOPort.searchPrinter("TCP:",
                                        getActivity().getBaseContext());
                                if(!isStarDiscoveryStarted){
                                    return;
                                }

                                for (PortInfo portInfo : portList) {
                                    Logger.d("TCP Port Name: "
                                            + portInfo.getPortName() + "\nMAC Address: "
                                            + portInfo.getMacAddress() + "\nModel Name: "
                                            + portInfo.getModelName()+ "\nUSBSerialNumber: "
                                            + portInfo.getUSBSerialNumber()
                                            );
                                    // The port name, for example a "TCP:" or "USB:" prefixed
                                    // address, is used both as the shown entry and as the stored
                                    // target.
                                    printerList.add(portInfo.getPortName());
                                }
                            } catch (StarIOPortException e) {
                                Logger.e(e, "throwable");
                            }

                            if(!isStarDiscoveryStarted){
                                return;
                            }

                            // Get USB port
                            try {
                                List<PortInfo> portList;
                                portList = StarIOPort.searchPrinter("USB:",
                                        getActivity().getBaseContext());
                                if(!isStarDiscoveryStarted){
                                    return;
                                }

                                for (PortInfo portInfo : portList) {
                                    Logger.d("USB Port Name: "
                                            + portInfo.getPortName() + "\nMAC Address: "
                                            + portInfo.getMacAddress()
                                                                + "\nModel Name: "
                                            + portInfo.getModelName()+ "\nUSBSerialNumber: "
                                            + portInfo.getUSBSerialNumber()
                                                                );
                                    printerList.add(portInfo.getPortName());
                                }
                            } catch (StarIOPortException e) {
                                Logger.e(e, "throwable");
                            }
                            // Remove duplicate ports
                            printerSet.addAll(printerList);
                            printerList.clear();
                            printerList.addAll(printerSet);

                            if(!isStarDiscoveryStarted){
                                return;
                            }
                            // The list is published and the UI update is posted only if the search
                            // is still current. A stopped search leaves the shown list as it was.
                            printerTargetList = printerList;
                            uiHandler.post(updatePrinterTargetListPreference);
                        }
                    });
                }
            }
        }

        private void stopDiscovery() {
            // Removing every UI callback cancels a pending "Searching..." post and any scheduled
            // list rebuild from the search being stopped.
            uiHandler.removeCallbacksAndMessages(null);
            if (isEpsonDiscoveryStarted) {
                try {
                    // The Epson flag is cleared only if Discovery.stop succeeds. After a failure,
                    // the next startDiscovery tries to stop it again.
                    Discovery.stop();
                    isEpsonDiscoveryStarted = false;
                } catch (Epos2Exception e) {
                    Logger.e(e, "throwable");
                }
            }
            else if (isStarDiscoveryStarted) {
                // This removes only Star runnables that have not started yet. A running one sees
                // the cleared flag and returns without publishing.
                mDiscoveryHandler.removeCallbacksAndMessages(null);
                isStarDiscoveryStarted = false;
            }
        }

        @Override
        public void onDiscovery(final DeviceInfo deviceInfo) {

            String target = deviceInfo.getTarget();
            // Each Epson device found is appended to the shared list, and nothing removes
            // duplicates.
            printerTargetList.add(target);

            uiHandler.removeCallbacksAndMessages(null);
            // Every new device restarts a 10-second timer, so the list is rebuilt 10 s after the
            // last device found. Devices found at 0 s and 3 s give one rebuild at 13 s.
            uiHandler.postDelayed(updatePrinterTargetListPreference, 10000);
        }

        /**
         * Runs on the main thread and copies the current target list into the ListPreference.
         */
        private Runnable updatePrinterTargetListPreference = new Runnable() {

            @Override
            public void run() {

                String[] mEntriesSummary = new String[printerTargetList.size()];
                for (int index = 0; index < printerTargetList.size(); index++) {
                    mEntriesSummary[index] = printerTargetList.get(index);
                }

                ListPreference target = (ListPreference)
                        findPreference(getString(R.string.pref_printer_target));

                if(mEntriesSummary.length > 0) {
                    // The same strings serve as labels and values, so the saved target is the
                    // printer's address or port name.
                    target.setEntries(mEntriesSummary);
                    target.setEntryValues(mEntriesSummary);
                    // getEntry matches the saved value against the new entries. A previously
                    // chosen printer that was found again keeps its label, and otherwise the
                    // prompt is shown.
                    target.setSummary(target.getEntry() != null ? target.getEntry() : "Choose Your Printer");
                    target.setEnabled(true);
                }
                else{
                    // An empty result disables the target list so the user cannot pick a stale
                    // value.
                    target.setSummary("Printer Not Found");
                    target.setEnabled(false);
                }
            }
        };
    }
}
