/*
 * Caps the height of a ScrollView at a pixel size read from the max_height layout attribute, 200
 * when the attribute is absent. init reads the attribute in the attribute-taking constructors
 * outside edit mode, and onMeasure applies the cap on each measure pass.
 */
package ua.pp.formatbce.smsfilter.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ScrollView;

import ua.pp.formatbce.smsfilter.R;

/**
 * ScrollView with a maximum height
 */
public class MaxHeightScrollView extends ScrollView {

    private static final int DEFAULT_HEIGHT = 200;
    /**
     * Stays 0 when the view is built from code, without attributes or in the layout editor, which
     * limits its measured height to 0.
     */
    private int maxHeight;

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if(!isInEditMode()) init(context, attrs);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if(!isInEditMode()) init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        if(!isInEditMode()) init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView);
            maxHeight = a.getDimensionPixelSize(R.styleable.MaxHeightScrollView_max_height, DEFAULT_HEIGHT);
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Replaces the parent's height spec with AT_MOST maxHeight, so under a 300 px cap content
        // 500 px tall is measured at no more than 300; the parent's own height limit is not passed
        // on.
        int expandSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
