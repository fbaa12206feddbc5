// Stand-in for viewer.PanoramaViewer, the maker's native viewer of an online panorama by its id,
// which this machine lacks (a plain stand-in). Its view is a RelativeLayout whose ImageView shows
// the panorama flat, its picture fetched once from the server into <cacheRoot>/<uid>/equi.jpg. The
// callbacks (see ViewerListener) come on the main looper. A flat picture looks the same in every
// orientation and mode, so the orientation and mode setters change nothing.
package viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixrarel.PanoramaFiles;

import java.io.File;
import java.util.concurrent.ExecutorService;

public class PanoramaViewer {
    private final ExecutorService worker = PanoramaFiles.worker();
    private ViewerListener listener;

    public View createView(Context context, final ViewerListener listener, String assetsDir, final String cacheRoot, final String uid, int flags, int rotation) {
        this.listener = listener;
        RelativeLayout layout = new RelativeLayout(context);
        final ImageView image = PanoramaFiles.addImage(layout, ImageView.ScaleType.CENTER_CROP, v -> listener.onTap());
        worker.execute(() -> {
            Bitmap loaded = null;
            try {
                loaded = PanoramaFiles.load(PanoramaFiles.download(uid, 0, 0, new File(cacheRoot, uid)));
            } catch (Exception e) {
                Log.e("PanoramaViewer", "load: " + e.getMessage());
            }
            final Bitmap shown = loaded;
            PanoramaFiles.post(() -> {
                if (shown == null) {
                    listener.onClose();
                    return;
                }
                image.setImageBitmap(shown);
                listener.onPageFinished();
                listener.onPanoramaType(PanoramaFiles.typeOf(shown.getWidth(), shown.getHeight()) == 's' ? 0 : 1);
                listener.onViewerReady();
            });
        });
        return layout;
    }

    public void close() {
        PanoramaFiles.post(() -> listener.onClose());
    }

    public void setDeviceOrientation(int orientation) {
    }

    public void setCardboardMode(boolean cardboard) {
    }

    public void pause() {
        PanoramaFiles.post(() -> listener.onKeepScreenOn(false));
    }

    public void resume() {
        PanoramaFiles.post(() -> listener.onKeepScreenOn(true));
    }
}
