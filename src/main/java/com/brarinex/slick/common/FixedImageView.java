package com.brarinex.slick.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FixedImageView extends ImageView {
    public FixedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //This allows an image view to be fixed aspect ratio (square)

        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
