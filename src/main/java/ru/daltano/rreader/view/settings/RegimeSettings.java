/*
 * A PreferenceActivity that only calls the superclass onCreate, so it adds no preferences or views
 * of its own.
 */
package ru.daltano.rreader.view.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class RegimeSettings extends PreferenceActivity {

    /**
     * @param savedInstanceState Recovering state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
