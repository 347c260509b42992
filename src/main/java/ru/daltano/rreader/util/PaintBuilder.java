/*
 * Fluent builder for Android Paint objects, setting color, typeface, text size and anti-aliasing.
 */
package ru.daltano.rreader.util;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class PaintBuilder {

	private Paint p; 
	
	public PaintBuilder(String color){
		p = new Paint();
		color(color);
	}
	
	public PaintBuilder(){ p = new Paint(); }
	
	/**
	 * Copies the given paint, so building never changes the caller's object.
	 */
	public PaintBuilder(Paint paint){ p = new Paint(paint); }

	/**
	 * Color.parseColor throws IllegalArgumentException for an unrecognized color string.
	 */
	public PaintBuilder color(String color) { return color(Color.parseColor(color)); }
	
	public PaintBuilder color(int color){ p.setColor(color); return this; }
	
	public PaintBuilder font(Typeface typeface, int size){ p.setTypeface(typeface); p.setTextSize(size); return this; }
	
	public PaintBuilder antiAlias(boolean anti){ p.setAntiAlias(anti); return this; }

	/**
	 * Returns a copy, so later builder calls do not alter paints already built.
	 */
	public Paint build() { return new Paint(p); }
}
