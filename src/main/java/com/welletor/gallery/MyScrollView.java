/*
 * Watches scrolling and, on the first scroll change of a burst, records the scroll position and
 * schedules scrollTask after scrollDelayMs. While scrolling is true, later changes schedule
 * nothing more, but every change still reports its new top offset to scrollListener when one is
 * set.
 */
package com.welletor.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

class MyScrollView extends ScrollView {
   public MyScrollView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.initScrollTask();
   }

   public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      this.initScrollTask();
   }

   private void initScrollTask() {
      this.scrollTask = new ScrollTask(this);
   }

   protected void onScrollChanged(int l, int t, int oldl, int oldt) {
      super.onScrollChanged(l, t, oldl, oldt);
      // Only the first change while scrolling is false posts the task, so a run of changes
      // schedules one delayed task rather than one per event.
      if(!this.scrolling) {
         this.savedScrollY = this.getScrollY();
         this.postDelayed(this.scrollTask, (long)this.scrollDelayMs);
         this.scrolling = true;
      }

      if(this.scrollListener != null) {
         ScrollListener listener = this.scrollListener;
         listener.onScrolled(t);
      }

   }

   Runnable scrollTask;
   int savedScrollY;
   /**
    * Delay in milliseconds for postDelayed; with 100, scrollTask runs about a tenth of a second
    * after the first change.
    */
   int scrollDelayMs = 100;
   boolean scrolling = false;
   ScrollListener scrollListener = null;
}
