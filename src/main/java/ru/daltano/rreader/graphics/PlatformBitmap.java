/*
 * Exposes the underlying platform image as a plain Object through getSource.
 */
package ru.daltano.rreader.graphics;

public interface PlatformBitmap
{
  Object getSource();
}
