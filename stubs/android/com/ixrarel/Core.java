// Stand-in for com.ixrarel.Core, the maker's native image and capture core, which this machine
// lacks (a plain stand-in). Only rotateImageCPU is called from the build (ImageDetailActivity); the
// capture members that family A (DMD_PanoActivity_Capture/_Viewer, com.welletor.gallery) calls stay
// out of the build with family A.
package com.ixrarel;

import android.media.ExifInterface;
import android.util.Log;

import java.io.File;

public class Core {
    /**
     * Writes the JPEG at input to output with its pixels turned upright as input's EXIF orientation
     * tag says (a rendered file carries ORIENTATION_ROTATE_90), keeping its EXIF tags (the caller
     * resets the orientation tag afterwards). False when it could not be done.
     */
    public static boolean rotateImageCPU(String input, String output) {
        try {
            PanoramaFiles.writeJpeg(PanoramaFiles.decode(new File(input)), new File(output));
            ExifInterface from = new ExifInterface(input), to = new ExifInterface(output);
            for (String tag : new String[] { ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_USER_COMMENT }) {
                if (from.getAttribute(tag) != null)
                    to.setAttribute(tag, from.getAttribute(tag));
            }
            to.saveAttributes();
            return true;
        } catch (Exception e) {
            Log.e("Core", "rotateImageCPU: " + e.getMessage());
            return false;
        }
    }
}
