/*
 * Reports a change in selection for a file shown in the pager.
 */
package com.dorvaza.enota.pickpics.listeners;

public interface ImagePagerResultListener {
    /** RorL: 1 = selected, -1 = deselected. */
    void selectedDataPath(String datapath, int position, int RorL);
}
