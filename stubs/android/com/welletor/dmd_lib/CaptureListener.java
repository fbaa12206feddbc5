// Stand-in for com.welletor.dmd_lib.CaptureListener, the callbacks of the maker's native panorama
// capture engine (a plain stand-in; this machine lacks that engine). CameraController calls them on
// the main looper: onShotTaken for each shot of a capture (direction 1 turning right, -1 turning
// left, 0 for the first shot, before the turn is known), then onCaptureFinished with the panorama
// folder it wrote, or null when it could not be written.
package com.welletor.dmd_lib;

import android.graphics.Bitmap;

public interface CaptureListener {
    void onShotTaken(Bitmap shot, int direction);

    void onCaptureFinished(String dataFolderPath);
}
