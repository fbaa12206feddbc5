// Stand-in for viewer.ViewerListener, the callbacks of the maker's native online panorama viewer
// (a plain stand-in; this machine lacks that engine). viewer.PanoramaViewer calls them on the main
// looper: once the picture is fetched and shown, onPageFinished(), onPanoramaType(type) (0 sphere,
// 1 cylinder), onViewerReady(); a picture that can't be had gives onClose() instead. close() gives
// onClose(); a tap on the view gives onTap(); resume() and pause() ask onKeepScreenOn(true/false).
package viewer;

public interface ViewerListener {
    void onClose();

    void onTap();

    void onPanoramaType(int panoType);

    void onKeepScreenOn(boolean keepOn);

    void onViewerReady();

    void onPageFinished();
}
