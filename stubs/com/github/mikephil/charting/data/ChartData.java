// Stand-in for the chart library (v2-style API), written for this app: only the members its pages call.
package com.github.mikephil.charting.data;

import java.util.List;

/** The x values (one label per x index) and the data sets drawn over them. */
public abstract class ChartData<T> {

    private final List<String> mXVals;
    private final List<T> mDataSets;

    protected ChartData(List<String> xVals, List<T> dataSets) {
        mXVals = xVals;
        mDataSets = dataSets;
    }

    public int getXValCount() {
        return mXVals.size();
    }

    public List<T> getDataSets() {
        return mDataSets;
    }

    /** The data sets' labels and colours, which the legend shows unless custom ones are set. */
    public abstract String[] getLabels();

    public abstract int[] getColors();
}
