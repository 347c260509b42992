/*
 * Holds one file entry: path, label text, icon id, file type, and size and readed as strings. Only
 * the text can change after construction.
 */
package ru.daltano.rreader.data;

public class FileTextImage {
	private int icon;

	private String text;

	private int fileType;

	private String path;

	private String size;

	private String readed;

	public FileTextImage(String path, String text, int icon, int ftype, String size, String readed) {
		this.text = text;
		this.icon = icon;
		this.fileType = ftype;
		this.path = path;
		this.size = size;
		this.readed = readed;
	}

	public String getPath() {
		return path;
	}

	public String getSize() {
		return size;
	}

	public String getReaded() {
		return readed;
	}

	public int getFileType() {
		return fileType;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getIcon() {
		return icon;
	}

	/**
	 * Returns the label text, so anything that shows the entry through toString displays that
	 * label.
	 */
	public String toString() {
		return text;
	}
}
