/*
 * Renders a panorama into an H.264 MP4 file by sweeping a native viewer's heading across the image
 * and recording each rendered frame. Callers set resolution, pan direction, rotation speed and
 * paths while no run is active; startCreation then starts a worker thread. That thread sets up a
 * MediaCodec encoder whose input Surface is wrapped by EglHelper, loads the panorama through
 * ViewerJNI, and repeats draw, heading step, timestamp and buffer swap, while drainEncoder moves
 * encoded output into a MediaMuxer. At the end the encoder, EGL and muxer are released, state is
 * reset and the listener is told through a main-looper Handler.
 */
package pano.video;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.ixrarel.ViewerJNI;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * This is a lint annotation only. It covers API 18 calls such as MediaMuxer and
 * MediaCodec.createInputSurface, but adds no runtime version check.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class PanoToVideoCreator {

    private static final String TAG = "ESB_PanoToVideo";

    private static final double M_PI = Math.PI;

    /**
     * This field is static and setupEncoder lowers it to 30 when 60 fps fails, so the lower rate
     * carries over to every later instance. It feeds both panStep in setRotationSpeed and the
     * timestamps from frameTimeNs.
     */
    static private int frameRate = 60;

    public enum Resolution {
        PanoToVideoResolution1920x1080,
        PanoToVideoResolution1280x720,
        PanoToVideoResolution640x480
    }

    /**
     * With LeftToRight the start and end angles are swapped and panAngle decreases each frame;
     * with RightToLeft panAngle increases.
     */
    public enum PanDirection {
        PanoToVideoPanDirectionLeftToRight,
        PanoToVideoPanDirectionRightToLeft
    }

    /**
     * This may be null; the posted callbacks check for that before calling it.
     */
    public Listener listener;

    public Context context;

    /**
     * Written on the worker thread for each frame and read later inside a runnable posted to the
     * main thread, so a callback can see the value of a later frame.
     */
    private float progress;
    private boolean cancelled;
    /**
     * Set by startCreation and cleared by resetState. While it is true, the setters for direction,
     * speed and resolution refuse changes and startCreation does nothing.
     */
    private boolean running = false;

    /**
     * Set only by applyResolution. Used for the encoder format, the viewer dimensions, the GL
     * viewport and the default output filename.
     */
    private int width;
    private int height;
    private Resolution resolution;
    private String sourcePath;
    private String outputPath;
    private String assetsDir;
    /**
     * startAngle and endAngle are in the viewer's heading units, which are compared against 2π, so
     * radians.
     */
    private double startAngle;
    private double endAngle;
    /**
     * Pan position in units where 720 equals π radians, so one unit is 0.25 degrees. Converting to
     * a heading means multiplying by π/720.
     */
    private double panAngle;
    /**
     * Change in panAngle per recorded frame, in the same 720-per-π units.
     */
    private float panStep;
    private MediaCodec encoder;
    private MediaMuxer muxer;
    /**
     * Stays -1 until the encoder reports its output format and drainEncoder adds the track.
     */
    private int trackIndex;
    private boolean muxerStarted;
    /**
     * Counts swapped frames; frameTimeNs turns it into the presentation timestamp.
     */
    private int frameIndex;

    /**
     * Available system memory, measured once at construction and passed to the viewer in
     * kilobytes.
     */
    private long availMemKb;

    private PanDirection panDirection;

    /**
     * Static and resolved on the first construction only, so every later instance uses the same
     * directory.
     */
    private static String cacheDir;

    public interface Listener {
        void onError(String error);

        void onCancelled();

        void onProgress(float progress);

        void onFinished(String videoFilePath);
    }

    /**
     * Order matters here: resolution is applied before outputPath is built, so the default name
     * uses height 480, giving "DMD_PanoToVideo-480p.mp4". setRotationSpeed(10) runs while running
     * is false and frameRate is 60, giving panStep = 360 / 600 * 3.9 = 2.34 units, which is about
     * 0.585 degrees per frame.
     */
    public PanoToVideoCreator(Context context, String panoFilePath, Listener listener) {
        sourcePath = panoFilePath;

        resolution = Resolution.PanoToVideoResolution640x480;
        applyResolution();

        panDirection = PanDirection.PanoToVideoPanDirectionRightToLeft;
        setRotationSpeed(10);

        this.context = context;
        this.listener = listener;

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // availMem is in bytes; dividing by 1024 gives kilobytes.
        availMemKb = mi.availMem / 1024;

        if (PanoToVideoCreator.cacheDir == null) {
            PanoToVideoCreator.cacheDir = CacheDirectories.getCacheDir(context);
        }
        assetsDir = new File(PanoToVideoCreator.cacheDir, "assets").toString();
        // The filename is fixed at this point. Calling setResolution later does not rename it;
        // only setOutputPath changes it.
        outputPath = new File(PanoToVideoCreator.cacheDir, "DMD_PanoToVideo-" + height + "p.mp4").toString();
    }

    /**
     * All three constants are mapped, so the trailing return is not reached for any current value.
     * A null argument throws NullPointerException at the switch.
     */
    private int toCamcorderQuality(Resolution resolution) {
        switch (resolution) {
            case PanoToVideoResolution1920x1080:
                return CamcorderProfile.QUALITY_1080P;
            case PanoToVideoResolution1280x720:
                return CamcorderProfile.QUALITY_720P;
            case PanoToVideoResolution640x480:
                return CamcorderProfile.QUALITY_480P;
        }
        return 0;
    }

    /**
     * Pulls every available encoded buffer and writes it to the muxer. With endOfStream false it
     * returns as soon as nothing is ready within 10 ms, so rendering can continue. With
     * endOfStream true it first signals end of input to the encoder, then keeps polling until a
     * buffer carries the end-of-stream flag.
     */
    private void drainEncoder(boolean endOfStream) {

        if (endOfStream) {
            encoder.signalEndOfInputStream();
        }

        // Reuses the BufferInfo that setupEncoder created, so setupEncoder must have run first.
        MediaCodec.BufferInfo bufferInfo = this.bufferInfo;
        // Uses the older buffer-array API; the array is fetched again whenever the codec reports
        // INFO_OUTPUT_BUFFERS_CHANGED.
        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        while (true) {
            final int TIMEOUT_USEC = 10000;
            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            // When no output is ready, a normal drain stops here. A final drain keeps spinning
            // until the end-of-stream buffer arrives.
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = encoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The muxer can take its track only once. It must be started from the encoder's
                // actual output format before any sample is written, so a second format change
                // throws.
                if (this.muxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = encoder.getOutputFormat();

                trackIndex = this.muxer.addTrack(newFormat);
                this.muxer.start();
                this.muxerStarted = true;
            } else if (encoderStatus < 0) {
                Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " +
                        encoderStatus);
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");

                }

                // Codec config data already reaches the muxer through the output format, so the
                // size is zeroed to keep it out of the sample stream.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {
                    if (!this.muxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }

                    // Limits the buffer to the valid bytes the encoder reported before the muxer
                    // reads it.
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);

                    this.muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                }

                // Each dequeued buffer goes back to the codec whether or not it was written, or
                // the encoder would run out of output buffers.
                encoder.releaseOutputBuffer(encoderStatus, false);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Log.w(TAG, "reached end of stream unexpectedly");
                    }
                    break;
                }
            }
        }
    }

    /**
     * Each resource is null-checked and nulled after release, so a second call skips it. The muxer
     * is stopped only if it was started, because stopping a MediaMuxer that never started throws
     * IllegalStateException.
     */
    private void releaseEncoder() {
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
        if (eglHelper != null) {
            eglHelper.release();
            eglHelper = null;
        }
        if (muxer != null) {
            if (muxerStarted) {
                muxer.stop();
            }
            muxer.release();
            muxer = null;
        }
    }

    /**
     * Clearing running lets the setters and startCreation work again. frameIndex and the angles
     * are not touched here because the worker thread sets them at the start of each run.
     */
    private void resetState() {
        cancelled = false;
        muxerStarted = false;

        running = false;
    }

    /**
     * Every enum constant is listed, so the default branch is reached only for values added later;
     * it falls back to 640x480.
     */
    private void applyResolution() {
        switch (resolution) {
            case PanoToVideoResolution1920x1080:
                width = 1920;
                height = 1080;
                break;
            case PanoToVideoResolution1280x720:
                width = 1280;
                height = 720;
                break;
            case PanoToVideoResolution640x480:
                width = 640;
                height = 480;
                break;

            default:
                width = 640;
                height = 480;
        }
    }

    private MediaCodec.BufferInfo bufferInfo;
    /**
     * A non-null value after setupEncoder signals that the encoder started; startCreation checks
     * exactly this.
     */
    private EglHelper eglHelper;

    /**
     * Binds an EGL window surface to the encoder's input Surface, so GLES drawing on the current
     * thread becomes encoder input frames. It owns that Surface: release() releases it as well.
     */
    private static class EglHelper {

        private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
        private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
        private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
        private Surface inputSurface;

        public EglHelper(Surface inputSurface) {
            this.inputSurface = Objects.requireNonNull(inputSurface);

            initEgl();
        }

        /**
         * eglGetError returns and clears the last error for this thread. Any failure of the
         * preceding EGL call therefore becomes a RuntimeException naming func and the hex code.
         */
        private void checkError(String func) {
            int error;
            if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
                throw new RuntimeException(TAG + " " + func + ": EGL error: 0x" + Integer.toHexString(error));
            }
        }

        private void initEgl() {
            Log.d(TAG, "check error : 0is : " + GLES20.glGetError());
            eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
                throw new RuntimeException(TAG + " unable to get EGL14 display");
            }
            Log.d(TAG, "check error : 1is : " + GLES20.glGetError());
            int[] version = new int[2];
            // The EGL major and minor versions are written into version[0] and version[1].
            if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
                throw new RuntimeException(TAG + " unable to initialize EGL14");
            }
            Log.d(TAG, "check error : 2is : " + GLES20.glGetError());
            // Requests RGBA8888 with ES2 rendering. EGL_RECORDABLE_ANDROID asks for a config whose
            // surfaces can feed a video encoder.
            int[] attribList = {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGLExt.EGL_RECORDABLE_ANDROID, 1,
                    EGL14.EGL_NONE
            };
            // Only one config is requested, and the first match is used for both the context and
            // the surface.
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            EGL14.eglChooseConfig(eglDisplay, attribList, 0, configs, 0, configs.length,
                    numConfigs, 0);
            checkError("eglCreateContext RGB888+recordable ES2");
            Log.d(TAG, "check error : 3is : " + GLES20.glGetError());
            // Configure context for OpenGL ES 2.0.
            int[] attrib_list = {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL14.EGL_NONE
            };
            // No shared context is given, so this context sees only its own GL objects.
            eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                    attrib_list, 0);
            checkError("eglCreateContext");
            Log.d(TAG, "check error : 4is : " + GLES20.glGetError());
            // Create a window surface, and attach it to the Surface we received.
            int[] surfaceAttribs = {
                    EGL14.EGL_NONE
            };
            eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], inputSurface,
                    surfaceAttribs, 0);
            checkError("eglCreateWindowSurface");
            Log.d(TAG, "check error : 5is : " + GLES20.glGetError());
        }

        /**
         * Discard all resources held by this class, notably the EGL context.  Also releases the
         * Surface that was passed to our constructor.
         */
        public void release() {
            // The EGL teardown is skipped when no display was obtained. The context is unbound
            // before the surface and context are destroyed, then the thread's EGL state is
            // released and the display terminated.
            if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
                EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
                EGL14.eglDestroyContext(eglDisplay, eglContext);
                EGL14.eglReleaseThread();
                EGL14.eglTerminate(eglDisplay);
            }
            inputSurface.release();

            eglDisplay = EGL14.EGL_NO_DISPLAY;
            eglContext = EGL14.EGL_NO_CONTEXT;
            eglSurface = EGL14.EGL_NO_SURFACE;

            inputSurface = null;
        }

        /**
         * Makes our EGL context and surface current.
         */
        public void makeCurrent() {
            // Must run on the thread that issues the GL calls; here that is the worker thread in
            // startCreation, before any viewer drawing.
            EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
            checkError("eglMakeCurrent");
        }

        /**
         * Calls eglSwapBuffers.  Use this to "publish" the current frame.
         *
         * @return false on failure
         */
        public boolean swapBuffers() {
            // Submits the drawn frame to the encoder, stamped with the time set by
            // setPresentationTime just before.
            boolean result = EGL14.eglSwapBuffers(eglDisplay, eglSurface);
            checkError("eglSwapBuffers");
            return result;
        }

        /**
         * Sends the presentation time stamp to EGL.  Time is expressed in nanoseconds.
         */
        public void setPresentationTime(long nsecs) {
            // Must be called before each swapBuffers; the encoder uses this value as the frame's
            // timestamp.
            EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, nsecs);
            checkError("eglPresentationTimeANDROID");
        }
    }

    /**
     * Configures an AVC encoder with Surface input at frameRate, with a key frame every 10
     * seconds. If any step throws, the partial state is released and everything is retried once at
     * 30 fps. That lower rate is kept for all later runs because frameRate is static. If the retry
     * also fails, encoder and eglHelper are left null and no muxer is created; that is the failure
     * case startCreation detects.
     */
    private void setupEncoder() {

        bufferInfo = new MediaCodec.BufferInfo();

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Bit rate is width × height × 7, so 640×480 gives 2,150,400 bits per second and 1920×1080
        // gives 14,515,200.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 7);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
        try {

            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);

            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec requires createInputSurface after configure and before start, which is
            // the order used here and in the retry below.
            eglHelper = new EglHelper(encoder.createInputSurface());
            encoder.start();
        } catch (Exception e) {
            try {
                if (eglHelper != null) {
                    eglHelper.release();
                    eglHelper = null;
                }
                encoder.release();
                encoder = null;
                frameRate = 30;
                format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
                encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                eglHelper = new EglHelper(encoder.createInputSurface());
                encoder.start();
                Log.d(TAG, "encoder now is 30FPS");
            } catch (Exception ee) {
                Log.d(TAG, "Error Creating Encoder");
                if (eglHelper != null) {
                    eglHelper.release();
                    eglHelper = null;
                }
                if (encoder != null) {
                    encoder.release();
                    encoder = null;
                }
                return;
            }
        }

        try {
            // Creating the muxer opens outputPath. An IOException here becomes a RuntimeException
            // on the worker thread, after the encoder has already started.
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException ioe) {
            throw new RuntimeException(TAG + " MediaMuxer creation failed", ioe);
        }

        trackIndex = -1;
        muxerStarted = false;
    }

    /**
     * The multiplication is done in long, because 1000_000_000L is a long, so large frame indices
     * do not overflow int. At 60 fps, frame 3 gives 3 × 10⁹ / 60 = 50,000,000 ns.
     */
    private static long frameTimeNs(int frameIndex) {
        return frameIndex * 1000_000_000L / frameRate;
    }

    public boolean setPanDirection(PanDirection panDirection) {
        if (running) {
            Log.d(TAG, "You Cannot Change The Pan Direction After Calling -startVideoCreation");
            return false;
        }

        this.panDirection = panDirection;
        return true;
    }

    /**
     * Accepts 5 to 50 inclusive and refuses other values. A larger speed gives a smaller step:
     * panStep = 360 / (speed × frameRate) × 3.9. At 60 fps, speed 5 gives 4.68 units per frame and
     * speed 50 gives 0.468. The step uses frameRate as it is at call time.
     */
    public boolean setRotationSpeed(float speed) {
        if (running) {
            Log.d(TAG, "You Cannot Change The Rotation Speed After Calling -startVideoCreation");
            return false;
        }

        if (speed > 50) {
            Log.d(TAG, "Warning : Rotation Speed max is 5!");
            return false;
        } else if (speed < 5) {
            Log.d(TAG, "Warning : Rotation Speed min is 1/16 degree/frame");
            return false;
        }

        panStep = 360.0f / (speed * frameRate) * 3.9f;

        return true;
    }

    public boolean setResolution(Resolution resolution) {
        if (running) {
            Log.d(TAG, "You Cannot Change The Video Resolution After Calling -startVideoCreation");
            return false;
        }

        // A resolution is accepted only if CamcorderProfile reports a profile for the matching
        // quality. outputPath is not rebuilt here.
        if (CamcorderProfile.hasProfile(toCamcorderQuality(resolution))) {
            this.resolution = resolution;
            applyResolution();
            return true;
        } else {
            Log.d(TAG, "This device does not support the desired resolution");
            return false;
        }
    }

    /**
     * Not guarded by running. The worker thread reads outputPath when it creates the muxer and
     * again in the final callback.
     */
    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public void setAssetsDir(String assetsDir) {
        this.assetsDir = assetsDir;
    }

    /**
     * A second call while a run is active does nothing. All encoder, EGL and ViewerJNI work
     * happens on the new thread, because the EGL context is made current there.
     */
    public void startCreation() {
        if (!running) {
            running = true;
            cancelled = false;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Callbacks are posted through this handler so the listener runs on the main
                    // thread.
                    final Handler handler = new Handler(context.getMainLooper());

                    setupEncoder();
                    // A null eglHelper means setupEncoder gave up after both attempts, so the run
                    // ends with an error callback.
                    if (eglHelper == null) {
                        resetState();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null)
                                    listener.onError("Error Creating Encoder");
                            }
                        });
                        return;
                    }
                    eglHelper.makeCurrent();

                    // Splits at the last '/', so "/a/b/p.jpg" becomes the directory "/a/b" and the
                    // file "p.jpg". sourcePath must contain a '/', otherwise substring(0, -1)
                    // throws StringIndexOutOfBoundsException.
                    String path = sourcePath.substring(0, sourcePath.lastIndexOf("/"));
                    String filename = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);
                    ViewerJNI.view(true, (int) availMemKb, assetsDir, path, filename, width, height, context.getResources().getDisplayMetrics().density, 0);

                    ViewerJNI.setDim(width, height, 1);
                    GLES20.glViewport(0, 0, width, height);

                    // Draws repeatedly until the viewer reports it is ready. A positive error code
                    // aborts the run; in that case onError is called directly on this worker
                    // thread, not through the handler.
                    while (!ViewerJNI.isReady()) {
                        ViewerJNI.draw();

                        if (ViewerJNI.getErrorCode() > 0) {
                            releaseEncoder();
                            resetState();
                            ViewerJNI.release();
                            listener.onError("Not enough memory");
                            return;
                        }
                    }

                    ViewerJNI.start(0, 0);

                    // startAngle becomes whatever heading the viewer reports after being asked for
                    // 0.5.
                    ViewerJNI.setHeading(0.5);

                    startAngle = ViewerJNI.getHeading();
                    panAngle = 0;
                    frameIndex = 0;

                    ViewerJNI.setHeading(ViewerJNI.getFovx() - 0.1);

                    // endAngle is the gap between fovx and the heading the viewer reports after
                    // being asked for fovx - 0.1.
                    endAngle = ViewerJNI.getFovx() - ViewerJNI.getHeading();

                    // A field of view within 0.001 of 2π counts as a full circle, so the pan runs
                    // from heading 0 with no margins.
                    if (Math.abs(ViewerJNI.getFovx() - (2 * M_PI)) < 0.001) {
                        startAngle = 0;
                        endAngle = 0;
                    }

                    // Converts radians to pan units; for example, a startAngle of 0.5 gives about
                    // 114.59.
                    panAngle = startAngle * 720 / M_PI;

                    ViewerJNI.setHeading(startAngle);

                    // Going left to right swaps the two angles and starts from fovx - startAngle,
                    // with startAngle now holding the old end value.
                    if (panDirection == PanDirection.PanoToVideoPanDirectionLeftToRight) {
                        double tempAngle = startAngle;
                        startAngle = endAngle;
                        endAngle = tempAngle;

                        ViewerJNI.setHeading(ViewerJNI.getFovx() - startAngle);
                        panAngle = (ViewerJNI.getFovx() - startAngle) * 720 / M_PI;
                    }

                    // Waits again for the viewer to be ready after the heading changes above,
                    // before the first recorded frame.
                    while (!ViewerJNI.isReady())
                        ViewerJNI.draw();

                    boolean done = true;

                    double d, dd;
                    while (done) {
                        if (cancelled) {
                            break;
                        }

                        if (panDirection == PanDirection.PanoToVideoPanDirectionLeftToRight) {
                            // d is the remaining distance in radians to the stop heading. Going
                            // left to right, the stop heading is startAngle; going right to left,
                            // it is fovx - startAngle.
                            d = -startAngle + panAngle * M_PI / 720;
                        } else {
                            d = panAngle * M_PI / 720 + startAngle - ViewerJNI.getFovx();
                        }

                        // The stop threshold is panStep × π/750, a little under one step of
                        // panStep × π/720. With panStep 2.34, that is about 0.0098 rad against a
                        // step of 0.0102 rad.
                        if (Math.abs(d) <= panStep * M_PI / 750)
                            done = false;

                        if (done && ViewerJNI.isReady()) {
                            // Drains pending output before drawing the next frame, so the
                            // encoder's output buffers keep being freed.
                            drainEncoder(false);

                            // Draws at the current heading first and only then advances it, so the
                            // frame swapped below shows the previous heading.
                            ViewerJNI.draw();
                            if (panDirection == PanDirection.PanoToVideoPanDirectionLeftToRight) {
                                panAngle -= panStep;
                            } else {
                                panAngle += panStep;
                            }

                            dd = panAngle * M_PI / 720;
                            ViewerJNI.setHeading(panAngle * M_PI / 720);

                            // If the viewer did not take the requested heading, panAngle is set to
                            // the stop point for the current direction. That makes d zero on the
                            // next pass, so the loop ends.
                            if (Math.abs(dd - ViewerJNI.getHeading()) > panStep * M_PI / 750) {
                                if (panDirection == PanDirection.PanoToVideoPanDirectionLeftToRight)
                                    panAngle = startAngle * 720 / M_PI;
                                else
                                    panAngle = (ViewerJNI.getFovx() - startAngle) * 720 / M_PI;
                            }

                            // Timestamps must be set before the swap; frameIndex advances once per
                            // recorded frame.
                            eglHelper.setPresentationTime(frameTimeNs(frameIndex++));
                            eglHelper.swapBuffers();

                            // The fraction of the sweep done: (heading - startAngle) / (fovx - 2 ×
                            // startAngle). Going right to left it rises from 0 to 1; going left to
                            // right it falls, so the callback reports 1 - progress.
                            progress = (float) ((((panAngle * M_PI / 720) - startAngle) * 1.0) / (ViewerJNI.getFovx() - (startAngle * 2)));

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onProgress(panDirection == PanDirection.PanoToVideoPanDirectionLeftToRight ? ((progress * (-1)) + 1) : progress);
                                    }
                                }
                            });
                        } else {
                            // The viewer is not ready or the pan has reached its end: stop recording.
                            done = false;
                        }
                    }

                    // The final drain signals end of input and writes the remaining output. It
                    // must finish before releaseEncoder stops the muxer, or the MP4 would be left
                    // incomplete.
                    drainEncoder(true);

                    // The encoder and EGL are released first, including the input Surface, then
                    // the muxer is finalised. resetState then allows a new run before the listener
                    // hears of the result.
                    releaseEncoder();
                    resetState();

                    ViewerJNI.release();

                    // Posted after every resource is released; outputPath is read when the
                    // runnable runs.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (cancelled) {
                                if (listener != null)
                                    listener.onCancelled();
                            } else {
                                if (listener != null)
                                    listener.onFinished(outputPath);
                            }
                        }
                    });

                }
            }).start();
        }
    }
}
