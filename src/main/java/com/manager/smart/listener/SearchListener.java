package com.manager.smart.listener;

import com.manager.smart.file.FileEntry;

import java.util.List;

/**
 * Receives what a FileSearcher finds. addResults is called on the searcher's thread;
 * closeSearch and showSearchError on the UI thread.
 */
public interface SearchListener {
    void closeSearch();

    void showSearchError();

    void addResults(List<FileEntry> entries);
}
