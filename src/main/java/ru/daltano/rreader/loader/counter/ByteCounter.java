/*
 * Picks a per-character byte counter for a charset. Single-byte charsets share one
 * SingleByteCounter. Other charsets get one StatisticByteCounter each, created on first request
 * and kept in a static map. Every later call for that charset returns the same instance, so its
 * buffers and cache are shared among callers.
 */
package ru.daltano.rreader.loader.counter;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public abstract class ByteCounter {
    /**
     * Cache keyed by charset, holding only multi-byte counters.
     */
    private static Map<Charset, ByteCounter> counters = new HashMap<>();
    private static ByteCounter singleCounter = new SingleByteCounter();

    public static ByteCounter newCounter(Charset charset) {
        ByteCounter bc;
        // A charset whose encoder emits at most one byte per char needs no encoding to count.
        // UTF-8, whose encoder reports 3.0, takes the other branch.
        if (charset.newEncoder().maxBytesPerChar() == 1.0f) {
            bc = singleCounter;
        } else {
            bc = counters.get(charset);
            if (bc == null) {
                bc = new StatisticByteCounter(charset);
                counters.put(charset, bc);
            }
        }
        return bc;
    }

    protected Charset charset;

    public ByteCounter(Charset charset) {
        this.charset = charset;
    }

    public abstract int byteCount(char ch);
}
