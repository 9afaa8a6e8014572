// Stand-in for the chart library (v2-style API), written for this app: only the members its pages call.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.listener.OnChartGestureListener;

import java.util.ArrayList;
import java.util.List;

/**
 * What both charts share: the data scaled between the left axis's min and max, the limit lines,
 * the border, the description, the legend below, and single taps. No zoom, drag or animation.
 */
public abstract class Chart<T extends ChartData<?>> extends View {

    protected T mData;
    protected MarkerView mMarkerView;
    protected boolean mHighlightPerTap;
    protected final RectF mContent = new RectF();
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float mDensity;

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private OnChartGestureListener mGestureListener;
    private String mDescription = "";
    private boolean mDrawBorders;
    private float mDownX, mDownY;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    /** Kept for the pages' settings; the data is scaled to the left axis. */
    public YAxis getAxisRight() {
        // The right axis is kept but never drawn or used for scaling in this stub, unlike
        // MPAndroidChart, which draws an enabled right axis with its own range.
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setOnChartGestureListener(OnChartGestureListener l) {
        mGestureListener = l;
    }

    public void setDescription(String desc) {
        mDescription = desc;
    }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTap = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        // Dragging highlights nothing.
    }

    public void setScaleEnabled(boolean enabled) {
        // The chart does not zoom.
    }

    public void fitScreen() {
        // The chart does not zoom, so it always fits.
    }

    public void setMarkerView(MarkerView v) {
        mMarkerView = v;
    }

    public void setData(T data) {
        mData = data;
        notifyDataSetChanged();
        invalidate();
    }

    public void notifyDataSetChanged() {
        if (mData != null)
            mLegend.setComputed(mData.getColors(), mData.getLabels());
    }

    /** The pixel height of a value on the left axis, clamped to the axis range. */
    protected float yPixel(float val) {
        float min = mAxisLeft.getAxisMinValue(), max = mAxisLeft.getAxisMaxValue();
        float v = Math.max(min, Math.min(max, val));
        return mContent.bottom - (v - min) / (max - min) * mContent.height();
    }

    /** Lays the legend out in lines that fit the width; the content area is what is left above. */
    private List<List<Integer>> layoutLegend() {
        mPaint.setTextSize(mLegend.getTextSize() * mDensity);
        float pad = 8 * mDensity, width = getWidth() - 2 * pad, space = 12 * mDensity, used = 0;
        List<List<Integer>> lines = new ArrayList<>();
        String[] labels = mLegend.getLabels();
        for (int i = 0; i < labels.length; i++) {
            float w = mPaint.measureText(labels[i]);
            if (lines.isEmpty() || used + space + w > width) {
                lines.add(new ArrayList<Integer>());
                used = w;
            } else {
                used += space + w;
            }
            lines.get(lines.size() - 1).add(i);
        }
        float lineHeight = mPaint.getFontSpacing();
        mContent.set(pad, pad, getWidth() - pad, getHeight() - pad - lines.size() * lineHeight);
        return lines;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // No axis lines, axis labels or grid lines are drawn in this stub, unlike MPAndroidChart,
        // which draws them for its enabled axes.
        List<List<Integer>> lines = layoutLegend();
        float lineHeight = mPaint.getFontSpacing(), space = 12 * mDensity;
        // Legend, centred below the content.
        float y = mContent.bottom + 4 * mDensity;
        for (List<Integer> line : lines) {
            float w = space * (line.size() - 1);
            for (int i : line)
                w += mPaint.measureText(mLegend.getLabels()[i]);
            float x = (getWidth() - w) / 2;
            y += lineHeight;
            for (int i : line) {
                mPaint.setColor(i < mLegend.getColors().length ? mLegend.getColors()[i] : Color.BLACK);
                canvas.drawText(mLegend.getLabels()[i], x, y - mPaint.descent(), mPaint);
                x += mPaint.measureText(mLegend.getLabels()[i]) + space;
            }
        }
        if (mData != null)
            drawData(canvas);
        mPaint.setStrokeWidth(mDensity);
        for (LimitLine l : mAxisLeft.getLimitLines()) {
            float ly = yPixel(l.getLimit());
            mPaint.setColor(l.getLineColor());
            canvas.drawLine(mContent.left, ly, mContent.right, ly, mPaint);
            mPaint.setColor(l.getTextColor());
            mPaint.setTextSize(l.getTextSize() * mDensity);
            canvas.drawText(l.getLabel(), mContent.left + 4 * mDensity, ly - 2 * mDensity, mPaint);
        }
        mPaint.setColor(Color.DKGRAY);
        if (mDescription != null && !mDescription.isEmpty()) {
            mPaint.setTextSize(9 * mDensity);
            canvas.drawText(mDescription, mContent.right - mPaint.measureText(mDescription), mContent.bottom - 4 * mDensity, mPaint);
        }
        if (mDrawBorders) {
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(mContent, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
        }
    }

    /** Draws the data sets inside mContent. */
    protected abstract void drawData(Canvas canvas);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(event.getX() - mDownX) < slop && Math.abs(event.getY() - mDownY) < slop) {
                // The legend is laid out again before the tap is handled, so mContent has the
                // bounds used in drawing when BarChart maps the tap's x to a slot.
                layoutLegend();
                onSingleTap(event);
            }
        }
        return true;
    }

    protected void onSingleTap(MotionEvent event) {
        if (mGestureListener != null)
            mGestureListener.onChartSingleTapped(event);
    }
}
