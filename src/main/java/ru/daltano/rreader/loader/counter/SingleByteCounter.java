/*
 * A byte counter for single-byte charsets that returns 1 for every char, with no charset held.
 */
package ru.daltano.rreader.loader.counter;

public class SingleByteCounter extends ByteCounter {
    public SingleByteCounter() {
        super(null);
    }

    @Override
    public int byteCount(char ch) {
        return 1;
    }
}
