package ru.daltano.rreader.data;

/**
 * Binds a gesture or key (type, see KeyTypes) with its value to an action of Actions.
 */
public class KeyAction {
	private int type;
	private int value;
	private int action;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}
}
