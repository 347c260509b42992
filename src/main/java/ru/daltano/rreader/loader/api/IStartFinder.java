/*
 * Finds a position by reading words from a WordReader and returns it as a long.
 */
package ru.daltano.rreader.loader.api;

import java.io.IOException;

public interface IStartFinder {
    long find(WordReader wr) throws IOException;
}
