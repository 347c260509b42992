/*
 * Left-aligned status element with a fixed width, one slash character's width plus padding,
 * drawing its value at the padding offset.
 */
package ru.daltano.rreader.ui.status;

import ru.daltano.rreader.graphics.PlatformCanvas;
import ru.daltano.rreader.graphics.PlatformCanvasFactory;
import ru.daltano.rreader.graphics.PlatformPaint;

public class LedElement extends StaticElement {

	private int width;
	private static final String PREFIX="/";
	
	public LedElement(PlatformPaint paint, int height) {
		super(paint, height, Align.LEFT);
		width = widthText(PREFIX, paint)+PADDING;
	}
	
	@Override
	public PlatformCanvas draw(PlatformCanvasFactory factory,int width, int height) {
		// Returns null when the remaining bar width cannot hold the fixed width, so the bar skips
		// this element.
		if (this.width>width)
			return null;
		
		return draw(factory, value, PADDING, this.width, height);
	}
}
