package com.welletor.panorama.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * A view an image is loaded into.
 */
public interface ImageHolder {
	void setImageDrawable(Drawable drawable);

	void setImageBitmap(Bitmap bitmap);

	Drawable getDrawable();
}
