package ru.daltano.rreader.ui;

import android.graphics.Paint;

import ru.daltano.rreader.ui.status.StatusElement;

/**
 * Builder of {@link StatusElement} between left and right bounds.
 *
 */
public class InfoElementBuilder
{
    private int left;
    private int right;
    private int y;
    private Paint paint;
    
    public void init(int left, int right, int y, Paint paint)
    {
        this.left = left;
        this.right = right;
        this.y = y;
        this.paint = paint;
    }

    public StatusElement build(String mes, boolean leftRight)
    {
        return null;
    }
    
    /**
     * Free width between the bounds set by init: left 10 and right 250 give 240. Before init both
     * are 0, so the result is 0.
     */
    public int getWidthBalance()
    {
        return right - left;
    }
}
