// Stand-in for pano.video.PanoramaViewer, the maker's native viewer of a camera-roll panorama (one
// JPEG), which this machine lacks (a plain stand-in). Its view is a RelativeLayout whose ImageView
// shows the picture flat. It keeps the projection type ('s' sphere, 'c' cylinder) and horizontal
// field of view in degrees in <cacheDir>/data.txt: read from there when present, else taken from
// the picture's shape (PanoramaFiles.typeOf, fovxOf) and written there; setProjectionType and setFov
// write them back. exportToDirectory writes the picture as a panorama folder (data.txt and strips,
// as the upload code sends them). Work runs on one background thread, in order; the callbacks (see
// ViewerCallback) come on the main looper. A flat picture looks the same in every orientation and
// mode, so the mode setters change nothing.
package pano.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixrarel.PanoramaFiles;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class PanoramaViewer {
    private final ExecutorService worker = PanoramaFiles.worker();
    private ViewerCallback callback;
    private ImageView image;
    private File dataDir;
    private volatile Bitmap panorama;
    private volatile char type = 's';
    private volatile float fov = 360;
    private boolean gesturesEnabled;

    public View createView(Context context, final ViewerCallback callback, final String imagePath, String assetsDir, String cacheDir, boolean cardboard) {
        this.callback = callback;
        dataDir = new File(cacheDir);
        RelativeLayout layout = new RelativeLayout(context);
        image = PanoramaFiles.addImage(layout, ImageView.ScaleType.CENTER_CROP, v -> {
            if (gesturesEnabled)
                callback.onFullScreenRequested();
        });
        PanoramaFiles.post(() -> callback.onLoadingStarted());
        worker.execute(() -> {
            Bitmap loaded = null;
            try {
                loaded = PanoramaFiles.load(new File(imagePath));
                Map<String, String> data = PanoramaFiles.readData(dataDir);
                if (data.containsKey("type") && data.containsKey("fovx")) {
                    type = data.get("type").startsWith("s") ? 's' : 'c';
                    fov = Float.parseFloat(data.get("fovx").trim());
                } else {
                    type = PanoramaFiles.typeOf(loaded.getWidth(), loaded.getHeight());
                    fov = PanoramaFiles.fovxOf(loaded.getWidth(), loaded.getHeight(), type);
                    saveData();
                }
            } catch (Exception e) {
                Log.e("PanoramaViewer", "load: " + e.getMessage());
                loaded = null;
            }
            panorama = loaded;
            final Bitmap shown = loaded;
            PanoramaFiles.post(() -> {
                if (shown != null)
                    image.setImageBitmap(shown);
                callback.onLoadingFinished(shown != null);
                callback.onViewerReady(shown != null);
            });
        });
        return layout;
    }

    /** The picture is the one image part of a camera-roll panorama. */
    private void saveData() throws IOException {
        PanoramaFiles.writeData(dataDir, 1, type, Math.round(fov), 0);
    }

    private void saveLater() {
        worker.execute(() -> {
            try {
                saveData();
            } catch (IOException e) {
                Log.e("PanoramaViewer", "data.txt: " + e.getMessage());
            }
        });
    }

    public char getProjectionType() {
        return type;
    }

    public void setProjectionType(final char newType) {
        if (newType == type)
            return;
        type = newType;
        saveLater();
        PanoramaFiles.post(() -> callback.onTypeChanged(newType));
    }

    public float getFov() {
        return fov;
    }

    public void setFov(float degrees) {
        fov = degrees;
        saveLater();
    }

    /** onExportFinished follows when it has ended, written or not (a failure is logged). */
    public void exportToDirectory(final String dir) {
        final char exportType = type;
        final int exportFov = Math.round(fov);
        worker.execute(() -> {
            try {
                if (panorama == null)
                    throw new IOException("No panorama loaded");
                PanoramaFiles.writeFolder(panorama, new File(dir), exportType, exportFov, 0);
            } catch (Exception e) {
                Log.e("PanoramaViewer", "export: " + e.getMessage());
            }
            PanoramaFiles.post(() -> callback.onExportFinished());
        });
    }

    public void close() {
        PanoramaFiles.post(() -> callback.onViewerClosed());
    }

    /** Returns once the work asked for so far has ended. */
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
