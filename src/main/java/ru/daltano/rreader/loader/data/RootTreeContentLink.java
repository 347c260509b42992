/*
 * The top node of a contents tree: it keeps the given name, reports itself as a root and is never
 * selected.
 */
package ru.daltano.rreader.loader.data;

public class RootTreeContentLink extends TreeContentLink {
    public RootTreeContentLink(String name) {
        setName(name);
    }

    @Override
    public boolean isSelected() {
        return false;
    }

    @Override
    public boolean isRoot() {
        return true;
    }
}
