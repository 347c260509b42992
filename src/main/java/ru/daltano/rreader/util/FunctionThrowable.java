/*
 * Callback mapping F to T that may throw any exception.
 */
package ru.daltano.rreader.util;

public interface FunctionThrowable<F, T> {

	public T call(F p) throws Exception;
}
