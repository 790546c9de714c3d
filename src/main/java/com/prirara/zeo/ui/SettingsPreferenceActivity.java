/*
 * Hosts the call audio settings screen. The activity styles its action bar and swaps in a
 * preference fragment that loads the settings XML. The fragment keeps each summary in step with
 * its stored value: the optimization list shows its chosen entry's label, and three checkboxes for
 * echo cancelling, noise suppression and gain control show "Enabled" or a prompt. Summaries
 * refresh on create and, while the fragment is resumed, on every shared-preference change. The
 * static key strings must match the keys in that XML.
 */
package com.prirara.zeo.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.liteezal.app.R;
import com.prirara.zeo.utils.DialerUtils;

public class SettingsPreferenceActivity extends PreferenceActivity {

    /**
     * Holds the live activity from onCreate until onDestroy clears it, and is null before and
     * after.
     */
    static Activity currentActivity;


    public static String echoPrefKey = "echo";
    public static String noisePrefKey = "noise";
    public static String gainPrefKey = "gaint";
    static String optimizationPrefKey= "optimization";
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable myActionBarDrawable = new ColorDrawable(DialerUtils.actionBarColor());
        getActionBar().setBackgroundDrawable(myActionBarDrawable);

        // Replacing android.R.id.content puts the fragment in the window's root content view, so
        // no setContentView call is needed.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        currentActivity = this;
    }

    @Override
    protected void onDestroy() {
        currentActivity = null;
        super.onDestroy();
    }

    public static final class SettingsFragment extends PreferenceFragment implements
            SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public final void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.setting_preference);
            final ListPreference listPreference = (ListPreference) findPreference(SettingsPreferenceActivity.optimizationPrefKey);
            listPreference.setOnPreferenceChangeListener(new ListPreference.OnPreferenceChangeListener() {
                // Finds the index of the new value among the entry values and shows the entry
                // label at that index. If no value matches, selection stays 0 and the first label
                // is shown. Returning true lets the new value be stored.
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String value = newValue.toString();
                    int selection = 0;
                    int index = 0;
                    while (index < listPreference.getEntryValues().length) {
                        if (listPreference.getEntryValues()[index].equals(value)) {
                            selection = index;
                            break;
                        } else {
                            index++;
                        }
                    }
                    preference.setSummary(listPreference.getEntries()[selection]);
                    return true;
                    }
            });

            // Fills the summaries once up front, because the change listener is only registered in
            // onResume.
            updateSummaries(getPreferenceScreen().getSharedPreferences());
        }

        @Override
        public final void onPause() {
            // The listener is only active between onResume and onPause, so changes made while
            // paused do not refresh the summaries.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public final void onResume() {
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            super.onResume();
        }

        @Override
        public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            updateSummaries(sharedPreferences);
        }

        private void updateSummaries(SharedPreferences sharedPreferences) {
            // Skips the refresh when the fragment is not attached to an activity.
            if (isAdded()) {
                int index;
                ListPreference listPreference = (ListPreference) findPreference(SettingsPreferenceActivity.optimizationPrefKey);
                // With no stored value, "2" is saved as the default and the second entry's label
                // is shown, which agrees with the value-to-index rule below.
                if (listPreference.getValue() == null) {
                    listPreference.setValue("2");
                    listPreference.setSummary(listPreference.getEntries()[1]);
                } else {
                    // Assumes the values are 1-based numbers in entry order, so value "3" shows
                    // entries[2]. The listener above instead searches entry values by equality;
                    // the two agree only while the XML lists values "1", "2", and so on in order.
                    // A non-numeric value would throw here.
                    index = Integer.parseInt(listPreference.getValue());
                    listPreference.setSummary(listPreference.getEntries()[index - 1]);
                }
                CheckBoxPreference chkEcho = (CheckBoxPreference) findPreference(SettingsPreferenceActivity.echoPrefKey);
                CheckBoxPreference chkNoise = (CheckBoxPreference) findPreference(SettingsPreferenceActivity.noisePrefKey);
                CheckBoxPreference chkGain = (CheckBoxPreference) findPreference(SettingsPreferenceActivity.gainPrefKey);

                    // Each of the three checkboxes defaults to true when nothing is stored. Its
                    // checked state and summary are both set from the stored value.
                    boolean enabled = sharedPreferences.getBoolean(echoPrefKey, true);
                    if (enabled) {
                        chkEcho.setChecked(true);
                        chkEcho.setSummary("Enabled");
                    } else {
                        chkEcho.setChecked(false);
                        chkEcho.setSummary("Select AcousticEchoCanceler");
                    }
                    enabled = sharedPreferences.getBoolean(noisePrefKey, true);
                    if (enabled) {
                        chkNoise.setChecked(true);
                        chkNoise.setSummary("Enabled");
                    } else {
                        chkNoise.setChecked(false);
                        chkNoise.setSummary("Select Noise Suppressor");
                    }

                    enabled = sharedPreferences.getBoolean(gainPrefKey, true);
                    if (enabled) {
                        chkGain.setChecked(true);
                        chkGain.setSummary("Enabled");
                    } else {
                        chkGain.setChecked(false);
                        chkGain.setSummary("Select AutomaticGainControl");
                    }
            }
        }
    }
}
