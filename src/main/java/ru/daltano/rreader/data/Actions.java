/*
 * Integer codes for reader actions, numbered 1 to 8; Action2String gives labels to the first four.
 */
package ru.daltano.rreader.data;

public interface Actions {
	final static public int ACTION_PREV_PAGE = 1;

	final static public int ACTION_NEXT_PAGE = 2;

	final static public int ACTION_PREV_FILE = 3;

	final static public int ACTION_NEXT_FILE = 4;

	final static public int ACTION_LONG_TAP = 5;

	final static public int ACTION_GOTO_LINE = 6;

	final static public int ACTION_SEARCH_NEXT = 7;

	final static public int ACTION_SEARCH_PREV = 8;
}
