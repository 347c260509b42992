/*
 * A contents entry with a name, a position and a list of child entries, forming a tree.
 */
package ru.daltano.rreader.loader.data;

import java.util.ArrayList;
import java.util.List;

public class TreeContentLink extends ContentLink {
    /**
     * Public and replaceable through setLinks. Callers may share the list they pass in.
     */
    public List<TreeContentLink> links = new ArrayList<>();

    /**
     * An entry with an empty name at position 0, as used by the root node.
     */
    public TreeContentLink() {
        super("", 0);
    }

    public TreeContentLink(String name, long pos) {
        super(name, pos);
    }

    public void setLinks(List<TreeContentLink> links) {
        this.links = links;
    }

    public void add(TreeContentLink link) {
        links.add(link);
    }

    public List<TreeContentLink> getLinks() {
        return links;
    }

    public int getLinksSize() {
        return links.size();
    }

    /**
     * Prints entries such as "Часть первая - 190", the form seen in Content's string.
     */
    @Override
    public String toString() {
        return getName() + " - " + getPosition();
    }
}
