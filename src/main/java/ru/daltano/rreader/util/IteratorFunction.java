/*
 * Callback taking an element together with an iterator of the same type.
 */
package ru.daltano.rreader.util;

import java.util.Iterator;

public interface IteratorFunction<T> {

	public void call(T value, Iterator<T> it);
}
