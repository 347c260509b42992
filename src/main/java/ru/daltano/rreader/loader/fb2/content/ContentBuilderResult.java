/*
 * Carries the outcome of an FB2 content scan: the top-level table-of-contents links, the position
 * where the main body ends (or -1 when no closing body tag was seen), and the collected notes.
 */
package ru.daltano.rreader.loader.fb2.content;

import java.util.List;

import ru.daltano.rreader.loader.data.Remark;
import ru.daltano.rreader.loader.data.TreeContentLink;

public class ContentBuilderResult {
    private List<TreeContentLink> links;
    private long endPosition;
    private List<Remark> remarks;

    public ContentBuilderResult(List<TreeContentLink> links, long endPosition, List<Remark> remarks) {
        this.links = links;
        this.endPosition = endPosition;
        this.remarks = remarks;
    }

    public List<TreeContentLink> getLinks() {
        return links;
    }

    public long getEndPosition() {
        return endPosition;
    }

    public List<Remark> getRemarks() {
        return remarks;
    }
}
