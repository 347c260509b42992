package ru.daltano.rreader.draw;

import android.graphics.Canvas;

/**
 * Interface to draw elements on canvas.
 *
 */
public interface Drawer {
	/**
	 * Paints one element onto c using the layout values and text in cx.
	 */
	public void draw(Canvas c, DrawContext cx);
}
