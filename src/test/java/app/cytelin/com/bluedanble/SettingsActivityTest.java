/*
 * Stores a fixed e-mail address in the default shared preferences, then builds SettingsActivity
 * through its whole start-up. The address preference's summary must be the summary format string
 * filled with that address, and the version preference's summary must be "1.0".
 */
package app.cytelin.com.bluedanble;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A saved fixed e-mail address shows as the summary of its preference; About shows the manifest's version.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void summariesShowTheSavedAddressAndTheVersion() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(SettingsActivity.KEY_FIXED_EMAIL_ADDRESS, "logger@example.com").commit();

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // The expected summary is built from the same string resource, so a change to the wording
        // does not break the test.
        String expected = String.format(activity.getString(R.string.settings_key_fixed_email_address_summary_address), "logger@example.com");
        assertEquals(expected, activity.findPreference(SettingsActivity.KEY_FIXED_EMAIL_ADDRESS).getSummary().toString());
        assertEquals("1.0", activity.findPreference(SettingsActivity.KEY_VERSION_INFO).getSummary().toString());
    }
}
