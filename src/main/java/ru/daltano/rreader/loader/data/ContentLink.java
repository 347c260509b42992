/*
 * A flat contents entry that answers Named with its name and selection flag, and returns false
 * from isRoot on every call. The name and position come from the constructor, and both can be
 * replaced later.
 */
package ru.daltano.rreader.loader.data;

/**
 * A contents entry: its title and the position in the book it leads to.
 */
public class ContentLink implements Named {
    private String name;
    private long position;
    /**
     * Starts false, and only setSelected changes it.
     */
    private boolean selected;

    public ContentLink(String name, long position) {
        this.name = name;
        this.position = position;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean isRoot() {
        return false;
    }
}
