/*
 * Maps action codes to display labels from the app's string resources, keeping codes and labels in
 * two arrays matched by index.
 */
package ru.daltano.rreader.data;

import android.content.Context;

import ru.daltano.rreader.R;

public class Action2String implements Actions {
	/**
	 * Index i pairs with strActions[i]; the leading 0 entry gets an empty label.
	 */
	private int[] actions = { 0, ACTION_PREV_PAGE, ACTION_NEXT_PAGE, ACTION_PREV_FILE, ACTION_NEXT_FILE };

	private String strActions[] = new String[actions.length];

	public Action2String(Context cx) {
		strActions[0] = "";
		strActions[1] = cx.getString(R.string.lbKAPrevPage);
		strActions[2] = cx.getString(R.string.lbKANextPage);
		strActions[3] = cx.getString(R.string.lbKAPrevFile);
		strActions[4] = cx.getString(R.string.lbKANextFile);
	}

	/**
	 * Searches the codes in order and returns the label at the matching index: ACTION_NEXT_FILE
	 * (4) sits at index 4 and yields lbKANextFile, while an unlisted code such as ACTION_LONG_TAP
	 * gives an empty string.
	 */
	public String getNameAction(int pos) {
		for (int i = 0; i < actions.length; i++)
			if (actions[i] == pos)
				return strActions[i];
		return "";
	}

	public int[] getActions() {
		return actions;
	}

	public void setActions(int[] actions) {
		this.actions = actions;
	}

	public String[] getStrActions() {
		return strActions;
	}

	public void setStrActions(String[] strActions) {
		this.strActions = strActions;
	}
}
