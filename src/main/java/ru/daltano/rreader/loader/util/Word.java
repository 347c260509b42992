/*
 * Holds one token: its text, position, optional parameter, a width that stays -1 until set, and a
 * type made of bit flags. addType ORs flags together and isType tests for any overlap, so
 * isType(WORD) is always false because WORD is 0.
 */
package ru.daltano.rreader.loader.util;

public class Word {
	
	public final static int WORD = 0;
	public final static int LINK_NOTE = 0x01;
	public final static int LINK_IMAGE = 0x02;
	public final static int TXT_PARAGRAPH_BEGIN = 0x100;
	public final static int TXT_TITLE_START = 0x400;
	public final static int TXT_TITLE_END = 0x800;
	/**
	 * One shared instance with empty text, position 0 and width 0.
	 */
	public static Word EMPTY = new Word(0, "", 0);
	
	private String word;
	private String parameter;
	private int width = -1;
	private int type = WORD;
	private int pos;
	
	public Word() {
	}
	
	public Word(int pos, String word, int width) {
		this.pos = pos;
		this.word = word;
		this.width = width;
	}
	
	public String getParameter() {
		return parameter;
	}
	
	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public String getWord() {
		return word;
	}
	
	public void setWord(String word) {
		this.word = word;
	}
	
	public int getWidth() {
		return width;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
	
	public boolean isTag() {
		// Either end is enough, so both "<b" and "x>" count as tags.
		return word.startsWith("<") || word.endsWith(">");
	}

	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public void addType(int type) {
		this.type |= type;
	}
	
	public boolean isType(int type) {
		return (this.type & type) != 0;
	}
	
	@Override
	public String toString() {
		return word;
	}
	
	public char endChar() {
		// An empty word gives '\0' here and in beginChar.
		return word.length() > 0 ? word.charAt(word.length()-1) : '\0'; 
	}

	public char beginChar() {
		return word.length() > 0 ? word.charAt(0) : '\0'; 
	}
	
}
