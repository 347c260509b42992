/*
 * Looks up theme colors stored in shared preferences under day or night keys, falling back to
 * built-in defaults.
 */
package ru.daltano.rreader.util;

import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

import ru.daltano.rreader.Constants;

public class ColorPreferencesUtil implements Constants {
	Map<String,Integer> defaults;
	SharedPreferences prefs;

	public ColorPreferencesUtil(final SharedPreferences prefs){
		this.prefs = prefs;
		this.defaults = new HashMap<String,Integer>();
		defaults.put("day.color.text",Color.BLACK);
		defaults.put("night.color.text",Color.WHITE);
		defaults.put("day.color.back",Color.WHITE);
		defaults.put("night.color.back",Color.BLACK);
		defaults.put("day.color.status",Color.BLUE);
		defaults.put("night.color.status",Color.BLUE);
		defaults.put("day.color.remark",Color.BLUE);
		defaults.put("night.color.remark",Color.CYAN);
	}

	public int getColor(final boolean isDay,final String colorName){
		// Example: isDay false and colorName "text" read night.color.text, defaulting to white.
		// Only text, back, status and remark have defaults; any other name gives a null default
		// whose unboxing throws NullPointerException.
		final String key = (isDay?"day.":"night.")+colorName;
		return prefs.getInt(key,defaults.get(key));
	}
}
