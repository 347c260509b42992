package ru.daltano.rreader.custom;

/**
 * Allow to put listener to call when dimension is changed.
 */
public interface OnResizeListener {
	/**
	 * w and h are the new size; oldw and oldh are the previous one.
	 */
	public void onResize(int w, int h, int oldw, int oldh);
}
