/*
 * Lets the user choose a square region of a photo and uploads it as a profile picture. onCreate
 * reads the photo path from the intent, decodes a downsampled copy, applies the EXIF rotation,
 * scales it to fit the screen and shows it under a CropView overlay that covers the same pixels.
 * CropView follows up to two pointers, fed by the touch listener, to move the square or drag its
 * corners, keeping it inside the view and no smaller than a minimum side. Tapping done runs
 * CropUploadTask, which cuts the square from the displayed bitmap, saves it as a JPEG and posts it
 * in a multipart form; a successful JSON reply updates AppSettings and finishes with RESULT_OK.
 */
package com.welletor.panoraman;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welletor.panorama.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import app.nearme.AppSettings;
import app.nearme.MultipartUploader;
import app.nearme.UserProfile;

public class CropActivity extends AppCompatActivity {
    private Button cancelButton;
    private RelativeLayout imageLayout;
    /**
     * Clockwise degrees taken from the EXIF orientation tag (0, 90, 180 or 270); it stays 0 when
     * the tag is missing or has another value.
     */
    private int rotation;
    private Display display;
    private RelativeLayout rootLayout;
    private CropView cropView;
    /**
     * Despite its name, this holds the whole photo after it has been scaled to the screen and
     * rotated. It is both what the ImageView shows and the source that the upload crops from.
     */
    private Bitmap croppedBitmap;
    private ImageView imageView;
    private DisplayMetrics metrics;
    private String imagePath;
    private Button doneButton;
    /**
     * When true, the back key and the toolbar home arrow do nothing.
     */
    private boolean locked = false;
    /**
     * A full-screen translucent overlay with a centred spinner. It is attached to rootLayout only
     * while an upload runs, so whether it has a parent also serves as the "upload in progress"
     * flag.
     */
    private RelativeLayout dimLayout;
    private ProgressBar progressBar;

    /**
     * One upload per tap on done. onPreExecute runs on the UI thread: it shows the overlay and
     * snapshots the square. doInBackground builds and posts the file. onPostExecute then either
     * finishes the activity or removes the overlay so the user can try again.
     */
    private class CropUploadTask extends AsyncTask<Void, Void, String> {
        /**
         * Copies of the crop square, fixed when the task starts, so the worker thread never reads
         * the CropView.
         */
        private int cropX;
        private int cropY;
        private int cropSize;

        @Override
        protected String doInBackground(Void... voids) {
            // The square is in CropView pixels, and these match croppedBitmap pixels because the
            // image layout is sized to that bitmap and the CropView fills it. Every resize changes
            // width and height by the same amount, so the width alone gives both sides.
            Bitmap croppedImage = Bitmap.createBitmap(croppedBitmap, cropX, cropY, cropSize, cropSize);
            // Caps the upload at 1024x1024. For example, a 1080 square is scaled down to 1024,
            // while a 600 square is sent unchanged.
            if (cropSize > 1024)
            {
                croppedImage = Bitmap.createScaledBitmap(croppedImage, 1024, 1024, true);
            }

            File externalCache = getExternalCacheDir();
            File croppedFile = new File(externalCache.getPath() + "/pro.jpg");

            // Any pro.jpg left by an earlier attempt is removed before the new file is written.
            if (croppedFile.exists()) {
                croppedFile.delete();
            }

            try {
                croppedFile.createNewFile();
            } catch (IOException e) {

            }

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(croppedFile);
                // Writes JPEG at quality 95. The finally block closes the stream whether or not
                // the compress call succeeded.
                croppedImage.compress(Bitmap.CompressFormat.JPEG, 95, fos);

            } catch (FileNotFoundException e) {

            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {

                }
            }

            // If the uploader cannot be built, multipart stays null. The first call on it then
            // throws, and the general catch turns that into a null result.
            MultipartUploader multipart = null;
            try {
                multipart = new MultipartUploader(CropActivity.this, "https://www.panorama-host.example/php/auth.php", "UTF-8");
            } catch (Exception e) {

            }

            try {
                //form
                multipart.addFormField("action", "update_user_info");
                multipart.addFormField("params", "");

                // file
                multipart.addFilePart("profilepic", croppedFile);

                // Whatever execute returns goes to onPostExecute as the server reply. Every
                // failure path below returns null instead.
                return multipart.execute();

            } catch (UnsupportedEncodingException e) {
                Log.e("UnsupportedEncoding", e.getMessage() != null ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            } catch (IllegalStateException e) {
                Log.e("IllegalStateException", e.getMessage() != null ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                Log.e("IOException", e.getMessage() != null ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                Log.e("Exception", e.getMessage() != null ? e.getMessage() : "null");
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String responseString) {
            // processed becomes true only when the reply parses as JSON, has "success" set to true
            // and contains an "account" object. A missing account makes getJSONObject throw, which
            // also leaves processed false.
            Boolean processed = false;
            if (responseString == null) {
                processed = false;
            } else {
                try {
                    JSONObject jsonRootObject = new JSONObject(responseString);

                    if (jsonRootObject.has("success") && jsonRootObject.getBoolean("success")) {
                        JSONObject accountJson = jsonRootObject.getJSONObject("account");

                        UserProfile prof = new UserProfile(accountJson);

                        // The profile values are written into AppSettings' static fields,
                        // overwriting the current values in place.
                        AppSettings.ppeId = prof.getPpeId();
                        AppSettings.bio = prof.getBio();
                        AppSettings.numFans = prof.getFanCount();
                        AppSettings.sumVotes = prof.getSumVotes();
                        AppSettings.numFavPanos = prof.getFavPanoCount();
                        AppSettings.numPubPanos = prof.getPubPanoCount();
                        AppSettings.numPubPanos = prof.getPubPanoCount();

                        processed = true;

                    }
                } catch (JSONException e) {

                }
            }

            // On success the caller gets RESULT_OK. Otherwise the overlay is removed, and because
            // its parent is then null the done button starts accepting taps again.
            if (processed) {
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                rootLayout.removeView(dimLayout);
            }
        }

        @Override
        protected void onPreExecute() {
            // The parent check stops the overlay from being added twice; addView on a view that
            // already has a parent throws IllegalStateException.
            if (dimLayout.getParent() == null)
            {
                rootLayout.addView(dimLayout);
            }

            cropX = cropView.getCropX();
            cropY = cropView.getCropY();
            cropSize = cropView.getCropWidth();
        }
    }


    /**
     * Returns the power-free subsampling factor for BitmapFactory. For a 4000x3000 photo and a
     * 1080x1920 target, heightRatio = round(3000/1920) = 2 and widthRatio = round(4000/1080) = 4,
     * and the smaller ratio (2) is taken. That gives 12,000,000 / 4 = 3,000,000 pixels, which is
     * under the 4,147,200 cap, so the result is 2. If only one side exceeds the target, the other
     * ratio can round to 0. The loop then divides in float by 0, gets infinity, and steps the
     * factor up to at least 1.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

            // Allows at most twice the requested pixel count. This limits memory when the two
            // ratios differ widely, for example with a very long panorama.
            final float totalPixels = width * height;

            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }

    /**
     * Decodes in two passes. The first reads only the image size into options, and the second
     * decodes with the sample factor worked out from that size. It returns null if the file cannot
     * be decoded.
     */
    public static Bitmap decodeSampledBitmap(String file, int width, int height) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);

        options.inSampleSize = calculateInSampleSize(options, width, height);


        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(file, options);
    }

    /**
     * setResult here follows super.onBackPressed, which begins finishing the activity.
     */
    @Override
    public void onBackPressed() {
        if (!locked) {
            super.onBackPressed();
            setResult(Activity.RESULT_CANCELED);
        }
    }

    /**
     * Builds the screen, then prepares the bitmap. The order is decode at a reduced size, fit to
     * the screen, rotate, then set the initial square and size the image layout. If anything
     * fails, it finishes with RESULT_CANCELED.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crop);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.app_bar12);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Crop Profile Photo");

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry an "image_path" extra. Without any extras, getExtras
        // returns null and this line throws.
        imagePath = extras.getString("image_path");

        // The screen's pixel size is the target that the photo is fitted to.
        display = getWindowManager().getDefaultDisplay();
        metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        rootLayout = (RelativeLayout)findViewById(R.id.cropRelativeLayoutRoot);
        imageLayout = (RelativeLayout) findViewById(R.id.cropRelativeLayoutImage);
        imageView = (ImageView)findViewById(R.id.cropImageView);
        doneButton = (Button)findViewById(R.id.cropButtonDone);
        cancelButton = (Button)findViewById(R.id.cropButtonCancel);

        // Alpha 155 of 255 darkens the screen by about 60%. The overlay is built here but attached
        // only in CropUploadTask.onPreExecute.
        dimLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams dimParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        dimLayout.setLayoutParams(dimParams);
        dimLayout.setBackgroundColor(Color.argb(155, 0, 0, 0));

        progressBar = new ProgressBar(this, null);
        progressBar.setIndeterminate(true);

        RelativeLayout.LayoutParams multiProg = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        multiProg.addRule(RelativeLayout.CENTER_HORIZONTAL);
        multiProg.addRule(RelativeLayout.CENTER_VERTICAL);
        progressBar.setLayoutParams(multiProg);

        dimLayout.addView(progressBar);

        // The CropView is added to imageLayout over the image and fills it, so its coordinates are
        // the bitmap's pixels.
        cropView = new CropView(this);

        RelativeLayout.LayoutParams cropParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        cropParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        cropParams.addRule(RelativeLayout.CENTER_VERTICAL);
        cropView.setLayoutParams(cropParams);

        cropView.setOnTouchListener(touchListener);

        imageLayout.addView(cropView);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The overlay stays attached while an upload runs, so further taps are ignored.
                if (dimLayout.getParent() != null) {
                    return;
                }
                CropUploadTask dcp = new CropUploadTask();
                dcp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        // If the file does not exist, croppedBitmap stays null and the check below cancels the
        // activity.
        File imageFile = new File(imagePath);

        if (imageFile.exists()) {

            try {
                ExifInterface exif = new ExifInterface(imagePath);

                Integer orientation = new Integer(exif.getAttribute(ExifInterface.TAG_ORIENTATION));

                // The EXIF values 1, 3, 6 and 8 are the unmirrored orientations. Any other value
                // leaves rotation unchanged.
                switch (orientation.intValue()) {
                    case 1:
                        rotation = 0;
                        break;
                    case 3:
                        rotation = 180;
                        break;
                    case 6:
                        rotation = 90;
                        break;
                    case 8:
                        rotation = 270;
                        break;
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                // no orientation tag in the image
                e.printStackTrace();
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);

            Bitmap image = null;
            // A photo that will be turned by 90 or 270 degrees is decoded against the swapped
            // screen size, since its width will end up vertical.
            switch (rotation) {
                case 90:
                case 270:
                    image = decodeSampledBitmap(imagePath, metrics.heightPixels, metrics.widthPixels);
                    break;
                case 0:
                case 180:
                default:
                    image = decodeSampledBitmap(imagePath, metrics.widthPixels, metrics.heightPixels);
                    break;

            }

            croppedBitmap = null;

            // A null result means BitmapFactory could not decode the file.
            if (image == null) {
                setResult(Activity.RESULT_CANCELED);
                finish();
                return;
            }

            // imageRatio is taken as the photo will appear after rotation. Example: on a 1080x1920
            // screen (ratio 0.5625), a 2000x1500 decode with rotation 90 gives imageRatio
            // 1500/2000 = 0.75. That is wider than the screen, so fittingHeight = 1080/0.75 =
            // 1440. The bitmap is scaled to 1440x1080 before rotation and becomes 1080x1440 after
            // it.
            double screenRatio = (double)metrics.widthPixels / (double)metrics.heightPixels;
            double imageRatio = (double)image.getWidth() / (double)image.getHeight();

            if (rotation == 90 || rotation == 270) {
                imageRatio = (double)image.getHeight() / (double)image.getWidth();
            }

            // A photo narrower than the screen is fitted to the screen height. A wider one, in the
            // next branch, is fitted to the screen width.
            if ( imageRatio < screenRatio )
            {
                int fittingWidth = (int)(metrics.heightPixels * imageRatio);
                // For 90 and 270 degrees the target size is given in pre-rotation order, so width
                // and height are swapped here and the rotation below swaps them back.
                if (rotation == 90 || rotation == 270) {
                    croppedBitmap = Bitmap.createScaledBitmap( image, metrics.heightPixels, fittingWidth, true);
                } else {
                    croppedBitmap = Bitmap.createScaledBitmap( image, fittingWidth, metrics.heightPixels, true);
                }

            }
            else if ( imageRatio > screenRatio )
            {
                int fittingHeight = (int)(metrics.widthPixels / imageRatio);
                if (rotation == 90 || rotation == 270) {
                    croppedBitmap = Bitmap.createScaledBitmap( image, fittingHeight, metrics.widthPixels, true);
                } else {
                    croppedBitmap = Bitmap.createScaledBitmap( image, metrics.widthPixels, fittingHeight, true);
                }

            }
            else
            {
                if (rotation == 90 || rotation == 270) {
                    croppedBitmap = Bitmap.createScaledBitmap( image, metrics.heightPixels, metrics.widthPixels, true);
                } else {
                    croppedBitmap = Bitmap.createScaledBitmap( image, metrics.widthPixels, metrics.heightPixels, true);
                }

            }

            // Rotation is applied after scaling, so only the screen-sized bitmap is rotated.
            if (rotation != 0) {

                Matrix matrix = new Matrix();

                matrix.postRotate(rotation);
                croppedBitmap = Bitmap.createBitmap(croppedBitmap, 0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight(), matrix, false);
            }

        }

        if (croppedBitmap == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        // These values do not last: resetBounds sets needsInit, so the first onDraw recentres the
        // square using this cropWidth and then sets both sides to the canvas's shorter side. For a
        // 1080x1440 bitmap, cropX = 540 - 540 = 0, cropY = 720 - 540 = 180, and the sides are
        // 1080, so the square sits vertically centred.
        cropView.resetBounds(false);
        int cropSize = Math.min(croppedBitmap.getWidth(), croppedBitmap.getHeight());
        cropView.setCropWidth(cropSize);
        cropView.setCropHeight(cropSize);
        cropView.setCropX(croppedBitmap.getWidth() / 2 - cropSize / 2);
        cropView.setCropY(0);

        imageView.setImageBitmap(croppedBitmap);

        if (croppedBitmap != null) {
            // Sizing imageLayout to the bitmap makes the CropView inside it exactly the bitmap's
            // size. This keeps its touch coordinates usable as crop offsets into croppedBitmap.
            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
                    croppedBitmap.getWidth(),
                    croppedBitmap.getHeight());
            imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            imageParams.addRule(RelativeLayout.CENTER_VERTICAL);
            imageLayout.setLayoutParams(imageParams);
        }
    }

    /**
     * The toolbar home arrow cancels just as the cancel button does, unless the activity is
     * locked. The item is still passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item != null)
        {
            if (item.getItemId() == android.R.id.home)
            {
                if(!locked) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (this.getPackageName().equals("com.welletor.panoramaa")
                || this.getPackageName().equals("com.welletor.bemobi"))
        {

        }
        else if (this.getPackageName().equals("com.welletor.panorama"))
        {

        }
    }

    /**
     * Draws the crop square over the image and edits it from touch events. The square's position
     * and size are in view pixels, and its width and height stay equal. Two pointers are tracked
     * separately: the first can move the square or drag a corner, and the second can only drag a
     * corner.
     */
    class CropView extends View {
        /**
         * cropWidth and cropHeight are always set or changed together by the same amount, so the
         * square never becomes a rectangle.
         */
        private int cropX;
        private int cropY;
        private int cropWidth;
        private int cropHeight;

        /**
         * All three colours use alpha 100 of 255. dimColor shades outside the square, handleColor
         * draws the outline and corners, and highlightColor marks what is currently being dragged.
         */
        private final int dimColor = Color.argb(100, 0, 0, 0);
        private final int handleColor = Color.argb(100, 255, 255, 255);
        private final int highlightColor = Color.argb(100, 0, 255, 0);

        private Paint paint;
        private int lineWidth;
        private int circleRadius;
        /**
         * Touches count as hitting a corner or border within 1.5 circle radii, so the target is
         * larger than the drawn handle.
         */
        private int touchRadius;
        /**
         * The smallest side that any corner drag may leave.
         */
        private int minBorderLength;

        /**
         * When set, the next onDraw recomputes the square from the canvas size.
         */
        private boolean needsInit;

        /**
         * The latest position reported for each pointer.
         */
        private float downX;
        private float downY;
        private float secondDownX;
        private float secondDownY;

        /**
         * dragMode codes: 0x01 moves the square, 0x02 is top-left, 0x08 bottom-left, 0x020
         * top-right and 0x0100 bottom-right. A value of 0 means idle.
         */
        private boolean dragging;
        private int dragMode;
        private boolean secondDragging;
        private int secondDragMode;
        /**
         * The position at the previously handled event, so each move applies only the change since
         * then.
         */
        private float lastX;
        private float lastY;
        private float secondLastX;
        private float secondLastY;
        /**
         * The corner positions are refreshed on every onDraw and hit-tested in onDown, so a touch
         * is matched against the square as last drawn.
         */
        private PointF topLeftPoint;
        private PointF bottomLeftPoint;
        private PointF bottomRightPoint;
        private PointF topRightPoint;

        public CropView(Context context) {
            super(context);

            initView(context);
        }

        private void initView(Context context) {
            paint = new Paint();
            needsInit = true;

            topLeftPoint = new PointF();
            bottomLeftPoint = new PointF();
            bottomRightPoint = new PointF();
            topRightPoint = new PointF();

            lineWidth = context.getResources().getDimensionPixelSize(R.dimen.cropLineWidth);
            circleRadius = context.getResources().getDimensionPixelSize(R.dimen.cropCirleRadius);
            touchRadius = (int)(circleRadius * 1.5);
            minBorderLength = (int)context.getResources().getDimensionPixelSize(R.dimen.cropMinBorderLength);
        }

        /**
         * Tests a square box of ±offset around the point rather than a circle. With offset 30, a
         * touch 25 px right and 25 px down still counts as a hit.
         */
        private boolean isWithinHandle(PointF point, float x, float y, int offset) {
            return (Math.abs(point.x - x) <= offset && Math.abs(point.y - y) <= offset);
        }

        /**
         * Records the touch. If it lands within touchRadius of the square, it starts a drag and
         * picks a mode for that pointer. A corner handle is checked only when the touch is near a
         * border, and the corners are tried in a fixed order: top-left, bottom-left, top-right,
         * bottom-right.
         */
        private void onDown(float x, float y, boolean forSecond) {
            if (!forSecond) {
                downX = x;
                downY = y;
            } else  {
                secondDownX = x;
                secondDownY = y;
            }

            // A touch outside the enlarged square starts no drag and leaves that pointer's flags
            // as they were.
            if (x < cropX - touchRadius || x > cropX + cropWidth + touchRadius ||
                    y < cropY - touchRadius || y > cropY + cropHeight + touchRadius) {
                // outside
            } else {
                // inside somewhere

                if (!forSecond) {
                    dragging = true;
                } else {
                    secondDragging = true;
                }

                if (Math.abs(x - cropX) <= touchRadius || Math.abs(y - cropY) <= touchRadius || Math.abs(x - (cropX + cropWidth)) <= touchRadius || Math.abs(y - (cropY + cropHeight)) <= touchRadius) {
                    // near a border, maybe on a corner handle

                    if (isWithinHandle(topLeftPoint, x, y, touchRadius)) {
                        if (!forSecond) {
                            dragMode = 0x02;
                        } else  {
                            secondDragMode = 0x02;
                        }
                    } else if (isWithinHandle(bottomLeftPoint, x, y, touchRadius)) {
                        if (!forSecond) {
                            dragMode = 0x08;
                        } else  {
                            secondDragMode = 0x08;
                        }
                    } else if (isWithinHandle(topRightPoint, x, y, touchRadius)) {
                        if (!forSecond) {
                            dragMode = 0x020;
                        } else  {
                            secondDragMode = 0x020;
                        }
                    } else if (isWithinHandle(bottomRightPoint, x, y, touchRadius)) {
                        if (!forSecond) {
                            dragMode = 0x0100;
                        } else  {
                            secondDragMode = 0x0100;
                        }
                    } else {
                        if (!forSecond) {
                            dragMode = 0x01;
                        }
                    }
                } else {
                    if (!forSecond) {
                        dragMode = 0x01;
                    }
                }

                // Seeds the last position so the first move is measured from where the finger went
                // down.
                if (!forSecond) {
                    lastX = downX;
                    lastY = downY;
                } else {
                    secondLastX = secondDownX;
                    secondLastY = secondDownY;
                }
            }

            invalidate();
        }

        /**
         * Applies one move event for one pointer, using that pointer's mode. Each corner case
         * first computes the proposed new edges, then reduces the offset for each bound it would
         * break, then applies the offset to both sides equally.
         */
        private void onMove(float x, float y, boolean forSecond) {
            if ((forSecond && secondDragging) || (!forSecond && dragging)) {
                float lX = 0;
                float lY = 0;
                int mode = 0;

                if (!forSecond) {
                    downX = x;
                    downY = y;
                    lX = lastX;
                    lY = lastY;
                    mode = dragMode;
                } else {
                    secondDownX = x;
                    secondDownY = y;
                    lX = secondLastX;
                    lY = secondLastY;
                    mode = secondDragMode;
                }

                // Deltas are rounded to whole pixels because the square is stored as ints.
                float moveX = Math.round(x - lX);
                float moveY = Math.round(y - lY);

                // The two diagonal corners, top-left and bottom-right, follow the average of the x
                // and y motion. For example, dragging by (+10, +6) gives 8.
                float moveSize = (moveX + moveY) / 2.0f;

                switch (mode) {
                    // Moves the square by the raw delta, then clamps it so it stays fully inside
                    // the view. This assumes the square is no larger than the view.
                    case 0x01:
                        // dragging inside

                        cropX += moveX;
                        cropY += moveY;

                        if (cropX < 0) {
                            cropX = 0;
                        }

                        if (cropY < 0) {
                            cropY = 0;
                        }

                        if (cropX > getWidth() - cropWidth) {
                            cropX = getWidth() - cropWidth;
                        }

                        if (cropY > getHeight() - cropHeight) {
                            cropY = getHeight() - cropHeight;
                        }
                        break;

                    // The top-left corner moves diagonally and the bottom-right corner stays put.
                    // A positive offset shrinks the square.
                    case 0x02:
                        // dragging top left

                        int xOffsetA = (int)moveSize;

                        int newX = cropX + xOffsetA;
                        int newWidth = cropWidth - xOffsetA;
                        int newY = cropY + xOffsetA;
                        int newHeight = cropHeight - xOffsetA;

                        // Trims the offset so the left edge lands on 0. For example, with cropX 5
                        // and offset -12, newX is -7, the offset becomes -5 and cropX ends at 0.
                        if (newX < 0) {
                            xOffsetA = xOffsetA - newX;
                        }

                        // Trims the offset so the side ends at minBorderLength. For example, with
                        // width 100, min 60 and offset 50, newWidth is 50, the offset becomes 40
                        // and the width ends at 60.
                        if (newWidth < minBorderLength) {
                            xOffsetA = xOffsetA + (newWidth - minBorderLength);
                        }

                        if (cropY + xOffsetA < 0) {
                            xOffsetA = -cropY;
                        }

                        if (newHeight < minBorderLength) {
                            xOffsetA = xOffsetA + (newHeight - minBorderLength);
                        }

                        cropX += xOffsetA;
                        cropWidth -= xOffsetA;

                        cropY += xOffsetA;
                        cropHeight -= xOffsetA;
                        break;

                    // Only the horizontal motion is used. The left edge follows x, the top stays
                    // fixed, and the bottom edge moves by the same amount so the square keeps its
                    // shape.
                    case 0x08:
                        // dragging bottom left

                        int xOffsetC = (int) moveX;

                        int prevX = cropX + xOffsetC;
                        int prevWidth = cropWidth - xOffsetC;
                        int prevHeight = cropHeight - xOffsetC;

                        if (prevX < 0) {
                            xOffsetC = xOffsetC - (prevX);
                        }

                        if (prevWidth < minBorderLength) {
                            xOffsetC = xOffsetC + (prevWidth - minBorderLength);
                        }

                        // Keeps the bottom edge inside the view. The offset grows by the overshoot
                        // so that cropY plus the new height equals the view height.
                        if (cropY + prevHeight > getHeight()) {
                            xOffsetC = xOffsetC + (cropY + prevHeight - getHeight());
                        }

                        if (prevHeight < minBorderLength) {
                            xOffsetC = xOffsetC + (prevHeight - minBorderLength);
                        }

                        cropX += xOffsetC;
                        cropWidth -= xOffsetC;

                        cropHeight -= xOffsetC;

                        break;

                    // Only the vertical motion is used. The top edge follows y, the left edge
                    // stays fixed, and the right edge moves by the same amount.
                    case 0x020:
                        // dragging top right

                        int moveYB = (int)moveY;

                        int height = cropHeight - moveYB;
                        int width = cropWidth - moveYB;
                        int top = cropY + moveYB;

                        if (cropX + width > getWidth()) {
                            moveYB = moveYB + (cropX + width - getWidth());
                        }

                        if (width < minBorderLength) {
                            moveYB = moveYB + (width - minBorderLength);
                        }

                        if (top < 0) {
                            moveYB = moveYB - (top);
                        }

                        if (height < minBorderLength) {
                            moveYB = moveYB + (height - minBorderLength);
                        }

                        cropWidth -= moveYB;
                        cropY += moveYB;
                        cropHeight -= moveYB;

                        break;

                    // Grows or shrinks from a fixed top-left corner. Each bound pulls the offset
                    // back by its overshoot or shortfall.
                    case 0x0100:
                        // dragging bottom right

                        int moveSizeB = (int)moveSize;

                        int width2 = cropWidth + moveSizeB;
                        int height2 = cropHeight + moveSizeB;

                        if (cropX + width2 > getWidth()) {
                            moveSizeB = moveSizeB - ((cropX + width2) - getWidth());
                        }

                        if (width2 < minBorderLength) {
                            moveSizeB = moveSizeB - (width2 - minBorderLength);
                        }

                        if (cropY + height2 > getHeight()) {
                            moveSizeB = moveSizeB - ((cropY + height2) - getHeight());
                        }

                        if (height2 < minBorderLength) {
                            moveSizeB = moveSizeB - (height2 - minBorderLength);
                        }

                        cropWidth += moveSizeB;
                        cropHeight += moveSizeB;

                        break;

                }

                // Updates the last position even when a clamp absorbed part of the motion. That
                // motion is not recovered later, so the finger can end up away from the corner it
                // grabbed.
                if (!forSecond) {
                    lastX = downX;
                    lastY = downY;
                } else {
                    secondLastX = secondDownX;
                    secondLastY = secondDownY;
                }

                invalidate();
            }
        }

        /**
         * Also serves as the height, since the square's sides are kept equal.
         */
        public int getCropWidth() {
            return cropWidth;
        }

        public int getCropX() {
            return  cropX;
        }

        public int getCropY () {
            return cropY;
        }

        /**
         * Marks the square to be recomputed from the canvas on the next onDraw.
         */
        public void resetBounds(boolean resetMins)
        {
            needsInit = true;
        }

        public void setCropHeight(int h)
        {
            cropHeight = h;
        }

        public void setCropWidth(int w)
        {
            cropWidth = w;
        }

        public void setCropX(int x)
        {
            cropX = x;
        }

        public void setCropY(int y)
        {
            cropY = y;
        }

        public void onActionDown(float x, float y) {
            onDown(x, y, false);
        }

        public void onSecondDown(float x, float y) {
            onDown(x, y, true);
        }

        public void onActionMove(float x, float y) {
            onMove(x, y, false);
        }

        @Override
        protected void onDraw(Canvas canvas) {

            // Runs once after resetBounds. It centres the square using the cropWidth it had before
            // this block, then sets both sides to the canvas's shorter side.
            if (needsInit) {
                needsInit = false;
                cropX = canvas.getWidth() / 2  - cropWidth / 2;
                cropY = canvas.getHeight() / 2 - cropHeight / 2;
                cropWidth = Math.min(canvas.getWidth(), canvas.getHeight());
                cropHeight = Math.min(canvas.getWidth(), canvas.getHeight());
            }

            topLeftPoint.set(cropX, cropY);
            bottomLeftPoint.set(cropX, cropY + cropHeight);
            topRightPoint.set(cropX + cropWidth, cropY);
            bottomRightPoint.set(cropX + cropWidth, cropY + cropHeight);

            // The four dim strips surround the square. Filling and stroking spreads each strip
            // lineWidth/2 past its edges, so insetting the side strips by lineWidth lets them meet
            // the top and bottom strips without overlapping, which would double the shading.
            paint.setColor(dimColor);
            paint.setStrokeWidth(lineWidth);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);

            // top rect
            canvas.drawRect(0, 0, canvas.getWidth(), cropY, paint);

            // bottom rect
            canvas.drawRect(0, cropY + cropHeight, canvas.getWidth(), canvas.getHeight(), paint);

            // left rect
            canvas.drawRect(0, cropY + lineWidth, cropX, cropY + cropHeight - lineWidth, paint);

            // right rect
            canvas.drawRect(cropX + cropWidth, cropY + lineWidth, canvas.getWidth(), cropY + cropHeight  -lineWidth, paint);

            // The outline is highlighted only while the first pointer is moving the whole square.
            if (dragMode == 0x01) {
                paint.setColor(highlightColor);
            } else {
                paint.setColor(handleColor);
            }

            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(cropX, cropY, cropX + cropWidth, cropY + cropHeight, paint);

            paint.setStyle(Paint.Style.FILL_AND_STROKE);

            // Each corner circle is highlighted when either pointer is dragging that corner.
            paint.setColor(handleColor);
            if (dragMode == 0x02 || secondDragMode == 0x02) {
                paint.setColor(highlightColor);
            }
            canvas.drawCircle(topLeftPoint.x, topLeftPoint.y, circleRadius, paint);

            paint.setColor(handleColor);
            if (dragMode == 0x08 || secondDragMode == 0x08) {
                paint.setColor(highlightColor);
            }
            canvas.drawCircle(bottomLeftPoint.x, bottomLeftPoint.y, circleRadius, paint);

            paint.setColor(handleColor);
            if (dragMode == 0x020 || secondDragMode == 0x020) {
                paint.setColor(highlightColor);
            }
            canvas.drawCircle(topRightPoint.x, topRightPoint.y, circleRadius, paint);

            paint.setColor(handleColor);
            if (dragMode == 0x0100 || secondDragMode == 0x0100) {
                paint.setColor(highlightColor);
            }
            canvas.drawCircle(bottomRightPoint.x, bottomRightPoint.y, circleRadius, paint);

        }

        public void onSecondMove(float x, float y) {
            onMove(x, y, true);
        }

        /**
         * Ends the first pointer's drag and clears its highlight on the next draw.
         */
        public void onActionUp() {
            dragging = false;
            dragMode = 0;
            invalidate();
        }

        /**
         * Ends the second pointer's drag.
         */
        public void onSecondUp() {
            secondDragging = false;
            secondDragMode = 0;
            invalidate();
        }
    }

    /**
     * Turns raw motion events into CropView calls. Pointer index 0 is treated as the first finger
     * and index 1 as the second, whichever finger went down first.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            // Masking removes the pointer index bits, so multi-touch actions compare equal to the
            // constants.
            switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    cropView.onActionDown(motionEvent.getX(), motionEvent.getY());
                    break;

                // Reads pointer index 1, not the index of the pointer that just went down. With a
                // third finger, the second finger's position is recorded again.
                case MotionEvent.ACTION_POINTER_DOWN:
                    cropView.onSecondDown(motionEvent.getX(1), motionEvent.getY(1));
                    break;
                // If index 0 lifts, both drags end. Any pointer lifting always ends the second
                // drag.
                case MotionEvent.ACTION_POINTER_UP:
                    if (motionEvent.getActionIndex() == 0) {
                        cropView.onActionUp();
                    }
                    cropView.onSecondUp();
                    break;
                // The second pointer is applied before the first. Each updates only its own last
                // position.
                case MotionEvent.ACTION_MOVE:
                    if (motionEvent.getPointerCount() > 1) {
                        cropView.onSecondMove(motionEvent.getX(1), motionEvent.getY(1));
                    }
                    cropView.onActionMove(motionEvent.getX(), motionEvent.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    cropView.onActionUp();
                    break;
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_CANCEL:
                    break;
            }

            // Returning true consumes every event, so the view goes on receiving the moves and ups
            // that follow ACTION_DOWN.
            return true;
        }
    };
}
