/*
 * Bundles the values a Drawer reads to paint a page: area bounds, line height and spacing, the
 * text as Line objects, and the current and lines counters. It also carries the display flags, the
 * progress string and the status bar elements. It exposes only getters, and text width is measured
 * through the held StringMeasure.
 */
package ru.daltano.rreader.draw;

import java.util.List;

import ru.daltano.rreader.loader.Line;
import ru.daltano.rreader.loader.util.StringMeasure;
import ru.daltano.rreader.ui.status.StatusElement;

/**
 * Context for drawers.
 *
 */
public class DrawContext {
	private int left;

	private int top;

	private int width;

	private int height;

	/**
	 * Justification starts off; info and regulator below start on.
	 */
	private boolean justify = false;

	private int lineHeight;

	private int lineSpace;

	private int current;

	private int lines;

	private List<Line> text;

	private boolean info = true;

	private boolean regulator = true;

	private int regulatorWidth;

	private String progress = "/";

	private List<StatusElement> bar;

	private StringMeasure measure;

	public boolean isJustify() {
		return justify;
	}

	public int getCurrent() {
		return current;
	}

	public int getLines() {
		return lines;
	}

	public int getLeft() {
		return left;
	}

	public int getTop() {
		return top;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Delegates to the held StringMeasure, which must be non-null when this is called.
	 */
	public int widthString(String s) {
		return measure.width(s);
	}

	public List<Line> getText() {
		return text;
	}

	public boolean isInfo() {
		return info;
	}

	public String getProgress() {
		return progress;
	}

	public List<StatusElement> getBar() {
		return bar;
	}

	public int getLineHeight() {
		return this.lineHeight;
	}

	public int getLineSpace() {
		return this.lineSpace;
	}

	public boolean isRegulator() {
		return this.regulator;
	}

	public int getRegulatorWidth() {
		return this.regulatorWidth;
	}
}
