// Stand-in for the chart library (v2-style API), written for this app: only the members its pages call.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData extends ChartData<ILineDataSet> {

    public LineData(List<String> xVals, List<ILineDataSet> dataSets) {
        super(xVals, dataSets);
    }

    public void notifyDataChanged() {
        // Nothing is cached: the chart reads the entries each time it draws.
    }

    @Override
    public String[] getLabels() {
        String[] labels = new String[getDataSets().size()];
        for (int i = 0; i < labels.length; i++)
            labels[i] = getDataSets().get(i).getLabel();
        return labels;
    }

    @Override
    public int[] getColors() {
        int[] colors = new int[getDataSets().size()];
        for (int i = 0; i < colors.length; i++)
            colors[i] = getDataSets().get(i).getColor();
        return colors;
    }
}
