/*
 * Something that can be asked to redraw itself.
 */
package ru.daltano.rreader.controller;

public interface IView
{
	void repaint();
}
