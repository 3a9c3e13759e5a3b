package com.brarinex.slick;

import android.content.Context;
import android.util.AttributeSet;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * A {@link DrawerLayout} that treats the width/height specs it is given as exact sizes.
 */
public class SlickDrawerLayout extends DrawerLayout {

    /**
     * Inflation constructor. It passes defStyle 0, so no default style attribute is applied.
     */
    public SlickDrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public SlickDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * DrawerLayout requires EXACTLY specs. For example, AT_MOST 1080 becomes exactly 1080. An
     * UNSPECIFIED spec becomes exactly its size, which may be 0.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Take the existing specs, but just make them exact (rather than "at most"). This
        // means that we don't grow ourselves to fit into the parent, because we just use
        // whatever we are given.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY)
        );
    }
}
