/*
 * A value object for one slice of a book: the byte positions that bound it, with the contents
 * links and remarks that go with it. Its toString gives a compact form for logs.
 */
package ru.daltano.rreader.loader.api;

import java.util.ArrayList;
import java.util.List;

import ru.daltano.rreader.loader.data.Remark;
import ru.daltano.rreader.loader.data.TreeContentLink;

public class Content {
    /**
     * Position where the slice begins; bottomPosition is where it ends.
     */
    private long topPosition;
    private List<TreeContentLink> links;
    private List<Remark> remarks;
    private long bottomPosition;

    public long getTopPosition() {
        return topPosition;
    }

    public void setTopPosition(long topPosition) {
        this.topPosition = topPosition;
    }

    public List<TreeContentLink> getLinks() {
        return links;
    }

    public void setLinks(List<TreeContentLink> links) {
        this.links = links;
    }

    public long getBottomPosition() {
        return bottomPosition;
    }

    public void setBottomPosition(long bottomPosition) {
        this.bottomPosition = bottomPosition;
    }

    public List<Remark> getRemarks() {
        return remarks;
    }

    public void setRemarks(List<Remark> remarks) {
        this.remarks = remarks;
    }

    /**
     * remarks must be set before this is called, because it iterates over them. links is printed
     * through TreeContentLink.toString as name and position pairs.
     */
    @Override
    public String toString() {
        // For example "130-2400 [Часть первая - 190, Часть вторая - 900] [n1]".
        List<String> ids = new ArrayList<String>();
        for (Remark remark : remarks) ids.add(remark.getId());
        return topPosition + "-" + bottomPosition + " " + links + " " + ids;
    }
}
