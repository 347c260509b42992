/*
 * Renders a list of Named items as rows of R.layout.row, each with a text label and an optional
 * icon. getView reuses a recycled row when one is given, then colors it from the current theme.
 * Selected items are drawn inverted, with the theme foreground as background and the inverse
 * foreground as text; others use the normal theme colors. The icon is rootIcon for items that
 * report isRoot and childIcon for the rest.
 */
package ru.daltano.rreader.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.daltano.rreader.R;
import ru.daltano.rreader.loader.data.Named;

public class NamedAdapter<T extends Named> extends ArrayAdapter<T> {

	/**
	 * Drawable ids for root and child rows; both stay at 0 when the three-argument constructor is
	 * used.
	 */
	int rootIcon;
	int childIcon;
	
    public NamedAdapter(Context context, int textViewResourceId, List<T> objects) {
        super(context, textViewResourceId, objects);
	}

    public NamedAdapter(Context context, int textViewResourceId, List<T> objects, int rootIcon, int childIcon) {
        super(context, textViewResourceId, objects);
        this.rootIcon = rootIcon;
        this.childIcon = childIcon;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Rows are recycled by the list, so both color branches below set the background and text
        // color explicitly; otherwise a reused row could keep the colors of the item it showed
        // before.
        if (row == null) {
            LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.row, parent, false);
        }
        
        TextView label = (TextView) row.findViewById(R.id.rowText);
        Resources.Theme theme = getContext().getTheme();
        TypedValue foreground = new TypedValue();
        theme.resolveAttribute(android.R.attr.colorForeground, foreground, true);

        T object = getItem(position);
        if (object.isSelected()) {
            TypedValue backgroundInverse = new TypedValue();
            theme.resolveAttribute(android.R.attr.colorForegroundInverse, backgroundInverse, true);
            row.setBackgroundColor(foreground.data);
            label.setTextColor(backgroundInverse.data);
        } else {
            TypedValue background = new TypedValue();
            theme.resolveAttribute(android.R.attr.colorBackground, background, true);
            label.setTextColor(foreground.data);
            row.setBackgroundColor(background.data);
        }
        
        if (object.isRoot()) {
            setIcon(row, rootIcon);
        } else {
            setIcon(row, childIcon);
        }
        
        label.setText(object.getName());
        return row;
    }

	/**
	 * Does nothing when the row layout has no rowIcon view.
	 */
	private void setIcon(View row, int icon){
        ImageView imageView = (ImageView) row.findViewById(R.id.rowIcon);
        if (imageView != null) {
            imageView.setImageResource(icon);
        }
	}

}
