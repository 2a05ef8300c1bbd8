// Stand-in for MPAndroidChart (served only by JitPack, no registry here), written from the app's
// callers (LapSummary): only the classes and members it uses.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.List;

/** Draws the given bar data sets as bars and line data sets as polylines, scaled to the view. */
public class CombinedChart extends View {
    public enum DrawOrder { BAR, LINE }

    private final Description description = new Description();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DrawOrder[] drawOrder = {DrawOrder.BAR, DrawOrder.LINE};
    private CombinedData data;
    private boolean dragEnabled, drawMarkers = true;
    private float visibleXRangeMinimum;

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(CombinedData data) {
        this.data = data;
        invalidate();
    }

    public CombinedData getData() {
        return data;
    }

    /**
     * The description is never drawn here, enabled or not, while MPAndroidChart draws its text
     * when it is enabled.
     */
    public Description getDescription() {
        return description;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setDrawOrder(DrawOrder[] order) {
        this.drawOrder = order;
    }

    /**
     * The flag is stored, but nothing here handles touch, so the chart never pans; MPAndroidChart
     * pans by dragging when this is enabled.
     */
    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    public void setDrawMarkers(boolean enabled) {
        this.drawMarkers = enabled;
    }

    /**
     * The value is stored and never read, since this stub has no zoom; in MPAndroidChart it limits
     * how far the user can zoom in.
     */
    public void setVisibleXRangeMinimum(float minXRange) {
        this.visibleXRangeMinimum = minXRange;
    }

    /**
     * This only redraws at once, unlike MPAndroidChart, whose animateY grows the values from the
     * baseline over the given milliseconds.
     */
    public void animateY(int durationMillis) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) return;
        BarData bd = data.getBarData();
        LineData ld = data.getLineData();
        List<DataSet<?>> semua = new ArrayList<>();
        if (bd != null) semua.addAll(bd.getDataSets());
        if (ld != null) semua.addAll(ld.getDataSets());
        float setengah = bd == null ? 0 : bd.getBarWidth() / 2f;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = 0, maxY = 0;
        for (DataSet<?> s : semua) {
            float w = s instanceof BarDataSet ? setengah : 0;
            for (int i = 0; i < s.getEntryCount(); i++) {
                Entry e = s.getEntryForIndex(i);
                minX = Math.min(minX, e.getX() - w);
                maxX = Math.max(maxX, e.getX() + w);
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        }
        if (minX > maxX) return;
        minX = xAxis.getAxisMinimum() != null ? xAxis.getAxisMinimum() : (float) Math.floor(minX);
        maxX = Math.max((float) Math.ceil(maxX), minX + 1);
        if (maxY == minY) maxY = minY + 1;

        float dp = getResources().getDisplayMetrics().density;
        float kiri = 8 * dp, kanan = getWidth() - 8 * dp, atas = 16 * dp, bawah = getHeight() - 44 * dp;
        float sx = (kanan - kiri) / (maxX - minX), sy = (bawah - atas) / (maxY - minY);
        float y0 = bawah + minY * sy;
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(10 * dp);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(0xFF888888);
        canvas.drawLine(kiri, y0, kanan, y0, paint);

        for (DrawOrder o : drawOrder) {
            if (o == DrawOrder.BAR && bd != null) {
                for (BarDataSet s : bd.getDataSets()) {
                    paint.setColor(s.getColor());
                    for (int i = 0; i < s.getEntryCount(); i++) {
                        Entry e = s.getEntryForIndex(i);
                        float x = kiri + (e.getX() - minX) * sx, y = bawah - (e.getY() - minY) * sy;
                        canvas.drawRect(x - setengah * sx, Math.min(y, y0), x + setengah * sx, Math.max(y, y0), paint);
                    }
                }
            } else if (o == DrawOrder.LINE && ld != null) {
                for (LineDataSet s : ld.getDataSets()) {
                    Path path = new Path();
                    for (int i = 0; i < s.getEntryCount(); i++) {
                        Entry e = s.getEntryForIndex(i);
                        float x = kiri + (e.getX() - minX) * sx, y = bawah - (e.getY() - minY) * sy;
                        if (i == 0) path.moveTo(x, y);
                        else path.lineTo(x, y);
                    }
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(s.getLineWidth() * dp);
                    paint.setColor(s.getColor());
                    canvas.drawPath(path, paint);
                    paint.setStyle(Paint.Style.FILL);
                    for (int i = 0; i < s.getEntryCount(); i++) {
                        Entry e = s.getEntryForIndex(i);
                        float x = kiri + (e.getX() - minX) * sx, y = bawah - (e.getY() - minY) * sy;
                        paint.setColor(s.getCircleColor());
                        canvas.drawCircle(x, y, s.getCircleRadius() * dp, paint);
                        if (s.isDrawValuesEnabled()) {
                            paint.setColor(s.getValueTextColor());
                            paint.setTextSize(s.getValueTextSize() * dp);
                            canvas.drawText(String.valueOf(e.getY()), x, y - s.getCircleRadius() * dp, paint);
                        }
                    }
                }
            }
        }

        paint.setTextSize(10 * dp);
        paint.setColor(0xFF000000);
        // X labels appear only when a formatter is set, one per whole number, ignoring granularity
        // and label count; MPAndroidChart falls back to numeric labels.
        if (xAxis.getValueFormatter() != null) {
            float geser = xAxis.isCenterAxisLabelsEnabled() ? 0.5f : 0f;
            for (int i = (int) Math.ceil(minX); i + geser <= maxX; i++) {
                canvas.drawText(xAxis.getValueFormatter().getFormattedValue(i),
                        kiri + (i + geser - minX) * sx, bawah + 14 * dp, paint);
            }
        }

        if (!legend.isEnabled()) return;
        float lebar = 0;
        for (DataSet<?> s : semua) lebar += 14 * dp + paint.measureText(s.getLabel()) + 12 * dp;
        float x = legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.CENTER ? (getWidth() - lebar) / 2f : kiri;
        float y = getHeight() - 10 * dp;
        paint.setTextAlign(Paint.Align.LEFT);
        for (DataSet<?> s : semua) {
            paint.setColor(s.getColor());
            canvas.drawRect(x, y - 9 * dp, x + 9 * dp, y, paint);
            paint.setColor(0xFF000000);
            canvas.drawText(s.getLabel(), x + 14 * dp, y, paint);
            x += 14 * dp + paint.measureText(s.getLabel()) + 12 * dp;
        }
    }
}
