/*
 * Lists the reading history taken from the application and lets the user pick an entry. A tap
 * opens a Yes/No confirmation; on Yes, the entry's file name and position go back to the caller
 * with RESULT_OK. Back returns RESULT_CANCELED with both extras set to empty strings, so the
 * caller always finds the two keys.
 */
package ru.daltano.rreader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import ru.daltano.rreader.adapters.HistoryLinkAdapter;
import ru.daltano.rreader.data.HistoryLink;
import ru.daltano.rreader.view.OrientationActivity;

public class HistoryBrowser extends OrientationActivity {
	ListView listView;
	ReaderApp app;

	List<HistoryLink> links;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.links);

		setTitle(getString(R.string.btLinks));
		app = (ReaderApp) getApplication();
		listView = (ListView) findViewById(R.id.links_list);
		listView.setOnItemClickListener(clickListener);

		// Runs last, after the list view and its click listener are in place.
		browse();
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra(Constants.RETURN_LINK, "");
		intent.putExtra(Constants.RETURN_POS, "");
		// The result has to be set before super.onBackPressed, which finishes the activity and
		// delivers whatever result is set at that point.
		setResult(RESULT_CANCELED, intent);
		super.onBackPressed();
		finish();
	}

	private void browse() {
		links = app.getLinks();
		fill(links);
	}

	private ListView.OnItemClickListener clickListener = new ListView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			// Declared final so that the Yes listener can capture the tapped entry.
			final HistoryLink dir = (HistoryLink) adapter.getItemAtPosition(position);
			DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					openFile(dir);
				}
			};
			// This is what will happen if the user
			// presses the Cancel button on the
			// dialog
			DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
				// Does nothing; the dialog closes itself and the user stays on the list.
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
				}
			};

			createFileOpenDialog(getString(R.string.Confirm), getString(R.string.Load_file) + "\n" + dir.getName(),
		             getString(R.string.Yes), okButtonListener, getString(R.string.No),
		             cancelButtonListener).show();
		}
	};

	private AlertDialog createFileOpenDialog(String title, String message, String positive_text,
	                                         DialogInterface.OnClickListener positive_listener,
	                                         String negative_text,
	                                         DialogInterface.OnClickListener negative_listener) {
		AlertDialog.Builder adb = new AlertDialog.Builder(HistoryBrowser.this);
		adb.setTitle(title);
		adb.setMessage(message);
		adb.setPositiveButton(positive_text, positive_listener);
		adb.setNegativeButton(negative_text, negative_listener);
		return adb.create();
	}

	private void openFile(HistoryLink aFile) {
		System.out.println("LinkBrouser.openFile");
		Intent intent = new Intent();
		intent.putExtra(Constants.RETURN_LINK, aFile.getFilename());
		// The caller receives the position as a string, so a position of 1234 is sent as "1234".
		intent.putExtra(Constants.RETURN_POS, ""+aFile.getPosition());
		setResult(RESULT_OK, intent);
		finish();
	}

	private void fill(List<HistoryLink> links) {

		// The adapter is built over the list that getLinks returned, and each row uses the
		// links_row layout.
		ArrayAdapter<HistoryLink> ad = new HistoryLinkAdapter(this, R.layout.links_row, links);

		listView.setAdapter(ad);
	}

}
