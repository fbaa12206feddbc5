/*
 * Wraps a SurfaceView so that its surface callbacks and its pause, resume and event calls all go
 * to one render thread. The context factory and config chooser can only be set before setRenderer
 * runs. setRenderer fills in a default for each factory still unset, then creates and starts the
 * thread on its first call. Each later call hands the new renderer to the same running thread.
 * Every forwarding method uses renderThread, so setRenderer must be called before any of them.
 */
package com.welletor.dmd_lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class GLSurfaceView2 extends SurfaceView implements SurfaceHolder.Callback {
   public GLSurfaceView2(Context context) {
      super(context);
      this.init();
   }

   public GLSurfaceView2(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.init();
   }

   private void init() {
      SurfaceHolder holder = this.getHolder();
      holder.addCallback(this);
      // RGB_565 pixel format, GPU surface type
      holder.setFormat(4);
      holder.setType(2);
   }

   /**
    * Throws once setRenderer has created the render thread, so factories can only be chosen before
    * rendering starts.
    */
   private void checkNotStarted() {
      if(this.renderThread != null) {
         throw new IllegalStateException("setRenderer has already been called for this instance.");
      }
   }

   /**
    * Precondition: setRenderer has run, since renderThread is only assigned there; the same holds
    * for every forwarding method below.
    */
   public final void onPause() {
      this.renderThread.onPause();
   }

   public final void setContextFactory(ContextFactory factory) {
      this.checkNotStarted();
      this.contextFactory = factory;
   }

   public final void setConfigChooser(ConfigChooser chooser) {
      this.checkNotStarted();
      this.configChooser = chooser;
   }

   public final void setRenderer(GLRenderer paramGLSurfaceView) {
      // Defaults are filled in only where a field is still null, so a factory or chooser set
      // earlier through a setter is kept.
      if(this.contextFactory == null) {
         this.contextFactory = new DefaultContextFactory(this);
      }

      if(this.configChooser == null) {
         this.configChooser = new DefaultConfigChooser(this, (byte)0);
      }

      if(this.eglFactory == null) {
         this.eglFactory = new DefaultEglFactory((byte)0);
      }

      // Only the first call creates and starts a thread; later calls reuse it and just swap the
      // renderer, so there is never a second thread.
      if(this.renderThread == null) {
         this.renderThread = new RenderThread(this, paramGLSurfaceView);
         this.renderThread.start();
      } else {
         this.renderThread.setRenderer(paramGLSurfaceView);
      }

   }

   public final void queueEvent(Runnable r) {
      this.renderThread.queueEvent(r);
   }

   public final void onResume() {
      this.renderThread.onResume();
   }

   public final void pauseRendering() {
      this.renderThread.setRenderingEnabled(false);
   }

   public final void resumeRendering() {
      this.renderThread.setRenderingEnabled(true);
   }

   public final void releaseRenderer() {
      this.renderThread.release();
   }

   protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
   }

   public void surfaceCreated(SurfaceHolder holder) {
      this.renderThread.surfaceCreated();
   }

   public void surfaceDestroyed(SurfaceHolder holder) {
      this.renderThread.surfaceDestroyed();
   }

   public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
      // Only the new size is forwarded; the format argument is dropped.
      this.renderThread.onWindowResize(w, h);
   }

   /**
    * Static, so one instance is shared by every view of this class.
    */
   static final RenderThreadManager DEFAULT_SETTINGS = new RenderThreadManager((byte)0);
   private RenderThread renderThread;
   ContextFactory contextFactory;
   ConfigChooser configChooser;
   EglFactory eglFactory;
   GlWrapper glWrapper;
   int eglContextClientVersion;
   int viewWidth;
   boolean continuousRender = true;
}
