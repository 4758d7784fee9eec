/*
 * Builds a fresh seek bar each time the dialog opens, seeded from the stored int, and saves its
 * position only when the dialog closes with OK.
 */
package org.dk.blackjack;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * Preference whose dialog holds a seek bar; the chosen value is stored as an int.
 */
public class SeekBarPreference extends DialogPreference {

	private SeekBar seekBar;
	private int max = 100;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMax(int max) {
		this.max = max;
	}

	@Override
	protected View onCreateDialogView() {
		seekBar = new SeekBar(getContext());
		seekBar.setMax(max);
		// With nothing stored yet the bar starts at max, so setMax must be called before the
		// dialog opens to set both the range and that default.
		seekBar.setProgress(getPersistedInt(max));
		return seekBar;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// callChangeListener lets a registered listener refuse the new value; a cancelled dialog
		// stores nothing.
		if (positiveResult && callChangeListener(seekBar.getProgress())) {
			persistInt(seekBar.getProgress());
		}
	}
}
