/*
 * Builds a plain text table of contents of evenly spaced percentage marks over the file, spanning
 * from the given start to the file length, with no notes.
 */
package ru.daltano.rreader.loader.text;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.daltano.rreader.loader.api.Content;
import ru.daltano.rreader.loader.api.IContentBuilder;
import ru.daltano.rreader.loader.api.WordReader;
import ru.daltano.rreader.loader.data.TreeContentLink;

public class TextContentBuilder implements IContentBuilder {

    @Override
    public Content getContent(WordReader reader, long from, long fileLength) throws IOException {
        Content content = new Content();

        List<TreeContentLink> links = new ArrayList<TreeContentLink>();
        // One mark per 1000 bytes, at most 30: a 12000-byte file gets 12 marks, the one at i = 3
        // at byte 3000 labelled "25 %"; files under 1000 bytes get none.
        long clen = fileLength / 1000;
        if (clen > 30) {
            clen = 30;
        }
        for (int i = 0; i < clen; i++) {
            long cp = i * fileLength / clen;
            long pr = i * 100 / clen;
            TreeContentLink cl = new TreeContentLink(pr + " %", cp);
            links.add(cl);
        }
        content.setLinks(links);
        content.setTopPosition(from);
        content.setBottomPosition(fileLength);
        content.setRemarks(Collections.emptyList());
        return content;
    }
}
