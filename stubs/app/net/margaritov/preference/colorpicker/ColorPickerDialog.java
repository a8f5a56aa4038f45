// Replacement for the colour picker library's dialog, which no registry serves: sliders for red,
// green, blue and (when asked) alpha, an optional hex field, and OK, which hands the colour to the
// listener.
package net.margaritov.preference.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Colour is set with four 0–255 sliders (alpha, red, green, blue) here, where the library's dialog
 * offers a hue strip and a saturation-value square.
 */
public class ColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {

	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	private final SeekBar[] mBars = new SeekBar[4];
	private final View mPreview;
	private final EditText mHex;
	private OnColorChangedListener mListener;

	public ColorPickerDialog(Context context, int initialColor) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(32, 32, 32, 32);
		mPreview = new View(context);
		layout.addView(mPreview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 96));
		for (int i = 0; i < mBars.length; i++) {
			mBars[i] = new SeekBar(context);
			mBars[i].setMax(255);
			layout.addView(mBars[i]);
		}
		mBars[0].setVisibility(View.GONE);
		mHex = new EditText(context);
		mHex.setVisibility(View.GONE);
		mHex.setOnEditorActionListener((v, actionId, event) -> {
			try {
				setColor(Color.parseColor("#" + v.getText().toString().replace("#", "")));
			} catch (IllegalArgumentException ignored) {
			}
			return false;
		});
		layout.addView(mHex);
		// The library's dialog has no OK button; it hands the colour to the listener and dismisses
		// when its new-colour panel is tapped, which this button imitates.
		Button ok = new Button(context);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(v -> {
			if (mListener != null) {
				mListener.onColorChanged(getColor());
			}
			dismiss();
		});
		layout.addView(ok);
		setContentView(layout);
		setColor(initialColor);
		for (SeekBar bar : mBars) {
			bar.setOnSeekBarChangeListener(this);
		}
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		mListener = listener;
	}

	public void setAlphaSliderVisible(boolean visible) {
		mBars[0].setVisibility(visible ? View.VISIBLE : View.GONE);
		if (!visible) {
			mBars[0].setProgress(255);
		}
	}

	public void setHexValueEnabled(boolean enable) {
		mHex.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public int getColor() {
		return Color.argb(mBars[0].getProgress(), mBars[1].getProgress(), mBars[2].getProgress(), mBars[3].getProgress());
	}

	private void setColor(int color) {
		mBars[0].setProgress(Color.alpha(color));
		mBars[1].setProgress(Color.red(color));
		mBars[2].setProgress(Color.green(color));
		mBars[3].setProgress(Color.blue(color));
		showColor();
	}

	private void showColor() {
		int color = getColor();
		mPreview.setBackgroundColor(color);
		mHex.setText(String.format("%08X", color));
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		showColor();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@NonNull
	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
		state.putInt("color", getColor());
		return state;
	}

	@Override
	public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		setColor(savedInstanceState.getInt("color"));
	}
}
