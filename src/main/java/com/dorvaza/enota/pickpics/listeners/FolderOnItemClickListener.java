/*
 * Callback for a tap on a folder, given with its list position.
 */
package com.dorvaza.enota.pickpics.listeners;

import com.dorvaza.enota.pickpics.models.Folder;

public interface FolderOnItemClickListener {
    void folderOnItemClick(int position, Folder folder);
}
