/*
 * Draws onto an off-screen ARGB_8888 bitmap that it creates itself, through the platform-neutral
 * canvas interface. The constructor builds the Bitmap, its AndroidBitmap wrapper and an Android
 * Canvas over that Bitmap, so every draw call changes the pixels that getBitmap returns.
 */
package ru.daltano.rreader.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import ru.daltano.rreader.graphics.PlatformBitmap;
import ru.daltano.rreader.graphics.PlatformCanvas;
import ru.daltano.rreader.graphics.PlatformPaint;

/**
 * Customize used Android canvas, for draw on bitmap.
 *
 */
public class AndroidBitmapCanvas implements PlatformCanvas
{
    private Bitmap bitmap;
    private PlatformBitmap platformBitmap;
    private Canvas canvas;
    
    /**
     * Use ARGB_8888
     * 
     * @param width
     * @param height
     */
    public AndroidBitmapCanvas(int width, int height)
    {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The wrapper is made once and holds the same Bitmap, so every getBitmap call returns it
        // with all drawing done so far.
        platformBitmap = new AndroidBitmap(bitmap);
        canvas = new Canvas(bitmap);
    }
    
    @Override
    public int getWidth()
    {
        return bitmap.getWidth();
    }

    @Override
    public int getHeight()
    {
        return bitmap.getHeight();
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
        canvas.drawBitmap(b, x, y, null);
    }

    @Override
    public PlatformBitmap getBitmap()
    {
        return platformBitmap;
    }

    @Override
    public void fill(int x, int y, int w, int h, PlatformPaint paint)
    {
        // Converts width and height into the right and bottom edges that drawRect takes: x 10 and
        // w 5 give right 15.
        canvas.drawRect(x, y, x+w, y+h, (Paint)paint.getNativePaint());
    }
}
