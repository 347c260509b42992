/*
 * Draws a battery icon whose body is filled according to the percentage held in the value string,
 * erasing the empty part from the top.
 */
package ru.daltano.rreader.ui.status;

import ru.daltano.rreader.graphics.PlatformCanvas;
import ru.daltano.rreader.graphics.PlatformCanvasFactory;
import ru.daltano.rreader.graphics.PlatformPaint;

public class BatteryElement extends StaticElement {

	/**
	 * Hides StaticElement's height-based PADDING, so this class always offsets the body by 2
	 * pixels.
	 */
	private static final int PADDING=2;
	
	private PlatformPaint background;
	
	public BatteryElement(PlatformPaint paint, PlatformPaint background,int height, Align align) {
		super(paint, height, align);
		this.background=background;
	}

	@Override
	public PlatformCanvas draw(PlatformCanvasFactory factory,int width, int height) {
		// The value must be a decimal integer; parseInt throws NumberFormatException otherwise.
		int ivalue = Integer.parseInt(value);
		
		int x = PADDING;
		int y = 4;
		
		int bodyHeight = height-3-PADDING;
		int bodyWidth = (int) (height*0.8)-4;
		
		int bax = 4;
		int bay = 3;
		// Height in pixels of the erased, empty part: with height 20, bodyHeight is 15, and a
		// value of 75 gives 13 * 0.25 truncated to 3.
		int val = (int) ((bodyHeight-2)*((100-ivalue)/100.0));
		
		PlatformCanvas canvas = factory.create(uuid,bodyWidth+4, height);
		canvas.fill(bax, y-2, bodyWidth-4, bay, paint);
		canvas.fill(x, y, bodyWidth, bodyHeight, paint);
		canvas.fill(x+1, y+1, bodyWidth-2, val, background);
		
		return canvas;
	}
}
