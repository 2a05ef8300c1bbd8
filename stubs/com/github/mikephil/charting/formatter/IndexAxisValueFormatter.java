// Stand-in for MPAndroidChart (served only by JitPack, no registry here), written from the app's
// callers (LapSummary): only the classes and members it uses.
package com.github.mikephil.charting.formatter;

/** Label of x value i is labels[i]. */
public class IndexAxisValueFormatter {
    private final String[] labels;

    public IndexAxisValueFormatter(String[] labels) {
        this.labels = labels;
    }

    public String getFormattedValue(float value) {
        // Rounds, so 1.6 gives labels[2]; MPAndroidChart returns "" there because the rounded
        // index differs from the truncated one.
        int i = Math.round(value);
        return i >= 0 && i < labels.length && labels[i] != null ? labels[i] : "";
    }
}
