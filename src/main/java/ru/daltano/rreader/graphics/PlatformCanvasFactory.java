/*
 * Creates a canvas of the given size for a named paint type.
 */
package ru.daltano.rreader.graphics;

public interface PlatformCanvasFactory
{
  PlatformCanvas create(String paintType, int w, int h);
}
