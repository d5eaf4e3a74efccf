/*
 * Shows the admin preference screen from the preference_admin resource and returns to
 * LaunchActivity on back. The nested fragment keeps each summary in step with its stored value:
 * onResume registers it as a shared-preference listener and fills every summary, each change then
 * goes through updatePrefSummary, and onPause unregisters it. Toggling the local-settings or
 * backup-IP switches rewrites the server and MQTT broker address fields from the device's local
 * IP, so those text fields follow the switches as well as user input.
 */
package com.fenletor.goqueue_usher.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.fenletor.common.Utils;
import com.fenletor.common.network.NetworkHelper;
import com.fenletor.goqueue_usher.R;
import com.fenletor.goqueue_usher.common.ConfigManager;
import com.fenletor.goqueue_usher.common.QueueConfig;

import java.util.List;

public class PreferenceActivity extends FragmentActivity {
    public PreferenceActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replacing android.R.id.content puts the fragment in the activity's root view with no
        // layout file; the platform fragment manager is needed because PreferenceFragment is a
        // platform fragment, not a support one.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new PrefsFragment())
                .commit();
        // With readAgain false the XML defaults are written only once, so values already changed
        // by the user are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preference_admin, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this screen and starts LaunchActivity with FLAG_ACTIVITY_CLEAR_TOP, so an
        // existing LaunchActivity in the task comes forward and activities above it are cleared.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent mIntent = new Intent(this, LaunchActivity.class);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
            startActivity(mIntent);
        }

        return super.onKeyDown(keyCode, event);
    }

    public static class PrefsFragment extends PreferenceFragment
                                    implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preference_admin);

            if ("stable".matches("ngauKee")) {
                try {
                    ConfigManager configManager = ConfigManager.getInstance(getActivity());
                    SharedPreferences pref = configManager.getConfigPref();
                    List<String> counterList = QueueConfig.getInstance().getCounterList();

                    String[] counterValue = new String[counterList.size()];
                    int curIndex = 0;
                    for (int i = 0; i < counterList.size(); i++) {
                        counterValue[i] = counterList.get(i);

                        if (counterList.get(i).matches(pref.getString(getString(R.string.pref_counter), getString(R.string.def_counter)))) {
                            curIndex = i;
                        }
                    }
                    ListPreference counterPreference = (ListPreference) findPreference("KEY_counter");
                    counterPreference.setEntryValues(counterValue);
                    counterPreference.setEntries(counterValue);
                    counterPreference.setValueIndex(curIndex);
                } catch (Exception e) {
                    String[] emptyValue = {"Empty"};

                    ListPreference counterPreference = (ListPreference) findPreference("KEY_counter");
                    counterPreference.setEntryValues(emptyValue);
                    counterPreference.setEntries(emptyValue);
                    counterPreference.setValueIndex(0);
                }
            }
            Utils.setCombinedBarVisibility(true);
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
            // pref_back returns to LaunchActivity the same way as the activity's back key;
            // pref_exit ends the whole process with System.exit, so nothing after it runs.
            if (preference.getKey().equals("pref_back")) {
                Intent mIntent = new Intent(getActivity(), LaunchActivity.class);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().finish();
                startActivity(mIntent);
            } else if (preference.getKey().equals("pref_exit")) {
                Utils.setCombinedBarVisibility(true);

                getActivity().finish();
                System.exit(0);
            }

            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // findPreference gives null for a key not on this screen; updatePrefSummary then
            // reaches setSummary, where no instanceof check matches null, so nothing happens.
            Preference pref = findPreference(key);

            updatePrefSummary(pref);
        }

        @Override
        public void onResume() {
            super.onResume();

            // Registering here and unregistering in onPause limits summary updates to the time the
            // screen is visible.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

            // Applies on display the same rule updatePrefSummary applies on change, disabling the
            // backup switch while local settings is on; it is not re-enabled here when local
            // settings is off.
            if (((SwitchPreference)findPreference(getString(R.string.pref_local_settings))).isChecked())
                ((SwitchPreference)findPreference(getString(R.string.pref_use_backup_ip))).setEnabled(false);
            // Summaries are filled from the screen keyed by ConfigManager.PREF_NAME, and
            // setSummary recurses back into setSummaryAll for nested categories and screens,
            // giving a depth-first walk.
            PreferenceScreen pScreen = (PreferenceScreen) findPreference(ConfigManager.PREF_NAME);
            setSummaryAll(pScreen);
        }

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

            super.onPause();
        }

        private void setSummaryAll(PreferenceGroup p) {
            for (int i = 0; i < p.getPreferenceCount(); i++) {
                Preference pref = p.getPreference(i);
                setSummary(pref);
            }
        }

        /**
         * Picks the summary by type: lists show their label, text fields their text, groups
         * recurse; switches and other types keep their summary.
         */
        public void setSummary(Preference pref) {
            if (pref instanceof ListPreference) {
                ListPreference listPref = (ListPreference) pref;
                // getEntry is the label for the stored value, or null when the value matches no
                // entry.
                pref.setSummary(listPref.getEntry());
            } else if (pref instanceof EditTextPreference) {

                // Only an exact TYPE_CLASS_TEXT|TYPE_TEXT_VARIATION_PASSWORD input type is masked;
                // other password variants show their text.
                if (((EditTextPreference)pref).getEditText().getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    EditTextPreference etPref = (EditTextPreference) pref;

                    // One asterisk per character, e.g. a 6-character password shows ******; with
                    // no stored text the summary is left as it was.
                    String maskedPw = "";
                    if (etPref.getText() != null) {
                        for (int j = 0; j < etPref.getText().length(); j++)
                            maskedPw += "*";

                        pref.setSummary(maskedPw);
                    }
                } else {
                    EditTextPreference etPref = (EditTextPreference) pref;
                    pref.setSummary(etPref.getText());
                }
            } else if (pref instanceof PreferenceCategory) {
                PreferenceCategory cat = (PreferenceCategory) pref;
                setSummaryAll(cat);
            } else if (pref instanceof PreferenceScreen) {
                PreferenceScreen screen = (PreferenceScreen) pref;
                setSummaryAll(screen);
            }
        }

        /**
         * Switches other than the network switch drive the address fields; every other preference
         * only refreshes its summary. Keys are compared with String.matches, which treats the
         * resource string as a regular expression.
         */
        private void updatePrefSummary(Preference pref) {
            if (pref instanceof SwitchPreference) {
                if (!pref.getKey().matches(getString(R.string.pref_network))) {
                    SwitchPreference backupPref = (SwitchPreference) findPreference(getString(R.string.pref_use_backup_ip));

                    // when local settings is checked, it shouldn't be possible to use backup ip
                    SwitchPreference switchPref = (SwitchPreference) pref;

                    String tempUrl = "";
                    String tempMQTTBrokerUrl = "";

                    // ip is the device's local address and may be empty, which selects the
                    // fallback paths below.
                    String ip = NetworkHelper.getLocalIpAddress();
                    String backupIp = "";
                    try {
                        backupIp = QueueConfig.getInstance().getBackupIp();
                        throw new Exception();
                    } catch (Exception e) {
                        if (!TextUtils.isEmpty(ip))
                            backupIp = ip.replaceFirst(".[0-9]+$", getResources().getString(R.string.backupIp));
                        else
                            backupIp = getString(R.string.def_server_ip);

                        if (pref.getKey().matches(getString(R.string.pref_local_settings))) {
                            // Turning local settings on disables and unchecks the backup switch;
                            // setChecked stores that change, so the registered listener can
                            // re-enter this method for the backup key before the addresses below
                            // are written, and the writes made here come last.
                            backupPref.setEnabled(!switchPref.isChecked());

                            if (!backupPref.isEnabled())
                                backupPref.setChecked(false);

                            if (switchPref.isChecked()) {
                                tempUrl = "http://" + backupIp;
                                tempMQTTBrokerUrl = "tcp://" + backupIp + ":1883";
                            } else if (!TextUtils.isEmpty(ip)) {
                                tempUrl = "http://" + ip.replaceFirst(".[0-9]+$", getResources().getString(R.string.serverIp));
                                tempMQTTBrokerUrl = "tcp://" + ip.replaceFirst(".[0-9]+$", getResources().getString(R.string.serverIp) + ":1883");
                            }
                        } else if (pref.getKey().matches(getString(R.string.pref_use_backup_ip))) {
                            if (backupPref.isChecked()) {
                                tempUrl = "http://" + backupIp;
                                tempMQTTBrokerUrl = "tcp://" + backupIp + ":1883";
                            } else if (!TextUtils.isEmpty(ip)) {
                                tempUrl = "http://" + ip.replaceFirst(".[0-9]+$", getResources().getString(R.string.serverIp));

                                tempMQTTBrokerUrl = "tcp://" + ip.replaceFirst(".[0-9]+$", getResources().getString(R.string.serverIp) + ":1883");
                            }
                        }

                        // When no branch assigned them the strings are still empty and both
                        // address fields are cleared. setText stores the value, which also reaches
                        // onSharedPreferenceChanged for those keys; setSummary shows it at once.
                        EditTextPreference tempPreference = (EditTextPreference) findPreference(getString(R.string.pref_server_ip));

                        tempPreference.setText(tempUrl);
                        tempPreference.setSummary(tempUrl);

                        EditTextPreference tempPreference1 = (EditTextPreference) findPreference(getString(R.string.pref_mqtt_ip));
                        tempPreference1.setText(tempMQTTBrokerUrl);
                        tempPreference1.setSummary(tempMQTTBrokerUrl);
                    }
                }
            } else {
                setSummary(pref);
            }
        }
    }
}
