/*
 * Pairs a result of any type with the long position it belongs to.
 */
package ru.daltano.rreader.loader.api;

public class ResultHolder<T> {
    private long position;
    private T result;

    public ResultHolder(long position, T result) {
        this.position = position;
        this.result = result;
    }

    public long getPosition() {
        return position;
    }

    public T getResult() {
        return result;
    }
}
