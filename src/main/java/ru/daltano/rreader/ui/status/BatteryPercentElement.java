/*
 * Draws a filled battery-shaped box with the percentage written inside in a smaller stroke font,
 * sized so that any value up to "100" fits.
 */
package ru.daltano.rreader.ui.status;

import ru.daltano.rreader.graphics.PlatformCanvas;
import ru.daltano.rreader.graphics.PlatformCanvasFactory;
import ru.daltano.rreader.graphics.PlatformPaint;

public class BatteryPercentElement extends StaticElement {

	private static final int PADDING=2;
	
	private PlatformPaint textPaint;
	private PlatformPaint background;
	
	public BatteryPercentElement(PlatformPaint paint, PlatformPaint background,int height, Align align) {
		super(paint, height, align);
		// The fill uses the foreground paint's own color; the background argument only supplies
		// the text color below.
		this.background=paint.derivePaint(paint.getFontSize(), paint.getColor(), PlatformPaint.Style.FILL);
		// Text is 70% of the font size, floored: a size of 20 gives 14.
		this.textPaint=paint.derivePaint((int)Math.floor(paint.getFontSize()*0.7), background.getColor(), PlatformPaint.Style.STROKE);
	}

	@Override
	public PlatformCanvas draw(PlatformCanvasFactory factory,int width, int height) {
		int x = PADDING;
		int y = 4;
		
		int bodyHeight = height-3-PADDING;
		int bodyWidth = widthText("100", textPaint)+4;
		// Horizontal shift that centers the value inside the space reserved for "100".
		int dw = (widthText("100", textPaint)-widthText(value, textPaint))/2;
		
		PlatformCanvas canvas = factory.create(uuid,bodyWidth+4, height);
		// Narrow bar at the left edge forming the battery terminal.
		canvas.fill(0, 6, 3, bodyHeight-4, background);
		canvas.fill(x, y, bodyWidth, bodyHeight, background);
		canvas.drawText(value, dw+4, y+textPaint.getFontHeight(), textPaint);
		
		return canvas;
	}
}
