package ru.daltano.rreader.loader.util;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.daltano.rreader.loader.counter.ByteCounter;
import ru.daltano.rreader.loader.detector.Tag;

/**
 * Turns markup or plain text into Word objects whose pos is a byte offset into the source, so each
 * word can be traced back to its bytes in the given charset.
 */
public class WordUtil
{
    /**
     * Used both as the plain-text paragraph break and as the text of the paragraph marker Word.
     */
    public static final char TEXT_PARAGRAPH_CHAR = '\n'; 

    /**
     * Keys are whole sequences including '&' and ';', matched case-sensitively. Any sequence not
     * listed stays in the text unchanged. Wide spaces become plain spaces and both dashes become
     * '-'.
     */
    static Map<String,Character> escapes = new HashMap<String,Character>();

    static {
        escapes.put("&#160;", ' ');
        escapes.put("&#8194;", ' ');
        escapes.put("&#8195;", ' ');
        escapes.put("&#8211;", '-');
        escapes.put("&#8212;", '-');
        // The soft hyphen is kept as U+00AD rather than dropped.
        escapes.put("&#173;", '\u00AD');
        escapes.put("&#60;", '<');
        escapes.put("&lt;",  '<');
        escapes.put("&#62;", '>');
        escapes.put("&gt;",  '>');
        escapes.put("&#38;", '&');
        escapes.put("&amp;", '&');
        escapes.put("&#39;", '\'');
        escapes.put("&apos;", '\'');
        escapes.put("&#34;", '"');
        escapes.put("&quot;", '"');
    }

    /**
     * Replaces known escape sequences with their characters.
     * 
     * @param src source string
     * @param positions array of byte index. Length must be same as <code>src</code>
     *  length.
     * @param charset charset of <code>src</code>
     * @return decoded string
     */
    public static String decode(String src, int[] positions, Charset charset) 
    {
        StringBuilder b = new StringBuilder();
        StringBuffer escape = new StringBuffer();
        // pos is the byte offset of the current source char, and i is the next slot in positions.
        // Output never gets longer than src, so a positions array of src length always suffices.
        // Slots past the output keep their old values.
        int pos = 0;
        int i = 0;
        ByteCounter counter = ByteCounter.newCounter(charset);
        for(char c: src.toCharArray()){
            // Once an '&' opens an escape, every following char is collected until ';' or
            // whitespace.
            if(((c == '&') && (escape.length() == 0)) || (escape.length() > 0)){
                escape.append(c);
                // A decoded char and each char of an unknown sequence all take the offset of the
                // closing ';' or whitespace. Example with one byte per char: "a&lt;b" gives "a<b"
                // with positions 0, 4, 5.
                if(c == ';' || Character.isWhitespace(c)) {
                    Character unesc = escapes.get(escape.toString());
                    if(unesc == null) {
                        b.append(escape);
                        for(int j = 0; j<escape.length(); j++) {
                            positions[i++] = pos;
                        }
                    } else {
                        b.append(unesc);
                        positions[i++] = pos;
                    }
                    escape = new StringBuffer();
                }
                // Chars inside an escape always count as one byte each, whatever the charset.
                pos++;
            } else {
                b.append(c);
                positions[i++] = pos;
                // Outside escapes the charset's counter decides the width, so a multibyte char
                // advances pos by more than one.
                pos += counter.byteCount(c);
            }
        }
        // An escape still open at the end is kept as plain text.
        for (int j = 0; j < escape.length(); j++) {
            positions[i++] = pos - escape.length() + j;
        }
        return b.append(escape).toString();
    }

    /**
     * Compute array of byte index. Length must be same as <code>src</code> length.
     * Byte index is index in bytes of charset, not in chars.
     * 
     * @param src
     * @param charset
     * @return
     */
    public static int[] positions(String src, Charset charset) 
    {
        // Entry k is the byte offset where char k starts.
        int[] positions = new int[src.length()];
        int pos = 0;
        int i = 0;
        ByteCounter counter = ByteCounter.newCounter(charset);
        for(char c: src.toCharArray()){
            positions[i++] = pos;
            pos += counter.byteCount(c);
        }
        return positions;
    }


    public static Word[] splitWord(String str, Charset charset)
    {
        return splitWord(str, charset, false);
    }

    /**
     * positions is sized to the raw string. decode fills only the first entries, one per decoded
     * char, and the splitters index them by decoded position.
     */
    public static Word[] splitWord(String str, Charset charset, boolean isPlain)
    {
        int[] positions = new int[str.length()];
        String unEscaped = decode(str, positions, charset);

        return isPlain ? splitWordPlain(unEscaped, positions)
                : splitWordXml(unEscaped, positions);
    }

    private static void replace(char[] str, char src, char replacement)
    {
        for(int i = 0; i<str.length; i++)
            if(str[i]==src)
                str[i] = replacement;
    }

    /**
     * Split plain text into words using control characters to set
     * the format: title, paragraph.
     *  
     * '\n'   - paragraph
     * 0x14   - title begin
     * 0x15   - title end
     * 
     * @param text
     * @param positions
     * @return
     */
    public static Word[] splitWordPlain(String text, int[] positions)
    {
        Word[] res;
        if(text == null || text.length() == 0){
            res = new Word[0]; 
        } else {
            char[] str = text.toCharArray();
            // Text with '\r' but no '\n' treats each '\r' as a paragraph break. Otherwise '\r'
            // becomes a space, so "\r\n" yields a space followed by a break. Only the char copy is
            // changed; the contains checks read the untouched text.
            if(text.contains("\r") && !text.contains(Character.toString(TEXT_PARAGRAPH_CHAR)))
                replace(str, '\r', TEXT_PARAGRAPH_CHAR);
            else 
                replace(str,  '\r', ' ');

            List<Word> list = new ArrayList<Word>();
            // o is the start of the pending word in str. The 0x14 and 0x15 markers themselves
            // never enter a word.
            int o = 0;
            boolean paragraphPrevious = false;
            boolean title = false;
            for (int i = 0; i < str.length; i++) {

                char ch = str[i];

                if (ch == TEXT_PARAGRAPH_CHAR) {
                    if (o < i) {
                        Word w = new Word();
                        w.setPos(positions[o]);
                        w.setWord(new String(str, o, i - o));
                        // убирает объекты с пустым символьным содержимым
                        if (w.getWord().length() != 0) {
                            list.add(w);
                        }
                    }
                    Word w = new Word();
                    w.setPos(positions[i]);
                    w.setWord(Character.toString(TEXT_PARAGRAPH_CHAR));
                    list.add(w);
                    o = i + 1;
                    paragraphPrevious = true;
                    continue;
                }
                // 0x14 starts a title, and o moves past the marker so it is not part of the first
                // title word.
                if (!title && ch == 0x14) {
                    title = true;
                    o = i + 1;
                    // не ставим continue - условие ниже должно отработать тоже
                }
                // The text since the last space inside the title becomes one TXT_TITLE_END word.
                // Earlier title words, split at spaces, got TXT_TITLE_START.
                if (title && ch == 0x15) {
                    title = false;
                    Word w = new Word();
                    w.setPos(positions[o]);
                    w.setWord(new String(str, o, i - o));
                    w.addType(Word.TXT_TITLE_END);
                    list.add(w);
                    o = i + 1;
                }
                if (ch == ' ') {
                    // Runs of spaces make no empty words.
                    if (o != i) {
                        Word w = new Word();
                        w.setPos(positions[o]);
                        w.setWord(new String(str, o, i - o));
                        // для выделения отступа до первой строки параграфа
                        if (paragraphPrevious)
                            w.addType(Word.TXT_PARAGRAPH_BEGIN);
                        if (title)
                            w.addType(Word.TXT_TITLE_START);
                        list.add(w);
                        // Cleared only by a space-ended word; a title-end word leaves it set.
                        paragraphPrevious = false;
                    }
                    o = i + 1;
                }
            }
            // Leftover text after the last separator is trimmed, and dropped if nothing remains.
            if (o != str.length) {
                Word w = new Word();
                w.setPos(positions[o]);
                w.setWord(new String(str, o, str.length - o).trim());
                // убирает объекты с пустым символьным содержимым
                if (w.getWord().length() != 0) {
                    list.add(w);
                }
            }
            res = new Word[list.size()];
            list.toArray(res);
        }
        return res;
    }

    /**
     * 
     * @param str String to split into words and tags.
     * @param positions array of byte index. Length must be same as <code>str</code>
     *  length.
     * @return
     */
    public static Word[] splitWordXml(String str, int[] positions)
    {
        Word[] res;
        if(str == null || str.length() == 0){
            res = new Word[0]; 
        } else {
            List<Word> list = new ArrayList<Word>();
            int o = 0;
            int tagStart = 0;

            // Whitespace splits words only outside tags, so a tag with attributes is kept whole
            // from '<' through '>'.
            boolean inTag = false;
            for (int i = 0; i < str.length(); i++) {
                char ch = str.charAt(i);
                if (!inTag && ch == '<') {
                    inTag = true;
                    tagStart = i;
                    // Text touching the '<' ends as a word here. o stays put until '>' moves it
                    // past the tag.
                    if (o != i) {
                        Word w = new Word();
                        w.setPos(positions[o]);
                        w.setWord(str.substring(o, i).trim());
                        list.add(w);
                    }
                }
                // A '>' closes a tag only when one is open; outside a tag it is ordinary text.
                if (inTag && ch == '>') {
                    Word w = new Word();
                    w.setPos(positions[tagStart]);
                    w.setWord(str.substring(tagStart, i + 1).trim());
                    list.add(w);
                    o = i + 1;
                    inTag = false;
                    // не ставим continue - условие ниже должно отработать тоже
                }
                // '\r' and '\n' split like spaces here, unlike the plain splitter, which keeps
                // '\n' as a paragraph marker.
                if (!inTag && (ch == ' ' || ch == '\r' || ch == '\n')) {
                    if (o != i) {
                        Word w = new Word();
                        w.setPos(positions[o]);
                        w.setWord(str.substring(o, i).trim());
                        list.add(w);
                    }
                    o = i + 1;
                }
            }
            // A tag still open at the end is the last word by itself; the text before it is out.
            if (inTag) o = tagStart;
            if (o != str.length()) {
                Word w = new Word();
                w.setPos(positions[o]);
                w.setWord(str.substring(o, str.length()).trim());
                // убирает объекты с пустым символьным содержимым
                if (w.getWord().length() != 0) {
                    list.add(w);
                }
            }
            res = new Word[list.size()];
            list.toArray(res);
        }
        return res;
    }

    /**
     * Returns the name of the first tag at or after begin, ended by a space or '>', without the
     * '<'. Returns null if no name is completed before the end of str. charBegin and charEnd are
     * char indexes; begin and end are the matching byte offsets taken from positions.
     */
    public static Tag findAnyTag(String str, int begin, int[] positions)
    {
        char[] charr = str.toCharArray();
        Tag tag = new Tag();
        for(int i=begin; i<charr.length; i++) {
            char ch = charr[i];
            // A later '<' before the name ends replaces the start, so "<<a>" yields "a".
            if(ch == '<') {
                tag.charBegin = i; 
                tag.begin = positions[i];
            }
            // A space or '>' counts only after a '<' has moved begin away from -1.
            if((tag.begin != -1) && (ch == ' ' || ch == '>')) {
                tag.tag = str.substring(tag.charBegin+1, i);
                tag.charEnd = i; 
                tag.end = positions[i];
                return tag;
            }
        }
        return null;
    }

    /**
     * Instance method, unlike the overload above. Byte offsets come from CharsetUtil.bytePos with
     * a charset name instead of a positions array; the scanning rules are the same.
     */
    public Tag findAnyTag(String str, int begin, String charset)
    {
        char[] charr = str.toCharArray();
        Tag tag = new Tag();
        for(int i=begin; i<charr.length; i++) {
            char ch = charr[i];
            if(ch == '<') {
                tag.charBegin = i; 
                tag.begin = CharsetUtil.bytePos(str, i+1, charset);
            }
            if((tag.begin != -1) && (ch == ' ' || ch == '>')) {
                tag.tag = str.substring(tag.charBegin+1, i);
                tag.charEnd = i; 
                tag.end = CharsetUtil.bytePos(str, i, charset);
                return tag;
            }
        }
        return null;
    }
}
