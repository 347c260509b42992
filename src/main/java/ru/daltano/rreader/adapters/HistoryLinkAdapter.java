package ru.daltano.rreader.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

import ru.daltano.rreader.R;
import ru.daltano.rreader.data.HistoryLink;
import ru.daltano.rreader.util.Log;

/**
 * Fills each links_row row with the link's name and a "percent - filename" line.
 */
public class HistoryLinkAdapter extends ArrayAdapter<HistoryLink> {

	public HistoryLinkAdapter(Activity context, int textViewResourceId,
			List<HistoryLink> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(final int position, View row, final ViewGroup parent) {
		// Assign the view we are converting to a local variable
		View v = row;

		// First check to see if the view is null. if so, we have to inflate it.
		// to inflate it means to create it from the XML layout.
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing parent with attachToRoot false applies the parent's layout params without
			// adding the row; the list adds it itself.
			v = inflater.inflate(R.layout.links_row, parent, false);
		}

		/*
		 * Recall that the variable position is sent in as an argument to this
		 * method. The variable simply refers to the position of the current
		 * object in the list. (The ArrayAdapter iterates through the list we
		 * sent it)
		 * 
		 * Therefore, link refers to the current Item object.
		 */
		HistoryLink link = getItem(position);

		// This is how you obtain a reference to the TextViews.
		// These TextViews are created in the XML files we defined.

		TextView tt = (TextView) v.findViewById(R.id.rowText);
		tt.setText(link.getName());
		TextView tx = (TextView) v.findViewById(R.id.rowSize);

		Log.i("" + link.getFilename());
		long len = link.getLength();
		DecimalFormat df = new DecimalFormat("#0.0");
		// A zero length shows "-%" instead of a percentage; otherwise "#0.0" prints one decimal,
		// e.g. 12 becomes "12.0".
		if (len == 0) {
			tx.setText("-% - " + link.getFilename());
		} else {
			tx.setText(df.format(link.getPositionPercent()) + "% - "
					+ link.getFilename());
		}

		return v;
	}
}
