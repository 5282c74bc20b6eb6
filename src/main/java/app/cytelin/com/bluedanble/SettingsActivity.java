/*
 * Preference screen built from the settings XML that keeps two summaries current: the fixed e-mail
 * address and the app's version name. The change listener is registered in onResume and removed in
 * onPause, so summaries update live only while the screen is visible. onResume also refreshes both
 * summaries once, which picks up changes made while the screen was away.
 */
package app.cytelin.com.bluedanble;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {


    /**
     * These keys must match the keys in the settings XML. Otherwise findPreference returns null,
     * and the update methods then skip their work.
     */
    public final static String  KEY_FIXED_EMAIL_ADDRESS = "settings_key_fixed_email_address";
    private final static String KEY_USER_DB_EXPORT      = "settings_key_export";
    public final static String  KEY_VERSION_INFO        = "settings_key_about_info";


    private Preference dbExportPreference;
    private EditTextPreference emailAddressPreference;
    private ListPreference chooseWorkScreenShortcutPreference;
    private Preference versionInfoPreference;

    private SharedPreferences sharedPreferences;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        // These SharedPreferences back this screen. The listener is registered on them and their
        // values are read for the summaries.
        sharedPreferences = getPreferenceScreen().getSharedPreferences();

        emailAddressPreference = (EditTextPreference)findPreference(KEY_FIXED_EMAIL_ADDRESS);
        versionInfoPreference  = findPreference(KEY_VERSION_INFO);

    }



    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {

        // Only the e-mail key updates a summary; changes to every other key are ignored.
        switch (key) {

            case KEY_FIXED_EMAIL_ADDRESS:
                updateEmailPreference(sharedPreferences);
                break;


            default:
                break;
        }

    }


    private void updateEmailPreference(SharedPreferences sharedPreferences) {
        if(emailAddressPreference != null) {
            /*reflect new valkue as summary text*/
            String emailAddress = sharedPreferences.getString(KEY_FIXED_EMAIL_ADDRESS, getResources().getString(R.string.default_value_for_settings_key_fixed_email_address));
            if(emailAddress.equals("")) {
                emailAddressPreference.setSummary(R.string.settings_key_fixed_email_address_summary_no_address);
            }
            else {
                emailAddressPreference.setSummary(String.format(getString(R.string.settings_key_fixed_email_address_summary_address), emailAddress));
            }
        }
    }

    private void updateAboutInfo() {
        if(versionInfoPreference != null) {

            String versionString = "";
            try {
                // Reads the versionName of this app's own package. If the lookup throws, the
                // "unknown version" string is shown instead.
                versionString = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                versionString = getString(R.string.version_unknown_string);
            }
            versionInfoPreference.setSummary(versionString);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Matches the registration in onResume, so no callbacks arrive while the screen is paused.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        updateEmailPreference(sharedPreferences);
        updateAboutInfo();
    }

}
