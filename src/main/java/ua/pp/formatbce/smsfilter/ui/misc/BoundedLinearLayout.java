/*
 * Provides a LinearLayout whose measured width and height can be capped by the bounded_width and
 * bounded_height XML attributes. onMeasure lowers the size the parent offers to the bound when the
 * bound is smaller, keeps the parent's measure mode, and leaves the rest of the measuring to
 * LinearLayout.
 */
package ua.pp.formatbce.smsfilter.ui.misc;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import ua.pp.formatbce.smsfilter.R;

public class BoundedLinearLayout extends LinearLayout {

    private final int mBoundedWidth;
    private final int mBoundedHeight;

    public BoundedLinearLayout(Context context) {
        // An instance created in code has both bounds at 0, so nothing is capped.
        super(context);
        mBoundedWidth = 0;
        mBoundedHeight = 0;
    }

    public BoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BoundedView);
        // 0 means unbounded.
        mBoundedWidth = a.getDimensionPixelSize(R.styleable.BoundedView_bounded_width, 0);
        mBoundedHeight = a.getDimensionPixelSize(R.styleable.BoundedView_bounded_height, 0);
        // The TypedArray must be recycled once its values are read.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int 	eWidthMeasureSpec = widthMeasureSpec,
                eHeightMeasureSpec = heightMeasureSpec;
        if(mBoundedWidth > 0) {
            // Example: when the parent offers AT_MOST 800px and the bound is 600, the layout
            // measures with AT_MOST 600. An offer of 400 is left unchanged. An UNSPECIFIED spec
            // carrying size 0 is never capped, since the bound is not smaller than 0.
            if(mBoundedWidth < MeasureSpec.getSize(widthMeasureSpec)) {
                int mode = MeasureSpec.getMode(widthMeasureSpec);
                eWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mBoundedWidth, mode);
            }
        }
        if(mBoundedHeight > 0) {
            if(mBoundedHeight < MeasureSpec.getSize(heightMeasureSpec)) {
                int mode = MeasureSpec.getMode(heightMeasureSpec);
                eHeightMeasureSpec = MeasureSpec.makeMeasureSpec(mBoundedHeight, mode);
            }
        }
        super.onMeasure(eWidthMeasureSpec, eHeightMeasureSpec);
    }
}
