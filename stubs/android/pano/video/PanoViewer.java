// Stand-in for pano.video.PanoViewer, the maker's native viewer of the app's own and online
// panoramas (a plain stand-in; this machine lacks that engine). Its view is a RelativeLayout whose
// ImageView shows the panorama flat: a panorama folder's strips joined, or the online panorama's
// picture fetched once from the server into <cacheDir>/<id>/equi.jpg. Work runs on one background
// thread, in order; the callbacks (see PanoViewerCallbacks) come on the main looper. A flat picture
// looks the same in every orientation and mode, so the mode setters change nothing.
package pano.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixrarel.PanoramaFiles;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public class PanoViewer {
    private final ExecutorService worker = PanoramaFiles.worker();
    private PanoViewerCallbacks callbacks;
    private ImageView image;
    private volatile Bitmap panorama;
    private boolean gesturesEnabled;

    public View createLocalView(Context context, PanoViewerCallbacks callbacks, String assetsDir, String parentDir, String folderName, int flags) {
        final File folder = new File(parentDir, folderName);
        return createView(context, callbacks, () -> folder);
    }

    /** width and height ask the server for that size; 0 keeps the panorama's own. */
    public View createOnlineView(Context context, PanoViewerCallbacks callbacks, String assetsDir, final String cacheDir, final String id, final int width, final int height) {
        return createView(context, callbacks, () -> PanoramaFiles.download(id, width, height, new File(cacheDir, id)));
    }

    private View createView(Context context, final PanoViewerCallbacks callbacks, final Callable<File> source) {
        this.callbacks = callbacks;
        RelativeLayout layout = new RelativeLayout(context);
        image = PanoramaFiles.addImage(layout, ImageView.ScaleType.CENTER_CROP, v -> {
            if (gesturesEnabled)
                callbacks.onFullScreenRequested();
        });
        PanoramaFiles.post(() -> callbacks.onLoadingProgress(0));
        worker.execute(() -> {
            Bitmap loaded = null;
            try {
                loaded = PanoramaFiles.load(source.call());
            } catch (Exception e) {
                Log.e("PanoViewer", "load: " + e.getMessage());
            }
            panorama = loaded;
            final Bitmap shown = loaded;
            PanoramaFiles.post(() -> {
                if (shown == null) {
                    callbacks.onLoadingFinished(false);
                    callbacks.onViewerClosed();
                    return;
                }
                image.setImageBitmap(shown);
                callbacks.onLoadingProgress(100);
                callbacks.onLoadingFinished(true);
                callbacks.onViewerReady();
            });
        });
        return layout;
    }

    /**
     * Writes the panorama as a JPEG of the given upright size (a 0 side follows the panorama's
     * shape; with both given it fills them and is cut at the middle; never larger than the
     * panorama), stored a quarter turn anticlockwise with EXIF orientation ROTATE_90, as a frame
     * read from the GL surface is. onRenderFinished follows once the file is written.
     */
    public void renderToFile(final String path, final int height, final int width, int flags) {
        worker.execute(() -> {
            try {
                Bitmap source = panorama;
                if (source == null)
                    throw new IOException("No panorama loaded");
                int w0 = source.getWidth(), h0 = source.getHeight();
                int w = width > 0 ? width : height > 0 ? Math.round((float) w0 * height / h0) : w0;
                int h = height > 0 ? height : Math.round((float) h0 * w / w0);
                float scale = Math.max((float) w / w0, (float) h / h0);
                if (scale > 1) {
                    w = Math.round(w / scale);
                    h = Math.round(h / scale);
                    scale = 1;
                }
                w = Math.max(1, w);
                h = Math.max(1, h);
                Bitmap scaled = Bitmap.createScaledBitmap(source, Math.max(w, Math.round(w0 * scale)), Math.max(h, Math.round(h0 * scale)), true);
                Bitmap frame = Bitmap.createBitmap(scaled, (scaled.getWidth() - w) / 2, (scaled.getHeight() - h) / 2, w, h);
                PanoramaFiles.writeJpeg(PanoramaFiles.rotate(frame, 270), new File(path));
                ExifInterface exif = new ExifInterface(path);
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
                exif.saveAttributes();
                PanoramaFiles.post(() -> callbacks.onRenderFinished());
            } catch (Exception e) {
                Log.e("PanoViewer", "renderToFile: " + e.getMessage());
            }
        });
    }

    /** Returns once the loading and rendering asked for so far have ended. */
    public void waitForGl() {
        PanoramaFiles.await(worker);
    }

    public void setGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }

    public void setDefaultLandscape(boolean landscape) {
    }

    public void setLandscapeMode(boolean landscape) {
    }

    public void setPortraitMode(boolean portrait) {
    }

    public void setCardboardMode(boolean cardboard) {
    }

    public void setDisplayRotation(int rotation) {
    }

    /** There is no render loop to stop or restart. */
    public void pause() {
    }

    public void resume() {
    }
}
