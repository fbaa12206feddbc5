/*
 * An ImageView that serves as an ImageHolder, with equality and hash code following the view's
 * tag, so views tagged with equal objects compare equal.
 */
package com.welletor.panorama.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.nearme.DeviceUtil;
import com.welletor.panorama.util.ImageHolder;

/**
 * ImageView used as an ImageHolder. Two instances are equal when they are the same instance, or when
 * both tags are non-null and equal.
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
	
    /**
     * These three image overrides pass straight to ImageView.
     */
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
    	if (o == this) {
    		return true;
    	}
    	if (o != null && o instanceof MyImageView) {
    		MyImageView other = (MyImageView)o;
    		if (getTag() != null && other.getTag() != null) {
    			return getTag().equals(other.getTag());
    		}
    	}
    	
    	return false;
    }
    
    @Override
    public int hashCode() {
    	// Consistent with equals: views with equal tags get equal hash codes, and an untagged view
    	// falls back to the identity-based hash, matching its equality only with itself.
    	Object tag = getTag();
    	return tag != null ? tag.hashCode() : super.hashCode();
    }
    
	@SuppressWarnings("deprecation")
	@Override
    public void setBackground(Drawable background) {
        // Uses setBackground when DeviceUtil.supportsSetBackground() returns true and the older
        // setBackgroundDrawable otherwise.
        if (DeviceUtil.supportsSetBackground()) {
            super.setBackground(background);
        } else {
            super.setBackgroundDrawable(background);
        }
    }
}
