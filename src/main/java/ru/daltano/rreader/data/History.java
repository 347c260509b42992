package ru.daltano.rreader.data;

import java.util.List;

/**
 * The reading history as it is kept in links.json.
 */
public class History {
	private List<HistoryLink> links;

	public List<HistoryLink> getLinks() {
		return links;
	}

	public void setLinks(List<HistoryLink> links) {
		this.links = links;
	}
}
