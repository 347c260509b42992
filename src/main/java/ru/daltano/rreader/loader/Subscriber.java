/*
 * Callback set for a stream of values: each value, an error, or completion.
 */
package ru.daltano.rreader.loader;

public interface Subscriber<T> {
  void exception(Throwable e);
  
  void complete();
  
  void next(T value);
}
