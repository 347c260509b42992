/*
 * Declares DrawPlugin, an interface that has no methods of its own.
 */
package ru.daltano.rreader.plugin;

public interface DrawPlugin
{
}
