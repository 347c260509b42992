/*
 * Receives a finished contents list, the remarks, and the end position from a detector's
 * background fill.
 */
package ru.daltano.rreader.loader.detector;

import java.util.List;

import ru.daltano.rreader.loader.data.Remark;
import ru.daltano.rreader.loader.data.TreeContentLink;

public interface DetectorCallback {
    void contentFill(List<TreeContentLink> cnt, List<Remark> note, long end);
}
