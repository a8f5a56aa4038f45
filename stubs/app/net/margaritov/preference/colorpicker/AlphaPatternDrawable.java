// Replacement for the colour picker library's checkerboard, which no registry serves: grey and
// white squares of the given size, drawn behind a colour so that its transparency shows.
package net.margaritov.preference.colorpicker;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class AlphaPatternDrawable extends Drawable {
	private final int mRectangleSize;
	private final Paint mWhite = new Paint();
	private final Paint mGray = new Paint();

	public AlphaPatternDrawable(int rectangleSize) {
		mRectangleSize = Math.max(1, rectangleSize);
		mWhite.setColor(0xFFFFFFFF);
		mGray.setColor(0xFFCBCBCB);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		for (int y = b.top, row = 0; y < b.bottom; y += mRectangleSize, row++) {
			for (int x = b.left, col = 0; x < b.right; x += mRectangleSize, col++) {
				canvas.drawRect(x, y, Math.min(x + mRectangleSize, b.right), Math.min(y + mRectangleSize, b.bottom),
						(row + col) % 2 == 0 ? mWhite : mGray);
			}
		}
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.OPAQUE;
	}
}
