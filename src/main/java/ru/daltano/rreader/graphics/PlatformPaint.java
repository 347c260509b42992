/*
 * Holds a font name, size, color, anti-alias flag and Style that are fixed at construction and
 * have no setters. Subclasses supply the native paint object, text measuring, and derived copies.
 */
package ru.daltano.rreader.graphics;

public abstract class PlatformPaint
{
  public static enum Style {
    STROKE, FILL, FILL_AND_STROKE
  };
  
  private String  fontName;
  private int     fontSize;
  private int     color;
  private boolean antiAlias;
  private Style   style;
  
  
  protected PlatformPaint(String fontName, int fontSize, int color, boolean antiAlias, Style style)
  {
    this.fontName = fontName;
    this.fontSize = fontSize;
    this.color = color;
    this.antiAlias = antiAlias;
    this.style = style;
  }

  public String getFontName()
  {
    return this.fontName;
  }
  
  public int getFontSize()
  {
    return this.fontSize;
  }
  
  public int getColor()
  {
    return this.color;
  }
  
  public boolean isAntiAlias()
  {
    return this.antiAlias;
  }
  
  
  public Style getStyle()
  {
    return this.style;
  }
  
  /**
   * Returns inner paint object.
   * @return inner object
   */
  public abstract Object getNativePaint();
  
  /**
   * Because the fields cannot change after construction, each derivePaint overload returns another
   * PlatformPaint that is built from the given size and, optionally, color and style.
   */
  public abstract PlatformPaint derivePaint(int fontSize);
  
  public abstract PlatformPaint derivePaint(int fontSize, int color);
  
  public abstract PlatformPaint derivePaint(int fontSize, int color, Style style);
  
  public abstract int getWidthText(String text);
  
  public abstract int getWidthText(String text, int start, int end);
  
  public abstract int getFontHeight();
  
  public abstract int getLineHeight();
}
