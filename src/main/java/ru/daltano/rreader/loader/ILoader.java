/*
 * Starts reading a byte range of a file with a charset and returns the thread doing the work.
 */
package ru.daltano.rreader.loader;

import java.nio.charset.Charset;

public interface ILoader {
  public Thread begin(String file, long offset, long lentxt, Charset charset);
}
