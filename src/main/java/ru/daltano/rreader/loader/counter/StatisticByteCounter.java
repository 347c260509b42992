/*
 * Counts the bytes a char takes in a charset and remembers each answer, so a char is encoded only
 * once per counter. This makes repeated counting over long texts cheap for multi-byte charsets.
 */
package ru.daltano.rreader.loader.counter;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.HashMap;
import java.util.Map;

public class StatisticByteCounter extends ByteCounter {
    private char[] tmp = new char[1];
    private CharBuffer input = CharBuffer.wrap(tmp);
    private ByteBuffer output = ByteBuffer.allocate(10);
    /**
     * Byte count per char already measured. It grows by one entry for each distinct char seen.
     */
    private Map<Character, Integer> statistic = new HashMap<>();
    private CharsetEncoder encoder;

    public StatisticByteCounter(Charset charset) {
        super(charset);
        encoder = charset.newEncoder();
    }

    @Override
    public int byteCount(char ch) {
        // On a miss the char is encoded as in SimpleByteCounter and its count is stored. For
        // example, the first 'я' in UTF-8 encodes to 2 bytes, and later lookups return 2 from the
        // map without encoding.
        Integer cnt = statistic.get(ch);
        if (cnt == null) {
            ((Buffer) input).clear();
            ((Buffer) output).clear();
            tmp[0] = ch;
            encoder.encode(input, output, false);
            cnt = output.position();
            statistic.put(ch, cnt);
        }
        return cnt;
    }
}
