// Stand-in for the chart library (v2-style API), written for this app: only the members its pages call.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/** A polyline without circles or fill. */
public class LineDataSet extends DataSet<Entry> implements ILineDataSet {

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void addEntry(Entry e) {
        getEntries().add(e);
    }

    public void setDrawFilled(boolean filled) {
        // The area under the line is not filled.
    }

    public void setDrawCircles(boolean enabled) {
        // No circles are drawn at the points.
    }

    public void setFillColor(int color) {
        // The area under the line is not filled.
    }
}
