// Stand-in for the chart library (v2-style API), written for this app: only the members its pages call.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * A layout drawn by the chart at a highlighted value. The layout is inflated into this view in
 * the constructor, so a subclass can look up its views in field initialisers.
 */
public abstract class MarkerView extends RelativeLayout {

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    /** Fills the layout for the highlighted entry, before it is drawn. */
    public abstract void refreshContent(Entry e, Highlight highlight);

    /** Offsets in pixels from the highlighted point to the marker's top left corner. */
    public abstract int getXOffset(float xpos);

    public abstract int getYOffset(float ypos);
}
