/*
 * Base activity that fixes its screen orientation from the "screen.orientation" shared preference
 * when created, and replaces back-button handling with a half-second pause.
 */
package ru.daltano.rreader.view;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class OrientationActivity extends Activity {
	
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        checkOrientation();
    }

    /**
     * "landscape" in any case locks landscape; "none" or an absent key follows the sensor; any
     * other stored value locks portrait.
     */
    private void checkOrientation(){
        String value = PreferenceManager.getDefaultSharedPreferences(this).getString("screen.orientation", "none");
        if (!value.equalsIgnoreCase("none")){
            int orientation;
            if (value.equalsIgnoreCase("landscape")){
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
            else{
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
            setRequestedOrientation(orientation);
        }
        else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
	}

    /**
     * super is not called, so back presses here only pause the thread for 500 ms.
     */
    @Override 
    public void onBackPressed() {
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
