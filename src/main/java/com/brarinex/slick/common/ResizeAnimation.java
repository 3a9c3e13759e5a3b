/*
 * Animates a view's height between two pixel values by rewriting its layout height on every frame.
 */
package com.brarinex.slick.common;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation {
    View target;
    int startHeight;
    int endHeight;


    public ResizeAnimation(View view, int startHeight, int endHeight) {

        this.target = view;
        this.startHeight = startHeight;
        this.endHeight = endHeight;
    }
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Blends from the start height to the end height by interpolatedTime. The result is
        // truncated to whole pixels.
        int newHeight = (int) ((endHeight - startHeight) * interpolatedTime + startHeight);
        // The view must already have layout params, so it must have been added to a parent;
        // requestLayout applies the new height.
        target.getLayoutParams().height = newHeight;
        target.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        // True because every frame resizes the view.
        return true;
    }
}
