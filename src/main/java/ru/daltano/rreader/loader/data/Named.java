/*
 * A named entry that can say whether it is a root and whether it is selected.
 */
package ru.daltano.rreader.loader.data;

public interface Named {
    String getName();

    boolean isRoot();

    boolean isSelected();
}
