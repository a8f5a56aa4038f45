// Replacement for the letter-avatar library, which no registry serves: a round drawable of one
// colour with a letter in its middle, built as ViewUtils.getContactIcon asks.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class TextDrawable extends Drawable {
	private final Paint mShapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final String mText;
	private final int mWidth;
	private final int mHeight;

	private TextDrawable(Builder builder, String text, int color) {
		mText = builder.mToUpperCase ? text.toUpperCase() : text;
		mWidth = builder.mWidth;
		mHeight = builder.mHeight;
		mShapePaint.setColor(color);
		mTextPaint.setColor(0xFFFFFFFF);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTypeface(Typeface.create(builder.mFont, builder.mBold ? Typeface.BOLD : Typeface.NORMAL));
		mTextPaint.setFakeBoldText(builder.mBold);
		mTextPaint.setTextSize(builder.mFontSize);
	}

	public static IShapeBuilder builder() {
		return new Builder();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect r = getBounds();
		canvas.drawOval(r.left, r.top, r.right, r.bottom, mShapePaint);
		float y = r.exactCenterY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
		canvas.drawText(mText, r.exactCenterX(), y, mTextPaint);
	}

	@Override
	public int getIntrinsicWidth() {
		return mWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		return mHeight;
	}

	@Override
	public void setAlpha(int alpha) {
		mShapePaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mShapePaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	public interface IConfigBuilder {
		IConfigBuilder useFont(Typeface font);

		IConfigBuilder width(int width);

		IConfigBuilder height(int height);

		IConfigBuilder fontSize(int size);

		IConfigBuilder bold();

		IConfigBuilder toUpperCase();

		IShapeBuilder endConfig();
	}

	public interface IShapeBuilder {
		IConfigBuilder beginConfig();

		/**
		 * Only the round shape is built in this stub; the library's builder also offers
		 * rectangles, rounded rectangles, borders and a text colour.
		 */
		TextDrawable buildRound(String text, int color);
	}

	private static class Builder implements IConfigBuilder, IShapeBuilder {
		private Typeface mFont = Typeface.DEFAULT;
		private int mWidth = -1;
		private int mHeight = -1;
		/**
		 * An unset size stays 32 px here, whereas the library treats an unset size as half the
		 * drawable's smaller side, so letters may come out larger or smaller than with the
		 * library.
		 */
		private int mFontSize = 32;
		private boolean mBold;
		private boolean mToUpperCase;

		@Override
		public IConfigBuilder beginConfig() {
			return this;
		}

		@Override
		public IConfigBuilder useFont(Typeface font) {
			mFont = font;
			return this;
		}

		@Override
		public IConfigBuilder width(int width) {
			mWidth = width;
			return this;
		}

		@Override
		public IConfigBuilder height(int height) {
			mHeight = height;
			return this;
		}

		@Override
		public IConfigBuilder fontSize(int size) {
			mFontSize = size;
			return this;
		}

		@Override
		public IConfigBuilder bold() {
			mBold = true;
			return this;
		}

		@Override
		public IConfigBuilder toUpperCase() {
			mToUpperCase = true;
			return this;
		}

		@Override
		public IShapeBuilder endConfig() {
			return this;
		}

		@Override
		public TextDrawable buildRound(String text, int color) {
			return new TextDrawable(this, text, color);
		}
	}
}
