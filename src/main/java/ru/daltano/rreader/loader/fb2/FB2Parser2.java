/*
 * Lays out decoded FB2 text into width-limited lines on a daemon thread, passes each Line to the
 * callback, then calls parseComplete with the given key. parse stores the charset, measure, width
 * and hyphenation flag and starts run, which splits the whole text into words and walks them once.
 * Tag words update two sets of open tags, one for the current line and one for the paragraph.
 * Closing block tags, stanza tags and empty-line tags end the current line. Text words are
 * measured and appended until the width would overflow; the line is then emitted, and the word may
 * be split by syllables.
 */
package ru.daltano.rreader.loader.fb2;

import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.daltano.rreader.loader.IParser;
import ru.daltano.rreader.loader.Line;
import ru.daltano.rreader.loader.Logger;
import ru.daltano.rreader.loader.ParserCallback;
import ru.daltano.rreader.loader.util.CharsetUtil;
import ru.daltano.rreader.loader.util.Hyphenator;
import ru.daltano.rreader.loader.util.StringMeasure;
import ru.daltano.rreader.loader.util.Word;
import ru.daltano.rreader.loader.util.WordUtil;
import ru.daltano.rreader.util.ThreadUtil;

public class FB2Parser2 implements IParser {

	int key;
	private Charset charset;
	CharsetEncoder charsetEncoder;
	StringMeasure txtpaint;
	int widthLimit = 0;
	ParserCallback callback;
	/**
	 * When true, a word that overflows the line may be split at syllable boundaries.
	 */
	private boolean perenos = false;
	private Thread thread;
	private Hyphenator ppr = new Hyphenator();
	private WordUtil wordUtil = new WordUtil();
	/**
	 * Decoded text of the block given to parse; the worker thread reads it in run.
	 */
	StringBuffer sb;

	// tags
	private String LINK = "a".intern();
	private String LINK_CLOSE = "/a".intern();
	private String PARAGRAPH = "p".intern();
	private String TITLE = "title".intern();
	private String SUB_TITLE = "subtitle".intern();
	private String SECTION = "section".intern();
	private String EPIGRAPH = "epigraph".intern();
	private String TEXT_AUTHOR = "text-author".intern();
	private String EMPTY_LINE = "empty-line".intern();
	private String STANZA = "stanza".intern();
	private String STANZA_LINE = "v".intern(); // стих

	/**
	 * Closing any of these tags ends the current line.
	 */
	private Set<String> breakLine = new HashSet<String>();

	Logger log;

	public FB2Parser2(ParserCallback back, Logger log) {
		this.callback = back;
		this.log = log;

		breakLine.add(PARAGRAPH);
		breakLine.add(TITLE);
		breakLine.add(SUB_TITLE);
		breakLine.add(SECTION);
		breakLine.add(TEXT_AUTHOR);
		breakLine.add(EPIGRAPH);
		breakLine.add(STANZA);
		breakLine.add(STANZA_LINE);
	}

	int offset = 0;

	/**
	 * Interrupts any previous run and waits for it to end before the fields change. k is handed
	 * back unchanged to parseComplete.
	 */
	@Override
	public void parse(byte[] bos, int offset, boolean per, String codepage, StringMeasure paint, int width, int k) {
		stop();
		charset = CharsetUtil.createCharset(codepage);
		charsetEncoder = charset.newEncoder();
		key = k;
		txtpaint = paint;
		widthLimit = width;
		this.offset = offset;
		this.perenos = per;
		sb = new StringBuffer(CharsetUtil.string(bos, charset));
		thread = new Thread(this);
		// As a daemon thread, an unfinished layout does not keep the JVM alive.
		thread.setDaemon(true);
		log.i("fb2parser thread start");
		thread.start();
	}

	private List<String> splitSlog(String word) {
		return ppr.hyphenateWord(word);
	}

	@Override
	public void run() {
		long t = System.currentTimeMillis();
		try {
			// Empty input reports completion at once without emitting any lines.
			if (sb == null || sb.length() == 0) {
				exit();
				return;
			}
			// пробел
			int space = getWidthString(" ");
			// отступ
			int widthAbz = space * "    ".length();
			// перенос
			int widthTire = getWidthString("-");

			Word link = null;
			// link holds the open <a> word; text words inside it copy its type and parameter.
			Word[] words = WordUtil.splitWord(sb.toString(), charset);

			// предполагаемая или набранная строка
			List<Word> line = new ArrayList<Word>();
			// текущая длинна линии
			int widthLine = 0;
			// теги на текущей строке
			Set<String> current = new HashSet<String>();
			// теги на всём текущем параграфе (с многострочниками)
			Set<String> context = new HashSet<String>();
			// позиция начала линии слова в байтах
			int position = -1;
			// парсер (href="...")
			Pattern aPattern = Pattern.compile("(\\w+)=\"#*(.+?)\"");
			for (Word word : words) {
				// A line's position is the byte position of its first word, which can be an
				// opening tag.
				if (position == -1) {
					position = word.getPos();
				}
				if (word.isTag()) {
					String tag = tag(word);
					if (word.getWord().startsWith("</")) {
						if (breakLine.contains(tag)) {
							// The line is flushed before the tag leaves current, so align still
							// sees the tag; a line ending at </title> is centred.
							addLine(position, line, align(current, true), context);
							position = -1;
							widthLine = 0;
							line.clear();
						} else {
							if (LINK.equalsIgnoreCase(tag)) {
								link = null;
							}
						}
						current.remove(tag);
					} else {
						if (LINK.equals(tag)) {
							// For <a l:href="#n1" type="note"> the pattern yields href=n1 and
							// type=note, giving parameter n1 and type LINK_NOTE.
							Matcher m = aPattern.matcher(word.getWord());
							while (m.find()) {
								String p = m.group(1);
								String v = m.group(2);
								if (p.equalsIgnoreCase("href")) {
									word.setParameter(v);
								}
								if (p.equalsIgnoreCase("type")) {
									if (v.equalsIgnoreCase("note"))
										word.setType(Word.LINK_NOTE);
									else if (v.equalsIgnoreCase("image"))
										word.setType(Word.LINK_IMAGE);
								}
							}
							link = word;
						}
						// An opening paragraph or verse line adds only indent width; no word is
						// placed for it.
						if (PARAGRAPH.equals(tag) || STANZA_LINE.equals(tag)) {
							widthLine += widthAbz;
						}
						if (STANZA.equals(tag)) {
							addLine(position, line, align(current, true), context);
							line.clear();
							widthLine = 0;
							position = -1;
						}
						// When nothing has been gathered yet, addLine emits an empty Line.
						if (EMPTY_LINE.equals(tag)) {
							addLine(position, line, align(current, true), context);
							line.clear();
							widthLine = 0;
							position = -1;
						}
						// context loses only the paragraph tag, and only in addLine, so the first
						// line emitted after <p> opens is marked as a paragraph start.
						current.add(tag);
						context.add(tag);
					}
				} else {
					word.setWidth(getWidthString(word.getWord()));
					if (link != null) {
						word.setType(link.getType());
						word.setParameter(link.getParameter());
					}
					// Overflow counts one space: with a limit of 300, 250 already used, a space of
					// 5 and a word width of 50, 305 > 300 moves or splits the word.
					if (word.getWidth() + widthLine + space > widthLimit) {
						// Hyphenation is tried only for words longer than six characters that
						// contain no hyphen.
						if (perenos && word.getWord().length() > 6 && !word.getWord().contains("-")) {
							List<String> slogs = splitSlog(word.getWord());
							StringBuilder sub = new StringBuilder(word.getWord().length());
							int cw = 0;
							for (String slog : slogs) {
								int ww = getWidthString(slog);
								// Syllables are added until the next one plus a hyphen would
								// overflow. The head then ends this line with "-", and the tail
								// starts the next. When no syllable fits, the whole word starts the
								// next line.
								if ((widthLine + cw + ww) + widthTire + space > widthLimit) {
									if (sub.length() == 0) {
										addLine(position, line, align(current, false), context);
										position = word.getPos();
										widthLine = word.getWidth();
										line.clear();
										line.add(word);
										break;
									}
									// The tail's position is the head's position plus the head's
									// encoded byte length; three Cyrillic letters in UTF-8 add 6.
									Word nw = new Word();
									nw.setWord(word.getWord().substring(sub.length()));
									nw.setWidth(getWidthString(nw.getWord()));
									word.setWord(sub.toString() + "-");
									word.setWidth(cw + widthTire);
									nw.setPos(word.getPos()
											+ charsetEncoder.encode(CharBuffer.wrap(sub.toString().toCharArray())).limit());
									line.add(word);
									addLine(position, line, align(current, false), context);
									position = nw.getPos();
									widthLine = nw.getWidth();
									line.clear();
									line.add(nw);
									break;
								}
								sub.append(slog);
								cw += ww;
							}
						} else {
							// The filled line is emitted justified, and the word starts the next
							// line.
							addLine(position, line, align(current, false), context);
							position = word.getPos();
							widthLine = word.getWidth();
							line.clear();
							line.add(word);
						}
					} else {
						line.add(word);
						widthLine += word.getWidth() + space;
					}
				}

			}
			// A leftover line is emitted with block-end alignment.
			if (line.size() > 0) {
				addLine(position, line, align(current, true), context);
			}
			exit();
		} catch (InterruptedException e) {
		} catch (Exception e) {
			// Any other failure is logged and skips exit, so parseComplete is not called.
			log.e("RusReader", e);
		} finally {
			log.i("parse time: " + (System.currentTimeMillis() - t));
		}
	}

	/**
	 * Returns RIGHT inside an epigraph and CENTER for a title or subtitle outside a stanza.
	 * Otherwise it returns LEFT for a line that ends a block and JUSTIFY for a line broken by width.
	 */
	private int align(Set<String> current, boolean close) {
		if (current.contains(EPIGRAPH)) {
			return Line.RIGHT;
		}
		if (current.contains(TITLE) || current.contains(SUB_TITLE)) {
			if (current.contains(STANZA)) {
				return close ? Line.LEFT : Line.JUSTIFY;
			}
			return Line.CENTER;
		}
		return close ? Line.LEFT : Line.JUSTIFY;
	}

	/**
	 * Returns the first run of letters and hyphens, lowercased and ended by the next other
	 * character: "</section>" gives "section" and "<a l:href=...>" gives "a". A word with no
	 * character after the run gives "".
	 */
	private String tag(Word word) {
		int b = -1;
		int e = -1;
		int i = 0;
		for (char c : word.getWord().toCharArray()) {
			if (Character.isLetter(c) || c == '-') {
				if (b == -1) {
					b = i;
					e = i;
				} else {
					e = i;
				}
			} else {
				if (b != -1 && e != -1) {
					if (e + 1 != word.getWord().length()) {
						e++;
					}
					return word.getWord().substring(b, e).toLowerCase();
				}
			}
			i++;
		}
		return "";
	}

	/**
	 * Checking the interrupt here lets stop end a long layout between lines; the flag is cleared,
	 * and the exception leaves run without completion.
	 */
	private void addLine(int position, List<Word> line, int align, Set<String> context) throws InterruptedException {
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		// The words are copied because the caller clears and reuses its list after each call.
		if (line.size() > 0)
			callback.parseNewLine(new Line(new ArrayList<Word>(line), position, align, context.contains(PARAGRAPH)));
		else
			callback.parseNewLine(new Line(Collections.<Word> emptyList(), position, Line.JUSTIFY, context.contains(PARAGRAPH)));
		context.remove(PARAGRAPH);
	}

	private void exit() {
		// Completion is reported only when the thread has not been interrupted.
		if (!Thread.interrupted()) {
			log.i("fb2parser callback");
			callback.parseComplete(key);
		}
	}

	@Override
	public void stop() {
		ThreadUtil.stop(thread);
	}

	private int getWidthString(String text) {
		return txtpaint.width(text);
	}

}
