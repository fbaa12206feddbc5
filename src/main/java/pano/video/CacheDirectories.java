package pano.video;

import android.content.Context;

import java.io.File;

/**
 * Where the video creator keeps its work files: the app's external cache folder, or the internal
 * one when no external storage is mounted.
 */
public class CacheDirectories {

    public static String getCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null)
            dir = context.getCacheDir();
        return dir.getPath();
    }
}
