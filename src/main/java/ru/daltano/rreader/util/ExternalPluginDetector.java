/*
 * Reports whether any installed activity declares the plugin sync action.
 */
package ru.daltano.rreader.util;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.Iterator;
import java.util.List;

import ru.daltano.rreader.Constants;

public class ExternalPluginDetector implements Constants {
	
	public boolean isContainsPlugins(PackageManager packageManager){

		Intent intent = new Intent("ru.daltano.rreader.plugin.SYNC");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// A null package manager yields false.
		if (packageManager!=null){
			// GET_RESOLVED_FILTER fills in each result's filter, whose actions are compared
			// case-insensitively; results without a filter or action list are skipped.
			List<ResolveInfo> ri = packageManager.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
			
			for (ResolveInfo r : ri){
				if (r.filter!=null){
					Iterator<String> it = r.filter.actionsIterator();
					if (it!=null) {
						while(it.hasNext()){
							String action = it.next();
							if ("ru.daltano.rreader.plugin.SYNC".equalsIgnoreCase(action)){
								return true;
							}
						}
					}
				}
			}
		}
		
		return false;
	}
}
