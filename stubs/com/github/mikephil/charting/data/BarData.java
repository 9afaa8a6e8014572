// Stand-in for the chart library (v2-style API), written for this app: only the members its pages call.
package com.github.mikephil.charting.data;

import java.util.Collections;
import java.util.List;

public class BarData extends ChartData<BarDataSet> {

    public BarData(List<String> xVals, BarDataSet dataSet) {
        super(xVals, Collections.singletonList(dataSet));
    }

    @Override
    public String[] getLabels() {
        return new String[]{getDataSets().get(0).getLabel()};
    }

    @Override
    public int[] getColors() {
        return new int[]{getDataSets().get(0).getColor()};
    }
}
