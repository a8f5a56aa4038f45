/*
 * Text span that applies a fixed typeface and text size, in pixels as TextPaint.setTextSize takes
 * it, to the text it covers, and turns on subpixel text positioning. Setting the same values in
 * both the measure and the draw callbacks keeps the measured layout consistent with the drawn
 * glyphs.
 */
package ua.pp.formatbce.smsfilter.ui.misc;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class TypefaceSpan extends MetricAffectingSpan
{
	private Typeface mTypeface;
	private int textSize;
	
	public TypefaceSpan(Typeface typeface, int size)
	{
		mTypeface = typeface;
		textSize = size;
	}
	
	@Override
	public void updateMeasureState(TextPaint p)
	{
		p.setTypeface(mTypeface);
		p.setTextSize(textSize);
		p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
	
	@Override
	public void updateDrawState(TextPaint ds)
	{
		ds.setTypeface(mTypeface);
		ds.setTextSize(textSize);
		ds.setFlags(ds.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
}
