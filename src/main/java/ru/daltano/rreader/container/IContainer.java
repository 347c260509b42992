/*
 * Looks up container-managed objects by type, or by type and name.
 */
package ru.daltano.rreader.container;

public interface IContainer {
	public <T> T resolve(Class<T> clazz);

	public <T> T resolve(Class<T> clazz, String string);
}
