// Stand-in for MPAndroidChart (served only by JitPack, no registry here), written from the app's
// callers (LapSummary): only the classes and members it uses.
package com.github.mikephil.charting.components;

public class YAxis extends ComponentBase {
}
