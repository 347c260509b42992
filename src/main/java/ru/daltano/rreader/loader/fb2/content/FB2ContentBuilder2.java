/*
 * Scans an FB2 stream word by word in two phases and returns a section tree, the end of the main
 * body and the notes. Until the first closing body tag, section tags push and pop TreeContentLink
 * nodes on a stack, and title text names the node on top. After that tag, sections carrying a
 * quoted attribute become Remark objects whose title and text are collected until the section
 * closes. The stack and notes are instance fields reset by each build call.
 */
package ru.daltano.rreader.loader.fb2.content;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import ru.daltano.rreader.loader.data.Remark;
import ru.daltano.rreader.loader.data.TreeContentLink;
import ru.daltano.rreader.loader.fb2.FB2WordReader;
import ru.daltano.rreader.loader.util.Word;

public class FB2ContentBuilder2 {

    /**
     * Path from the root to the section being read; the top receives positions and titles.
     */
    private Stack<TreeContentLink> stack;
    private List<Remark> notes = new ArrayList<Remark>();

    private void setPosition(long pos) {
        stack.peek().setPosition(pos);
    }

    private void setTitle(String title) {
        stack.peek().setName(title);
    }

    /**
     * Returns the new top after popping, or the popped link itself when the stack became empty.
     */
    private TreeContentLink closeSection() {
        TreeContentLink l = stack.pop();
        if (!stack.empty()) {
            l = stack.peek();
        }
        return l;
    }

    private TreeContentLink openSection(TreeContentLink parent) {
        TreeContentLink link = new TreeContentLink();
        parent.add(link);
        stack.push(link);
        return link;
    }

    public ContentBuilderResult build(InputStream inputStream, Charset charset, long beginPosition) throws IOException {
        FB2WordReader reader = new FB2WordReader(inputStream, charset);

        TreeContentLink root = new TreeContentLink("", beginPosition);
        notes = new ArrayList<Remark>();
        stack = new Stack<TreeContentLink>();
        stack.push(root);

        long endPosition = -1;
        TreeContentLink current = root;
        Remark remark = null;
        StringBuilder title = null;
        StringBuilder text = null;
        // An interrupt ends the scan early, and the partial tree and notes are still returned.
        while (!Thread.interrupted()) {
            Word word = reader.readWord();
            if (word == null) {
                break;
            }
            String w = word.getWord();
            // endPosition stays -1 while still inside the main body, so it also selects the phase.
            if (endPosition == -1) {
                if (w.startsWith("</body")) {
                    endPosition = reader.getOffset() + word.getPos();
                }
                if (w.startsWith("<section")) {
                    current = openSection(current);
                    // The node's position is the tag's position plus its length plus one.
                    setPosition(reader.getOffset() + word.getPos() + word.getWord().length() + 1);
                }
                if (w.startsWith("</section")) {
                    current = closeSection();
                }

                // Checked before the opening title test, so the <title word itself is not added to
                // the title text.
                if (title != null) {
                    if (w.startsWith("</title")) {
                        setTitle(title.toString().trim());
                        title = null;
                    } else {
                        title.append(clearTag(word));
                    }
                }
                if (w.startsWith("<title")) {
                    title = new StringBuilder();
                }
            } else {
                if (w.startsWith("<body")) {
                    title = null;
                }
                if (w.startsWith("</body")) {
                    break;
                }

                // Order matters: text is tested before title, so the </title word that starts the
                // text is not appended to it, and the <title word is not appended to the title.
                if (remark != null) {
                    if (text != null) {
                        if (w.startsWith("</section")) {
                            remark.setText(text.toString().trim());
                            notes.add(remark);
                            remark = null;
                            title = null;
                            text = null;
                        } else {
                            text.append(clearTag(word));
                        }
                    }
                    if (title != null) {
                        if (w.startsWith("</title")) {
                            remark.setTitle(title.toString().trim());
                            title = null;
                            text = new StringBuilder();
                        } else {
                            title.append(clearTag(word));
                        }
                    }
                    if (w.startsWith("<title")) {
                        title = new StringBuilder();
                    }
                }
                if (w.startsWith("<section")) {
                    // The note id is the first double-quoted value in the tag; a tag without a
                    // closing quote starts no note.
                    int b = word.getWord().indexOf("\"");
                    if (b != -1) {
                        int e = word.getWord().indexOf("\"", b + 1);
                        if (e != -1) {
                            String id = word.getWord().substring(b + 1, e);
                            remark = new Remark();
                            remark.setId(id);
                        }
                    }
                }
            }
        }
        return new ContentBuilderResult(root.getLinks(), endPosition, notes);
    }

    /**
     * Tag words longer than one character vanish, except </p> in any case, which becomes a line
     * break; other words get a trailing space, e.g. "Hello" gives "Hello ".
     */
    private String clearTag(Word word) {
        return (word.getWord().startsWith("<") && word.getWord().length() > 1) ? (word.getWord().equalsIgnoreCase("</p>") ? "\n" : "") : word.getWord() + " ";
    }

}
