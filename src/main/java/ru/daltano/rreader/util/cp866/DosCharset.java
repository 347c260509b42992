/*
 * A one-byte-per-char Charset named cp866 with no aliases. Decoding is left entirely to
 * DosDecoder. The encoder walks that decoder's encodes table in reverse. contains accepts only
 * other DosCharset instances.
 */
package ru.daltano.rreader.util.cp866;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

/**
 * Кодовая страница DOS (cp866): один байт на символ, декодирование через DosDecoder.
 */
public class DosCharset extends Charset {

    public DosCharset() {
        super("cp866", null);
    }

    @Override
    public boolean contains(Charset cs) {
        return cs instanceof DosCharset;
    }

    @Override
    public CharsetDecoder newDecoder() {
        return new DosDecoder(this);
    }

    /**
     * The reverse of the decoder's table; a char it lacks becomes '?'.
     */
    @Override
    public CharsetEncoder newEncoder() {
        // Read from a fresh decoder; the encoder writes byte i for the char at index i of this
        // table.
        final char[] chars = new DosDecoder(this).encodes;
        return new CharsetEncoder(this, 1, 1) {
            @Override
            protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
                while (in.hasRemaining()) {
                    // Returns OVERFLOW before taking a char, so an unwritten char stays in the
                    // input for the next call.
                    if (!out.hasRemaining()) return CoderResult.OVERFLOW;
                    char c = in.get();
                    int b = '?';
                    // A linear search for each char; the first matching index wins, so a char
                    // listed twice maps to the lower byte.
                    for (int i = 0; i < chars.length; i++) {
                        if (chars[i] == c) {
                            b = i;
                            break;
                        }
                    }
                    out.put((byte) b);
                }
                return CoderResult.UNDERFLOW;
            }
        };
    }
}
