/*
 * One display line: its words, its alignment, its position in the source, and whether it starts a
 * paragraph.
 */
package ru.daltano.rreader.loader;

import java.util.List;

import ru.daltano.rreader.loader.util.Word;

public class Line {
  /**
   * Alignment codes stored in align; the default value 0 is JUSTIFY.
   */
  public final static int JUSTIFY = 0;
  public final static int LEFT = 1;
  public final static int RIGHT = 2;
  public final static int CENTER = 3;
  private boolean paragraph = false;
  private int align = 0;
  /**
   * Position of the line in the source; TxtParser2 sets it to a byte offset plus the offset passed
   * to parse.
   */
  private int position = 0;
  /**
   * The list is public and is also reached through getWords and setWords; it is stored by
   * reference, not copied.
   */
  public List<Word> words;

  public Line() {
  }
  
  /**
   * Constructors that are not given align or paragraph leave them at JUSTIFY and false.
   */
  public Line(List<Word> words, int position) {
    this.words = words;
    this.position = position;
  }

  public Line(List<Word> words, int position, int align) {
    this.words = words;
    this.position = position;
    this.align = align;
  }
  
  public Line(List<Word> words, int position, int align, boolean paragraph) {
    this.words = words;
    this.position = position;
    this.align = align;
    this.paragraph = paragraph;
  }
  
  public boolean isParagraph() {
    return paragraph;
  }

  public void setParagraph(boolean paragraph) {
    this.paragraph = paragraph;
  }
  
  public int getPosition() {
    return position;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  public int getAlign() {
    return align;
  }
  
  public void setAlign(int align) {
    this.align = align;
  }
  
  public List<Word> getWords() {
    return words;
  }

  public void setWords(List<Word> words) {
    this.words = words;
  }
}
