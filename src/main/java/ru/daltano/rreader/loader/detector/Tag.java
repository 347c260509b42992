/*
 * Holds a tag name with char and plain bounds, each -1 until set.
 */
package ru.daltano.rreader.loader.detector;

public class Tag {
    public String tag;
    public int charBegin = -1;
    public int charEnd = -1;
    public int begin = -1;
    public int end = -1;
}
