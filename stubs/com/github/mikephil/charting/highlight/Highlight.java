// Stand-in for the chart library (v2-style API), written for this app: only the members its pages call.
package com.github.mikephil.charting.highlight;

/** Handed to MarkerView.refreshContent with the tapped bar; the pages read nothing from it. */
public class Highlight {
}
