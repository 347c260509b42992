package ru.daltano.rreader.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Настройка целого числа от 0 до max, выбираемого ползунком в диалоге; хранится как int.
 */
public class SeekBarPreference extends DialogPreference {

	private String message;
	private int max;
	private int value;
	private SeekBar seekBar;

	public SeekBarPreference(Context context) {
		super(context, null);
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setMax(int max) {
		this.max = max;
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(getContext());
		text.setText(message);
		layout.addView(text);
		seekBar = new SeekBar(getContext());
		seekBar.setMax(max);
		seekBar.setProgress(value);
		layout.addView(seekBar);
		return layout;
	}

	/**
	 * The change listener may refuse the new value; then nothing is stored.
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		int progress = seekBar.getProgress();
		if (positiveResult && callChangeListener(progress)) {
			value = progress;
			persistInt(value);
		}
	}

	/**
	 * A default given after the preference was added shows in the dialog while nothing is stored.
	 */
	@Override
	public void setDefaultValue(Object defaultValue) {
		super.setDefaultValue(defaultValue);
		value = getPersistedInt((Integer) defaultValue);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		value = restoreValue ? getPersistedInt(value) : (Integer) defaultValue;
	}
}
