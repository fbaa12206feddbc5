// Stand-in for pano.video.PanoViewerCallbacks, the callbacks of the maker's native panorama viewer
// (a plain stand-in; this machine lacks that engine). PanoViewer calls them on the main looper:
// onLoadingProgress(0), then onLoadingProgress(100), onLoadingFinished(true), onViewerReady(); a
// panorama that can't be read gives onLoadingFinished(false), then onViewerClosed(). Each
// renderToFile ends in onRenderFinished(); a tap on the view asks onFullScreenRequested().
package pano.video;

public interface PanoViewerCallbacks {
    void onViewerClosed();

    void onFullScreenRequested();

    void onLoadingProgress(int percent);

    void onLoadingFinished(boolean success);

    void onViewerReady();

    void onRenderFinished();
}
