// Stand-in for the chart library (v2-style API), written for this app: only the members its pages call.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** A horizontal line at a value, with its label written above it at the left. */
public class LimitLine {

    public enum LimitLabelPosition {
        LEFT_TOP
    }

    private final float mLimit;
    private final String mLabel;
    private float mTextSize = 13f;
    private int mTextColor = Color.BLACK;
    private int mLineColor = Color.RED;

    public LimitLine(float limit, String label) {
        mLimit = limit;
        mLabel = label;
    }

    public float getLimit() {
        return mLimit;
    }

    public String getLabel() {
        return mLabel;
    }

    /** In dp. */
    public void setTextSize(float size) {
        mTextSize = size;
    }

    public float getTextSize() {
        return mTextSize;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setLineColor(int color) {
        mLineColor = color;
    }

    public int getLineColor() {
        return mLineColor;
    }

    public void setLabelPosition(LimitLabelPosition pos) {
        // LEFT_TOP is the only position.
    }
}
