/*
 * Reports position 0 for every reader without reading from it, so plain text starts at the
 * beginning.
 */
package ru.daltano.rreader.loader.text;

import java.io.IOException;

import ru.daltano.rreader.loader.api.IStartFinder;
import ru.daltano.rreader.loader.api.WordReader;

public class TextStartFinder implements IStartFinder {

    @Override
    public long find(WordReader reader) throws IOException {
        return 0;
    }

}
