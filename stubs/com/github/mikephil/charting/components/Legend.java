// Stand-in for the chart library (v2-style API), written for this app: only the members its pages call.
package com.github.mikephil.charting.components;

/**
 * The labels written below the chart, each in its colour, wrapped onto as many centred lines as
 * they need: the data sets' own, or the custom ones while they are set.
 */
public class Legend {

    public enum LegendForm {
        CIRCLE
    }

    public enum LegendPosition {
        BELOW_CHART_CENTER
    }

    private int[] mColors = new int[0];
    private String[] mLabels = new String[0];
    private boolean mIsCustom;
    private float mTextSize = 10f;

    /** Called by the chart when its data is set or changed; custom labels win. */
    public void setComputed(int[] colors, String[] labels) {
        if (!mIsCustom) {
            mColors = colors;
            mLabels = labels;
        }
    }

    public void setCustom(int[] colors, String[] labels) {
        mColors = colors;
        mLabels = labels;
        mIsCustom = true;
    }

    public void resetCustom() {
        mIsCustom = false;
    }

    public int[] getColors() {
        return mColors;
    }

    public String[] getLabels() {
        return mLabels;
    }

    public void setForm(LegendForm form) {
        // Labels are written in their colour; no form is drawn beside them.
    }

    /** In dp. */
    public void setTextSize(float size) {
        mTextSize = size;
    }

    public float getTextSize() {
        return mTextSize;
    }

    public void setWordWrapEnabled(boolean enabled) {
        // Labels always wrap onto new lines.
    }

    public void setPosition(LegendPosition pos) {
        // BELOW_CHART_CENTER is the only position.
    }
}
