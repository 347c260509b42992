/*
 * Contract for drawing titles and text lines at x,y, updating the canvas and clearing.
 */
package ru.daltano.rreader.draw;

import android.graphics.Canvas;

public interface Draw {

	public void drawTitle(String title, int x, int y);

	public void draw(String line, int x, int y);

	public void updateCanvas(Canvas canvas);

	public void clear();
}
