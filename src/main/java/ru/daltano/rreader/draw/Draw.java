package ru.daltano.rreader.draw;

import android.graphics.Canvas;

/**
 * Operations a text renderer offers: title, line, canvas switch and clear.
 */
public interface Draw {

	public void drawTitle(String title, int height, int width);

	public void draw(String line, int size, int y);

	public void updateCanvas(Canvas canvas);

	public void clear();
}
