/*
 * Single-method callback interface that hands its implementer a byte array through loadComplete.
 */
package ru.daltano.rreader.loader;

public interface LoaderCallback {
    void loadComplete(byte[] data);
}
