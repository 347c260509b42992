/*
 * Renders its latest text value onto a per-element canvas sized to the text, and is the base whose
 * drawing and measuring helpers the other elements reuse.
 */
package ru.daltano.rreader.ui.status;

import ru.daltano.rreader.graphics.PlatformCanvas;
import ru.daltano.rreader.graphics.PlatformCanvasFactory;
import ru.daltano.rreader.graphics.PlatformPaint;

public class StaticElement extends AlignedStatusElement {

	protected String value;
	protected PlatformPaint paint;
	
	/**
	 * Reassigned in the constructor to 30% of the bar height, truncated: height 20 gives 6.
	 */
	public int PADDING=2;
	
	public StaticElement(PlatformPaint paint, int height,Align align){ 
		super(align); 
		this.paint=paint; 
		PADDING = (int) (height*0.3);
	}
	
	/* (non-Javadoc)
	 * @see ru.daltano.rreader.ui.status.StatusElement#updateValue(java.lang.String)
	 */
	@Override
	public void updateValue(String value) { this.value=value; }
	
	@Override
	public PlatformCanvas draw(PlatformCanvasFactory factory,int width, int height) {
		// Text width plus padding on both sides; returning null when this exceeds the remaining
		// width tells StatusBar to skip the element.
		int widthText = widthText(value, paint)+PADDING*2; 
		if (widthText>width)
			return null;
		
		return draw(factory, value,widthText, height);
	}
	
	/**
	 * Draws at x 0, so all the extra width requested by the caller lies to the right of the text.
	 */
	protected PlatformCanvas draw(PlatformCanvasFactory factory,String value2, int width,	int height) { return draw(factory, value2, 0, width, height); }

	protected PlatformCanvas draw(PlatformCanvasFactory factory,String value2, int x, int width, int height){
		// The canvas is reused across calls for this element's identifier, so its contents are
		// valid only until the next draw.
		PlatformCanvas canvas = factory.create(uuid,width, height);
		// The baseline sits one font height below the top.
		canvas.drawText(value2, x, paint.getFontHeight(), paint);
		return canvas;
	}

	/* (non-Javadoc)
	 * @see ru.daltano.rreader.ui.status.StatusElement#getAlign()
	 */
	@Override
	public Align getAlign() { return align; }

	protected int widthText(String value2, PlatformPaint paint2) {
		return paint2.getWidthText(value2);
	}
}
