/*
 * A SurfaceView that hands drawing to a separate render thread and forwards its surface lifecycle
 * to that thread. The config chooser and context factory can be set only before setRenderer.
 * setRenderer fills in defaults for the chooser, the context factory and the window surface
 * factory when they are unset, then starts the thread on its first call. Surface callbacks, render
 * requests, queued events and pausing are all forwarded to that thread. Because renderThread stays
 * null until then, each of them throws a NullPointerException if it runs before setRenderer. The
 * static ThreadManager is shared by every instance.
 */
package com.fenredex.views;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class GLSurfaceView2 extends SurfaceView implements SurfaceHolder.Callback {
    static final ThreadManager threadManager = new ThreadManager();

    int viewWidth;
    int viewHeight;

    private RenderThread renderThread;
    ConfigChooser configChooser;
    ContextFactory contextFactory;
    WindowSurfaceFactory windowSurfaceFactory;
    EglHelper eglHelper;
    boolean attached = true;

    public GLSurfaceView2(Context p_context) {
        super(p_context);
        initHolder();
    }

    public GLSurfaceView2(Context p_context, AttributeSet pAttrs) {
        super(p_context, pAttrs);
        initHolder();
    }

    private void initHolder() {
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        // Requests a 16-bit RGB 565 pixel format for the drawing surface.
        holder.setFormat(PixelFormat.RGB_565);
        holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
    }

    /**
     * Both setters call this, so their settings can only change while no render thread exists.
     */
    private void checkRendererNotSet() {
        if (renderThread != null) {
            throw new IllegalStateException("setRenderer has already been called for this instance.");
        }
    }

    public final void requestRender() {
        renderThread.requestRender();
    }

    public final void setConfigChooser(ConfigChooser configChooser) {
        checkRendererNotSet();
        this.configChooser = configChooser;
    }

    public final void setContextFactory(ContextFactory factory) {
        checkRendererNotSet();
        contextFactory = factory;
    }

    /**
     * A second call does not start another thread. It passes the new renderer to the one already
     * running.
     */
    public final void setRenderer(Renderer p_renderer) {
        if (configChooser == null) {
            configChooser = new DefaultConfigChooser(this);
        }
        if (contextFactory == null) {
            contextFactory = new DefaultContextFactory(this);
        }
        if (windowSurfaceFactory == null) {
            windowSurfaceFactory = new DefaultWindowSurfaceFactory();
        }
        if (renderThread == null) {
            renderThread = new RenderThread(this, p_renderer);
            renderThread.start();
        } else {
            renderThread.setRenderer(p_renderer);
        }
    }

    public final void queueEvent(Runnable r) {
        renderThread.queueEvent(r);
    }

    public final void pauseRendering() {
        renderThread.pauseRendering();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int formatChanged, int width, int height) {
        // The format argument is ignored. Only the new width and height reach the render thread.
        renderThread.onWindowResize(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        renderThread.onSurfaceCreated();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        renderThread.onSurfaceDestroyed();
    }

}
