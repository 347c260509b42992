/*
 * Fills the @Bind fields of an activity with views found by id, using the annotation's id or, when
 * that is 0, the R.id constant whose name matches the field.
 */
package ru.daltano.rreader.view;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Field;

import ru.daltano.rreader.R;

public class Binder {
	
	public static void bind(Activity activity) {
		Class clazz = activity.getClass();
		
		// Only fields declared on the activity's own class are scanned, not those of its
		// superclasses. It must run after setContentView so findViewById sees the layout.
		for (Field field : clazz.getDeclaredFields()) {
			Bind bind = field.getAnnotation(Bind.class);
			if (bind != null) {
				try {
					int id = bind.value();
					if (id == 0) {
						id = R.id.class.getDeclaredField(field.getName()).getInt(null);
					}
					View view = activity.findViewById(id);
					field.setAccessible(true);
					field.set(activity, view);
				} catch (NoSuchFieldException e) {
					// A missing R.id name or an inaccessible field stops binding with a
					// RuntimeException naming the field.
					throw new RuntimeException(field.getName(),e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(field.getName(),e);
				}
			}
		}
	}
}
