/*
 * Integer codes that tell gesture input (0) from key input (1).
 */
package ru.daltano.rreader.data;

public interface KeyTypes {
	final static public int KT_GESTURE = 0;

	final static public int KT_KEY = 1;
}
