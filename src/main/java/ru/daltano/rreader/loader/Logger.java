/*
 * Logging interface that takes a message, a tag with a message, or a tag with an exception.
 */
package ru.daltano.rreader.loader;

public interface Logger {
  public void i(String s);
  public void i(String t, String s);
  public void i(String t, Exception e);
  public void e(String t, String s);
  public void e(String t, Exception e);
}
