/*
 * Contract for text parsers that work on their own thread; abz is the four-space indent prefix
 * they use.
 */
package ru.daltano.rreader.loader;

import ru.daltano.rreader.loader.util.StringMeasure;

public interface IParser extends Runnable {
  public final static String abz = "    ";
  public void parse(byte[] bos, int offset, boolean perenos, String sCodepage, StringMeasure txtpaint, int sWidth, int ic);
  public void run();
  public void stop();
}
