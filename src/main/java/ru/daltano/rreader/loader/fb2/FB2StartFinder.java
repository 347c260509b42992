/*
 * Reads words until a tag equal to "<body>", ignoring case, and returns its absolute byte offset,
 * or -1 when the words run out; a body tag with attributes does not match.
 */
package ru.daltano.rreader.loader.fb2;

import java.io.IOException;

import ru.daltano.rreader.loader.api.IStartFinder;
import ru.daltano.rreader.loader.api.WordReader;
import ru.daltano.rreader.loader.util.Word;

public class FB2StartFinder implements IStartFinder {

	@Override
	public long find(WordReader reader) throws IOException {
		Word word;
		while ((word = reader.readWord()) != null) {
			if (word.isTag() && word.getWord().toLowerCase().equals("<body>")) {
				return reader.getOffset() + word.getPos();
			}
		}
		return -1;
	}
}
