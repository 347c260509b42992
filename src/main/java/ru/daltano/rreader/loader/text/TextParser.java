/*
 * Lays decoded text out into lines that fit a pixel width and streams them to a ParserCallback
 * from a daemon thread. parse stores the charset, measurer, width, hyphenation flag and decoded
 * text in fields, then starts a thread that runs run on this object. run splits the text into
 * words, collects them in a ParserContext, and flushes a line through addLine whenever a word
 * overflows, a paragraph starts or a blank line is met; align picks the alignment from the title
 * marker set. Interrupting the thread makes addLine throw, and parseComplete is sent only after a
 * run that was not interrupted.
 */
package ru.daltano.rreader.loader.text;

import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.daltano.rreader.loader.IParser;
import ru.daltano.rreader.loader.Line;
import ru.daltano.rreader.loader.Logger;
import ru.daltano.rreader.loader.ParserCallback;
import ru.daltano.rreader.loader.ParserContext;
import ru.daltano.rreader.loader.util.CharsetUtil;
import ru.daltano.rreader.loader.util.Hyphenator;
import ru.daltano.rreader.loader.util.StringMeasure;
import ru.daltano.rreader.loader.util.Word;
import ru.daltano.rreader.loader.util.WordUtil;
import ru.daltano.rreader.util.ThreadUtil;

/**
 * Парсер для конвертации массива байт в линии
 */
public class TextParser implements IParser {
    // // FILE PARAMS
    // Кодировка читающихся байтов
    private Charset charset;
    /**
     * Used only to measure a hyphenated head in encoded bytes, so the tail word gets a byte
     * position.
     */
    CharsetEncoder charsetEncoder;
    // Источник строки
    int key;
    // Текст символов
    StringBuffer sb;

    // // RENDER PARAMS
    // Измеритель длинны строки в пикселях
    StringMeasure txtpaint;
    // Позиция с которой начинается парсинг
    int offset = 0;
    // Лимит ширины строки
    int widthLimit = 0;
    // Нужно ли разбивать по слогам
    private boolean perenos = false;
    // Блок обработки слогов
    private Hyphenator ppr = new Hyphenator();
    private String PARAGRAPH_END = "pend";
    /**
     * Marker kept in the run's style set while title words are laid out; align centres lines while
     * it is present.
     */
    private String TITLE = "t";

    // // STAFF
    // Callback для передачи линий
    ParserCallback callback;
    // Увидимлирование процесса
    Logger log;
    // Парсер запущен в отдельном потоке
    private Thread thread;

    public TextParser(ParserCallback back, Logger log) {
        callback = back;
        this.log = log;
    }

    /**
     * Stops any earlier run, decodes the whole buffer, and starts a daemon thread that passes
     * lines to the callback.
     */
    @Override
    public void parse(byte[] bos, int offset, boolean per, String codepage, StringMeasure paint, int width, int k) {
        // Interrupting the earlier thread makes its next addLine throw; it is waited for, so it
        // stops before the fields change and emits no lines for the new buffer.
        stop();
        this.charset = CharsetUtil.createCharset(codepage);
        this.charsetEncoder = charset.newEncoder();
        this.key = k;
        this.txtpaint = paint;
        this.widthLimit = width;

        this.offset = offset;
        this.perenos = per;
        // The whole buffer is decoded up front; run reads its words from this copy.
        this.sb = new StringBuffer(CharsetUtil.string(bos, charset));
        this.thread = new Thread(this);
        // As a daemon, the parser thread does not keep the JVM alive.
        thread.setDaemon(true);
        log.i("fb2parser thread start");
        thread.start();
    }

    // Знаки конца предложения, после которых следует отступ абзаца
    private String points =  ".?!;:";
    
    /**
     * Разбиение слова на слоги для переноса
     */
    private List<String> splitSlog(String word) {
        return ppr.hyphenateWord(word);
    }

    @Override
    public void run() {
        long t = System.currentTimeMillis();
        try {
            // With no text there are no lines, and completion is reported straight away.
            if (sb == null || sb.length() == 0) {
                exit();
                return;
            }
            int space = getWidthString(" ");
            // The paragraph indent is the width of four spaces, e.g. 20 px when a space is 5 px.
            int widthAbz = space * "    ".length();
            int widthTire = getWidthString("-");
            Word[] words = WordUtil.splitWord(sb.toString(), charset, true);

            ParserContext context = new ParserContext();
            int widthLine = 0;
            // -1 means the current line has no start yet; the next word supplies it.
            int position = -1;
            Set<String> current = new HashSet<String>();
            Word prev = Word.EMPTY;
            // A capitalised first word is marked as a paragraph start, so the opening line can be
            // indented.
            if (words.length > 0 && Character.isUpperCase(words[0].beginChar())) {
                words[0].setType(Word.TXT_PARAGRAPH_BEGIN);
            }
            for (Word word : words) {
                if (position == -1) {
                    position = word.getPos();
                }
                if (word.getWord().equals("\n")) {
                    boolean l = false;
                    Word previousLineLastWord = context.getPreviousLastWord();
                    // конец заголовка
                    if (previousLineLastWord != null && previousLineLastWord.isType(Word.TXT_TITLE_END)) {
                        l = true;
                    }
                    if (l) {
                        context.setParagraphPrevious(true);
                    }
                    // prev is updated for newline words too, so a second newline in a row flushes
                    // the line, and further ones flush empty lines, keeping blank lines. For
                    // "end.", newline, newline, the second newline emits the line ending in
                    // "end.".
                    if (prev.endChar() == '\n') {
                        addLine(context, position, align(current, true));
                        position = -1;
                        widthLine = 0;
                    }
                } else {

                    word.setWidth(getWidthString(word.getWord()));
                    // начало заголовка
                    if (word.isType(Word.TXT_TITLE_START)) {
                        current.add(TITLE);
                    }
                    // отступ
                    if (word.isType(Word.TXT_PARAGRAPH_BEGIN)) {
                        char fin;

                        // fin is the last character of the previous emitted line, or 0 when no
                        // line has been emitted yet.
                        Word lpw = context.getPreviousLastWord();
                        if (lpw != null) {
                            fin = lpw.getWord().charAt(lpw.getWord().length() - 1);
                        } else {
                            fin = (char) 0;
                        }

                        char ech = prev.endChar();

                        // An uppercase word after a line break closes the current line and opens a
                        // new paragraph line, indented, with this word.
                        if (Character.isUpperCase(word.getWord().charAt(0)) && ech == '\n') {
                            context.setParagraph(true);
                            addLine(context, position, align(current, true));
                            position = word.getPos();
                            widthLine = widthAbz + word.getWidth();
                            context.getLine().add(word);
                            // The continue skips the title-end check at the bottom of the loop, so
                            // that check is repeated here.
                            if (prev.isType(Word.TXT_TITLE_END)) {
                                current.remove(TITLE);
                            }
                            prev = word;
                            continue;
                        }

                        // Отступ
                        if (points.indexOf(fin) != -1 || ech == 0) {
                            context.setParagraphPrevious(true);
                            widthLine += widthAbz;
                        }
                    }

                    // The trailing space is counted: with a 300 px limit, 250 px used, a 45 px
                    // word and 5 px spaces, the sum is exactly 300, which still fits.
                    if (word.getWidth() + widthLine + space > widthLimit) {
                        // Если нужно переносить
                        if (perenos && word.getWord().length() > 6 && word.getWord().indexOf("-") == -1) {
                            List<String> slogs = splitSlog(word.getWord());
                            int ww;
                            StringBuilder sub = new StringBuilder(word.getWord().length());
                            int cw = 0;

                            for (String slog : slogs) {
                                ww = getWidthString(slog);
                                // Syllables accumulate until the next one, plus a dash and a
                                // space, would overflow. The prefix plus "-" ends this line and
                                // the rest starts the next. When no syllable fits, the whole word
                                // starts the next line.
                                if ((widthLine + cw + ww + widthTire + space) > widthLimit) {
                                    if (sub.length() == 0) {
                                        addLine(context, position, align(current, false));
                                        position = word.getPos();
                                        widthLine = word.getWidth();
                                        context.getLine().add(word);
                                        break;
                                    }
                                    // For syllables "abc", "def", "gh" where only "abc" fits, this
                                    // line ends with "abc-" and the tail "defgh" starts the next
                                    // one; the tail's position is the word's plus the head's
                                    // length in encoded bytes.
                                    Word w = new Word();
                                    w.setWord(word.getWord().substring(sub.length()));
                                    w.setWidth(getWidthString(w.getWord()));

                                    word.setWord(sub.toString() + "-");
                                    // The head's width is the sum of its syllable widths plus the
                                    // dash, not a fresh measurement.
                                    word.setWidth(cw + widthTire);
                                    w.setPos(word.getPos()
                                            + charsetEncoder.encode(CharBuffer.wrap(sub.toString().toCharArray())).limit());

                                    context.getLine().add(word);
                                    addLine(context, position, align(current, false));
                                    position = w.getPos();
                                    widthLine = w.getWidth();
                                    context.getLine().add(w);
                                    break;
                                }
                                sub.append(slog);
                                cw += ww;
                            }

                        } else {
                            // The line broken by width is justified, and this word starts the next
                            // one.
                            addLine(context, position, align(current, false));
                            position = word.getPos();
                            widthLine = word.getWidth();
                            context.getLine().add(word);
                        }
                    } else {
                        // Добавляем слово к текущей линии
                        context.getLine().add(word);
                        widthLine += word.getWidth() + space;
                    }

                }
                // Testing prev rather than word keeps TITLE while the word after the title end is
                // placed, so a flush it causes still centres the title's last line.
                if (prev.isType(Word.TXT_TITLE_END)) {
                    current.remove(TITLE);
                }
                prev = word;
            }
            // Leftover words form a final paragraph-closing line.
            if (context.getLine().size() > 0) {
                addLine(context, position, align(current, true));
            }
            exit();
        } catch (InterruptedException e) {
            // парсинг прерван
        } catch (Exception e) {
            // Other failures are logged, and parseComplete is not sent.
            log.e("RusReader", e);

        } finally {
            log.i("parse time: " + (System.currentTimeMillis() - t));
        }
        System.out.println("finish");

    }

    /**
     * Alignments: CENTER for a title, LEFT for a line closing a paragraph, JUSTIFY for a line
     * broken by width.
     */
    private int align(Set<String> current, boolean close) {
        if (current.contains(TITLE)) {
            return Line.CENTER;
        }
        return close ? Line.LEFT : Line.JUSTIFY;
    }

    /**
     * Throws as soon as the thread is interrupted, which is how a running parse is abandoned;
     * Thread.interrupted also clears the flag.
     */
    private void addLine(ParserContext context, int position, int align) throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        Line line;
        if (context.getLine().size() > 0) {
            // The words are copied because the context list is cleared after emitting; an empty
            // line is always left-aligned.
            line = new Line(new ArrayList<Word>(context.getLine()), position, align);
        } else {
            line = new Line(Collections.<Word>emptyList(), position, Line.LEFT);
        }
        // The paragraph flag lags one line: setParagraph(true) before emitting a line marks the
        // line after it, the one that begins the new paragraph.
        line.setParagraph(context.isParagraphPrevious());
        callback.parseNewLine(line);
        context.setParagraphPrevious(context.isParagraph());
        context.setParagraph(false);
        context.setPrevious(line);
        context.getLine().clear();
    }

    private void exit() {
        // Completion with key is reported only when the thread was not interrupted.
        if (!Thread.interrupted()) {
            log.i("fb2parser callback");
            callback.parseComplete(key);
        }
    }

    @Override
    public void stop() {
        ThreadUtil.stop(thread);
    }

    private int getWidthString(String str) {
        return txtpaint.width(str);
    }

}
