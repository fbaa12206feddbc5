/*
 * Lets the user export a stored panorama either as a panning MP4 video or as a photo, from a
 * screen with a preview image, a mode switch and three video settings spinners. onCreate resolves
 * the panorama folder, loads its PanoInfo, prepares viewer assets and builds a PanoToVideoCreator
 * that reports back through exportListener. The export button reads videoMode, which the two mode
 * buttons toggle. In video mode it copies the spinner choices into the creator and starts it on a
 * free file name under the public Movies folder. In photo mode it opens ExportActivity unless
 * readExportLink finds an earlier export that still exists.
 */
package com.welletor.panoraman;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.appcompat.widget.Toolbar;

import com.squareup.picasso.Picasso;

import app.nearme.AppSettings;
import app.nearme.DeviceUtil;
import app.nearme.FileScanner;
import app.nearme.PanoInfo;

import com.welletor.panorama.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import pano.video.PanoToVideoCreator;

public class ExportPhotoVideoActivity extends AppCompatActivity {
    private Button photoModeButton;
    private Button videoModeButton;
    private Button exportButton;

    private ImageView previewImage;

    private Drawable videoModeBackground;
    private Drawable photoModeBackground;

    private LinearLayout videoSettingsLayout;

    private Spinner resolutionSpinner;
    private Spinner directionSpinner;
    private Spinner speedSpinner;

    /**
     * True for video export and false for photo export; it starts true in onCreate and only the
     * two mode buttons change it.
     */
    private boolean videoMode;

    private MyViewProgress progressView;

    /**
     * Shown when video creation starts; onFinished and onError dismiss it.
     */
    private ProgressDialog progressDialog;

    /**
     * Created at the end of onCreate, before any click can reach the export button, so the click
     * handler can use it without a null check.
     */
    private PanoToVideoCreator videoExporter;

    private PanoInfo panoInfo;
    private File panoFile;

    private String assetsPath;

    /**
     * Receives progress and outcome from videoExporter; each callback here touches views or starts
     * activities.
     */
    private PanoToVideoCreator.Listener exportListener = new PanoToVideoCreator.Listener() {

        @Override
        public void onProgress(float progress) {
            // The progress view is only present if the layout lookup in onCreate found it, so each
            // update is guarded.
            if (progressView != null) {
                progressView.setProgress(progress);
                progressView.invalidate();
            }
        }

        @Override
        public void onFinished(String filePath) {
            if (progressView != null) {
                progressView.setProgress(0f);
                progressView.invalidate();
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Passes the new file path to FileScanner before the player is opened.
            new FileScanner(ExportPhotoVideoActivity.this, filePath);

            Toast.makeText(ExportPhotoVideoActivity.this, "Video creation succeeded",
                    Toast.LENGTH_SHORT).show();

            // From Android 7.0 a player may read the file only through the share provider.
            Uri path = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? FileProvider.getUriForFile(ExportPhotoVideoActivity.this, getPackageName() + ".dmd.image.share.provider", new File(filePath))
                    : Uri.fromFile(new File(filePath));
            Intent intent = new Intent(Intent.ACTION_VIEW, path);
            intent.setDataAndType(path, "video/mp4");
            // Without this flag the receiving player could not read a content URI from the share
            // provider.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }

        @Override
        public void onError(String errorMessage) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            Toast.makeText(ExportPhotoVideoActivity.this, "Error creating video: " +
                            errorMessage,
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancelled() {
            Toast.makeText(ExportPhotoVideoActivity.this, "Video creation cancelled",
                    Toast.LENGTH_SHORT).show();
        }

    };

    /**
     * Returns the path of an earlier export of this panorama, or null. It reads link.txt in the
     * panorama folder as a serialized map whose key is the panorama path plus a trailing slash.
     * The path is returned only if the file it names still exists. A missing link file, any read
     * or cast failure, a null map, a missing key or a vanished target all yield null.
     */
    private String readExportLink(String panoPath) {
        File file = new File(panoPath + "/" + "link.txt");
        if(!file.exists()) return null;

        LinkedHashMap<String ,String> fileTable;
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(file);
            ObjectInputStream ois = new ObjectInputStream(fis) {
                // Only LinkedHashMap, HashMap and String may be resolved while reading, so any
                // other class in the stream fails with InvalidClassException and ends in the catch
                // below.
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    if (!name.equals(LinkedHashMap.class.getName())
                            && !name.equals(HashMap.class.getName())
                            && !name.equals(String.class.getName())) {
                        throw new InvalidClassException(name, "Unexpected class in link file");
                    }
                    return super.resolveClass(desc);
                }
            };
            // A stream holding a plain HashMap passes the class check but fails this cast with
            // ClassCastException, which the catch also turns into null.
            fileTable = (LinkedHashMap<String, String>) ois.readObject();
            ois.close();
            fis.close();
        }
        catch (Exception e){
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }
            return null;
        }

        if(fileTable == null) return null;

        // The key must match exactly; for example, a folder at /x/pano1 is looked up as /x/pano1/.
        String path = fileTable.get(panoPath + "/");

        if(path == null) return null;

        File outputFile = new File(path);

        if(!outputFile.exists()) return null;

        return path;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.export_photo_video);

        // After recreation the path comes from onSaveInstanceState, otherwise from the launching
        // intent; either way a pano_path value is required, since a null path makes the File
        // constructor throw.
        if (savedInstanceState != null) {
            String file_path = savedInstanceState.getString("pano_path");
            panoFile = new File(file_path);
        } else {
            String file_path = getIntent().getStringExtra("pano_path");
            panoFile = new File(file_path);
        }

        this.panoInfo = new PanoInfo(panoFile.getName(), panoFile.getPath());
        this.panoInfo.load();

        // Viewer assets live in the external cache directory and are handed to the video creator
        // below.
        assetsPath = getExternalCacheDir().getPath() + "/viewer_assets";

        AppSettings.prepareAssets(this, this.assetsPath);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Creating video");
        progressDialog.setIndeterminate(true);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar11);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Export Video / Photo");


        previewImage = (ImageView)findViewById(R.id.imageViewExportPano);
        progressView = (MyViewProgress)findViewById(R.id.myViewProgressExport);

        videoModeButton = (Button)findViewById(R.id.buttonExportVideoMode);
        photoModeButton = (Button)findViewById(R.id.buttonExportPhotoMode);

        // The original backgrounds are kept so the mode buttons can restore the unselected button
        // after it was recoloured.
        videoModeBackground = videoModeButton.getBackground();
        photoModeBackground = photoModeButton.getBackground();

        videoSettingsLayout = (LinearLayout)findViewById(R.id.linearLayoutExportVideoSettings);

        resolutionSpinner = (Spinner)findViewById(R.id.spinnerExportVideoResolution);
        directionSpinner = (Spinner)findViewById(R.id.spinnerExportVideoDirection);
        speedSpinner = (Spinner)findViewById(R.id.spinnerExportVideoSpeed);

        exportButton = (Button)findViewById(R.id.buttonExport);

        // Video mode is the initial state, so only the video button starts highlighted and the
        // settings layout keeps its layout visibility.
        videoModeButton.setBackgroundColor(getResources().getColor(R.color.color_text_blue));
        videoMode = true;

        Picasso.with(ExportPhotoVideoActivity.this).load(new File(panoInfo.getPreviewPath())).into(previewImage);

        videoModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting video mode highlights this button, restores the photo button's saved
                // background, shows the video settings and relabels the export button.
                videoMode = true;
                videoModeButton.setBackgroundColor(getResources().getColor(R.color.color_text_blue));

                // DeviceUtil decides whether setBackground is available; otherwise the older
                // setBackgroundDrawable is used.
                if (DeviceUtil.supportsSetBackground()) {
                    photoModeButton.setBackground(photoModeBackground);
                } else {
                    photoModeButton.setBackgroundDrawable(photoModeBackground);
                }

                videoSettingsLayout.setVisibility(View.VISIBLE);

                exportButton.setText("Export Video");
            }
        });

        photoModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the video handler: highlights the photo button, restores the video
                // button and hides the video settings.
                videoMode = false;
                photoModeButton.setBackgroundColor(getResources().getColor(R.color.color_text_blue));

                if (DeviceUtil.supportsSetBackground()) {
                    videoModeButton.setBackground(videoModeBackground);
                } else {
                    videoModeButton.setBackgroundDrawable(videoModeBackground);
                }

                videoSettingsLayout.setVisibility(View.GONE);

                exportButton.setText("Export Photo");
            }
        });

        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoMode) {
                    // Positions 0 to 2 map to 640x480, 1280x720 and 1920x1080; any other position
                    // leaves the creator's current resolution unchanged.
                    switch (resolutionSpinner.getSelectedItemPosition()) {
                        case 0:
                            videoExporter.setResolution(PanoToVideoCreator.Resolution.
                                    PanoToVideoResolution640x480);
                            break;
                        case 1:
                            videoExporter.setResolution(PanoToVideoCreator.Resolution.
                                    PanoToVideoResolution1280x720);
                            break;
                        case 2:
                            videoExporter.setResolution(PanoToVideoCreator.Resolution.
                                    PanoToVideoResolution1920x1080);
                            break;
                    }

                    switch (directionSpinner.getSelectedItemPosition()) {
                        case 0:
                            videoExporter.setPanDirection(PanoToVideoCreator.PanDirection.
                                    PanoToVideoPanDirectionLeftToRight);
                            break;
                        case 1:
                            videoExporter.setPanDirection(PanoToVideoCreator.PanDirection.
                                    PanoToVideoPanDirectionRightToLeft);
                            break;
                    }

                    // Position 0 is the fastest rotation at 45, position 1 is 27.5 and position 2
                    // is 10; onCreate preselects position 1.
                    switch (speedSpinner.getSelectedItemPosition()) {
                        case 0:
                            videoExporter.setRotationSpeed(45.f);
                            break;
                        case 1:
                            videoExporter.setRotationSpeed(27.5f);
                            break;
                        case 2:
                            videoExporter.setRotationSpeed(10.f);
                            break;
                    }

                    String destinationPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath();
                    File destinationDir = new File(destinationPath);
                    // The Movies folder is created if missing; if that fails the export stops with
                    // a message before the creator is touched.
                    if (!destinationDir.exists() && !destinationDir.mkdirs()) {
                        Toast.makeText(ExportPhotoVideoActivity.this,
                                "Sorry, There was a problem in saving the video in " +
                                        "your device!", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Picks the first free name: if pano.mp4 exists it tries pano-1.mp4, then
                    // pano-2.mp4 and so on, so an earlier video is never overwritten.
                    String path = destinationPath + "/" + panoInfo.getName() + ".mp4";
                    File videoFile = new File(path);
                    int index=1;
                    while(videoFile.exists()) {
                        path = destinationPath + "/" + panoInfo.getName() + "-" + index + ".mp4";
                        videoFile = new File(path);
                        index++;
                    }
                    videoExporter.setOutputPath(path);
                    // Creation runs with results delivered to exportListener, and the dialog is
                    // shown right after starting.
                    videoExporter.startCreation();

                    progressDialog.show();
                } else if (readExportLink(panoFile.getPath()) != null){
                    Toast.makeText(ExportPhotoVideoActivity.this, getResources().getString(R.string.export_exists_msg),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(ExportPhotoVideoActivity.this, ExportActivity.class);
                    intent.putExtra("extra_path", panoFile.getPath());
                    intent.putExtra("extra_name", panoFile.getName());
                    startActivity(intent);
                }
            }
        });

        // The creator is bound to the panorama's full image and to exportListener; the click
        // handler above sets its remaining options just before each start.
        videoExporter = new PanoToVideoCreator(this, this.panoInfo.getImagePath(), exportListener);
        videoExporter.setAssetsDir(assetsPath);

        String[] resolutions = getResources().getStringArray(R.array.export_resolutions_array);
        List<String> tmpResolutions = new ArrayList<>();
        for (int i=0; i< resolutions.length; i++) {
            tmpResolutions.add(resolutions[i]);
        }
        // The last two entries of the resolution array are dropped, so the array must hold at
        // least two items; the rest are copied back into a plain array for the adapter.
        tmpResolutions.remove(tmpResolutions.size()-1);
        tmpResolutions.remove(tmpResolutions.size()-1);
        resolutions = new String[tmpResolutions.size()];
        for (int i=0; i<tmpResolutions.size(); i++) {
            resolutions[i] = tmpResolutions.get(i);
        }
        ArrayAdapter<String> exportResolutionsAdapter = new ArrayAdapter<String>(this,
                R.layout.simple_spinner_item2,
                resolutions);
        exportResolutionsAdapter.setDropDownViewResource(R.layout.simple_spinner_item);
        resolutionSpinner.setAdapter(exportResolutionsAdapter);
        // The highest remaining resolution is preselected; with three entries left that is
        // position 2, which the export handler maps to 1920x1080.
        resolutionSpinner.setSelection(exportResolutionsAdapter.getCount() - 1);

        ArrayAdapter<CharSequence> exportDirectionsAdapter = ArrayAdapter.createFromResource(this,
                R.array.export_direction_array,
                R.layout.simple_spinner_item2);
        exportDirectionsAdapter.setDropDownViewResource(R.layout.simple_spinner_item);
        directionSpinner.setAdapter(exportDirectionsAdapter);

        ArrayAdapter<CharSequence> exportSpeedsAdapter = ArrayAdapter.createFromResource(this,
                R.array.export_speed_array,
                R.layout.simple_spinner_item2);
        exportSpeedsAdapter.setDropDownViewResource(R.layout.simple_spinner_item);
        speedSpinner.setAdapter(exportSpeedsAdapter);
        speedSpinner.setSelection(1);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button closes the screen, with the exit transition when DeviceUtil
                // reports support.
                if (DeviceUtil.supportsTransitions()) {
                    finishAfterTransition();
                } else {
                    finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the panorama path under the same key that onCreate reads back after recreation.
        outState.putString("pano_path", panoFile.getPath());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        String package_name = getPackageName();

        if (package_name.equals("com.welletor.panoramaa") ||
                package_name.equals("com.welletor.bemobi")) {
        } else if (package_name.equals("com.welletor.panoraman")) {
        }
    }
}
