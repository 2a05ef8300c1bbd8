/*
 * Callbacks for an image in the grid: one for a plain tap, one to preview it.
 */
package com.dorvaza.enota.pickpics.listeners;

import com.dorvaza.enota.pickpics.models.Image;

public interface ImageOnItemClickListener {
    void imageOnItemClick(int position, Image image);

    void imageOnItemPreview(int position, Image image);
}
