// Stand-in for pano.video.ViewerCallback, the callbacks of the maker's native viewer of camera-roll
// panoramas (a plain stand-in; this machine lacks that engine). PanoramaViewer calls them on the
// main looper: onLoadingStarted(), onLoadingFinished(success), onViewerReady(success) (success:
// the picture was read and is shown); onTypeChanged(type) when setProjectionType changes the type;
// onExportFinished() when an exportToDirectory has ended; onViewerClosed() after close(); a tap on
// the view asks onFullScreenRequested().
package pano.video;

public interface ViewerCallback {
    void onViewerClosed();

    void onFullScreenRequested();

    void onLoadingStarted();

    void onLoadingFinished(boolean success);

    void onViewerReady(boolean success);

    void onExportFinished();

    void onTypeChanged(char type);
}
