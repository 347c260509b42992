/*
 * Builds a Content from the words a WordReader yields between the begin and end positions.
 */
package ru.daltano.rreader.loader.api;

import java.io.IOException;

public interface IContentBuilder {
    Content getContent(WordReader wr, long begin, long end) throws IOException;
}
