package ru.daltano.rreader.loader.fb2.content;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Stack;

import ru.daltano.rreader.loader.data.TreeContentLink;
import ru.daltano.rreader.loader.detector.Tag;
import ru.daltano.rreader.loader.util.CharsetUtil;
import ru.daltano.rreader.loader.util.WordUtil;

/**
 * Builds a section tree of an FB2 file, recording absolute file positions and titles.
 */
public class FB2ContentBuilder {
    private Stack<TreeContentLink> stack;

    private void setPosition(long position) {
        stack.peek().setPosition(position);
    }

    private void setTitle(String title) {
        stack.peek().setName(title);
    }

    /**
     * Pops the finished section and returns its parent, or the popped link itself when the root
     * was popped.
     */
    private TreeContentLink closeSection() {
        TreeContentLink link = stack.pop();
        if (!stack.empty()) {
            link = stack.peek();
        }
        return link;
    }

    private TreeContentLink openSection(TreeContentLink root) {
        TreeContentLink newLink = new TreeContentLink();
        root.add(newLink);
        stack.push(newLink);
        return newLink;
    }
    private Tag findAnyTag(String s, int position, int[] intTagPos) {
        return WordUtil.findAnyTag(s, position, intTagPos);
    }

    public ContentBuilderResult build(InputStream inputStream, Charset enc, long offset) throws IOException {
        // The root stays at the bottom of the stack, so top-level sections become its children.
        TreeContentLink root = new TreeContentLink("", offset);

        stack = new Stack<>();
        stack.push(root);
        long globalFileOffset = offset;
        long endPosition = -1;
        inputStream.skip(globalFileOffset);
        // The last 100 bytes of each pass are carried to the start of the next, so a tag cut at
        // the boundary is seen whole.
        int prevWordSize = 100;
        // Only the first read starts at index 0 and fills all 10100 bytes. Later reads start at
        // index 100, after the carried bytes.
        int nextWordSize = 100;
        int bufferSize = 10000;
        int localPosition;
        byte[] buffer = new byte[bufferSize+nextWordSize]; //100 длинна максимального слова
        TreeContentLink current = root;
        int startTitle = 0;
        String tempTitle = "";
        localPosition = 0;

        while (true) {
            if (Thread.interrupted()) {
                break;
            }
            // Reads until the pass is full or the stream ends, so every pass but the last covers
            // bufferSize bytes.
            int readed = 0;
            int rb;
            while (readed < bufferSize + nextWordSize
                    && (rb = inputStream.read(buffer, prevWordSize - nextWordSize + readed, bufferSize + nextWordSize - readed)) != -1) {
                readed += rb;
            }
            if (readed == 0) {
                //file ended;
                break;
            }
            // The carried bytes may begin inside a UTF-8 character that the last pass read whole.
            // Its continuation bytes are skipped, and positions still count from the buffer start.
            int skip = 0;
            while ("UTF-8".equals(enc.name()) && skip < 3 && (buffer[skip] & 0xC0) == 0x80) skip++;
            String s = CharsetUtil.string(buffer, skip, readed + prevWordSize-nextWordSize - skip, enc);
            int[] intTagPos = WordUtil.positions(s, enc);
            for (int k = 0; k < intTagPos.length; k++) intTagPos[k] += skip;

            Tag tag;
            do {
                tag = findAnyTag(s, localPosition, intTagPos);
                // Tags that begin past bufferSize bytes are left for the next pass, where they fall
                // inside the carried prefix.
                if (tag == null || tag.begin >= bufferSize) {
                    //Not found any tag or current localPosition > buffer size
                    break;
                }
                if (endPosition == -1) {
                    //end of body not reached yet
                    if (tag.tag.equalsIgnoreCase("/body")) {
                        // Tags after the body end are still scanned but no longer change the tree.
                        endPosition = tag.begin + globalFileOffset;
                    }
                    if (tag.tag.equalsIgnoreCase("section")) {

                        current = openSection(current);
                        // The section position is the absolute offset just after the opening
                        // section tag.
                        setPosition(tag.end + globalFileOffset + 1);

                    }
                    if (tag.tag.equalsIgnoreCase("/section")) {
                        current = closeSection();
                    }
                    if (tag.tag.equalsIgnoreCase("title")) {
                        startTitle = tag.charEnd+1;
                        //TODO Обработка одновременного окончания секции и начала нового тайтла
                        if (startTitle >= s.length()) {
                            tempTitle = "";
                        } else {
                            // The title may close in a later buffer, so the text up to the
                            // carried bytes, which the next pass reads again, is kept for joining.
                            int carried = startTitle;
                            while (carried < s.length() && intTagPos[carried] < bufferSize) carried++;
                            tempTitle = s.substring(startTitle, carried);
                            // A title whose text starts in the carried bytes is taken from its
                            // byte offset there in the next pass.
                            if (carried == startTitle) startTitle = intTagPos[startTitle];
                        }
                    }

                    if (tag.tag.equalsIgnoreCase("/title")) {
                        int endTitle = tag.charBegin;
                        int startTitleX = startTitle;
                        // The title opened in an earlier pass, so the saved text is joined with
                        // this buffer's text up to the closing tag.
                        if (startTitle > endTitle || startTitle == -1) {
                            if (startTitle <bufferSize) {
                                startTitleX = 0;
                            } else {
                                startTitleX = startTitle - bufferSize;
                            }
                            tempTitle = tempTitle + s.substring(startTitleX, endTitle);
                        } else {
                            tempTitle = s.substring(startTitleX, endTitle);
                        }
                        StringBuilder newTitle = new StringBuilder();
                        int localTitleStart = 0;
                        Tag t;
                        while (true) {
                            t = findAnyTag(tempTitle, localTitleStart, intTagPos);
                            if (t!=null) {
                                // Closing paragraphs become a space: "<p>Part</p><p>One</p>" gives
                                // "Part One".
                                if (t.tag.equalsIgnoreCase("/p")) {
                                    newTitle.append(tempTitle.substring(localTitleStart, t.charBegin)).append(" ");
                                } else {
                                    newTitle.append(tempTitle.substring(localTitleStart, t.charBegin));
                                }
                                localTitleStart = t.charEnd+1;
                            } else {
                                break;
                            }
                        }
                        newTitle.append(tempTitle.substring(localTitleStart,tempTitle.length()));

                        tempTitle = newTitle.toString().replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", "").trim();
                        setTitle(tempTitle);
                        startTitle = -1;
                    }
                    localPosition = tag.charEnd;
                } else {
                    //end of body reached
                    localPosition = tag.charEnd;
                }
            } while (true);
            //бывает tag находится в конце буфера. тогда нам нужно вернуть остаток строки обратно
            //нужно обработать вариант когда выходим за пределы массива localPosition-bufferSize = -99
            localPosition = intTagPos[localPosition]-bufferSize;
            if (localPosition < 0)
                localPosition = 0;

            nextWordSize = 0;

            // Index 0 of the shifted buffer now maps to old offset + 10000, keeping tag.begin +
            // globalFileOffset absolute.
            globalFileOffset+=bufferSize;
            System.arraycopy(buffer,bufferSize,buffer,0,prevWordSize);
        }
        return new ContentBuilderResult(root.getLinks(), endPosition, new ArrayList<>());
    }
}
