// Stand-in for com.welletor.engine.ImporterCallback, the callbacks of the maker's native panorama
// importer (a plain stand-in; this machine lacks that engine). PanoImporter calls them on the main
// looper: onLoadingFinished(success) once the picture is read and shown, onSaveFinished(success)
// once a save has ended.
package com.welletor.engine;

public interface ImporterCallback {
    void onLoadingFinished(boolean success);

    void onSaveFinished(boolean success);
}
