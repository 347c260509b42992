/*
 * Hands out one reusable bitmap canvas per element identifier, creating a new one only when the
 * requested size changes, and clears it with the background paint on every request.
 */
package ru.daltano.rreader.ui.status;

import java.util.HashMap;
import java.util.Map;

import ru.daltano.rreader.graphics.PlatformCanvas;
import ru.daltano.rreader.graphics.PlatformCanvasFactory;
import ru.daltano.rreader.graphics.PlatformPaint;
import ru.daltano.rreader.ui.AndroidBitmapCanvas;

public class AndroidPlatformCanvasFactory implements PlatformCanvasFactory {
	
	/**
	 * Keyed by element identifier; an entry is replaced when that element asks for a different
	 * width or height, so at most one canvas per identifier is kept.
	 */
	private Map<String,PlatformCanvas> canvases = new HashMap<String, PlatformCanvas>();
	private PlatformPaint background;
	
	public AndroidPlatformCanvasFactory(PlatformPaint background){ this.background=background; }
	
	@Override
	public PlatformCanvas create(String uuid,int width, int height) {
		PlatformCanvas c = canvases.get(uuid);
		if (c==null || c.getHeight()!=height || c.getWidth()!=width){
			c = new AndroidBitmapCanvas(width, height);
			canvases.put(uuid, c);
		}
		// A reused canvas still holds the previous frame, so it is cleared before being returned.
		c.fill(0, 0, width, height, background);
		return c;
	}

}
