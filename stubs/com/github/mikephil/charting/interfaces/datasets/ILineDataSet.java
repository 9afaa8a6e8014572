// Stand-in for the chart library (v2-style API), written for this app: only the members its pages call.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

/** What a LineChart reads of each line to draw it and its legend. */
public interface ILineDataSet {

    List<Entry> getEntries();

    String getLabel();

    int getColor();
}
