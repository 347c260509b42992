/*
 * Single-bit direction flags that can be OR-ed together and tested with AND.
 */
package ru.daltano.rreader.data;

public interface Dirs {
	final static public int DIR_UP = 0x01;

	final static public int DIR_DOWN = 0x04;

	final static public int DIR_RIGHT = 0x02;

	final static public int DIR_LEFT = 0x08;

	final static public int DIR_FIRE = 0x10;
}
