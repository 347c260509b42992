/*
 * Holds one reading-history entry as a plain bean, built either empty or from all six values at
 * once. No field is derived from another: positionPercent is kept exactly as given and is never
 * computed from position and length.
 */
package ru.daltano.rreader.data;

import java.util.Date;

/**
 * One book of the reading history: its title, path, position, length and read percent.
 */
public class HistoryLink {
	private String name;
	private String filename;
	private long position;
	private long length;
	private double positionPercent;
	private Date date;

	/**
	 * Leaves every field at its default (null, 0 or 0.0), so an entry can be created empty and
	 * then filled through the setters.
	 */
	public HistoryLink() {
	}

	/**
	 * Stores each value as given, with no checks; the Date reference itself is kept, so later
	 * changes to that Date object show here.
	 */
	public HistoryLink(String name, String filename, long position, long length, double positionPercent, Date date) {
		this.name = name;
		this.filename = filename;
		this.position = position;
		this.length = length;
		this.positionPercent = positionPercent;
		this.date = date;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public long getPosition() {
		return position;
	}

	public void setPosition(long position) {
		this.position = position;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public double getPositionPercent() {
		return positionPercent;
	}

	public void setPositionPercent(double positionPercent) {
		this.positionPercent = positionPercent;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
