package ru.daltano.rreader.loader;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import ru.daltano.rreader.loader.util.CharsetUtil;
import ru.daltano.rreader.loader.util.Hyphenator;
import ru.daltano.rreader.loader.util.StringMeasure;
import ru.daltano.rreader.util.ThreadUtil;

public class TxtParser2 implements IParser  {
  class Word
  {
    int pos;
    int bytePos;
    String word;
  }
  
  int offset=0;
  int key;
  ParserCallback callback;
  int sWidth = 0;
  StringBuffer sb;
  
  StringMeasure txtpaint;
  String pnct = ".?!*:;\r\n";
  int _dw = 0;
  int line = 0;
  private boolean perenos = false;
  private Hyphenator hyphenator = new Hyphenator();
  private int dw = 0;
  private Logger log;
  private Thread thread;
  private Charset charset;
  
  public TxtParser2(ParserCallback back, Logger log)
  {
    this.callback = back;
    this.log = log;
  }
  
  /**
   * stop ends any earlier worker before the fields are set and the new daemon thread starts.
   * offset is added to every Line position.
   */
  @Override
  public void parse(byte[] bos, int offset, boolean per, String codepage, StringMeasure paint, int width, int k) {
    stop();
    this.charset = CharsetUtil.createCharset(codepage);
    this.key = k;
    this.txtpaint = paint;
    this.sWidth = width;
    this.offset = offset;
    this.perenos = per;
   
    line = 0;
   
    sb = new StringBuffer(new String(bos, charset));
    
    thread = new Thread(this);
    thread.setDaemon(true);
    thread.start();
  }
  
  private List<String> splitSlog(String word) {
    List<String> list;
    if(perenos && word.length() >= 7) {
      list = hyphenator.hyphenateWord(word);
    } else {
      list = new ArrayList<>();
      list.add(word);
    }
    return list;
  }

  public int getWidthAbz() {
    return dw;
  }
  
  public void setWidthAbz(int dw) {
    this.dw = dw;
  }
  
  private Word[] splitWord(String str)
  {
    if(str == null || str.length() == 0)
      return new Word[0];
    List<Word> list = new ArrayList<Word>();
    int o = 0;
    for(int i = 1; i < str.length(); i++)
      if(str.charAt(i) == ' ')
      {
        Word w = new Word();
        w.bytePos = bytePos(str, o, charset);
        w.pos = o;
        w.word = str.substring(o, i);
        if(w.word.trim().length() != 0)
          list.add(w);
        o = i + 1;
      }
    if(o != str.length())
    {
      Word w = new Word();
      w.bytePos = bytePos(str, o, charset);
      w.pos = o;
      w.word = str.substring(o, str.length());
      if(w.word.trim().length() != 0)
        list.add(w);
    }
    Word ww[] = new Word[list.size()];
    list.toArray(ww);
    return ww;
  }
  
  /**
   * For the DOS charset, the character index is used directly as the byte offset; other charsets
   * go through CharsetUtil.bytePos.
   */
  private int bytePos(String str, int o, Charset charset) {
    int bytePos;
    if(CharsetUtil.CHARSET_DOS.equalsIgnoreCase(charset.name())) {
      // Workardound for cp866
      bytePos = o;
    } else {
      bytePos = CharsetUtil.bytePos(str, o, charset.name());
    }
    return bytePos;
  }
  
  public void run() {
    try {
      if(sb!=null&&sb.length()!=0) {
        dw = getWidthString(abz);
        int chi = 0;// ожидание первой строки
        int wplus = getWidthString("-");    
        int cn = sb.indexOf("\n");
        int cr = sb.indexOf("\r");
        if((cn!=1 & cr==0) | (cn==0 & cr!=1)) {
          cn = sb.indexOf("\n",cn+1);
          cr = sb.indexOf("\r",cr+1);
        }
        String sn = ""; String sr = "";
        if(cn>=0)
          sn="\n";
        if(cr>=0)
          sr="\r";
        
        String ps;  
        if(cn>cr) {
          ps = sr+sn;
        } else {
          ps = sn+sr;
        }
        if(ps.length()==0)
          ps="\n";
            
        boolean firstFind = true;
        while(chi<sb.length()) {
          if(Thread.interrupted()) throw new InterruptedException();
          
          int ll = ps.length();
          int curPos = chi;
          int j = chi;
          // поиск разделителя абзаца; в конце текста берется остаток
          while(true) {
            // The separator is searched for only while a whole one fits before the end; once j
            // reaches sb.length()-ll, the remaining text becomes the last paragraph.
            if(j<sb.length()-ll) {
              if(!sb.substring(j, j+ll).equals(ps)) {
                j++;
                continue;
              }
              if(j>0) {
                String s = sb.substring(j-1, j);
                if((pnct.indexOf(s)==-1)) {
                  // перед текущей позицией нет одного из символов (.?!*:;), возможно это не конец абзаца
                  String _s = ""; String _s2 = ""; String _s3 = "";
                  // The look-ahead needs two characters after the break; near the end, all three
                  // strings stay empty, _s2 equals _s3, and the break is kept.
                  if(j+ll<sb.length()-1) {
                    _s = sb.substring(j+ll, j+ll+2);
                    _s2 = sb.substring(j+ll, j+ll+1);
                    _s3 = _s2.toUpperCase();
                  }
                  if(!_s.equals(ps) && !(_s2.equals(_s3))) {
                    // так как следующая строка начинается с маленькой буквы, то это вероятно не конец строки 
                    sb.setCharAt(j, ' ');
                    sb.setCharAt((j+ll)-1, ' ');
                    j++;
                    continue;
                  }
                }
              }
            }
            if(firstFind && j != 0)
            {
              firstFind = false;
              break;
            }
            String str;
            
            // Example: length 10, ll 2, j 8 gives sb[chi,10), or sb[chi,8) if sb ends with ps. A
            // rest shorter than ps is taken whole.
            if(sb.toString().endsWith(ps) || j+ll < sb.length())
              str = sb.substring(chi, j);
            else
              str = sb.substring(chi);
            
            if(str.length() > 0) {
              StringBuffer _sb;
            
              // A paragraph that starts with a space or tab is indented: its first output line
              // starts with abz, and its width budget includes dw.
              if(str.startsWith(" ") || str.startsWith("\t")) {
                _sb = new StringBuffer(abz);
                _dw = dw;
              } else {
                _sb = new StringBuffer("");
                _dw = 0;
              }
              if(!isBnd(str.toString())) {
                incLine(str.toString(), curPos, (str.length()+chi));
              } else {
                // строка не помещается поэтому ее надо уже разбить
                Word[] words = splitWord(str);
                // Each word is appended to _sb with a trailing space. When that overflows, the
                // text before the word is emitted, and the word, or its tail after hyphenation,
                // starts the next line.
                for(Word word:words) {
                  StringBuffer oldw = new StringBuffer(_sb);
                  _sb.append(word.word).append(" ");
                  int oldpos = word.pos;
                  if(isBnd(_sb.toString())) {
                    List<String> spword = splitSlog(word.word);
                    // вывод старой строки
                    _sb = new StringBuffer(oldw);
                    // Syllables are appended one at a time. Whenever the text plus a hyphen would
                    // reach sWidth, oldw becomes the text before that syllable (with "-" added
                    // unless it is the first syllable), and _sb restarts with that syllable.
                    // Example with sWidth 100, _dw 0, hyphen width 3, text 90 wide and three
                    // syllables each 10 wide: the first syllable already overflows, so oldw is the
                    // 90-wide text and _sb ends as all three syllables.
                    for(int _sbi = 0; _sbi<spword.size(); _sbi++) {
                      StringBuffer oldsl = new StringBuffer(_sb);
                      _sb.append(spword.get(_sbi));
                      if(isBndP(_sb.toString(),wplus)) { //  "-"
                        if(_sbi > 0) {
                          oldw = new StringBuffer(oldsl).append("-");
                        } else {
                          oldw = new StringBuffer(oldsl);
                        }
                        // остаток строки начнем с новой части слова
                        _sb = new StringBuffer(spword.get(_sbi));
                      }
                    }
                    // Trimming removes any indent, so a line that began with spaces gets exactly
                    // abz put back in front.
                    if(oldw.toString().startsWith(" ")) {
                      incLine(abz+oldw.toString().trim(), curPos, (oldw.toString().trim().length()+chi));
                    } else {
                      incLine(oldw.toString().trim(), curPos, (oldw.toString().trim().length()+chi));
                    }
                    // The next line's position starts at the overflowing word: chi plus the word's
                    // index in the paragraph.
                    curPos = chi + oldpos;
                    _sb = _sb.append(" ");
                  }
                }
                if(_sb.toString().trim().length()>0) {
                  incLine(_sb.toString().trim(), curPos, j);
                }
              }
            }
            else
            {
              // An empty paragraph, such as two separators in a row, still produces one line.
              incLine(" ", curPos, chi, Line.JUSTIFY);
            }
            chi= (j+ps.length());
            break;
          }
        }
      }
      
      // Thread.interrupted clears the flag as it tests it. A stop that is caught as
      // InterruptedException leaves run without calling parseComplete.
      if(!Thread.interrupted()) {
        callback.parseComplete(key);
      }
    } catch(InterruptedException e) {
    }
  }
  
  @Override
  public void stop() {
    ThreadUtil.stop(thread);
  }
  
  private int incLine(String str, int curPos, int i) throws InterruptedException {
    return incLine(str, curPos, i, Line.JUSTIFY);
  }
  
  /**
   * Every call from run passes JUSTIFY.
   */
  private int incLine(String str, int curPos, int i, int align) throws InterruptedException {
    if(Thread.interrupted()) throw new InterruptedException();
    
    // bytePos converts the character index curPos into a byte offset within sb for this parse's
    // charset; merged breaks were overwritten in place, so curPos still indexes the same decoded
    // text.
    int byteStart = bytePos(sb.toString(), curPos, charset);
    List<ru.daltano.rreader.loader.util.Word> words = new ArrayList<>();
    // An indented line gets a leading abz Word. split(" ") also keeps the empty tokens between the
    // indent's spaces, so "    foo" adds four empty Words before "foo".
    if(str.startsWith(abz)) {
      words.add(new ru.daltano.rreader.loader.util.Word(0, abz, 0));
    }
    // The blank line passed as " " splits into no tokens, so its Line has an empty word list.
    for(String s:str.split(" ")) {
      words.add(new ru.daltano.rreader.loader.util.Word(0, s.trim(), 0));
    }
    callback.parseNewLine(new Line(words, byteStart+offset, align)); // добавление новой строки в список	
    line++;
    return i;
  }
  
  /**
   * Reaching sWidth exactly counts as overflow: text 96 wide with _dw 4 against sWidth 100 gives
   * 100 >= 100, which is true.
   */
  private boolean isBnd(String sb)
  {
    return getWidthString(sb)+_dw >= sWidth;
  }

  private boolean isBndP(String sb, int w)
  {
    return getWidthString(sb)+w+_dw >= sWidth;
  }
  
  private int getWidthString(String str)
  {
    return txtpaint.width(str);
  }
}
