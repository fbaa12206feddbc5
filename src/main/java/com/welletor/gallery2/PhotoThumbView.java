package com.welletor.gallery2;

import android.content.Context;
import android.widget.ImageView;

/**
 * The thumbnail of one panorama: in the gallery's list and in the capture screen's shot preview.
 */
public class PhotoThumbView extends ImageView {
	public PhotoThumbView(Context context) {
		super(context);
	}
}
