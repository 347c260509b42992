/*
 * Builds an Android Paint from the font name, size, color, anti-alias flag and style kept by
 * PlatformPaint, and measures text with that Paint. The derivePaint methods return a new
 * AndroidPaint with some settings changed and leave this one as it is. The canvas classes cast
 * getNativePaint to an Android Paint to draw with it.
 */
package ru.daltano.rreader.ui;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import ru.daltano.rreader.StartReader;
import ru.daltano.rreader.graphics.PlatformPaint;
import ru.daltano.rreader.util.TypefaceFromFile;

public class AndroidPaint extends PlatformPaint
{
    private TypefaceFromFile tfFromFile = new TypefaceFromFile();
    private Paint paint;

    public AndroidPaint(
            String fontName,
            int fontSize,
            int color,
            boolean antiAlias,
            Style style)
    {
        super(fontName, fontSize, color, antiAlias, style);
        paint = new Paint();
        paint.setColor(color);
        paint.setStyle(getAndroidStyle());
        paint.setAntiAlias(antiAlias);
        if(fontName != null) {
            Typeface tf;
            // Serif, or any name when tfFromFile.isAvailable() is false, becomes Typeface.SERIF.
            // Sansserif and monospace map to built-in faces, and any other name is loaded from the
            // file of that name in the fonts directory.
            if(!fontName.equalsIgnoreCase("serif") && tfFromFile.isAvailable()) {
                if(fontName.equalsIgnoreCase("sansserif"))
                    tf = Typeface.SANS_SERIF;
                else if(fontName.equalsIgnoreCase("monospace"))
                    tf = Typeface.MONOSPACE;
                else
                    tf = tfFromFile.createTypeface(StartReader.FONTS_DIRECTORY + '/' +  fontName);
            } else {
                tf = Typeface.SERIF;
            }
            paint.setTypeface(tf);
            // Text size is set only when a font name is given, so a null name leaves the Paint at
            // Android's default text size.
            paint.setTextSize(fontSize);
        }
    }

    private Paint.Style getAndroidStyle()
    {
        Paint.Style style;
        // Any style other than FILL and FILL_AND_STROKE maps to STROKE.
        switch(getStyle()) {
        case FILL:
            style = Paint.Style.FILL; break;
        case FILL_AND_STROKE:
            style = Paint.Style.FILL_AND_STROKE; break;
        default:
            style = Paint.Style.STROKE;
        }
        return style;
    }

    @Override
    public PlatformPaint derivePaint(int fontSize)
    {
        return new AndroidPaint(getFontName(), fontSize, getColor(), isAntiAlias(), getStyle());
    }

    @Override
    public PlatformPaint derivePaint(int fontSize, int color)
    {
        return new AndroidPaint(getFontName(), fontSize, color, isAntiAlias(), getStyle());
    }

    @Override
    public PlatformPaint derivePaint(int fontSize, int color, Style style)
    {
        return new AndroidPaint(getFontName(), fontSize, color, isAntiAlias(), style);
    }

    @Override
    public int getWidthText(String text)
    {
        Rect bnd = new Rect();
        paint.getTextBounds(text, 0, text.length(), bnd);
        return bnd.width();
    }

    @Override
    public int getWidthText(String text, int begin, int end)
    {
        Rect bnd = new Rect();
        paint.getTextBounds(text, begin, end, bnd);
        return bnd.width();
    }

    @Override
    public int getLineHeight()
    {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Top is negative, so top -20 and bottom 5 give a line height of 25.
        return (int)(fm.bottom - fm.top);
    }
    
    @Override
    public int getFontHeight()
    {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return (int)(fm.leading - fm.top);
    }

    @Override
    public Paint getNativePaint()
    {
        return paint;
    }

}
