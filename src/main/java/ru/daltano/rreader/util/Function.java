/*
 * Single-method callback mapping a value of type F to T.
 */
package ru.daltano.rreader.util;

public interface Function<F, T> {

	public T call(F value);
}
