/*
 * Contract for one status bar item: it stores a text value and renders it on request; a null
 * canvas makes the bar skip it.
 */
package ru.daltano.rreader.ui.status;

import ru.daltano.rreader.graphics.PlatformCanvas;
import ru.daltano.rreader.graphics.PlatformCanvasFactory;

/**
 * Статусы
 * @lang ru
 */
public interface StatusElement {

	public abstract void updateValue(String value);

	public abstract PlatformCanvas draw(PlatformCanvasFactory factory,int width, int height);

	public abstract Align getAlign();

	enum Align {LEFT,RIGHT,JUSTIFY};

}
