// Stand-in for the chart library (v2-style API), written for this app: only the members its pages call.
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

/** The value range that the chart scales its data to, and the limit lines drawn across it. */
public class YAxis {

    private float mAxisMinValue = 0f;
    private float mAxisMaxValue = 100f;
    private final List<LimitLine> mLimitLines = new ArrayList<>();

    public void setAxisMaxValue(float max) {
        mAxisMaxValue = max;
    }

    public void setAxisMinValue(float min) {
        mAxisMinValue = min;
    }

    public float getAxisMaxValue() {
        return mAxisMaxValue;
    }

    public float getAxisMinValue() {
        return mAxisMinValue;
    }

    public void addLimitLine(LimitLine l) {
        mLimitLines.add(l);
    }

    public void removeAllLimitLines() {
        mLimitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return mLimitLines;
    }
}
