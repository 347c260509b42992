/*
 * Wraps an Android Bitmap as a PlatformBitmap; getSource hands the same Bitmap back for drawing.
 */
package ru.daltano.rreader.ui;

import android.graphics.Bitmap;

import ru.daltano.rreader.graphics.PlatformBitmap;

public class AndroidBitmap implements PlatformBitmap
{
    Bitmap bitmap;
    
    public AndroidBitmap(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }

    @Override
    public Object getSource()
    {
        return bitmap;
    }

}
