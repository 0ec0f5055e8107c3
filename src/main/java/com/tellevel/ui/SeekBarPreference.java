package com.tellevel.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tellevel.soulmoviedictationlite.EditPreferences;
import com.tellevel.soulmoviedictationlite.R;

/**
 * A dialog preference with a seek bar from EditPreferences.CAPTION_SIZE_MIN to CAPTION_SIZE_MAX.
 * The value is kept as a string, since the caption size is read with getString.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private static final int MIN = EditPreferences.CAPTION_SIZE_MIN;
	private static final int MAX = EditPreferences.CAPTION_SIZE_MAX;

	private int mValue = Integer.parseInt(EditPreferences.DEFATULT_CPATION_SIZE);
	private SeekBar mSeekBar;
	private TextView mValueText;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.seekbarpreference);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		mValueText = (TextView) view.findViewById(R.id.seekbar_value);
		mValueText.setText(String.valueOf(mValue));
		mSeekBar = (SeekBar) view.findViewById(R.id.seekbar);
		mSeekBar.setMax(MAX - MIN);
		mSeekBar.setProgress(mValue - MIN);
		mSeekBar.setOnSeekBarChangeListener(this);
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		mValueText.setText(String.valueOf(progress + MIN));
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			String value = String.valueOf(mSeekBar.getProgress() + MIN);
			if (callChangeListener(value)) {
				mValue = Integer.parseInt(value);
				persistString(value);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		String value = restoreValue ? getPersistedString(EditPreferences.DEFATULT_CPATION_SIZE)
				: (String) defaultValue;
		mValue = Integer.parseInt(value);
		if (!restoreValue)
			persistString(value);
	}
}
