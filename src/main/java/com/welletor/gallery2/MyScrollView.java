/*
 * A ScrollView that reports each vertical scroll offset to a single ScrollListener and tracks
 * whether scrolling is still going on. onScrollChanged posts a ScrollEndRunnable when none is
 * pending, and the runnable rechecks the offset every scrollIdleDelay ms, clearing scrollPending
 * once it stays put.
 */
package com.welletor.gallery2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

	/**
	 * Milliseconds between still-scrolling checks.
	 */
	int scrollIdleDelay = 100;
	Runnable scrollEndCheck;
	int scrollY;
	/**
	 * True while a check is posted, so only one runnable is queued at a time.
	 */
	boolean scrollPending = false;
	ScrollListener scrollListener = null;

	public MyScrollView(Context context) {
		super(context);
		init();
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		scrollEndCheck = new ScrollEndRunnable(this);
	}

	public final void setScrollListener(ScrollListener listener)
	{
		this.scrollListener = listener;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		if (!scrollPending) {
			MyScrollView.this.scrollY = MyScrollView.this.getScrollY();
			MyScrollView.this.postDelayed(scrollEndCheck, scrollIdleDelay);
			scrollPending = true;
		}
		
		// The listener hears every change, not only the end of a scroll.
		if (scrollListener != null)
			scrollListener.onScrolled(t);
	}


	/** Told the new top offset on every scroll. */
	public interface ScrollListener {
		void onScrolled(int top);
	}

	/** Ends the scroll once the offset has stayed put for the idle delay; checks again otherwise. */
	static class ScrollEndRunnable implements Runnable {
		private final MyScrollView view;

		ScrollEndRunnable(MyScrollView view) {
			this.view = view;
		}

		@Override
		public void run() {
			if (view.scrollY == view.getScrollY()) {
				view.scrollPending = false;
			} else {
				view.scrollY = view.getScrollY();
				view.postDelayed(this, view.scrollIdleDelay);
			}
		}
	}
}
