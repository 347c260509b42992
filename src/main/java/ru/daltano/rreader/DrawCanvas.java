/*
 * Draws onto whatever Canvas was last passed to updateCanvas, so that call must come before clear
 * or draw. Text is shifted by the left and top offsets, and clear fills the whole canvas with the
 * background paint; no method here sets the paints or the offsets.
 */
package ru.daltano.rreader;

import android.graphics.Canvas;
import android.graphics.Paint;

import ru.daltano.rreader.draw.Draw;

public class DrawCanvas implements Draw {
	Canvas canvas;
	Paint paint;
	Paint paintInfo;
	Paint paintTxt;

	Paint paintLightRegulator;
	Paint paintCenter;
	Paint paintSelect;
	Paint paintSelectBackground;

	Paint paintTitle;

	int top;
	int left;

	@Override
	public void updateCanvas(Canvas canvas) {
		this.canvas = canvas;

	}

	@Override
	public void clear() {
		canvas.drawPaint(paint);
	}

	@Override
	public void draw(String str, int x, int y) {
		canvas.drawText(str, left + x, top + y, paintTxt);
	}
	
	@Override
	public void drawTitle(String str, int x, int y) {
		canvas.drawText(str, left + x, top + y, paintTitle);
		
	}
}
