/*
 * A mutable holder of four dp values; it does no conversion to pixels itself.
 */
package com.brarinex.slick.common;

/**
 * Padding in dp, in the order setPadding reads it: left, top, right, bottom.
 */
public class Padding {
    public float left;
    public float top;
    public float right;
    public float bottom;

    public Padding(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
