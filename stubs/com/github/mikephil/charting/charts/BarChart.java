// Stand-in for the chart library (v2-style API), written for this app: only the members its pages call.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * Each entry as a filled bar in its x slot. With highlight per tap, a tap on a bar highlights it
 * and the marker view, if set, shows that bar's entry above it.
 */
public class BarChart extends Chart<BarData> {

    private int mHighlighted = -1;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private float slotWidth() {
        return mContent.width() / Math.max(1, mData.getXValCount());
    }

    private BarEntry entryAt(int xIndex) {
        for (BarEntry e : mData.getDataSets().get(0).getEntries())
            if (e.getXIndex() == xIndex)
                return e;
        return null;
    }

    @Override
    protected void onSingleTap(MotionEvent event) {
        super.onSingleTap(event);
        if (!mHighlightPerTap || mData == null)
            return;
        int index = (int) Math.floor((event.getX() - mContent.left) / slotWidth());
        BarEntry e = entryAt(index);
        mHighlighted = e == null ? -1 : index;
        // The marker gets an empty Highlight built with no arguments, unlike MPAndroidChart, which
        // passes a Highlight naming the touched entry's x index and data set.
        if (e != null && mMarkerView != null)
            mMarkerView.refreshContent(e, new Highlight());
        invalidate();
    }

    @Override
    protected void drawData(Canvas canvas) {
        BarDataSet set = mData.getDataSets().get(0);
        float slot = slotWidth(), bottom = yPixel(getAxisLeft().getAxisMinValue());
        for (BarEntry e : set.getEntries()) {
            if (e.getVal() <= getAxisLeft().getAxisMinValue())
                continue;
            float left = mContent.left + e.getXIndex() * slot;
            mPaint.setColor(e.getXIndex() == mHighlighted ? set.getHighLightColor() : set.getColor());
            canvas.drawRect(left + 0.1f * slot, yPixel(e.getVal()), left + 0.9f * slot, bottom, mPaint);
        }
        BarEntry e = mHighlighted >= 0 ? entryAt(mHighlighted) : null;
        if (e != null && mMarkerView != null) {
            mMarkerView.refreshContent(e, new Highlight());
            mMarkerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            mMarkerView.layout(0, 0, mMarkerView.getMeasuredWidth(), mMarkerView.getMeasuredHeight());
            float x = mContent.left + (e.getXIndex() + 0.5f) * slot, y = yPixel(e.getVal());
            canvas.save();
            canvas.translate(x + mMarkerView.getXOffset(x), y + mMarkerView.getYOffset(y));
            mMarkerView.draw(canvas);
            canvas.restore();
        }
    }
}
