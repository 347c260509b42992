/*
 * Keeps a preference's summary in step with its value by running the value through a String.format
 * template. This happens once when wrap is called and again on every change. For example, the
 * template "%s px" with a value of 14 shows "14 px".
 */
package ru.daltano.rreader.view.settings;

import android.preference.Preference;

public class PreferenceSummary {
    public static void wrap(Preference preference, final String template, Object defaultValue) {
        preference.setDefaultValue(defaultValue);

        // The stored value is read raw, and the default is used when the key is absent.
        Object current = preference.getSharedPreferences().getAll().get(preference.getKey());
        preference.setSummary(getFormattedSummary(template, current != null ? current : defaultValue));

        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(getFormattedSummary(template, newValue));
                // Returning true lets the new value be stored.
                return true;
            }
        });
    }

    private static String getFormattedSummary(String template, Object value) {
        return String.format(template, value);
    }
}
