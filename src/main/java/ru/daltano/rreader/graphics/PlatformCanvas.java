/*
 * Drawing surface that draws text, filled rectangles and bitmaps at integer coordinates using a
 * PlatformPaint.
 */
package ru.daltano.rreader.graphics;

public interface PlatformCanvas
{
  void drawText(String text, int x, int y, PlatformPaint paint);
  
  void fill(int x, int y, int w, int h, PlatformPaint paint);
  
  int getWidth();
  
  int getHeight();
  
  PlatformBitmap getBitmap();
  
  void drawBitmap(PlatformBitmap bitmap, int x, int y);
}
