/*
 * Shows the tail of its value that fits the given width, prefixed with an ellipsis when the start
 * is cut.
 */
package ru.daltano.rreader.ui.status;

import ru.daltano.rreader.graphics.PlatformCanvas;
import ru.daltano.rreader.graphics.PlatformCanvasFactory;
import ru.daltano.rreader.graphics.PlatformPaint;

public class TitleElement extends StaticElement {

	private static final String PREFIX = "...";
	
	private int prefixWidth; 
	
	public TitleElement(PlatformPaint paint, int height, Align align) { 
		super(paint,height,align); 
		prefixWidth = widthText(PREFIX, paint);
	}
	
	@Override
	public PlatformCanvas draw(PlatformCanvasFactory factory,int width, int height) {
		int offset = value.length()-1;

		// Grows the suffix while its width stays below width minus the prefix, always keeping the
		// last character. Example: six 10-pixel characters, prefix 30, width 80: suffixes under 50
		// fit, so offset ends at 2.
		for (int i=offset;i>=0;i--){
			int w = paint.getWidthText(value, i, value.length());
			if (w >= width-prefixWidth) 
				break;
			else
				offset = i;
		}

		String v = (offset>0?PREFIX:"")+((offset>=0)?value.substring(offset):value);
		if (v.startsWith("/")) 
			v = v.substring(1);

		int widthText = widthText(v, paint);
		// An empty value yields an empty string; its zero width is raised to 1 so a canvas is
		// still requested.
		if (widthText==0) widthText=1;

		return draw(factory, v,widthText, height);
	}
}
