/*
 * Recognises FB2 data and supplies the FB2 start finder and content builder for it. isAccepted
 * decodes the buffer with the given charset and lowercases it. It accepts only when the
 * fictionbook tag appears and the FictionBook 2.0 namespace string occurs at or after that tag, so
 * a namespace written before the tag does not count.
 */
package ru.daltano.rreader.loader.fb2;

import java.nio.charset.Charset;

import ru.daltano.rreader.loader.api.IContentBuilder;
import ru.daltano.rreader.loader.api.IDetector;
import ru.daltano.rreader.loader.api.IStartFinder;
import ru.daltano.rreader.loader.util.CharsetUtil;

public class FB2FormatDetector implements IDetector {

	private String fbTag = "<fictionbook";
	private String xmlns = "http://www.gribuser.ru/xml/fictionbook/2.0";

	/**
	 * Prints the detection result for two sample headers that differ in layout and declared
	 * encoding.
	 */
	public static void main(String[] args) {
		IDetector d = new FB2FormatDetector();
		String t1 = "<?xml version=\"1.0\" encoding=\"windows-1251\"?>\n<FictionBook\nxmlns:xlink=\"http://www.w3.org/1999/xlink\"\n xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\">\n<description>\n<title-info>\n<genre>det_irony</genre>\n<author>\n";
		String t2 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<FictionBook xmlns:l=\"http://www.w3.org/1999/xlink\" xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\"><description> <title-info>";
		System.out.println(d.isAccepted(Charset.forName("utf-8"), t1.getBytes(Charset.forName("utf-8"))));
		System.out.println(d.isAccepted(Charset.forName("utf-8"), t2.getBytes(Charset.forName("utf-8"))));
	}

	@Override
	public String getName() {
		return "ru.daltano.rreader.loader.detector.FB2Detector";
	}

	@Override
	public int getOrder() {
		return 1;
	}

	@Override
	public boolean isAccepted(Charset charset, byte[] buffer) {
		String input = CharsetUtil.string(buffer, charset).toLowerCase();
		int fbIdx = input.indexOf(fbTag);
		return fbIdx != -1 && input.indexOf(xmlns, fbIdx) != -1;
	}

	@Override
	public IStartFinder getStartFinder() {
		return new FB2StartFinder();
	}

	@Override
	public IContentBuilder getContentBuilder() {
		return new FB2ContentBuilder();
	}

}
