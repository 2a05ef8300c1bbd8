// Stand-in for MPAndroidChart (served only by JitPack, no registry here), written from the app's
// callers (LapSummary): only the classes and members it uses.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
