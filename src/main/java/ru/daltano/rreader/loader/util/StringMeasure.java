/*
 * Declares a single operation that turns a string into an integer width.
 */
package ru.daltano.rreader.loader.util;

public interface StringMeasure {
	 int width(String string);
}
