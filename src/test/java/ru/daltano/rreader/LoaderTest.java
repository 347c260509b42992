package ru.daltano.rreader;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.daltano.rreader.loader.Line;
import ru.daltano.rreader.loader.IParser;
import ru.daltano.rreader.loader.ParserCallback;
import ru.daltano.rreader.loader.TxtParser2;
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
		final List<Line> lines = new ArrayList<Line>();
		final List<Integer> completed = new ArrayList<Integer>();

		public synchronized void parseNewLine(Line line) {
			lines.add(line);
		}

		public synchronized void parseComplete(int key) {
			completed.add(key);
		}
	}

	private static final StringMeasure MEASURE = new StringMeasure() {
		public int width(String string) {
			return string.length() * 10;
		}
	};

	/**
	 * Parses text and waits until the parser reports completion, and a little longer.
	 */
	private static void parse(IParser parser, Collector back, byte[] text) throws Exception {
		int done = back.completed.size();
		parser.parse(text, 0, false, "utf-8", MEASURE, 1000, 7);
		for (int i = 0; i < 100 && back.completed.size() == done; i++) Thread.sleep(20);
		Thread.sleep(100);
	}

	@Test
	public void txtParser2KeepsOneCharAfterLastCrLf() throws Exception {
		Collector back = new Collector();
		parse(new TxtParser2(back, new ALogger()), back, "Раз.\r\nДва.\r\nЯ".getBytes("utf-8"));
		Line last = back.lines.get(back.lines.size() - 1);
		assertEquals("Я", last.getWords().get(last.getWords().size() - 1).getWord());
	}

	@Test
	public void emptyBufferCompletesOnce() throws Exception {
		Collector back = new Collector();
		parse(new TextParser(back, new ALogger()), back, new byte[0]);
		parse(new FB2Parser2(back, new ALogger()), back, new byte[0]);
		assertEquals(List.of(7, 7), back.completed);
	}
}
