// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves: only what the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

/** A chart with x and y axes: maps values into the content area, draws grid, labels, limit lines and the marker. */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    private final YAxis axisLeft = new YAxis();
    /**
     * Only handed to the caller: unlike the library, which draws the right axis by default, this
     * stub never draws it, and py scales every value by the left axis.
     */
    private final YAxis axisRight = new YAxis();
    private boolean drawGridBackground;
    /**
     * These gesture flags are only stored: unlike the library, the stub never drags or zooms.
     */
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean pinchZoom;
    private boolean doubleTapToZoom = true;
    protected final RectF content = new RectF();
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarLineChartBase(Context context) {
        this(context, null);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() { return axisLeft; }

    public YAxis getAxisRight() { return axisRight; }

    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; }

    public boolean isDragEnabled() { return dragEnabled; }

    public void setDragEnabled(boolean enabled) { dragEnabled = enabled; }

    public void setScaleEnabled(boolean enabled) { scaleEnabled = enabled; }

    public void setPinchZoom(boolean enabled) { pinchZoom = enabled; }

    public void setDoubleTapToZoomEnabled(boolean enabled) { doubleTapToZoom = enabled; }

    /** Resets zoom and scroll: the stand-in always shows the whole range. */
    public void fitScreen() { invalidate(); }

    /** Extra room on the x range (bars need half a bar on each side). */
    protected float xPadding() { return 0f; }

    protected float px(float x) {
        return content.left + (x - xAxis.getAxisMinimum()) / (xAxis.getAxisMaximum() - xAxis.getAxisMinimum()) * content.width();
    }

    protected float py(float y) {
        return content.bottom - (y - axisLeft.getAxisMinimum()) / (axisLeft.getAxisMaximum() - axisLeft.getAxisMinimum()) * content.height();
    }

    @Override
    protected void drawChart(Canvas canvas) {
        float pad = 8f * getResources().getDisplayMetrics().density;
        float labelWidth = axisLeft.isEnabled() && axisLeft.isDrawLabelsEnabled() ? textPaint.measureText("0000") : 0f;
        content.set(pad + labelWidth, pad, getWidth() - pad, getHeight() - pad - (xAxis.isDrawLabelsEnabled() ? textPaint.getTextSize() : 0f));
        xAxis.calculate(data.getXMin() - xPadding(), data.getXMax() + xPadding());
        axisLeft.calculate(Math.min(data.getYMin(), 0f), data.getYMax());
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        drawAxes(canvas);
        if (axisLeft.isDrawLimitLinesBehindDataEnabled()) drawLimitLines(canvas);
        drawData(canvas);
        if (!axisLeft.isDrawLimitLinesBehindDataEnabled()) drawLimitLines(canvas);
        if (marker != null && highlighted != null && highlightedEntry != null) {
            marker.refreshContent(highlightedEntry, highlighted);
            marker.draw(canvas, px(highlighted.getX()), py(highlighted.getY()));
        }
    }

    private void drawAxes(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(Color.LTGRAY);
        // Y lines sit at even fractions of the range by label count, not on the library's rounded
        // intervals.
        int steps = Math.max(1, axisLeft.getLabelCount() - 1);
        for (int i = 0; i <= steps; i++) {
            float v = axisLeft.getAxisMinimum() + (axisLeft.getAxisMaximum() - axisLeft.getAxisMinimum()) * i / steps;
            if (axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled()) {
                paint.setPathEffect(axisLeft.getGridDashPathEffect());
                canvas.drawLine(content.left, py(v), content.right, py(v), paint);
            }
            if (axisLeft.isEnabled() && axisLeft.isDrawLabelsEnabled()) {
                canvas.drawText(label(axisLeft, v), 0f, py(v), textPaint);
            }
        }
        // X grid lines and labels fall on every granularity step, or every unit, from the first
        // whole value, at most about 200, rather than on the library's label-count spacing.
        float step = xAxis.isGranularityEnabled() ? Math.max(xAxis.getGranularity(), 1e-3f) : 1f;
        if ((xAxis.getAxisMaximum() - xAxis.getAxisMinimum()) / step > 200) step = (xAxis.getAxisMaximum() - xAxis.getAxisMinimum()) / 200;
        for (float x = (float) Math.ceil(xAxis.getAxisMinimum()); x <= xAxis.getAxisMaximum(); x += step) {
            if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
                paint.setPathEffect(xAxis.getGridDashPathEffect());
                canvas.drawLine(px(x), content.top, px(x), content.bottom, paint);
            }
            if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
                String text = label(xAxis, x);
                canvas.drawText(text, px(x) - textPaint.measureText(text) / 2f, getHeight() - textPaint.descent(), textPaint);
            }
        }
        paint.setPathEffect(null);
    }

    private static String label(AxisBase axis, float value) {
        return axis.getValueFormatter() != null ? axis.getValueFormatter().getAxisLabel(value, axis) : String.valueOf(Math.round(value));
    }

    private void drawLimitLines(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        for (LimitLine line : axisLeft.getLimitLines()) {
            paint.setColor(line.getLineColor());
            paint.setStrokeWidth(line.getLineWidth());
            paint.setPathEffect(line.getDashPathEffect());
            float y = py(line.getLimit());
            canvas.drawLine(content.left, y, content.right, y, paint);
            if (line.getLabel() != null) {
                boolean top = line.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_TOP
                        || line.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_TOP;
                boolean right = line.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_TOP
                        || line.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_BOTTOM;
                float x = right ? content.right - textPaint.measureText(line.getLabel()) : content.left;
                canvas.drawText(line.getLabel(), x, top ? y - 4f : y + textPaint.getTextSize(), textPaint);
            }
        }
        paint.setPathEffect(null);
    }

    protected abstract void drawData(Canvas canvas);

    /** A tap selects the entry nearest to it on the x axis and tells the listener. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null) return false;
        // Any finger lift, even after a drag, selects, and tapping the selected entry again keeps
        // it, where the library clears a highlight that is tapped again.
        if (event.getAction() == MotionEvent.ACTION_UP && !content.isEmpty()) {
            Entry best = null;
            int bestSet = -1;
            for (int s = 0; s < data.getDataSetCount(); s++) {
                IDataSet<? extends Entry> set = data.getDataSetByIndex(s);
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    if (best == null || Math.abs(px(e.getX()) - event.getX()) < Math.abs(px(best.getX()) - event.getX())) {
                        best = e;
                        bestSet = s;
                    }
                }
            }
            highlighted = best == null ? null : new Highlight(best.getX(), best.getY(), bestSet);
            highlightedEntry = best;
            if (selectionListener != null) {
                if (best == null) selectionListener.onNothingSelected();
                else selectionListener.onValueSelected(best, highlighted);
            }
            invalidate();
            performClick();
        }
        return true;
    }
}
