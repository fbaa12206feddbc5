// Stand-in for com.welletor.dmd_lib.PanoramaViewer, the maker's native viewer of a just-captured
// panorama, which this machine lacks (a plain stand-in). Its view is a RelativeLayout whose
// ImageView shows the panorama folder flat (its strips joined): createView shows the folder of the
// last finished capture (CameraController), createViewFromFolder a given one. saveImage writes the
// panorama as one JPEG before it returns. The callbacks (see ViewerListener) come on the main
// looper. There is no render loop, so pause and resume change nothing.
package com.welletor.dmd_lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixrarel.PanoramaFiles;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;

public class PanoramaViewer {
    private final ExecutorService worker = PanoramaFiles.worker();
    private volatile Bitmap panorama;

    public View createView(Context context, ViewerListener listener) {
        return createViewFromFolder(context, listener, CameraController.lastCapture);
    }

    public View createViewFromFolder(Context context, final ViewerListener listener, final String folder) {
        RelativeLayout layout = new RelativeLayout(context);
        final ImageView image = PanoramaFiles.addImage(layout, ImageView.ScaleType.FIT_CENTER, null);
        PanoramaFiles.post(() -> listener.onLoadingStarted());
        worker.execute(() -> {
            Bitmap loaded = null;
            try {
                if (folder == null)
                    throw new IOException("No capture to show");
                loaded = PanoramaFiles.load(new File(folder));
            } catch (Exception e) {
                Log.e("PanoramaViewer", "load: " + e.getMessage());
            }
            panorama = loaded;
            final Bitmap shown = loaded;
            PanoramaFiles.post(() -> {
                if (shown != null)
                    image.setImageBitmap(shown);
                listener.onLoadingFinished(shown != null);
            });
        });
        return layout;
    }

    /** Waits for the loading if it is still running; a failure is logged. */
    public void saveImage(String path) {
        PanoramaFiles.await(worker);
        try {
            if (panorama == null)
                throw new IOException("No panorama loaded");
            PanoramaFiles.writeJpeg(panorama, new File(path));
        } catch (IOException e) {
            Log.e("PanoramaViewer", "saveImage: " + e.getMessage());
        }
    }

    public void pause() {
    }

    public void resume() {
    }
}
