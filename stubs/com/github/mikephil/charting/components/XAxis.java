// Stand-in for the chart library (v2-style API), written for this app: only the members its pages call.
package com.github.mikephil.charting.components;

/** The stand-in draws no x axis labels or grid, so these settings change nothing. */
public class XAxis {

    public enum XAxisPosition {
        BOTTOM
    }

    public void setPosition(XAxisPosition pos) {
    }

    public void setDrawGridLines(boolean enabled) {
    }

    public void setLabelsToSkip(int count) {
    }
}
