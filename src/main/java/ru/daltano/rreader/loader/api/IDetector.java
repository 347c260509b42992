/*
 * Describes one book format: a content builder, a start finder, a name, a test on charset and
 * sample bytes, and an order value.
 */
package ru.daltano.rreader.loader.api;

import java.nio.charset.Charset;

public interface IDetector {
    IContentBuilder getContentBuilder();
    IStartFinder getStartFinder();
    String getName();
    boolean isAccepted(Charset charset, byte[] buffer);
    int getOrder();
}
