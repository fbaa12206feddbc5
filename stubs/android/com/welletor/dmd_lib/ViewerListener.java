// Stand-in for com.welletor.dmd_lib.ViewerListener, the callbacks of the maker's native viewer of a
// just-captured panorama (a plain stand-in; this machine lacks that engine). PanoramaViewer calls
// them on the main looper: onLoadingStarted(), then onLoadingFinished(success).
package com.welletor.dmd_lib;

public interface ViewerListener {
    void onLoadingStarted();

    void onLoadingFinished(boolean success);
}
