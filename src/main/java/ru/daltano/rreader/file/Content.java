/*
 * Holds a book's table of contents as ContentIO stores it in JSON. It carries the link list, a
 * bottom value that becomes the app's bottom limit, and a format version.
 */
package ru.daltano.rreader.file;

import java.util.List;

import ru.daltano.rreader.loader.data.TreeContentLink;

public class Content {

	/**Версия файла оглавления.*/
	private int version;

	private List<TreeContentLink> links;

	private long bottom;

	public Content() {}

	/**
	 * Leaves version at 0, so writers must call setVersion afterwards.
	 */
	public Content(List<TreeContentLink> links, long bottom) {
		this.links = links;
		this.bottom = bottom;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public List<TreeContentLink> getLinks() {
		return this.links;
	}

	public void setLinks(List<TreeContentLink> links) {
		this.links = links;
	}

	public long getBottom() {
		return bottom;
	}

	public void setBottom(long bottom) {
		this.bottom = bottom;
	}

}
