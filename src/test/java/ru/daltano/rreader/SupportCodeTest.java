/*
 * Tests support code that needs no activity: the dependency container, a Base64 input stream, the
 * DOS code page charset, the plain contents reader and the bean JSON mapper. Each test builds its
 * input in place and checks the decoded or built result.
 */
package ru.daltano.rreader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import ru.daltano.rreader.container.Container;
import ru.daltano.rreader.content.PlainContentReader;
import ru.daltano.rreader.loader.data.TreeContentLink;
import ru.daltano.rreader.util.Base64InputStream;
import ru.daltano.rreader.util.cp866.DosCharset;
import ru.daltano.rreader.util.json.BeanJSONReaderWriter;
import ru.daltano.rreader.util.json.JSONReaderWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

public class SupportCodeTest {

	public interface Shelf {
	}

	/**
	 * Registered as not a singleton, Books is reached by resolving its interface Shelf.
	 */
	public static class Books implements Shelf {
		public Books() {
		}
	}

	public static class Library {
		/**
		 * Library's constructor takes a Catalog, so resolving a Library makes the container supply
		 * the registered Catalog.
		 */
		public final Catalog catalog;

		public Library(Catalog catalog) {
			this.catalog = catalog;
		}
	}

	public static class Catalog {
		public Catalog() {
		}
	}

	@Test
	public void containerResolvesSingletonsOnDemandAndNonSingletonsByInterface() {
		Container container = new Container(null);
		container.register(Library.class);
		container.register(Catalog.class);
		container.register(Books.class, false, null);
		// Library is resolved before build(), yet the same instance comes back after it, and its
		// Catalog is the one the container hands out.
		Library library = container.resolve(Library.class);
		container.build();
		assertSame(library, container.resolve(Library.class));
		assertSame(library.catalog, container.resolve(Catalog.class));
		Shelf shelf = container.resolve(Shelf.class);
		// Books was registered with false, so each resolve of Shelf gives a new instance.
		assertNotSame(shelf, container.resolve(Shelf.class));
	}

	@Test
	public void base64SkipsLineBreaksAndWaitsForShortReads() throws Exception {
		byte[] encoded = "0JbQuNC70Lgt\r\n0LHRi9C70Lg=\n".getBytes("ascii");
		// The source hands out at most 3 bytes per read, and the input carries \r\n and \n breaks,
		// so the decoder must gather its groups across several reads and skip the breaks.
		ByteArrayInputStream dribble = new ByteArrayInputStream(encoded) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 3));
			}
		};
		byte[] decoded = new byte[64];
		int length = 0;
		Base64InputStream in = new Base64InputStream(dribble);
		// Each read may return fewer bytes than asked, so the loop accumulates until -1.
		for (int rb; (rb = in.read(decoded, length, decoded.length - length)) != -1;) length += rb;
		assertEquals("Жили-были", new String(decoded, 0, length, "utf-8"));
	}

	@Test
	public void cp866DecodesIntoSmallBuffers() throws Exception {
		// 23 characters repeated 100 times make 2300, which a 7-char buffer takes in many reads,
		// most of them ending mid-word.
		String text = "Жили-были дед да баба. ".repeat(100);
		Reader reader = new InputStreamReader(new ByteArrayInputStream(text.getBytes("cp866")), new DosCharset());
		StringBuilder read = new StringBuilder();
		char[] buffer = new char[7];
		for (int rb; (rb = reader.read(buffer)) != -1;) read.append(buffer, 0, rb);
		assertEquals(text, read.toString());
	}

	@Test
	public void plainContentsKeepChildrenUnderTheirSection() throws Exception {
		// After the header, each entry is a line of two numbers and then its name; the assertions
		// show the first number as the depth, so Сцена at 2 falls under Глава 2 and both parts sit
		// at the top.
		String contents = "2#\n0 10\nЧасть 1\n1 20\nГлава 1\n1 30\nГлава 2\n2 35\nСцена\n1 40\nГлава 3\n0 50\nЧасть 2\n";
		List<TreeContentLink> top = new PlainContentReader().read(new BufferedReader(new StringReader(contents)));
		assertEquals(2, top.size());
		assertEquals(3, top.get(0).getLinks().size());
		assertEquals(1, top.get(0).getLinks().get(1).getLinks().size());
		assertEquals("Часть 2", top.get(1).getName());
	}

	public static class Tags {
		private List<String> names = new ArrayList<String>();

		public List<String> getNames() {
			return names;
		}

		public void setNames(List<String> names) {
			this.names = names;
		}
	}

	@Test
	public void jsonKeepsListsOfPlainValues() throws Exception {
		// The wrapper maps the bean through its getter and setter: the names list becomes the JSON
		// array "names" and comes back as an equal list.
		JSONReaderWriter<Tags> rw = BeanJSONReaderWriter.getWrapper(Tags.class);
		Tags tags = new Tags();
		tags.setNames(Arrays.asList("сказки", "былины"));
		JSONObject json = rw.toJson(tags);
		assertEquals("сказки", json.getJSONArray("names").get(0));
		assertEquals(tags.getNames(), rw.fromJson(json).getNames());
	}
}
