/*
 * Loads the status-bar preferences from an XML resource. It then fills the "status.font.size" list
 * with the same size range SettingScreen builds, each label also being its stored value, and wraps
 * it with PreferenceSummary using a "%s pt" pattern.
 */
package ru.daltano.rreader.view.settings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import ru.daltano.rreader.Constants;
import ru.daltano.rreader.R;

public class StatusSettings extends PreferenceActivity {
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    
            super.onCreate(savedInstanceState);
            
            addPreferencesFromResource(R.xml.status_settings);
            
            //Size of font
            ListPreference sizes = (ListPreference) getPreferenceScreen().findPreference("status.font.size");
            
            // The upper bound is exclusive: the array holds MAX - MIN sizes from MIN to MAX - 1,
            // and i - MIN puts the first size at index 0.
            String[] fontSizes = new String[Constants.OPT_FONT_SIZE_MAX - Constants.OPT_FONT_SIZE_MIN];
            for (int i = Constants.OPT_FONT_SIZE_MIN; i < Constants.OPT_FONT_SIZE_MAX; i++)
        		fontSizes[i - Constants.OPT_FONT_SIZE_MIN] = String.valueOf(i);
            
            sizes.setEntries(fontSizes);
    		sizes.setEntryValues(fontSizes);
    		
    		PreferenceSummary.wrap(sizes, "%s pt", getString(R.string.status_defaultFontSize));
    }
}
