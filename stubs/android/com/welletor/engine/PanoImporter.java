// Stand-in for com.welletor.engine.PanoImporter, the maker's native importer of a panorama picture
// (an equirectangular or other wide JPEG) into the app's panorama folders, which this machine lacks
// (a plain stand-in). Its view is a RelativeLayout whose ImageView shows the picture, upright as its
// EXIF orientation says. save(folder) writes it there as a panorama folder (PanoramaFiles: data.txt
// with the type and field of view its shape gives and the file's time as creation_time, and the
// strips). Work runs on one background thread, in order; the callbacks (see ImporterCallback) come
// on the main looper. There is no render loop, so pause and resume change nothing.
package com.welletor.engine;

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

public class PanoImporter {
    private final ExecutorService worker = PanoramaFiles.worker();
    private ImporterCallback callback;
    private ImageView image;
    private File source;
    private volatile Bitmap panorama;

    /** wholePicture: fit the whole picture into the view, else fill the view with its middle. */
    public View createView(Context context, final ImporterCallback callback, String path, boolean wholePicture) {
        this.callback = callback;
        source = new File(path);
        RelativeLayout layout = new RelativeLayout(context);
        image = PanoramaFiles.addImage(layout, wholePicture ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP, null);
        final File file = source;
        worker.execute(() -> {
            Bitmap loaded = null;
            try {
                loaded = PanoramaFiles.load(file);
            } catch (Exception e) {
                Log.e("PanoImporter", "load: " + e.getMessage());
            }
            panorama = loaded;
            final Bitmap shown = loaded;
            PanoramaFiles.post(() -> {
                if (shown != null)
                    image.setImageBitmap(shown);
                callback.onLoadingFinished(shown != null);
            });
        });
        return layout;
    }

    public void save(final String folder) {
        final long time = source.lastModified();
        worker.execute(() -> {
            boolean saved = false;
            try {
                Bitmap picture = panorama;
                if (picture == null)
                    throw new IOException("No picture loaded");
                char type = PanoramaFiles.typeOf(picture.getWidth(), picture.getHeight());
                PanoramaFiles.writeFolder(picture, new File(folder), type,
                        PanoramaFiles.fovxOf(picture.getWidth(), picture.getHeight(), type), time > 0 ? time : System.currentTimeMillis());
                saved = true;
            } catch (Exception e) {
                Log.e("PanoImporter", "save: " + e.getMessage());
            }
            final boolean result = saved;
            PanoramaFiles.post(() -> callback.onSaveFinished(result));
        });
    }

    /** Lets the picture go once the work asked for so far has ended. */
    public void release() {
        worker.execute(() -> panorama = null);
        if (image != null)
            image.setImageDrawable(null);
    }

    public void pause() {
    }

    public void resume() {
    }
}
