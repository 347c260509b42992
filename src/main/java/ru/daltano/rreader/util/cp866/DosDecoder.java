/*
 * A CharsetDecoder that turns each byte into exactly one char through a 256-entry lookup table.
 * Bytes below 128 map to the same code point. The upper half, filled entry by entry in the
 * constructor, holds Cyrillic letters, box-drawing characters and symbols. decodeLoop follows the
 * standard CharsetDecoder contract: it consumes input while output has room and reports overflow
 * or underflow so the framework can refill the buffers and call it again.
 */
package ru.daltano.rreader.util.cp866;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

public class DosDecoder extends CharsetDecoder {
    /**
     * Indexed by the unsigned byte value 0..255. Every entry is assigned, so any byte decodes to a
     * char and no malformed or unmappable result is ever reported.
     */
    char[] encodes = new char[256];

    protected DosDecoder(Charset cs) {
        // An average and maximum of 1 char per byte lets the framework size output buffers
        // exactly: n input bytes need n chars.
        super(cs, 1, 1);
        // The identity fill covers the ASCII range, so text in 7-bit ASCII decodes unchanged.
        for (char c = 0; c < 128; c++) {
            encodes[c] = c;
        }
        // From 0x80 up, each byte value is assigned its own character, one line per value, in
        // ascending order through 0xFF.
        encodes[0x80] = 'А';
        encodes[0x81] = 'Б';
        encodes[0x82] = 'В';
        encodes[0x83] = 'Г';
        encodes[0x84] = 'Д';
        encodes[0x85] = 'Е';
        encodes[0x86] = 'Ж';
        encodes[0x87] = 'З';
        encodes[0x88] = 'И';
        encodes[0x89] = 'Й';
        encodes[0x8A] = 'К';
        encodes[0x8B] = 'Л';
        encodes[0x8C] = 'М';
        encodes[0x8D] = 'Н';
        encodes[0x8E] = 'О';
        encodes[0x8F] = 'П';
        encodes[0x90] = 'Р';
        encodes[0x91] = 'С';
        encodes[0x92] = 'Т';
        encodes[0x93] = 'У';
        encodes[0x94] = 'Ф';
        encodes[0x95] = 'Х';
        encodes[0x96] = 'Ц';
        encodes[0x97] = 'Ч';
        encodes[0x98] = 'Ш';
        encodes[0x99] = 'Щ';
        encodes[0x9A] = 'Ъ';
        encodes[0x9B] = 'Ы';
        encodes[0x9C] = 'Ь';
        encodes[0x9D] = 'Э';
        encodes[0x9E] = 'Ю';
        encodes[0x9F] = 'Я';
        encodes[0xA0] = 'а';
        encodes[0xA1] = 'б';
        encodes[0xA2] = 'в';
        encodes[0xA3] = 'г';
        encodes[0xA4] = 'д';
        encodes[0xA5] = 'е';
        encodes[0xA6] = 'ж';
        encodes[0xA7] = 'з';
        encodes[0xA8] = 'и';
        encodes[0xA9] = 'й';
        encodes[0xAA] = 'к';
        encodes[0xAB] = 'л';
        encodes[0xAC] = 'м';
        encodes[0xAD] = 'н';
        encodes[0xAE] = 'о';
        encodes[0xAF] = 'п';
        encodes[0xB0] = '░';
        encodes[0xB1] = '▒';
        encodes[0xB2] = '▓';
        encodes[0xB3] = '│';
        encodes[0xB4] = '┤';
        encodes[0xB5] = '╡';
        encodes[0xB6] = '╢';
        encodes[0xB7] = '╖';
        encodes[0xB8] = '╕';
        encodes[0xB9] = '╣';
        encodes[0xBA] = '║';
        encodes[0xBB] = '╗';
        encodes[0xBC] = '╝';
        encodes[0xBD] = '╜';
        encodes[0xBE] = '╛';
        encodes[0xBF] = '┐';
        encodes[0xC0] = '└';
        encodes[0xC1] = '┴';
        encodes[0xC2] = '┬';
        encodes[0xC3] = '├';
        encodes[0xC4] = '─';
        encodes[0xC5] = '┼';
        encodes[0xC6] = '╞';
        encodes[0xC7] = '╟';
        encodes[0xC8] = '╚';
        encodes[0xC9] = '╔';
        encodes[0xCA] = '╩';
        encodes[0xCB] = '╦';
        encodes[0xCC] = '╠';
        encodes[0xCD] = '═';
        encodes[0xCE] = '╬';
        encodes[0xCF] = '╧';
        encodes[0xD0] = '╨';
        encodes[0xD1] = '╤';
        encodes[0xD2] = '╥';
        encodes[0xD3] = '╙';
        encodes[0xD4] = '╘';
        encodes[0xD5] = '╒';
        encodes[0xD6] = '╓';
        encodes[0xD7] = '╫';
        encodes[0xD8] = '╪';
        encodes[0xD9] = '┘';
        encodes[0xDA] = '┌';
        encodes[0xDB] = '█';
        encodes[0xDC] = '▄';
        encodes[0xDD] = '▌';
        encodes[0xDE] = '▐';
        encodes[0xDF] = '▀';
        encodes[0xE0] = 'р';
        encodes[0xE1] = 'с';
        encodes[0xE2] = 'т';
        encodes[0xE3] = 'у';
        encodes[0xE4] = 'ф';
        encodes[0xE5] = 'х';
        encodes[0xE6] = 'ц';
        encodes[0xE7] = 'ч';
        encodes[0xE8] = 'ш';
        encodes[0xE9] = 'щ';
        encodes[0xEA] = 'ъ';
        encodes[0xEB] = 'ы';
        encodes[0xEC] = 'ь';
        encodes[0xED] = 'э';
        encodes[0xEE] = 'ю';
        encodes[0xEF] = 'я';
        encodes[0xF0] = 'Ё';
        encodes[0xF1] = 'ё';
        encodes[0xF2] = 'Є';
        encodes[0xF3] = 'є';
        encodes[0xF4] = 'Ї';
        encodes[0xF5] = 'ї';
        encodes[0xF6] = 'Ў';
        encodes[0xF7] = 'ў';
        encodes[0xF8] = '°';
        encodes[0xF9] = '∙';
        encodes[0xFA] = '·';
        encodes[0xFB] = '√';
        encodes[0xFC] = '№';
        encodes[0xFD] = '¤';
        encodes[0xFE] = '■';
        encodes[0xFF] = ' ';
    }

    @Override
    protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
        try {
            int i = in.position();
            while (in.hasRemaining()) {
                // The check runs before any byte is taken, so a byte is never read from in without
                // a place in out. The unread bytes stay in the buffer for the next call after the
                // caller drains out.
                if (!out.hasRemaining()) return CoderResult.OVERFLOW;
                // The mask turns Java's signed byte into a 0..255 index: byte -128 becomes 128 and
                // reads encodes[0x80], and -1 becomes 255 and reads encodes[0xFF].
                int b = in.get() & 0xFF;
                out.put(encodes[b]);
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when every byte has been consumed, which tells the framework to supply more
        // input or finish.
        return CoderResult.UNDERFLOW;
    }
}
