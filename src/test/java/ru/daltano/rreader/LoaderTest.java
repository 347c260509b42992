/*
 * Tests of the text and FB2 parsers and of the FB2 content builders. The parsers report through a
 * ParserCallback, so Collector gathers the lines and completion keys they report, and parse()
 * waits until a new completion arrives. MEASURE gives every character a width of 10, which makes
 * line breaking depend only on character counts. The content builders are checked for section
 * titles and byte offsets across short reads, and for notes when one builder is used twice.
 */
package ru.daltano.rreader;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.daltano.rreader.loader.Line;
import ru.daltano.rreader.loader.IParser;
import ru.daltano.rreader.loader.ParserCallback;
import ru.daltano.rreader.loader.TxtParser2;
import ru.daltano.rreader.loader.data.TreeContentLink;
import ru.daltano.rreader.loader.fb2.content.FB2ContentBuilder;
import ru.daltano.rreader.loader.fb2.content.FB2ContentBuilder2;
import ru.daltano.rreader.loader.fb2.FB2Parser2;
import ru.daltano.rreader.loader.text.TextParser;
import ru.daltano.rreader.loader.util.StringMeasure;
import ru.daltano.rreader.util.ALogger;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LoaderTest {

	/**
	 * What a parser hands back.
	 */
	private static class Collector implements ParserCallback {
		/**
		 * Lines and completion keys in the order they arrive. The adds are synchronized because
		 * the tests wait for them by polling, which implies another thread may deliver them.
		 */
		final List<Line> lines = new ArrayList<Line>();
		final List<Integer> completed = new ArrayList<Integer>();

		public synchronized void parseNewLine(Line line) {
			lines.add(line);
		}

		public synchronized void parseComplete(int key) {
			completed.add(key);
		}
	}

	/**
	 * Ten units per character whatever the glyph, so "Раз." measures 40.
	 */
	private static final StringMeasure MEASURE = new StringMeasure() {
		public int width(String string) {
			return string.length() * 10;
		}
	};

	/**
	 * Parses text and waits until the parser reports completion, and a little longer.
	 */
	private static void parse(IParser parser, Collector back, byte[] text) throws Exception {
		// The current count is kept so that a second parse on the same Collector waits for its own
		// completion rather than the earlier one.
		int done = back.completed.size();
		// The last argument, 7, is the key that comes back through parseComplete, as
		// emptyBufferCompletesOnce checks.
		parser.parse(text, 0, false, "utf-8", MEASURE, 1000, 7);
		// Polls up to 100 times at 20 ms, about two seconds in all. The extra 100 ms that follows
		// gives a second, unwanted completion time to show up in the count.
		for (int i = 0; i < 100 && back.completed.size() == done; i++) Thread.sleep(20);
		Thread.sleep(100);
	}

	@Test
	public void txtParser2KeepsOneCharAfterLastCrLf() throws Exception {
		Collector back = new Collector();
		// Text ends with one character after the last CRLF, and that "Я" must still appear as the
		// last word of the last line.
		parse(new TxtParser2(back, new ALogger()), back, "Раз.\r\nДва.\r\nЯ".getBytes("utf-8"));
		Line last = back.lines.get(back.lines.size() - 1);
		assertEquals("Я", last.getWords().get(last.getWords().size() - 1).getWord());
	}

	@Test
	public void contentBuildersKeepSectionsAcrossPassesAndBooks() throws Exception {
		StringBuilder book = new StringBuilder("<body>\n");
		// 150 sections, each with a ten-fold title, so the book is many kilobytes and titles fall
		// across the 1000-byte reads.
		for (int i = 0; i < 150; i++) {
			book.append("<section><title><p>Глава ").append(i).append(" длинное название".repeat(10)).append("</p></title><p>")
					.append("Текст главы. ".repeat(10)).append("</p></section>\n");
		}
		byte[] bytes = book.append("</body>\n<body name=\"notes\"><section id=\"n1\"><title><p>1</p></title><p>Сноска</p></section></body>\n")
				.toString().getBytes("utf-8");
		// A stream that hands out at most 1000 bytes a read, as a network stream may.
		ByteArrayInputStream dribble = new ByteArrayInputStream(bytes) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 1000));
			}
		};
		// Each link's position must be the byte offset of its "<title>" tag in the UTF-8 bytes,
		// which is checked by decoding the 7 bytes found there.
		List<TreeContentLink> links = new FB2ContentBuilder().build(dribble, StandardCharsets.UTF_8, 0).getLinks();
		assertEquals(150, links.size());
		for (int i = 0; i < 150; i++) {
			assertEquals("Глава " + i + " длинное название".repeat(10), links.get(i).getName());
			assertEquals("<title>", new String(bytes, (int) links.get(i).getPosition(), 7, "utf-8"));
		}

		// The same builder runs over the book twice. The second run must report only the one note
		// from the notes body, not notes carried over from the first run.
		FB2ContentBuilder2 builder = new FB2ContentBuilder2();
		builder.build(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8, 0);
		assertEquals(1, builder.build(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8, 0).getRemarks().size());
	}

	@Test
	public void emptyBufferCompletesOnce() throws Exception {
		Collector back = new Collector();
		parse(new TextParser(back, new ALogger()), back, new byte[0]);
		parse(new FB2Parser2(back, new ALogger()), back, new byte[0]);
		// Each parser calls parseComplete once, with key 7, even for an empty buffer.
		assertEquals(List.of(7, 7), back.completed);
	}
}
