/*
 * Counts the bytes a single char becomes in a charset by encoding it into a small reusable buffer,
 * without caching the result.
 */
package ru.daltano.rreader.loader.counter;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public class SimpleByteCounter extends ByteCounter {
    private char[] tmp = new char[1];
    private CharBuffer input = CharBuffer.wrap(tmp);
    /**
     * Ten bytes is room for any single char's encoding.
     */
    private ByteBuffer output = ByteBuffer.allocate(10);
    private CharsetEncoder encoder;

    public SimpleByteCounter(Charset charset) {
        super(charset);
        encoder = charset.newEncoder();
    }

    /**
     * Both buffers are cleared first because the previous encode moved their positions. The output
     * position after encoding is the byte count, for example 2 for 'я' in UTF-8 and 1 for 'a'.
     */
    @Override
    public int byteCount(char ch) {
        ((Buffer) input).clear();
        ((Buffer) output).clear();
        tmp[0] = ch;
        encoder.encode(input, output, false);
        return output.position();
    }
}
