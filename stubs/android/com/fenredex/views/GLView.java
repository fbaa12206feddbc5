// Stand-in for com.fenredex.views.GLView, the GL view in which the maker's native equirectangular
// viewer (libequiviewer, see com.ixrarel.EquiViewerLib) draws a panorama; these machines lack that
// library (a plain stand-in). There is no GL surface: the view shows the panorama image flat, and
// the renderer's callbacks (see Renderer) come on the main looper. showImage loads an image off the
// main thread, shows it and then runs the given callback on the main looper.
package com.fenredex.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixrarel.PanoramaFiles;

import java.io.File;
import java.util.concurrent.ExecutorService;

public class GLView extends FrameLayout {
    private final ExecutorService worker = PanoramaFiles.worker();
    private final Renderer renderer;
    private final ImageView image;
    private final Runnable draw = new Runnable() {
        @Override
        public void run() {
            renderer.onDrawFrame();
        }
    };

    public GLView(Context context, Renderer renderer) {
        super(context);
        this.renderer = renderer;
        image = PanoramaFiles.addImage(this, ImageView.ScaleType.FIT_CENTER, null);
    }

    /** Makes the (stand-in) surface: the renderer is told, then asked for a first frame. */
    public void init() {
        PanoramaFiles.post(() -> {
            renderer.onSurfaceCreated();
            renderer.onSurfaceChanged(getWidth(), getHeight());
            renderer.onDrawFrame();
        });
    }

    public void requestRender() {
        removeCallbacks(draw);
        post(draw);
    }

    public void showImage(final String path, final Runnable done) {
        worker.execute(() -> {
            Bitmap loaded = null;
            try {
                loaded = PanoramaFiles.decode(new File(path));
            } catch (Exception e) {
                Log.e("GLView", "showImage: " + e.getMessage());
            }
            final Bitmap shown = loaded;
            PanoramaFiles.post(() -> {
                image.setImageBitmap(shown);
                done.run();
            });
        });
    }
}
