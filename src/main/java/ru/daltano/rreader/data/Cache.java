package ru.daltano.rreader.data;

import java.util.List;

import ru.daltano.rreader.loader.Line;

/**
 * Laid-out lines of a book for one screen width, with the format, offset and limits they were
 * made with. ReaderApp writes and reads it as JSON.
 */
public class Cache {
	private String format;
	private long offset;
	private int currentLine;
	private long bodyBegin;
	private long bodyEnd;
	private String charset;
	private List<Line> text;

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public int getCurrentLine() {
		return currentLine;
	}

	public void setCurrentLine(int currentLine) {
		this.currentLine = currentLine;
	}

	public long getBodyBegin() {
		return bodyBegin;
	}

	public void setBodyBegin(long bodyBegin) {
		this.bodyBegin = bodyBegin;
	}

	public long getBodyEnd() {
		return bodyEnd;
	}

	public void setBodyEnd(long bodyEnd) {
		this.bodyEnd = bodyEnd;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public List<Line> getText() {
		return text;
	}

	public void setText(List<Line> text) {
		this.text = text;
	}
}
