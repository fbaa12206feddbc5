package com.welletor.panorama.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.nearme.DeviceUtil;
import com.welletor.panorama.util.ImageHolder;

/**
 * ImageView used as an ImageHolder. Two instances are equal only when both tags are non-null and
 * equal, so a view with a null tag is not even equal to itself.
 */
public class MyImageView extends ImageView implements ImageHolder {

	public MyImageView(Context context) {
		super(context);
	}
	
	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
    @Override
    public void setImageDrawable(Drawable drawable) {
    	super.setImageDrawable(drawable);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
    	super.setImageBitmap(bitmap);
    }

    @Override
    public Drawable getDrawable() {
        return super.getDrawable();
    }
    
    @Override
    public boolean equals(Object o) {
    	if (o != null && o instanceof MyImageView) {
    		MyImageView other = (MyImageView)o;
    		if (getTag() != null && other.getTag() != null) {
    			return getTag().equals(other.getTag());
    		}
    	}
    	
    	return false;
    }
    
	@SuppressWarnings("deprecation")
	@Override
    public void setBackground(Drawable background) {
        // setBackground only exists from API level 16; older releases use the deprecated
        // setBackgroundDrawable.
        if (DeviceUtil.supportsSetBackground()) {
            super.setBackground(background);
        } else {
            super.setBackgroundDrawable(background);
        }
    }
}
