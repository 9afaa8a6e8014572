// Stand-in for the chart library (v2-style API), written for this app: only the members its pages call.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/** Each line as a polyline in its colour, over the visible range of x indexes. */
public class LineChart extends Chart<LineData> {

    private float mVisibleXRange = Float.MAX_VALUE;
    private float mMinX;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** At most this many x steps are shown at once. */
    public void setVisibleXRangeMaximum(float range) {
        mVisibleXRange = range;
    }

    /** The visible range starts at this x index, or at 0 when it is negative. */
    public void moveViewToX(float xIndex) {
        mMinX = Math.max(0, xIndex);
        invalidate();
    }

    @Override
    protected void drawData(Canvas canvas) {
        float range = Math.min(mVisibleXRange, Math.max(1, mData.getXValCount() - 1));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2 * mDensity);
        for (ILineDataSet set : mData.getDataSets()) {
            Path path = new Path();
            boolean first = true;
            for (Entry e : set.getEntries()) {
                if (e.getXIndex() < mMinX || e.getXIndex() > mMinX + range)
                    continue;
                float x = mContent.left + (e.getXIndex() - mMinX) / range * mContent.width();
                float y = yPixel(e.getVal());
                if (first)
                    path.moveTo(x, y);
                else
                    path.lineTo(x, y);
                first = false;
            }
            mPaint.setColor(set.getColor());
            canvas.drawPath(path, mPaint);
        }
        mPaint.setStyle(Paint.Style.FILL);
    }
}
