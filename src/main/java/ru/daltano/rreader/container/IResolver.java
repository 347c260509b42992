/*
 * A factory the container calls to supply the object for one type.
 */
package ru.daltano.rreader.container;

public interface IResolver {
	public Object resolve();
}
