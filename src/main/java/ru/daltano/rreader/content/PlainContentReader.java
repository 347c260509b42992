package ru.daltano.rreader.content;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.daltano.rreader.loader.data.TreeContentLink;

public class PlainContentReader {

	/** The level of the link that _read last returned. */
	private int returnedLevel;

	/**
	 * Returns null unless the first line contains '#' and the part before it is "2".
	 */
	public List<TreeContentLink> read(BufferedReader reader) throws IOException {
		List<TreeContentLink> list = null;
		String spos = reader.readLine();
		if (spos.contains("#")) {
			String[] split = spos.split("#");
			if (split[0].equals("2")) {
				TreeContentLink current = new TreeContentLink(null, 0L);
				_read(current, -1, reader);
				list = current.getLinks();
			}
		}
		
		return list;
	}

	/**
	 * Reads two-line records, "level position" then title. With parentLevel -1, level 0 is a
	 * sibling and level 1 a child; any other level is returned to the caller, which places it
	 * by that level. Malformed records are skipped, and end of input returns null.
	 */
	private TreeContentLink _read(TreeContentLink parent, int parentLevel, BufferedReader reader) throws IOException {
		List<TreeContentLink> last = new ArrayList<TreeContentLink>();
		while (true) {
			String first = reader.readLine();
			if (first == null) {
				return null;
			}
			String second = reader.readLine();
			if (second == null) {
				return null;
			}
			try {
				String[] tmp = first.split(" ");
				int level = Integer.parseInt(tmp[0]);
				long pos = Long.parseLong(tmp[1]);
				TreeContentLink link = new TreeContentLink(second, pos);
				if (parentLevel + 1 == level) {
					parent.getLinks().add(link);
					last = link.getLinks();
				} else if(parentLevel + 2 == level) {
					last.add(link);
					TreeContentLink result = _read(link, level, reader);
					while (result != null && returnedLevel == level) {
						last.add(result);
						result = _read(result, level, reader);
					}
					if (result != null && returnedLevel < parentLevel + 1) {
						return result;
					}
					if(result != null) {
						parent.getLinks().add(result);
						last = result.getLinks();
					}
				} else {
					returnedLevel = level;
					return link;
				}
			} catch (Exception e) {
			}

		}
	}

}
