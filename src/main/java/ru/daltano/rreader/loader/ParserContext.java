/*
 * Mutable state for building lines: the words of the line in progress, the last finished line, and
 * paragraph flags for the current and the previous line.
 */
package ru.daltano.rreader.loader;

import java.util.ArrayList;
import java.util.List;

import ru.daltano.rreader.loader.util.Word;

public class ParserContext {
  /**
   * Starts empty; setLine replaces the list rather than copying it.
   */
  private List<Word> line = new ArrayList<Word>();
  private Line previous;
  private boolean paragraph = false;
  private boolean paragraphPrevious = false;
  
  public ParserContext() {
  }

  public List<Word> getLine() {
    return this.line;
  }

  public Word getLastWord() {
    // Null when the current line has no words yet.
    return line.size() > 0?line.get(line.size()-1):null;
  }

  public Word getPreviousLastWord() {
    // Null when there is no previous line or when that line has no words.
    return previous != null && previous.getWords().size() > 0?previous.getWords().get(previous.getWords().size()-1):null;
  }
  
  public void setLine(List<Word> line) {
    this.line = line;
  }

  public boolean isParagraph() {
    return paragraph;
  }

  public void setParagraph(boolean paragraph) {
    this.paragraph = paragraph;
  }

  public boolean isParagraphPrevious() {
    return paragraphPrevious;
  }

  public void setParagraphPrevious(boolean paragraphPrevious) {
    this.paragraphPrevious = paragraphPrevious;
  }

  public Line getPrevious() {
    return previous;
  }

  public void setPrevious(Line previous) {
    this.previous = previous;
  }
}
