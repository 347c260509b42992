/*
 * Receives each produced Line, and a completion signal that carries the parse key.
 */
package ru.daltano.rreader.loader;

public interface ParserCallback {
  public void parseNewLine(Line line);
  public void parseComplete(int key);
}
