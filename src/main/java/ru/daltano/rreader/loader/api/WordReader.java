/*
 * Supplies words one at a time and reports the reader's current offset.
 */
package ru.daltano.rreader.loader.api;

import java.io.IOException;

import ru.daltano.rreader.loader.util.Word;

public interface WordReader {
    Word readWord() throws IOException;
    long getOffset();
}
