/*
 * Integer codes 0 to 2 naming the options for the back action.
 */
package ru.daltano.rreader.data;

public interface BackAction {
	final static public int BACK_HIDE = 0;

	final static public int BACK_CLOSE = 1;
	
	final static public int BACK_NONE = 2;
}
