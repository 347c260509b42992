/*
 * Plain text detector that accepts every charset and buffer, reports Integer.MAX_VALUE as its
 * order, and hands out a TextStartFinder and a TextContentBuilder.
 */
package ru.daltano.rreader.loader.text;

import java.nio.charset.Charset;

import ru.daltano.rreader.loader.api.IContentBuilder;
import ru.daltano.rreader.loader.api.IDetector;
import ru.daltano.rreader.loader.api.IStartFinder;

public class TextFormatDetector implements IDetector {

    @Override
    public String getName() {
        return "ru.daltano.rreader.loader.detector.TxtDetector";
    }

    @Override
    public int getOrder() {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isAccepted(Charset charset, byte[] buffer) {
        return true;
    }

    @Override
    public IStartFinder getStartFinder() {
        return new TextStartFinder();
    }

    @Override
    public IContentBuilder getContentBuilder() {
        return new TextContentBuilder();
    }

}
