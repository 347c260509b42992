/*
 * Adapts a caller-supplied Android Canvas to the platform-neutral canvas interface and forwards
 * text, bitmap and rectangle drawing to it. Because it holds no bitmap of its own, the size
 * queries return 0 and getBitmap returns null.
 */
package ru.daltano.rreader.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import ru.daltano.rreader.graphics.PlatformBitmap;
import ru.daltano.rreader.graphics.PlatformCanvas;
import ru.daltano.rreader.graphics.PlatformPaint;

public class AndroidCanvas implements PlatformCanvas
{
    private Canvas canvas;

    public AndroidCanvas(Canvas canvas)
    {
        this.canvas = canvas;
    }
    
    @Override
    public int getWidth()
    {
        return 0;
    }

    @Override
    public int getHeight()
    {
        return 0;
    }

    @Override
    public void drawText(String text, int x, int y, PlatformPaint paint)
    {
        canvas.drawText(text, x, y, (Paint)paint.getNativePaint());
    }

    @Override
    public void drawBitmap(PlatformBitmap bitmap, int x, int y)
    {
        Bitmap b = (Bitmap)bitmap.getSource();
        // A null Paint draws the bitmap with Android's default paint settings.
        canvas.drawBitmap(b, x, y, null);
    }

    @Override
    public PlatformBitmap getBitmap()
    {
        return null;
    }

    @Override
    public void fill(int x, int y, int w, int h, PlatformPaint paint)
    {
        // Right and bottom edges are x+w and y+h, as in the bitmap canvas.
        canvas.drawRect(x, y, x+w, y+h, (Paint)paint.getNativePaint());
    }

}
