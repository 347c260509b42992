/*
 * Common form of a format detector: detect a file's start, reset the target, then fill contents on
 * a thread.
 */
package ru.daltano.rreader.loader.detector;

import java.nio.charset.Charset;

import ru.daltano.rreader.loader.IParser;

public interface FormatDetector extends Runnable {
    IParser getParser();
    void setParser(IParser parser);

    long detect(String fileName, Charset charset, byte[] buffer);
    void reinit(String fileName, Charset charset);

    String getName();

    void startFillContent();
    void stopFillContent();
    boolean isFillRunning();
}
