// Stand-in for com.fenredex.views.Renderer, what the GL view of the maker's native
// equirectangular viewer (libequiviewer, see com.ixrarel.EquiViewerLib) calls back on its render
// thread; these machines lack that library (a plain stand-in). GLView calls these on the main
// looper: onSurfaceCreated once, onSurfaceChanged with the view's size, then onDrawFrame for each
// frame asked for (init, requestRender).
package com.fenredex.views;

public interface Renderer {
    void onSurfaceCreated();

    void onSurfaceChanged(int width, int height);

    void onDrawFrame();
}
