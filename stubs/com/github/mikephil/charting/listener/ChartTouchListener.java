// Stand-in for the chart library (v2-style API), written for this app: only the members its pages call.
package com.github.mikephil.charting.listener;

public abstract class ChartTouchListener {

    /** The gesture named in OnChartGestureListener's start and end callbacks, which this stand-in never makes. */
    public enum ChartGesture {
    }
}
