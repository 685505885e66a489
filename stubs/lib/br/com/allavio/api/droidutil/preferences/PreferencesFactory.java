/* Stand-in for the maker's droidutil library, written from the app's calls. */
package br.com.allavio.api.droidutil.preferences;

import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.Preference;

/**
 * Builds EditTextPreferences whose values the caller keeps itself (nothing is persisted in
 * SharedPreferences).
 */
public class PreferencesFactory {

	public static Preference buildEditTextPreference(Context context, String key, String defaultValue, String title,
			String summary, boolean enabled, Preference.OnPreferenceChangeListener listener) {
		EditTextPreference preference = (EditTextPreference) buildEditTextPreference(context, key, title, summary, enabled, listener);
		preference.setText(defaultValue);
		return preference;
	}

	public static Preference buildEditTextPreference(Context context, String key, String title, String summary,
			boolean enabled, Preference.OnPreferenceChangeListener listener) {
		EditTextPreference preference = new EditTextPreference(context);
		preference.setPersistent(false);
		preference.setKey(key);
		preference.setTitle(title);
		preference.setSummary(summary);
		preference.setDialogTitle(title);
		preference.setEnabled(enabled);
		preference.setOnPreferenceChangeListener(listener);
		return preference;
	}
}
