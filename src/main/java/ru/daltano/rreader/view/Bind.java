/*
 * Marks an activity field that Binder fills with a view; it is kept at runtime so reflection can
 * read it.
 */
package ru.daltano.rreader.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target( ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Bind {
	/**
	 * A layout id, where 0 means use the R.id constant named like the field.
	 */
	int value() default 0;
}
