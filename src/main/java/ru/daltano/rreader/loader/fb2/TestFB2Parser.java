/*
 * Runs the FB2 loading steps on one file and prints the resulting Content. Charset detection and
 * the format check run on the file's head, then start finding and content building run over a
 * fresh stream.
 */
package ru.daltano.rreader.loader.fb2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import ru.daltano.rreader.loader.api.Content;
import ru.daltano.rreader.loader.api.IContentBuilder;
import ru.daltano.rreader.loader.api.IDetector;
import ru.daltano.rreader.loader.api.WordReader;
import ru.daltano.rreader.loader.util.CharsetUtil;

public class TestFB2Parser {

	public static final int BUFFER_SIZE = 8 * 1024;

	public static void main(String[] args) throws IOException {
		parse("c:/Box/tmp/2.fb2");
	}

	public static void parse(String filename) throws IOException {
		File file = new File(filename);
		// Only the first 10000 bytes are used for charset and format detection.
		byte[] buffer = read(file, 10000);
		String charsetName = CharsetUtil.getCharsetName(buffer);
		Charset charset = CharsetUtil.createCharset(charsetName);
		IDetector detector = new FB2FormatDetector();
		if (detector.isAccepted(charset, buffer)) {
			InputStream input = new FileInputStream(filename);
			try {
				// One reader serves both steps, so content building continues right after the
				// <body> tag the finder consumed.
				WordReader reader = new FB2WordReader(input, charset);
				long begin = new FB2StartFinder().find(reader);
				IContentBuilder contentBuilder = new FB2ContentBuilder();
				Content content = contentBuilder.getContent(reader, begin, file.length());
				System.out.println(content);
			} finally {
				input.close();
			}
		}
	}

	/**
	 * Reads at most length bytes by shrinking the last request. For a length of 10000 it asks for
	 * 8192, then 1808, then 0; the last read returns 0, and the size check ends the loop.
	 */
	public static byte[] read(File file, int length) throws IOException {
		InputStream input = null;
		try {
			input = new FileInputStream(file);
			int rb = 0, chunk = 0;
			byte[] buffer = new byte[BUFFER_SIZE];
			ByteArrayOutputStream bos = new ByteArrayOutputStream(length);
			chunk = (length < BUFFER_SIZE ? length : BUFFER_SIZE);
			while ((rb = input.read(buffer, 0, chunk)) != -1 && bos.size() < length) {
				bos.write(buffer, 0, rb);
				if (length - bos.size() < BUFFER_SIZE) {
					chunk = length - bos.size();
				} else {
					chunk = BUFFER_SIZE;
				}
			}
			return bos.toByteArray();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}
	}

}
