// Stand-in for MPAndroidChart (served only by JitPack, no registry here), written from the app's
// callers (LapSummary): only the classes and members it uses.
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

public class BarData {
    private final List<BarDataSet> dataSets;
    private float barWidth = 0.85f;

    public BarData(BarDataSet... dataSets) {
        this.dataSets = Arrays.asList(dataSets);
    }

    public List<BarDataSet> getDataSets() {
        return dataSets;
    }

    public float getBarWidth() {
        return barWidth;
    }

    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    /** Puts the i-th bars of all sets side by side in group i, starting at fromX. */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        // With one set or none this runs without complaint, whereas MPAndroidChart throws because
        // grouping needs at least two bar sets.
        float lebarGrup = groupSpace + dataSets.size() * (barWidth + barSpace);
        for (int j = 0; j < dataSets.size(); j++) {
            BarDataSet set = dataSets.get(j);
            for (int i = 0; i < set.getEntryCount(); i++) {
                set.getEntryForIndex(i).setX(fromX + i * lebarGrup + groupSpace / 2f
                        + j * (barWidth + barSpace) + (barWidth + barSpace) / 2f);
            }
        }
    }
}
