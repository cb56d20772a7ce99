/*
 * Lets a running search hand over batches of found entries, report an error, or ask for the search
 * view to close.
 */
package com.manager.smart.listener;

import com.manager.smart.file.FileEntry;

import java.util.List;

/** addResults is called on the searcher's thread, the others on the UI thread. */
public interface SearchListener {
    void closeSearch();

    void showSearchError();

    void addResults(List<FileEntry> entries);
}
