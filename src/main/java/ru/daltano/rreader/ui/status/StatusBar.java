package ru.daltano.rreader.ui.status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.daltano.rreader.graphics.PlatformBitmap;
import ru.daltano.rreader.graphics.PlatformCanvas;
import ru.daltano.rreader.graphics.PlatformCanvasFactory;
import ru.daltano.rreader.graphics.PlatformPaint;

/**
 * Lays out registered status elements in one row: elements are asked to draw in registration
 * order, each given the width still unused, and their bitmaps are copied onto the target canvas.
 * Names map to elements for value updates, which take effect on the next draw.
 */
public class StatusBar {
	
	private List<StatusElement> elements = new ArrayList<StatusElement>();
	/**
	 * Registering a name twice replaces the name lookup but keeps both elements in the drawing
	 * list.
	 */
	private Map<String, StatusElement> elementMap = new HashMap<String, StatusElement>();
	
	private int width, height;
	
	private PlatformPaint foreground;
	private PlatformPaint background;
	
	private PlatformCanvasFactory factory;
	
	public StatusBar(int width, int height, PlatformPaint foreground, PlatformPaint background) {
    	this.width=width;
    	this.height=height;
    	this.foreground=foreground;
    	this.background=background;
    	
    	factory=new AndroidPlatformCanvasFactory(background);
    }
	
	public void initElement(String name, StatusElement element) { 
		elements.add(element); 
		elementMap.put(name, element); 
	}
	
	public void updateValue(String name, String value) {
		// Unknown names are ignored.
		if (elementMap.containsKey(name))
			elementMap.get(name).updateValue(value);
	}
	
	public void draw(PlatformCanvas canvas){
		
		int w = this.width;
		int x =0, y=0;
		
		canvas.fill(0, 0, width, height, background);
		
		for (StatusElement element : elements){
			PlatformCanvas c = element.draw(factory, w, height);
			// element does not fit into the remaining width
			if (c==null)
				continue;
			int dw = c.getWidth();
			// Width is consumed by every drawn element, even one with JUSTIFY alignment, which is
			// then not copied to the canvas.
			w -= dw;
			PlatformBitmap bitmap = c.getBitmap();
			if (element.getAlign()==StatusElement.Align.LEFT){
				canvas.drawBitmap(bitmap,x,y);
				x+=dw;
			}
			if (element.getAlign()==StatusElement.Align.RIGHT){
				// Right-aligned elements stack inward from the right edge: with width 480, a
				// 100-pixel left element and then a 60-pixel right one, w becomes 320 and the
				// right one lands at 100 + 320 = 420.
				canvas.drawBitmap(bitmap, x+w,y);
			}
		}
	}
}
