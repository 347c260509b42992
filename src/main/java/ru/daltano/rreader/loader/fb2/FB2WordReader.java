/*
 * Reads an input stream in 512-byte chunks, decodes each chunk with the given charset and hands
 * out its words one at a time. getOffset is the stream offset of the current chunk, so getOffset
 * plus a word's position is that word's absolute byte offset. The word that ends a chunk may be
 * cut off, so it is not returned; its bytes move to the front of the buffer and are read again as
 * part of the next chunk.
 */
package ru.daltano.rreader.loader.fb2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import ru.daltano.rreader.loader.api.WordReader;
import ru.daltano.rreader.loader.util.CharsetUtil;
import ru.daltano.rreader.loader.util.Word;
import ru.daltano.rreader.loader.util.WordUtil;

public class FB2WordReader implements WordReader {

	public static final int SIZE_BUFFER = 512;
	
	private Word[] words;
	private int currentWord = -1;
	private long offset = 0;
	private long nextOffset = 0;
	private byte[] buffer = new byte[SIZE_BUFFER];
	private InputStream is;
	private Charset charset;

	public FB2WordReader(InputStream is, Charset charset) {
		this.is = is;
		this.charset = charset;
	}

	@Override
	public long getOffset() {
		return offset;
	}

	private boolean nextPart(Word last) throws IOException {
		int limit = 6;
		boolean found = false;
		int begin = 0;
		if (last != null) {
			// A last word at position 500 gives begin 12: bytes 500 to 511 move to 0 to 11, the
			// read fills from 12 onward, and nextOffset steps back 12.
			begin = buffer.length - last.getPos();
			nextOffset -= begin;
		}
		if (begin != 0) {
			System.arraycopy(buffer, buffer.length - begin, buffer, 0, begin);
		}
		offset = nextOffset;
		int rb = is.read(buffer, begin, buffer.length - begin);
		if (rb != -1) {
			nextOffset = offset + rb + begin;

			// At most six bytes are skipped, fewer if the read was shorter.
			if (rb < limit) {
				limit = rb;
			}
			// skip leading UTF-8 continuation bytes
			int i = 0;
			for (; i < limit; i++) {
				if ((buffer[i] & 0x80) == 0)
					break;
				if ((buffer[i] & 0xC0) != 0x80)
					break;
			}
			String line = CharsetUtil.string(buffer, i, rb + begin - i, charset);

			words = WordUtil.splitWord(line, charset);
			// Positions count from the buffer start, past the skipped bytes.
			for (Word word : words) {
				word.setPos(word.getPos() + i);
			}
			if (words.length != 0) {
				currentWord = 0;
				found = true;
			}
		}
		return found;
	}

	@Override
	public Word readWord() throws IOException {
		Word word = null;
		if (currentWord != -1 || nextPart(null)) {
			try {
				word = words[currentWord++];
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (currentWord == words.length) {
				if (nextPart(word)) {
					word = words[currentWord++];
				} else {
					word = null;
				}
			}
		}
		return word;
	}

}
