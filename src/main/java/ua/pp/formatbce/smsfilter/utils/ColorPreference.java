/*
 * Preference that stores an ARGB color as a persisted int. A click opens a ColorPickerDialog
 * seeded with mValue; the dialog calls back onColorChanged, which persists the color, updates
 * mValue, redraws the small swatch in the row's widget frame and notifies any change listener. The
 * swatch is drawn only after onBindViewHolder has captured the row view. If the dialog is open
 * when state is saved, its bundle travels in SavedState and the dialog is reopened on restore.
 */
package ua.pp.formatbce.smsfilter.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.margaritov.preference.colorpicker.AlphaPatternDrawable;
import net.margaritov.preference.colorpicker.ColorPickerDialog;

/**
 * A preference type that allows a user to choose a color
 */

public class ColorPreference extends Preference implements Preference.OnPreferenceClickListener, ColorPickerDialog.OnColorChangedListener
{
	private View mView;
	private int mValue = Color.BLACK;
	private float mDensity = 0f;
	private ColorPickerDialog mDialog;
	private boolean mAlphaSliderEnabled = false;
	private boolean mHexValueEnabled = false;
	
	public ColorPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	public ColorPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(attrs);
	}

	public ColorPreference(Context context)
	{
		super(context);
		init(null);
	}



	/**
	 * A value such as "#80FF0000" is parsed with Color.parseColor, giving an int with alpha 0x80.
	 * Anything not starting with '#', such as a color resource, goes through getColor, which falls
	 * back to black when the value is absent.
	 */
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		// First try to get color in string formats #AARRGGBB or #RRGGBB
		String colorString = a.getString(index);
		if (colorString != null && colorString.startsWith("#"))
		{
			return convertToColorInt(colorString);
		}

		return a.getColor(index, Color.BLACK);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
	{
		// On restore, the stored int is read with the current mValue as its fallback. Otherwise
		// defaultValue is unboxed from the Integer that onGetDefaultValue returned. Either way,
		// routing through onColorChanged also persists the value and notifies the listener.
		onColorChanged(restorePersistedValue ? getPersistedInt(mValue) : (Integer) defaultValue);
	}

	private void init(AttributeSet attrs)
	{
		Context context = getContext();
		mDensity = context.getResources().getDisplayMetrics().density;

		setOnPreferenceClickListener(this);

		if (attrs != null)
		{
			// A null namespace means these calls match only unprefixed alphaSlider and hexValue
			// attributes in the XML.
			mAlphaSliderEnabled = attrs.getAttributeBooleanValue(null, "alphaSlider", false);
			mHexValueEnabled = attrs.getAttributeBooleanValue(null, "hexValue", false);
		}
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);
		mView = holder.itemView;
		setPreviewColor();
	}

	/**
	 * Returns early until a row view has been bound. Each call clears the widget frame's children
	 * before adding a fresh ImageView, so repeated calls never stack swatches.
	 */
	private void setPreviewColor()
	{
		if (mView == null)
		{
			return;
		}
		ImageView imageView = new ImageView(getContext());
		LinearLayout widgetFrameView = ((LinearLayout) mView.findViewById(android.R.id.widget_frame));
		if (widgetFrameView == null) return;

		widgetFrameView.setVisibility(View.VISIBLE);
		// Right padding is 8 dp; at density 2.0, for example, that is 16 px.
		widgetFrameView.setPadding(widgetFrameView.getPaddingLeft(), widgetFrameView.getPaddingTop(), (int) (mDensity * 8), widgetFrameView.getPaddingBottom());
		// remove already create preview image
		int count = widgetFrameView.getChildCount();
		if (count > 0)
		{
			widgetFrameView.removeViews(0, count);
		}
		widgetFrameView.addView(imageView);
		widgetFrameView.setMinimumWidth(0);
		imageView.setBackground(new AlphaPatternDrawable((int) (5 * mDensity)));
		imageView.setImageBitmap(getPreviewBitmap());
	}

	/**
	 * Builds a square d pixels wide, where d is 16 dp (32 px at density 2.0), filled with mValue
	 * inside a 2-pixel gray border. The loop visits only pixels with j ≥ i and mirrors each one to
	 * (j, i). The gray test covers the first two columns, the last two columns and the last two
	 * rows, and the mirroring adds the first two rows, giving a border on all four edges.
	 */
	private Bitmap getPreviewBitmap()
	{
		int d = (int) (mDensity * 16); // 16 dp wide
		int color = mValue;

		Bitmap bitmap = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int c;
		for (int i = 0; i < width; i++)
		{
			for (int j = i; j < height; j++)
			{
				c = (i <= 1 || i >= width - 2 || j >= height - 2) ? Color.GRAY : color;
				bitmap.setPixel(i, j, c);
				if (i != j)
				{
					bitmap.setPixel(j, i, c);
				}
			}
		}

		return bitmap;
	}

	@Override
	public void onColorChanged(int color)
	{
		// The color is persisted before mValue changes. The listener receives the new Integer, but
		// its boolean result is not consulted, so the value stays even if the listener returns
		// false.
		if (isPersistent())
		{
			persistInt(color);
		}
		mValue = color;
		setPreviewColor();
		OnPreferenceChangeListener listener = getOnPreferenceChangeListener();
		if (listener != null)
		{
			listener.onPreferenceChange(this, color);
		}
	}

	public boolean onPreferenceClick(Preference preference)
	{
		// Call open dialog code
		showDialog(null);
		return false;
	}

	/**
	 * Each call builds a new dialog. A non-null state bundle is applied after the alpha and hex
	 * flags are set.
	 */
	private void showDialog(Bundle state)
	{
		mDialog = new ColorPickerDialog(getContext(), mValue);
		mDialog.setOnColorChangedListener(this);
		if (mAlphaSliderEnabled)
		{
			mDialog.setAlphaSliderVisible(true);
		}
		if (mHexValueEnabled)
		{
			mDialog.setHexValueEnabled(true);
		}
		if (state != null)
		{
			mDialog.onRestoreInstanceState(state);
		}
		mDialog.show();
	}

	public void setAlphaSliderEnabled(boolean enable)
	{
		mAlphaSliderEnabled = enable;
	}

	public void setHexValueEnabled(boolean enable)
	{
		mHexValueEnabled = enable;
	}

	/**
	 * Adds a leading '#' when missing, so "FF0000" and "#FF0000" parse to the same int.
	 * Color.parseColor throws IllegalArgumentException on a format it does not recognise.
	 */
	private static int convertToColorInt(String argb) throws IllegalArgumentException
	{
		if (!argb.startsWith("#"))
		{
			argb = "#" + argb;
		}

		return Color.parseColor(argb);
	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
		final Parcelable superState = super.onSaveInstanceState();
		if (mDialog == null || !mDialog.isShowing())
		{
			return superState;
		}

		final SavedState myState = new SavedState(superState);
		myState.dialogBundle = mDialog.onSaveInstanceState();
		return myState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		// The exact class check, rather than instanceof, means only this class's own SavedState
		// reopens the dialog.
		if (state == null || !state.getClass().equals(SavedState.class))
		{
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		showDialog(myState.dialogBundle);
	}

	private static class SavedState extends BaseSavedState
	{
		Bundle dialogBundle;

		SavedState(Parcel source)
		{
			super(source);
			// Reads the bundle in the same order writeToParcel wrote it, after the superclass
			// state.
			dialogBundle = source.readBundle(getClass().getClassLoader());
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);
			dest.writeBundle(dialogBundle);
		}

		SavedState(Parcelable superState)
		{
			super(superState);
		}
		
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
		{
			public SavedState createFromParcel(Parcel in)
			{
				return new SavedState(in);
			}

			public SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};
	}
}
