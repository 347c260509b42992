/*
 * Turns dialog ids into AlertDialogs for the owning StartReader, with createDialog sending each id
 * to one private builder. The codepage dialog reads and writes the codepage held by the ReaderApp
 * application object. The info dialog shows the app name with the activity's version, and the
 * changes dialog loads its text from the changes.txt asset.
 */
package ru.daltano.rreader.custom;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import ru.daltano.rreader.Constants;
import ru.daltano.rreader.R;
import ru.daltano.rreader.ReaderApp;
import ru.daltano.rreader.StartReader;
import ru.daltano.rreader.TxtView;
import ru.daltano.rreader.loader.util.CharsetUtil;

/**
 * Builds the app's dialogs for a StartReader by their DIALOG_ ids: codepage, info, changes and
 * remarks.
 */
public class DialogsBuilder implements Constants {
	/**
	 * Activity used as the context of every builder and as the source of strings, assets, version
	 * and the application object.
	 */
	private StartReader parent;

	public DialogsBuilder(StartReader act) {
		this.parent = act;
	}

	/**
	 * Returns null for any other id, and for DIALOG_CHANGES when changes.txt cannot be read.
	 */
	public Dialog createDialog(int id) {
		Dialog rez = null;
		switch (id) {
		case DIALOG_CODEPAGES:
			rez = dialogCodepages();
			break;
		case DIALOG_INFO:
			rez = dialogInfo();
			break;
		case DIALOG_CHANGES:
			rez = dialogChanges();
			break;
		case DIALOG_REMARKS:
			rez = dialogRemarks();
			break;
		}
		return rez;
	}

	private AlertDialog dialogCodepages() {
		final ReaderApp app = (ReaderApp) this.parent.getApplication();
		AlertDialog.Builder builder = new AlertDialog.Builder(this.parent);
		builder.setTitle(this.parent.getString(R.string.lbCodepage));
		String[] items = CharsetUtil.codePages;
		// Stays -1 when the stored codepage matches no entry, which leaves no item checked in the
		// list.
		int ch = -1;
		String cp = app.getCodepage();
		// Matching ignores case, so a stored name that differs only in letter case still selects
		// its entry.
		for (int i = 0; i < items.length; i++)
			if (items[i].toLowerCase().equals(cp.toLowerCase())) {
				ch = i;
				break;
			}
		builder.setSingleChoiceItems(items, ch, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Stores the name from the same codePages array the list was built from, so the
				// clicked index maps straight to it.
				app.setCodepage(CharsetUtil.codePages[item]);
				// Invalidating the focused view makes it redraw, so the text on screen picks up
				// the new codepage.
				TxtView txtView = (TxtView) parent.getCurrentFocus();
				if (txtView != null)
					txtView.invalidate();
			}
		});
		return builder.create();
	}

	private AlertDialog dialogInfo() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.parent);
		String ver = this.parent.getVersion().getCurrent();
		builder.setTitle(R.string.lbInfo);
		builder.setMessage(this.parent.getString(R.string.app_name) + " v." + ver + "\n"
				+ this.parent.getString(R.string.mesInfo));
		builder.setNeutralButton("Ok", null);
		return builder.create();
	}

	private AlertDialog dialogRemarks() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.parent);
		builder.setTitle(R.string.lbRemarks);
		builder.setNeutralButton("Ok", null);
		return builder.create();
	}

	/**
	 * Reads changes.txt from the assets as UTF-8 and appends a newline after each line. The dialog
	 * is created only after the whole file is read, so a failure to open or read the file returns
	 * null.
	 */
	private AlertDialog dialogChanges() {
		AlertDialog.Builder builder = null;
		AlertDialog dialog = null;
		BufferedReader in = null;
		try {
			builder = new AlertDialog.Builder(this.parent);
			String line = null;
			StringBuffer b = new StringBuffer();
			in = new BufferedReader(new InputStreamReader(this.parent.getAssets().open("changes.txt"), "utf8"));
			while ((line = in.readLine()) != null) {
				b.append(line).append("\n");
			}
			// Closing here and then clearing the reference keeps the finally block from closing
			// the reader a second time.
			in.close();
			in = null;
			builder.setTitle(R.string.lbChanges);
			builder.setMessage(b.toString());
			builder.setNeutralButton("Ok", null);
			dialog = builder.create();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return dialog;
	}
}
