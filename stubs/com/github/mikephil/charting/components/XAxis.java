// Stand-in for MPAndroidChart (served only by JitPack, no registry here), written from the app's
// callers (LapSummary): only the classes and members it uses.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

public class XAxis extends ComponentBase {
    public enum XAxisPosition { BOTH_SIDED }

    private IndexAxisValueFormatter valueFormatter;
    private boolean centerAxisLabels;
    /**
     * Position, granularity and label count are only stored and this stub's chart ignores them,
     * while MPAndroidChart places and spaces its labels by them.
     */
    private XAxisPosition position = XAxisPosition.BOTH_SIDED;
    private float granularity = 1f;
    private boolean granularityEnabled;
    private Float axisMinimum;
    private int labelCount = 6;

    public IndexAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueFormatter(IndexAxisValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public boolean isCenterAxisLabelsEnabled() {
        return centerAxisLabels;
    }

    public void setCenterAxisLabels(boolean enabled) {
        this.centerAxisLabels = enabled;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setGranularityEnabled(boolean enabled) {
        this.granularityEnabled = enabled;
    }

    /** null = not set. */
    public Float getAxisMinimum() {
        return axisMinimum;
    }

    public void setAxisMinimum(float min) {
        this.axisMinimum = min;
    }

    public void setLabelCount(int count) {
        this.labelCount = count;
    }
}
