/*
 * Builds a table of contents and a list of notes from the words a WordReader yields, starting at
 * offset from. Until the first closing body tag, each section tag pushes a child link onto the
 * stack. Text between title tags names the link on top, and a closing section tag pops it. After
 * that point, a section tag carrying a quoted value starts a Remark, whose title and then text are
 * gathered until its section closes. A second closing body tag ends the scan.
 */
package ru.daltano.rreader.loader.fb2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import ru.daltano.rreader.loader.api.Content;
import ru.daltano.rreader.loader.api.IContentBuilder;
import ru.daltano.rreader.loader.api.WordReader;
import ru.daltano.rreader.loader.data.Remark;
import ru.daltano.rreader.loader.data.TreeContentLink;
import ru.daltano.rreader.loader.util.Word;

public class FB2ContentBuilder implements IContentBuilder {

	private Stack<TreeContentLink> stack;
	private List<Remark> remarks = new ArrayList<Remark>();

	private void setPosition(long pos) {
		stack.peek().setPosition(pos);
	}

	private void setTitle(String title) {
		stack.peek().setName(title);
	}

	/**
	 * Returns the parent of the popped link as the new current link; the popped link itself comes
	 * back only when the stack is left empty.
	 */
	private TreeContentLink closeSection() {
		TreeContentLink l = stack.pop();
		if (!stack.empty())
			l = stack.peek();
		return l;
	}

	private TreeContentLink openSection(TreeContentLink parent) {
		TreeContentLink l = new TreeContentLink();
		parent.add(l);
		stack.push(l);
		return l;
	}

	/**
	 * "</p>" becomes a line break, other tags vanish, and a plain word gains a trailing space:
	 * "<emphasis>" gives "" and "word" gives "word ".
	 */
	private String clearTag(Word word) {
		return word.getWord().startsWith("<") && word.getWord().length() > 1 ? word.getWord()
				.equalsIgnoreCase("</p>") ? "\n" : "" : word.getWord() + " ";
	}

	@Override
	public Content getContent(WordReader reader, long from, long fileLength) throws IOException {
		TreeContentLink root = new TreeContentLink("", from);
		stack = new Stack<TreeContentLink>();
		stack.push(root);
		long endPosition = -1;
		TreeContentLink current = root;
		Remark remark = null;
		StringBuilder title = null;
		StringBuilder text = null;
		// Thread.interrupted clears the flag, so an interrupt ends the scan with whatever has been
		// collected so far.
		while (!Thread.interrupted()) {
			Word word = reader.readWord();
			if (word == null) {
				break;
			}
			String w = word.getWord();

			if (endPosition == -1) {
				if (w.startsWith("</body")) {
					endPosition = reader.getOffset() + word.getPos();
				}
				if (w.startsWith("<section")) {
					current = openSection(current);
					// For "<section>" at word position 10 in a chunk at offset 1000, the link
					// starts at 1000 + 10 + 9 + 1 = 1020.
					setPosition(reader.getOffset() + word.getPos() + word.getWord().length() + 1);
				}
				if (w.startsWith("</section")) {
					current = closeSection();
				}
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
				if (remark != null) {
					if (text != null) {
						if (w.startsWith("</section")) {
							remark.setText(text.toString().trim());
							remarks.add(remark);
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
				// The first quoted value becomes the id, so "<section id="n1">" gives "n1"; a word
				// without two quotes starts no remark.
				if (w.startsWith("<section")) {
					int b1 = word.getWord().indexOf("\"");
					if (b1 != -1) {
						int e1 = word.getWord().indexOf("\"", b1 + 1);
						if (e1 != -1) {
							String id = word.getWord().substring(b1 + 1, e1);
							remark = new Remark();
							remark.setId(id);
						}
					}
				}
			}

		}
		Content content = new Content();
		content.setTopPosition(from);
		content.setBottomPosition(endPosition);
		content.setLinks(root.getLinks());
		content.setRemarks(remarks);
		return content;
	}

}
