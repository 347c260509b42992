/*
 * A preference screen that adds nothing to PreferenceActivity besides a public constant key named
 * "resource".
 */
package ru.daltano.rreader.view.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class AdvancedPreferenceActivity extends PreferenceActivity {
    public static final String RESOURCE = "resource";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

};
