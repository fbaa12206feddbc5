/*
 * Shows one panorama in one of three modes, chosen by isLocal and isLinked: a local capture folder
 * (PanoInfo), a linked image file (LinkedPanoramaItem), or an online panorama (Panorama). Branches
 * throughout test isLocal first, then isLinked, and treat anything else as online. onCreate
 * restores the mode and item and fills the detail views, onStart loads the preview image, the
 * place name and, for online items, voters and favoriters, and onResume builds a fresh viewer
 * inside frameLayout and picks the portrait or landscape layout. Viewer callbacks swap the preview
 * image for the live view, chain the preview and gallery renders, and start the linked upload once
 * exportToDirectory finishes. Upload tasks post multipart data and store the returned link in a
 * serialized url.txt map, which getLocalUrl and getLinkedUrl read back to shape the share menu.
 */
package com.welletor.panoraman;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.squareup.picasso.Picasso;

import com.welletor.panorama.R;
import com.ixrarel.Core;
import com.ixrarel.DMDXMP;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import pano.video.PanoViewer;
import pano.video.PanoViewerCallbacks;
import pano.video.PanoramaViewer;
import pano.video.ViewerCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.nearme.AppSettings;
import app.nearme.LinkedPanoramaItem;
import app.nearme.LocalGalleryFragment;
import app.nearme.MultipartUploader;
import app.nearme.Panorama;
import app.nearme.PanoInfo;
import app.nearme.FileScanner;
import app.nearme.UserProfile;
import app.nearme.DeviceUtil;

import codec.Base64Codec;

@SuppressWarnings("deprecation")
public class ImageDetailActivity extends AppCompatActivity
{
	/**
	 * When true at the moment the local viewer reports ready, a preview file is rendered instead
	 * of the live view being shown, and the flag is cleared there so this happens once; onCreate
	 * also reads it to take the preview image out of the frame early.
	 */
	public static boolean exportPending;
	/**
	 * Viewer for local and online modes; it stays null in linked mode and is set to null again
	 * when the viewer reports it has closed, which is why onPause checks it.
	 */
	private PanoViewer panoViewer;
	/**
	 * Viewer for linked mode only; cleared by linkedViewerListener.onViewerClosed.
	 */
	private PanoramaViewer linkedViewer;
	/**
	 * Both sit under the external cache directory and are set in onCreate, before onResume hands
	 * them to the viewers.
	 */
	private String assetsDir, cacheDir;
	// GUI Elements
	private Handler handler;
	/**
	 * Holds either the static preview imageView or the live viewerView; the viewer-closed
	 * callbacks put the image back and remove the viewer.
	 */
	private FrameLayout frameLayout;
	private View viewerView;
	private ImageView imageView;
	/**
	 * Display density, used in onCreate to turn the 32 dp owner photo size into pixels.
	 */
	private float density;
	/**
	 * True from enterLandscape until enterPortrait; updateViewerLayout enables the FOV button only
	 * while this is set.
	 */
	private boolean uiLandscape = false;

	private LinearLayout buttonsLayout;
	private ImageView publicButton, upvoteButton, favoriteButton, shareButton, editButton, reportButton;
	
	private ScrollView contentScroll;
	private TextView panoramaName, ownerUsername, creationTime, viewsText, locationText, upvotesText, favoritesText;
	private ImageView ownerIcon, viewsIcon, locationIcon, upvotesIcon, favoritesIcon;
	private TextView tagsTitle, tagsText, descriptionTitle, descriptionText;
	private CircularImageView ownerPhoto;
	
	/**
	 * Created in onResume for linked mode only and null in the other modes, so every use of it
	 * sits behind an isLinked test or inside the linked viewer's callbacks.
	 */
	private Button fovButton;
	/**
	 * Created next to fovButton in linked mode with a range of 0 to 360; its listener writes the
	 * chosen value into both linkedPano and the viewer.
	 */
	private SeekBar fovSeekBar;
	
	/**
	 * Set in updateViewerLayout from the stored or the viewer's projection type; the FOV button
	 * toggles the projection while sphMode is set and toggles the seek bar while cylMode is set.
	 */
	private boolean sphMode = false, cylMode = false;
	
	// Public variables
	public boolean isLocal, isLinked, allowEdit;
	/**
	 * Whether the owner's photo is shown; enterPortrait and enterLandscape only change its
	 * visibility when this is true.
	 */
	public boolean showUserPicture;
	public PanoInfo localPano;
	public Panorama onlinePano;
	public LinkedPanoramaItem linkedPano;
	
	/**
	 * cardboardMode and copyToGallery are reread from preferences on every onResume; landscape
	 * mirrors the last enter call and decides whether a full-screen request has anything to do.
	 */
	private boolean landscape, cardboardMode, copyToGallery;
	/**
	 * When set and the user is logged in, uploads send pub=0; anonymous uploads always send pub=1.
	 */
	private boolean uploadedPanosPrivate;

	private boolean pendingFlag = false;
	/**
	 * Set when the edit screen returns RESULT_OK, so that leaving through the home button reports
	 * RESULT_OK to the caller.
	 */
	private boolean itemEdited = false;
	/**
	 * Whether the linked directory held data.txt when onResume ran; when true, updateViewerLayout
	 * takes FOV and type from the viewer rather than from linkedPano.
	 */
	private boolean hasDataFile = false;
	/**
	 * Set when a full-screen request forced landscape, so that the next back press returns to
	 * portrait instead of leaving the screen.
	 */
	private boolean manualLandscapeFlag = false;
	/**
	 * Mark which step of the render chain onRenderFinished is finishing: renderPending for the
	 * preview render, copyPending for the following gallery export.
	 */
	private boolean renderPending, copyPending;
	/**
	 * Path of the gallery JPEG written by the second render; read by the copyPending step and by
	 * writeMetadata.
	 */
	private String exportPath;
	/**
	 * Export folder for linked uploads, recreated empty before every exportToDirectory call.
	 */
	private String tempDir;
	/**
	 * What to do with the link after a linked upload: 1 opens the share chooser and 2 copies it to
	 * the clipboard, as LinkedUploadTask.onPostExecute shows.
	 */
	private int pendingAction;
	/**
	 * progressDialog covers a linked export and is dismissed in onExportFinished; savingDialog
	 * covers the gallery render and is dismissed after the metadata is written.
	 */
	private ProgressDialog progressDialog, savingDialog;

	/**
	 * Callbacks from the linked-mode viewer; they mirror viewerListener but also handle export
	 * completion and projection type changes.
	 */
	private ViewerCallback linkedViewerListener = new ViewerCallback()
	{
		
		@Override
		public void onViewerClosed() 
		{
			// With the viewer gone, the preview image is put back at full opacity so the frame is
			// not left empty.
			linkedViewer = null;
			
			// The parent check keeps addView from being called on a view that is already attached,
			// which Android rejects with an exception.
			if(imageView.getParent() == null)
			{
				frameLayout.addView(imageView);
				imageView.setAlpha(1.0f);
			}
			
        	if(viewerView.getParent() != null)
        		frameLayout.removeView(viewerView);			
		}
		
		@Override
		public void onFullScreenRequested() 
		{
			// Only acts in portrait: it locks sensor landscape and updates the layout at once
			// instead of waiting for the configuration change.
			if(!landscape)
			{
				manualLandscapeFlag = true;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		        enterLandscape();
				// If system auto-rotate is on, the lock is released to the user's orientation 2.5
				// seconds later so the device can be turned back by hand.
				if(isAutoRotateEnabled())
					handler.postDelayed(new Runnable() 
					{
						
						@Override
						public void run() 
						{
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
						}
					}, 2500);
								
			}
		}
		
		@Override
		public void onLoadingFinished(boolean success) 
		{
			
		}
		
		@Override
		public void onLoadingStarted() {
			
		}
		
		@Override
		public void onViewerReady(boolean vrMode) {
			// The viewer has a surface now, so orientation, FOV and projection settings can be
			// pushed into it.
			updateViewerLayout();
		}
		
		@Override
		public void onExportFinished() 
		{
			// The export started by a share, upload or copy action has finished writing into
			// tempDir, so the saving dialog closes and the upload takes over.
			progressDialog.dismiss();

			// The Boolean is true for "sph" items: LinkedUploadTask then sends the original file
			// with the linked data.txt, and otherwise sends the numbered images exported into
			// tempDir.
			new LinkedUploadTask(pendingAction).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, linkedPano, (linkedPano.getType().equals("sph")));
		}
		
		@Override
		public void onTypeChanged(char type) 
		{
			// Posted to the UI thread because it changes the FOV button and seek bar.
			runOnUiThread(new Runnable() 
			{
				
				@Override
				public void run() 
				{
					Log.e("rmh","onTypeChanged entry");
					if(linkedViewer != null){
						Log.e("rmh","kousa2");
						// For a cylindrical projection in cylMode the button shows the current FOV
						// in whole degrees, so 92.4 becomes "92°", and the seek bar follows;
						// otherwise the button shows "Cyl" and the bar hides. A spherical
						// projection shows "Sph" and hides the bar.
						if(linkedViewer.getProjectionType() == 'c'){
							
							if(cylMode) {
								fovButton.setText(String.valueOf(Math.round(linkedViewer.getFov()))+ "°");
								Log.e("rmh","onTypeChanged: kousa2 " + linkedViewer.getFov());
								fovSeekBar.setProgress(Math.round(linkedViewer.getFov()));
							}
							else{
								fovButton.setText("Cyl");
								fovSeekBar.setVisibility(View.GONE);
							}
						}else{
							fovButton.setText("Sph");
							fovSeekBar.setVisibility(View.GONE);
						}
					}
				}
			});
		}
	};

	/**
	 * Callbacks from the local and online viewer; onViewerReady and onRenderFinished drive the
	 * preview-then-gallery render chain.
	 */
	private PanoViewerCallbacks viewerListener = new PanoViewerCallbacks() 
	{
		
		@Override
		public void onViewerClosed() 
		{
			panoViewer = null;
			
			if(imageView.getParent() == null)
			{
				frameLayout.addView(imageView);
				imageView.setAlpha(1.0f);
			}
			
        	if(viewerView.getParent() != null)
        		frameLayout.removeView(viewerView);			
		}

		@Override
		public void onFullScreenRequested() 
		{
			if(!landscape)
			{
				manualLandscapeFlag = true;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		        enterLandscape();
				if(isAutoRotateEnabled())
					handler.postDelayed(new Runnable() 
					{
						
						@Override
						public void run() 
						{
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
						}
					}, 2500);
								
			}
		}

		@Override
		public void onLoadingFinished(boolean vrMode) 
		{
		}

		@Override
		public void onLoadingProgress(int p) 
		{
		}

		@Override
		public void onViewerReady() 
		{
			// Export path: render a preview image instead of showing the live view. renderPending
			// tells onRenderFinished that this render is the preview.
			if (exportPending) 
			{
                renderPending = true;
				exportPending = false;

                int deviceWidth;
                
               	// The height is used whenever the display is not at ROTATION_0. For example, a
               	// 1080×2340 screen turned to ROTATION_90 reports 2340 wide and 1080 high, so
               	// deviceWidth is 1080 and previewHeight is (int)(1080 / 2.5) = 432.
               	if(getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0)
               		deviceWidth = getResources().getDisplayMetrics().widthPixels;
               	else
               		deviceWidth = getResources().getDisplayMetrics().heightPixels;                		
                
                int previewHeight = (int)(deviceWidth / 2.5);
                
                // Writes to the panorama's preview path; onRenderFinished is expected next with
                // renderPending set.
                panoViewer.renderToFile(localPano.getPreviewPath(), previewHeight, deviceWidth, 0);

            }
            else {
				updateViewerLayout();
            }
		}

		@Override
		public void onRenderFinished() 
		{
			
			// The preview is on disk: show it, then rotate the file, and when copyToGallery is on
			// start a second render for the gallery copy.
			if (renderPending) 
			{
                renderPending = false;

                // Tells the gallery list to reload when it resumes, since the preview file has
                // changed.
                LocalGalleryFragment.refreshOnResume = true;
                Picasso.with(ImageDetailActivity.this)
                		.load(new File(localPano.getPreviewPath()))
                		.into(imageView);

				// Rewrites the preview file in place, turned 90 degrees.
				rotateImageFile(localPano.getPreviewPath());				
                updateViewerLayout();
                
                // The gallery copy is written to <storage>/Panoramas/<folder name>.jpg at the
                // configured export width; copyPending routes the next onRenderFinished to the
                // metadata step.
                if(copyToGallery)
                {
                	copyPending = true;
                	// mkdir creates only the last folder level, so the storage directory itself
                	// must already exist.
                	File file = new File(AppSettings.getStorageDir(ImageDetailActivity.this) + "/Panoramas/");
                    if(!file.exists())
                    	file.mkdir();
                    
                    Log.e("rmh", "o: " + AppSettings.getStorageDir(ImageDetailActivity.this) + "/Panoramas/");
                	
                    exportPath = file.getPath() + "/"	+ localPano.getFolderName() + ".jpg"; 
                    panoViewer.renderToFile(exportPath, AppSettings.getExportWidth(), 0, 0);

                    // The saving dialog is created once and reused for later exports.
                    if(savingDialog == null)
                    {
                        savingDialog = new ProgressDialog(ImageDetailActivity.this);
                        savingDialog.setCancelable(false);
                        savingDialog.setIndeterminate(true);
                        savingDialog.setMessage(getString(R.string.text_saving));
                    }
                    
                    savingDialog.show();
                }
            }
            else if (copyPending) { 
				copyPending = false;

				JSONObject _dataTxt = new JSONObject();
                FileInputStream fis = null;
				int fov = 0;
                String type = null;
				try {

					Log.e("rmh", "upload9");
					// data.txt holds one tab-separated key and value per line; only "fovx" and
					// "type" are used. A missing file leaves fov at 0 and type null, and then no
					// data.txt block is added below.
					fis = new FileInputStream(localPano.getPath() + "/data.txt");
                    InputStreamReader isr = new InputStreamReader(fis);
                    BufferedReader bufferedReader = new BufferedReader(isr);
                    String line, strDataSetting[];
                    do
                    {
                    	line = bufferedReader.readLine();

                    	if(line != null)
                    	{
	                    	strDataSetting = line.split("\t");
	                    	// Only lines with exactly two fields count, so "fovx\t120" sets fov to
	                    	// 120 and a line with a third field is skipped.
	                    	if(strDataSetting != null && strDataSetting.length == 2)
	                        {
	                        	if(strDataSetting[0].equals("fovx")) {
									fov = Integer.parseInt(strDataSetting[1]);
									Log.e("rmh","settedddd: " + fov);
								}
                                if(strDataSetting[0].equals("type"))
                                {
                                    type = strDataSetting[1];
                                }
	                        }
                    	}
                    } while(line != null);
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				}
                finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                        }
                    }
                }

                // Key is the panorama path plus "/", the same form findExportedPath looks up, so a
                // later flat share can find this export.
                LinkedHashMap<String, String> link = new LinkedHashMap<String, String>();
                link.put(localPano.getPath() + "/", exportPath);
                saveMap(link, localPano.getPath() + "/link.txt");
				
				// A new PanoInfo built from the folder name and path and loaded with load()
				// supplies the metadata written below.
				PanoInfo pano = new PanoInfo((new File(localPano.getPath())).getName(), localPano.getPath());
				pano.load();
				JSONObject meta = new JSONObject(); 
				
				// Each put has its own try so one rejected value does not drop the rest.
				try {meta.put("tags", AppSettings.joinTags(pano.getTags()));} catch (JSONException e) {}
            	try {meta.put("altitude", pano.getAltitude());} catch (JSONException e) {}
            	try {meta.put("description", pano.getDescription());} catch (JSONException e) {}
            	try {meta.put("direction", pano.getDirection());} catch (JSONException e) {}
            	try {meta.put("longitude", pano.getLongitude());} catch (JSONException e) {}
            	try {meta.put("latitude", pano.getLatitude());} catch (JSONException e) {}
            	try {meta.put("name", pano.getName());} catch (JSONException e) {}            	
            	try {meta.put("creation_time", pano.getCreationTime());} catch (JSONException e) {}

		        try {meta.put("device_model", pano.getDeviceModel());} catch (JSONException e) {}
		        try {meta.put("device_osname", pano.getDeviceOsName());} catch (JSONException e) {}
		        try {meta.put("device_osversion", pano.getDeviceOsVersion());} catch (JSONException e) {}
		        try {meta.put("device_machname", pano.getDeviceMachName());} catch (JSONException e) {}
		        try {meta.put("device_hwmodel", pano.getDeviceHwModel());} catch (JSONException e) {}
		        try {meta.put("app_version", pano.getAppVersion());} catch (JSONException e) {}

                // An uploaded panorama has a link in url.txt; its last path segment is stored as
                // the web id, so a link ending in "/abc123" stores "abc123".
                String localUrl = getLocalUrl();
                if(localUrl != null)
                {
                    try {meta.put("is_uploaded", true);} catch (JSONException e) {}

                    String[] tokens = localUrl.split("/");
                    try {meta.put("web_public_id", tokens[tokens.length - 1]);} catch (JSONException e) {}
                }
                else
                {
                    try {meta.put("is_uploaded", false);} catch (JSONException e) {}
                }

				// The data.txt block is filled only when both a positive FOV and a type were read;
				// otherwise it stays an empty object.
				if(fov > 0 && type!=null) {
					Log.e("rmh", "fov Setted:"+fov);
					try {
						_dataTxt.put("fovx", fov);
					} catch (JSONException e1) {
					}
					try {
						_dataTxt.put("type", type);
					} catch (JSONException e1) {
					}
				}

                // Two keys: "dmd_details" for the panorama metadata and "dmd_datatxt" for the
                // viewer settings; writeMetadata Base64-encodes the whole object.
                JSONObject external = new JSONObject();
                try {external.put("dmd_details", meta);} catch (JSONException e) {}
                try {external.put("dmd_datatxt", _dataTxt);} catch (JSONException e) {}

				writeMetadata(pano, exportPath, external);
				
                new FileScanner(ImageDetailActivity.this, exportPath);
                
                // Null check because savingDialog is only created on the copyToGallery path.
                if(savingDialog != null)
                	savingDialog.dismiss();                

                Toast.makeText(ImageDetailActivity.this, getString(R.string.equi_exported_msg), Toast.LENGTH_SHORT).show();
            }
			else
            {
                // A render that was neither preview nor gallery copy; only the viewer layout is
                // refreshed.
                updateViewerLayout();
            }
        }		
	};

	/**
	 * Hides the preview image shortly after the viewer is ready and pushes orientation, gesture
	 * and cardboard settings into the active viewer; in linked mode it also reconciles FOV and
	 * projection type between linkedPano and the viewer.
	 */
	private void updateViewerLayout()
	{
        // The removal runs on the handler after 10 ms, and the parent is checked again then
        // because the image may already have been removed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(imageView.getParent() != null)
                    frameLayout.removeView(imageView);
            }
        }, 10);

        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        boolean isVertical;
        
    	// Vertical means the device is turned away from its default: with defaultLandscape the 90
    	// and 270 rotations count as vertical, otherwise 0 and 180 do.
    	if(AppSettings.defaultLandscape)
    		isVertical = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270);
    	else
    		isVertical = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180);
    	
    	int currentRotation = getWindowManager().getDefaultDisplay().getRotation();
    	
		if(isLinked)
		{
			// A stored FOV (anything but -1) is applied only when there is no data.txt; otherwise
			// the viewer's FOV is rounded and stored, so 87.6 becomes 88.
			if(linkedPano.getFovx() != -1 && !hasDataFile)
			{
				Log.e("rmh","dmdimport set2");
				linkedViewer.setFov(linkedPano.getFovx());
			}
			else
			{
				linkedPano.setFovx(Math.round(linkedViewer.getFov()));
			}

			// Type strings begin with the projection letter, so "sph" gives 's' and "cyl" gives
			// 'c'. On this branch cylMode and sphMode are set from the stored type.
			if(!linkedPano.getType().equals("")&& !hasDataFile)
			{
				linkedViewer.setProjectionType(linkedPano.getType().charAt(0));
				cylMode = linkedPano.getType().charAt(0) == 'c';
				sphMode = !cylMode;
				// "Sph" for spherical, or the FOV in whole degrees for cylindrical.
				fovButton.setText( linkedPano.getType().charAt(0) == 's' ? "Sph": String.valueOf(Math.round(linkedViewer.getFov()))+ "°");
			}
			else
            {
                // Without a stored type, or when data.txt exists, the viewer's projection decides:
                // 'c' gives "cyl" and anything else "sph".
                linkedPano.setType(linkedViewer.getProjectionType() == 'c' ? "cyl" : "sph");
                fovButton.setText( linkedViewer.getProjectionType() == 's' ? "Sph": String.valueOf(Math.round(linkedViewer.getFov()))+ "°");
                if(linkedViewer.getProjectionType() == 'c'){
                    cylMode = true;
                    sphMode = false;
                }else{
                    cylMode = false;
                    sphMode = true;
                }
            }
			
			linkedViewer.setPortraitMode(isVertical);
			linkedViewer.setDisplayRotation(currentRotation);
			linkedViewer.setGesturesEnabled(true);
			linkedViewer.setLandscapeMode(!isVertical);
			// Cardboard mode is only requested in landscape and only when the preference is on.
			linkedViewer.setCardboardMode(cardboardMode && !isVertical);
			Log.e("rmh","TYPE: " + linkedViewer.getProjectionType() + " ** " + linkedViewer.getFov());
			// The FOV button is enabled only while the landscape UI is showing.
			if(uiLandscape)
				fovButton.setEnabled(true);
		}
		else
		{
			// Local and online viewers get the same orientation settings but no FOV or projection
			// handling.
			panoViewer.setGesturesEnabled(true);
	    	panoViewer.setLandscapeMode(!isVertical);
	    	panoViewer.setCardboardMode(cardboardMode && !isVertical);	
	    	panoViewer.setPortraitMode(isVertical);	    
	    	panoViewer.setDisplayRotation(currentRotation);
		}
	}

    /**
     * Copies src to dst in 1 KB chunks until read returns -1 at end of file; dst is truncated
     * first. The nested finally blocks close the output and then the input even if a read or write
     * throws.
     */
    public static void copyFile(File src, File dst) throws IOException
    {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
    
    /**
     * Depth-first delete: children go first so each directory is empty when its own delete runs; a
     * null argument does nothing.
     */
    private void deleteRecursively(File file) 
    {
    	if(file != null && file.isDirectory())
    	{
    		for (File child : file.listFiles())
    			deleteRecursively(child);
    	}

    	if(file != null)
    		file.delete();	        
    }
	
	/**
	 * Called from onResume, so settings changed on another screen apply when this one comes back.
	 */
	private void loadPreferences()
	{
		SharedPreferences settings;
		
    	// Mode 0 is MODE_PRIVATE.
    	settings = getSharedPreferences("DMDPref", 0);
        cardboardMode = settings.getBoolean("CardBoard", false);
        copyToGallery = settings.getBoolean("CopyToGallery", false);
        uploadedPanosPrivate = settings.getBoolean("UploadedPanosPrivate", false);
        settings.getBoolean("UseExternalSdCard", false);        
    }

	/**
	 * Reads the serialized link maps but resolves only LinkedHashMap, HashMap and String classes
	 * and refuses proxy classes with InvalidClassException; every caller catches exceptions and
	 * treats unreadable content as "no entry".
	 */
	private static ObjectInputStream openMapStream(InputStream in) throws IOException
	{
		return new ObjectInputStream(in)
		{
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				String name = desc.getName();
				if (!name.equals(LinkedHashMap.class.getName())
						&& !name.equals(HashMap.class.getName())
						&& !name.equals(String.class.getName()))
					throw new InvalidClassException(name, "Unexpected class in map file");
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
			{
				throw new InvalidClassException("Unexpected proxy class in map file");
			}
		};
	}

	/**
	 * Returns the uploaded link for the local panorama, or null when url.txt is missing,
	 * unreadable or has no entry. The key always ends in one "/", so a path "/x/P1" looks up
	 * "/x/P1/", the form LocalUploadTask stores.
	 */
	private String getLocalUrl() 
	{
	    File f = new File(localPano.getPath()+"/url.txt");
	    if (!f.exists()) 
	    	return null;
	    
		ObjectInputStream objectIn;
		LinkedHashMap<String, String> map;

		try (FileInputStream fi = new FileInputStream(f))
		{
			objectIn = openMapStream(fi);
			map = (LinkedHashMap<String, String>) objectIn.readObject();
			objectIn.close();
		}
		catch(Exception e)
		{
			return null;
		}
		
		if(map == null)
			return null;

		String key = localPano.getPath();
		if(!key.endsWith("/"))
			key += "/";
		
		return map.get(key);
	}

	/**
	 * Same as getLocalUrl for a linked file: url.txt lives in the linked directory and is keyed by
	 * the file path, as LinkedUploadTask writes it.
	 */
	private String getLinkedUrl()
	{
	    File f = new File(linkedPano.getLinkedDirectory(this)+"/url.txt");
	    if (!f.exists()) 
	    	return null;
	    
		ObjectInputStream objectIn;
		LinkedHashMap<String, String> map;

		try (FileInputStream fi = new FileInputStream(f))
		{
			objectIn = openMapStream(fi);
			map = (LinkedHashMap<String, String>) objectIn.readObject();
			objectIn.close();
		}
		catch(Exception e)
		{
			return null;
		}
		
		if(map == null)
			return null;
		
		return map.get(linkedPano.getFilePath());
	}
	
	/**
	 * The title falls back to the linked item's id when the linked name is empty; an empty or null
	 * title hides the title entirely instead of showing a blank one.
	 */
	private void updateActionBar()
    {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar == null)
			return;

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		
		String name;

		if(isLocal)
			name = localPano.getName();
		else if(isLinked)
		{
			name = linkedPano.getName();
			if(name == null || name.isEmpty())
				name = linkedPano.getId();
		}
		else
			name = onlinePano.getName();
		
    	if (name == null || name.isEmpty())
    		actionBar.setDisplayShowTitleEnabled(false);
    	else
    	{
			actionBar.setTitle(name);
    		actionBar.setDisplayShowTitleEnabled(true);
    	}		
	}

	/**
	 * Picks the coordinates of the current item and starts reverse geocoding; if either coordinate
	 * is exactly 0 the location row stays hidden.
	 */
	private void loadLocation()
	{
		double latitude, longitude;
		
		if (isLocal)
		{
			latitude = localPano.getLatitude();
			longitude = localPano.getLongitude();
			localPano.getAltitude();
		}
		else if(isLinked)
		{
			latitude = linkedPano.getLatitude();
			longitude = linkedPano.getLongitude();
			linkedPano.getAltitude();
		}
		else
		{
			latitude = onlinePano.getLatitude();
			longitude = onlinePano.getLongitude();
			onlinePano.getAltitude();
		}
		
		if(latitude != 0 && longitude != 0)
			new GeocodeTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, latitude, longitude);
		else
		{
			locationIcon.setVisibility(View.GONE);
			locationText.setVisibility(View.GONE);			
		}		
	}
	
	/**
	 * Refreshes the name, the lock icon (online only), clickable tags and the description from the
	 * current item; onActivityResult calls it again after an edit.
	 */
	private void updateDetailsViews()
	{
        String name;

        if(isLocal)
        	name = localPano.getName();
        else if(isLinked)
        {
        	name = linkedPano.getName();
			if(name == null || name.isEmpty())
				name = linkedPano.getId();
        }
        else 
        	name = onlinePano.getName();
        
        panoramaName.setText(name);

        if(!isLocal && !isLinked)
        {
        	publicButton.setImageResource(onlinePano.isPublic() ? R.drawable.unlocked : R.drawable.locked);
        }

        List<String> tagsArray;
        if(isLocal)
        	tagsArray = localPano.getTags();
        else if(isLinked)
        	tagsArray = linkedPano.getTagList();
        else
        	tagsArray = onlinePano.getTags();
        
        if(tagsArray != null && tagsArray.size() > 0)
        {
        	String tags = "";
        	// Tags are joined with ", ", for example ["sea", "sky"] becomes "sea, sky".
        	for(int i = 0; i < tagsArray.size(); i++)
        		tags = tags + (i > 0 ? ", " : "")	+ tagsArray.get(i);
        	tags = tags.trim();
        	
        	String[] tagArray = tags.split(", ");
        	SpannableString ss = new SpannableString(tags);
        	int pos = 0;        	
        	// pos walks the joined text: "sea" spans 0 to 3, then pos moves by 3 + 2 to 5, so
        	// "sky" spans 5 to 8. Each span opens SearchActivity with that tag as the query.
        	for(int i = 0; i < tagArray.length; i++)
        	{
        		final String tagName = tagArray[i];
        		ss.setSpan(new ClickableSpan() 
        		{
        			@Override
        			public void onClick(View widget) 
        			{
        				Intent intent = new Intent(ImageDetailActivity.this, SearchActivity.class);
        				intent.putExtra("extra_query", tagName);
        				startActivity(intent);        				
        			}
				}, pos, pos + tagName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        		
        		pos += tagName.length() + ", ".length();
        	}

        	tagsText.setText(ss);
        	// The link colour and LinkMovementMethod are both needed for the spans to look and act
        	// like links.
        	tagsText.setTextColor(tagsText.getLinkTextColors());
        	tagsText.setMovementMethod(LinkMovementMethod.getInstance());
        	
        	tagsTitle.setVisibility(View.VISIBLE);
        	tagsText.setVisibility(View.VISIBLE);
        }
        else
        {
        	tagsTitle.setVisibility(View.GONE);
        	tagsText.setVisibility(View.GONE);
        }

        String description;
        if(isLocal)
        	description = localPano.getDescription();
        else if(isLinked)
        	description = linkedPano.getDescription();
        else
        	description = onlinePano.getDescription();
        
        if(description != null && !description.isEmpty())
        {
        	descriptionText.setText(description);
        	
        	descriptionTitle.setVisibility(View.VISIBLE);
        	descriptionText.setVisibility(View.VISIBLE);
        }
        else
        {
        	descriptionTitle.setVisibility(View.GONE);
        	descriptionText.setVisibility(View.GONE);
        }
	}
	
	/**
	 * Decodes the image, turns it 90 degrees and writes it back as JPEG at quality 90 over the
	 * same file. If decoding fails or memory runs out, the catch blocks leave rotated null and the
	 * file is left as it was.
	 */
	private void rotateImageFile(String filename) 
	{
        Bitmap rotated = null;
		
		try
		{		
			Bitmap src = BitmapFactory.decodeFile(filename);
			Matrix matrix = new Matrix();
	        matrix.postRotate(90);
	        rotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
	        src.recycle();
		}
		catch(OutOfMemoryError ex)
		{
            ex.printStackTrace();
        }
		catch(Exception ex)
		{
            ex.printStackTrace();
        }
		
		if(rotated == null)
			return;

		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(filename, false);
			rotated.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		catch(Exception ex)
		{
            ex.printStackTrace();
        }
		finally
		{
			if(out != null)
				try
			{
					out.close();
			}
			catch(Throwable ignore)
			{
			}			
		}		
	}
	
	/**
	 * Stamps the exported JPEG: the Base64 metadata goes into the EXIF user comment and, with a
	 * positive FOV, into an XMP header; the pixels are rewritten turned upright through
	 * Core.rotateImageCPU; then GPS tags and the orientation are written. It is called with
	 * exportPath as filename, so both names refer to the same file.
	 */
	private void writeMetadata(PanoInfo pano, String filename, JSONObject external)
	{
        // Replaced below by the orientation read from the file's EXIF.
        String orientation = "6";

        String dmdMetadata = "";
        if (pano != null) 
        {
            try 
            {
                pano.getDirection();
            	String strMetadata = external.toString();
                
            	JSONObject dmdMeta = new JSONObject();
                // The external JSON is Base64-encoded and wrapped in {"data_base64": ...}.
                dmdMeta.put("data_base64", Base64Codec.encode(strMetadata.getBytes()));

                dmdMetadata = dmdMeta.toString();
            } catch (Exception ex) {
                Log.e("", "Error:" + ex.getMessage());
            }
        }

        try 
        {
            ExifInterface eif = new ExifInterface(filename);
        	
            orientation = eif.getAttribute(ExifInterface.TAG_ORIENTATION);
        	
        	// The user comment is written only when the wrapped text is at most 1024 characters;
        	// longer metadata reaches the file only through the XMP header below.
        	if(dmdMetadata.length() <= 1024)
        	{
	        	eif.setAttribute(ExifInterface.TAG_USER_COMMENT, dmdMetadata);
	            eif.saveAttributes();
        	}

            Log.e("rmh","Ori:" + orientation);
        } catch (Exception e) {
		}

		JSONObject settings = new JSONObject();
		int fovx = 0;
		FileInputStream fis = null;
		try {
			// Same tab-separated data.txt parsing as in onRenderFinished, here only for the FOV.
			fis = new FileInputStream(pano.getPath() + "/data.txt");
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader bufferedReader = new BufferedReader(isr);
			String line, strDataSetting[];
			do {
				line = bufferedReader.readLine();

				if (line != null) {
					strDataSetting = line.split("\t");
					if (strDataSetting != null && strDataSetting.length == 2) {
						if (strDataSetting[0].equals("fovx")) {
							fovx = Integer.parseInt(strDataSetting[1]);
						}

						if (strDataSetting[0].equals("type")) {
							String type = strDataSetting[1];
						}
					}
				}
			} while (line != null);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}

		// When the rotated copy could not be produced, the original orientation tag is kept
		boolean rotationFailed = false;
		try {
			// nanoTime in the temp name keeps repeated exports from writing to the same cache
			// file.
			String tmpOutputPath = getCacheDir().getAbsolutePath()
					+ "/equi_rotated_" + System.nanoTime() + ".jpeg";
			boolean rotated = Core.rotateImageCPU(exportPath, tmpOutputPath);

			// On success the temp output replaces the export and the orientation tag is reset to
			// normal, since the pixels are now upright. Every failure path sets rotationFailed,
			// which decides both the XMP size and the final orientation tag.
			if (rotated) {
				File tmpFile = new File(tmpOutputPath);
				if (tmpFile.exists()) {
					File exportFile = new File(exportPath);
					// The old export is deleted before the temp file is copied over it.
					exportFile.delete();

					copyFile(tmpFile, exportFile);
					try {
						ExifInterface exif = new ExifInterface(exportPath);
						exif.setAttribute(ExifInterface.TAG_ORIENTATION,
								ExifInterface.ORIENTATION_NORMAL + "");
						exif.saveAttributes();
					} catch (Exception e) {
						rotationFailed = true;
					}

					try {
						if (tmpFile.exists())
							tmpFile.delete();
					} catch (Exception e) {
					}
				} else {
					rotationFailed = true;
				}
			} else {
				rotationFailed = true;
			}
		} catch (Exception e) {
			rotationFailed = true;
		}

		if (fovx > 0) {
			// inJustDecodeBounds reads only the image size into outWidth and outHeight.
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			Bitmap skybitmap = BitmapFactory.decodeFile(exportPath, bounds);
			if(skybitmap ==null)
				Log.e("rmh","errorro");
			else
				skybitmap.recycle();
			int com_xmp_width = bounds.outWidth;
			int com_xmp_height = bounds.outHeight;
			// If rotation failed, width and height are swapped, so a file measured at 4000×2000 is
			// described as 2000 wide and 4000 high.
			int xmpwidth = rotationFailed?com_xmp_height:com_xmp_width;
			int xmpheight = rotationFailed?com_xmp_width:com_xmp_height;
			try {
				DMDXMP.writeXMPHeader( exportPath, xmpwidth, xmpheight, true, fovx, dmdMetadata);
			} catch (Exception e) {
				Log.e("rmh","XMP err: " + e.getMessage());
			}
		}

    	try
    	{
			ExifInterface exif = new ExifInterface(filename);
    	
        	if(pano != null)
        	{
        		double longitude = pano.getLongitude();
        		double latitude = pano.getLatitude();
				double alt = pano.getAltitude();
	        	
	        	// Positive values give E and N; zero and negative give W and S, and the absolute
	        	// values go through toGpsString.
	        	String lgRef = longitude > 0 ? "E" : "W";
	        	String ltRef = latitude > 0 ? "N" : "S";

	        	double lg = Math.abs(longitude);
	        	String ltString = AppSettings.toGpsString(Math.abs(latitude));
	        	String lgString = AppSettings.toGpsString(lg);
	
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, ltString);
	    		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, ltRef);
	    		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, lgString);
	    		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lgRef);

				// The altitude is truncated to whole units, so -12.7 is written as "12" with
				// reference "1", the EXIF mark for below sea level, and 12.7 as "12" with "0".
				exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, String.valueOf((int) Math.abs(alt)));
				if (alt < 0) {
					exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, "1");
				} else {
					exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, "0");
				}
        	}

        	// "1" when the pixels were turned upright, else the orientation read at the start.
        	exif.setAttribute("Orientation", rotationFailed ? orientation : "1");
    		exif.saveAttributes();
    	}
    	catch(IOException e){}
	}

	/**
	 * Overwrites the file with the serialized map; any error is swallowed, so a failed write just
	 * leaves no link for later lookups.
	 */
	private void saveMap(LinkedHashMap<String, String> map, String filename)
	{
		File sddir=null;
		
		sddir=new File(filename);
		
		ObjectOutputStream objectOut;
		FileOutputStream fileOutFile;
		try
		{
			fileOutFile = new FileOutputStream(sddir, false);
			objectOut = new ObjectOutputStream(fileOutFile);
			objectOut.writeObject(map);
			objectOut.flush();
			objectOut.close();
			fileOutFile.close();
		}
		catch(Exception e){}
	}	

	/**
	 * Returns the gallery export recorded in link.txt under panoramaPath plus "/", but only while
	 * that file still exists; otherwise null.
	 */
	private String findExportedPath(String panoramaPath)
	{
	    File f = new File(panoramaPath+"/link.txt");
	    if (!f.exists()) 
	    	return null;
	    
		ObjectInputStream objectIn;
		LinkedHashMap<String, String> map;

		try (FileInputStream fi = new FileInputStream(f))
		{
			objectIn = openMapStream(fi);
			map = (LinkedHashMap<String, String>) objectIn.readObject();
			objectIn.close();
		}
		catch(Exception e)
		{
			return null;
		}
		
		if(map == null)
			return null;
		
		String exportPath = map.get(panoramaPath+"/");
		if(exportPath == null)
			return null;
		
		f = new File(exportPath);
		if(!f.exists())
			return null;
		
		return exportPath;
	}

	/**
	 * POSTs an upvote (value 1) or its removal (value 0) for an online panorama. params are the
	 * public id (String) and the value (Integer); doInBackground returns the response body or null
	 * on any failure.
	 */
	private class VoteTask extends AsyncTask<Object, Void, String>
	{
		String publicId;
		Integer value;
		
		
		@Override
		protected String doInBackground(Object... params) 
		{
			String endPointUrl = "https://www.panoshare.example/api/vote/";
			
			publicId = (String) params[0];
			value = (Integer) params[1];
			
	    	InputStream is = null;
	    	HttpsURLConnection connection = null;
	    	String result = null;
	    	// Form body, for example "publicid=abc&on=p&value=1".
	    	String urlParameters = "publicid=" + publicId + "&on=p&value=" + value.toString();

			String errMsg = "null";
	    	
			try 
			{	    		
	    		CookieManager manager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	    		final URL url = new URL(endPointUrl);
	    		connection = (HttpsURLConnection) url.openConnection();
	    		connection.setRequestMethod("POST");

	            // writeBytes below sends one byte per character, so the character count is also
	            // the byte count.
	            connection.setRequestProperty("Content-length", String.valueOf(urlParameters.length()));
	            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				// Session cookies saved under "dmdcookies" are joined with ";" into one Cookie
				// header; with none saved the header is empty.
				HashSet<String> cookies = (HashSet<String>) getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).getStringSet("dmdcookies", null);
				connection.setRequestProperty("Cookie", TextUtils.join(";", (cookies == null) ? new HashSet<String>() : cookies));
	            
	            connection.setDoOutput(true);
	            connection.setDoInput(true);
	 
	            // Send request
	            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
	            wr.writeBytes(urlParameters);
	            wr.close();	    			
	    		
	    		is = connection.getInputStream();
	        } 
	    	catch (UnsupportedEncodingException ex) 
	    	{
	    		Log.e("UnsupportedEncoding", ex.getMessage() != null ? ex.getMessage() : errMsg);
	    		ex.printStackTrace();
	    		return null;
	        } 
	    	catch (IllegalStateException ex) 
	    	{
	    		Log.e("IllegalStateException", ex.getMessage() != null ? ex.getMessage() : errMsg);
	    		ex.printStackTrace();
	    		return null;
	        } 
	    	catch (IOException ex) 
	    	{
	    		Log.e("IOException", ex.getMessage() != null ? ex.getMessage() : errMsg);
	    		ex.printStackTrace();
	    		return null;
	        } 
	    	catch (Exception ex) 
	    	{
	    		Log.e("Exception", ex.getMessage() != null ? ex.getMessage() : errMsg);
	    		ex.printStackTrace();
	    		return null;
	        } 

	        try 
	        {
	            // ISO-8859-1 with an 8-character buffer; every line gets "\n" appended, so the
	            // result always ends with a newline.
	            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
	            StringBuilder sb = new StringBuilder();
	            String line = null;
	            while ((line = reader.readLine()) != null) 	            	
	                sb.append(line + "\n");
	                 
	            is.close();
	            result = sb.toString();
	            
	            return result;
	        } 
	        catch (Exception ex) 
	        {
	            Log.e("StringBuilding", "Error converting result " + (ex.getMessage() != null ? ex.getMessage() : errMsg));
	              
	        }
	        finally
	        {
	            // The finally block runs after the return above as well, so the stream is closed
	            // and the connection released on every path.
	            try
	            {
	                is.close();
	            }
	            catch (IOException ex)
	            {
	            }
	            connection.disconnect();
	        }
	                 
	        return null;
		}
		
		@Override
		protected void onPreExecute()
		{
			// The button is disabled and dimmed for the whole request; onPostExecute restores it
			// whatever the result.
			upvoteButton.setEnabled(false);
			upvoteButton.setAlpha(0.5f);
		}
		
		@Override
		protected void onPostExecute(String json)
		{
			upvoteButton.setEnabled(true);
			upvoteButton.setAlpha(1.0f);
			
			if(json != null)
			{
				try
				{
					JSONObject obj = new JSONObject(json);
	                
	                if(obj.has("success"))
	                {
	                	// On success the local vote and sum change by one: value 1 adds a vote and
	                	// shows the filled icon, value 0 removes one. A response without "success"
	                	// shows a failure toast, while "success": false shows nothing.
	                	if(obj.getBoolean("success"))
	                	{
	                		Toast.makeText(ImageDetailActivity.this, "Vote successful", Toast.LENGTH_SHORT).show();
	                		onlinePano.setCurrentVote(value);
	                		if(value == 1)
	                		{
	                			onlinePano.setSumVotes(onlinePano.getSumVotes() + 1);
	                			upvoteButton.setImageResource(R.drawable.upok);
	                		}
	                		else
	                		{	                			
	                			onlinePano.setSumVotes(onlinePano.getSumVotes() - 1);
	                			upvoteButton.setImageResource(R.drawable.up);
	                		}
	                			
	                	}
	                }
	                else
	                {
	                	Toast.makeText(ImageDetailActivity.this, "Vote failed, please try again", Toast.LENGTH_SHORT).show();
	                }
				}
                catch (JSONException e) 
                {
					e.printStackTrace();
				} 
                catch (Exception ex) 
		    	{
		            ex.printStackTrace();
		        }				
			}
			else
			{
				Toast.makeText(ImageDetailActivity.this, "Could not contact server, please try again", Toast.LENGTH_SHORT).show();
			}			
		}		
	}
	
	/**
	 * GETs the vote list for an online panorama and shows the upvoters as clickable names, at most
	 * limit of them and then a "more...(n)" label.
	 */
	private class LoadVotersTask extends AsyncTask<String, Void, String>
	{
		String publicId;
		String moreLabel = "more...(%d)";
		int limit = 5;
		
		@Override
		protected String doInBackground(String... params) 
		{
			String endPointUrl = "https://www.panoshare.example/api/vote";
			
			publicId = (String) params[0];

	        InputStream is = null;
	        HttpsURLConnection connection = null;
	    	String result = null;
	    	String urlParameters = "publicid=" + publicId + "&on=p";

			String errMsg = "null";
	    	
			try 
			{	    		
	    		CookieManager manager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	    		// Parameters go in the query string for this GET request.
	    		final URL url = new URL(endPointUrl + "?" + urlParameters);
	    		connection = (HttpsURLConnection) url.openConnection();
	    		connection.setRequestMethod("GET");
	    		
	            connection.setRequestProperty("Content-length", String.valueOf(urlParameters.length()));
	            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				HashSet<String> cookies = (HashSet<String>) getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).getStringSet("dmdcookies", null);
				connection.setRequestProperty("Cookie", TextUtils.join(";", (cookies == null) ? new HashSet<String>() : cookies));
	            
	    		is = connection.getInputStream();
	        } 
	    	catch (UnsupportedEncodingException ex) 
	    	{
	    		Log.e("UnsupportedEncoding", ex.getMessage() != null ? ex.getMessage() : errMsg);
	    		ex.printStackTrace();
	    		return null;
	        } 
	    	catch (IllegalStateException ex) 
	    	{
	    		Log.e("IllegalStateException", ex.getMessage() != null ? ex.getMessage() : errMsg);
	    		ex.printStackTrace();
	    		return null;
	        } 
	    	catch (IOException ex) 
	    	{
	    		Log.e("IOException", ex.getMessage() != null ? ex.getMessage() : errMsg);
	    		ex.printStackTrace();
	    		return null;
	        } 
	    	catch (Exception ex) 
	    	{
	    		Log.e("Exception", ex.getMessage() != null ? ex.getMessage() : errMsg);
	    		ex.printStackTrace();
	    		return null;
	        } 

	        try 
	        {
	            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
	            StringBuilder sb = new StringBuilder();
	            String line = null;
	            while ((line = reader.readLine()) != null) 	            	
	                sb.append(line + "\n");
	                 
	            is.close();
	            result = sb.toString();
	            
	            return result;
	        } 
	        catch (Exception ex) 
	        {
	            Log.e("StringBuilding", "Error converting result " + (ex.getMessage() != null ? ex.getMessage() : errMsg));
	              
	        }
	        finally
	        {
	            try
	            {
	                is.close();
	            }
	            catch (IOException ex)
	            {
	            }
	            connection.disconnect();
	        }
	                 
	        return null;
		}
		
		@Override	
		protected void onPostExecute(final String json)
		{
			if(json != null)
			{
				try
				{
					JSONArray array = new JSONArray(json);
					final int arrayLength = array.length();
					// Views are only touched while the activity is not finishing.
					if(array.length() > 0 && !isFinishing())
					{
						Vote vote;
						String users = "";
						// user_ids is filled by the shown count, not the array index, so entry k
						// lines up with the k-th name after splitting.
						final String[] user_ids = new String[arrayLength];
						int shown = 0;
						for(int i = 0; i < arrayLength; i++)
						{
							vote = new Vote(array.getJSONObject(i));
							// Only upvotes whose target type is Voter are listed.
							if(vote.getValue() == 1 && vote.getTargetType() == Vote.VoteTarget.Voter)
							{
								users = users + (shown > 0 ? ", " : "");
								// Once the shown count reaches the limit, the rest are summarised. For
								// example, with 8 entries the text is "a, b, c, d, e, more...(3)".
								if(shown < limit)
								{
									users = users + vote.getVoter().getUsername();
									user_ids[shown++] = vote.getVoter().getPublicId();
								}
								else
								{
									// n is the array length minus the limit, counting every entry
									// in the response.
									moreLabel = String.format(moreLabel, (arrayLength - limit));
									users = users + moreLabel;									
									break;
								}
							}
						}
						users = users.trim();
						
						// Splitting on ", " recovers the names in order, with the "more" label as
						// the element at index limit.
						String[] user_array = users.split(", ");
		            	SpannableString ss = new SpannableString(users);
		            	int pos = 0;        	
		            	for(int i = 0; i < user_array.length; i++)
		            	{
		            		final String user_name = user_array[i];
		            		final String user_id = user_ids[i];
		            		// The "more" label gets a span whose click does nothing.
		            		if(i == limit)
		            		{
								ss.setSpan(new ClickableSpan()
								{
									@Override
									public void onClick(View widget)
									{
									}
								}, pos	, pos +	moreLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		            			break;
		            		}
		            		
			            	// Each name opens ProfileBrowserActivity for that user; pos advances
			            	// by the name length plus 2 for ", ".
			            	ss.setSpan(new ClickableSpan() 
			            	{
			            		@Override
			            		public void onClick(View widget) 
			            		{
			            			Intent intent = new Intent(ImageDetailActivity.this, ProfileBrowserActivity.class);
			            			intent.putExtra("username", user_name);
			            			intent.putExtra("user_id", user_id);
			            			startActivity(intent);        				
			            		}
							}, pos, pos + user_name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		            		
		            		pos += user_name.length() + ", ".length();
		            	}
						
		            	upvotesIcon.setVisibility(View.VISIBLE);
		            	upvotesText.setVisibility(View.VISIBLE);
	
		            	upvotesText.setText(ss);
		            	upvotesText.setTextColor(upvotesText.getLinkTextColors());
		            	upvotesText.setMovementMethod(LinkMovementMethod.getInstance());
		            	// When the list wraps, the text is aligned to the bottom; the global
		            	// layout listener in onCreate also reflows the rows below.
		            	if(upvotesText.getLineCount() > 1)
		            		upvotesText.setGravity(Gravity.BOTTOM);
					}
				}
	            catch (Exception ex) 
	            {
					ex.printStackTrace();
	            }				
			}			
		}		
	}
	
	/**
	 * Same display as LoadVotersTask for users who favorited the panorama; each array entry is a
	 * profile object with "username" and "publicid".
	 */
	private class LoadFavoritersTask extends AsyncTask<String, Void, String>
	{
		String publicId;
		String moreLabel = "more...(%d)";
		int limit = 5;
		
		@Override
		protected String doInBackground(String... params) 
		{
			String errMsg = "null";

			publicId = (String) params[0];

			// The public id is part of the path here rather than a parameter.
			String endPointUrl = "https://www.panoshare.example/api/details/users_who_favorited/" + publicId;
			
	        InputStream is = null;
	        HttpsURLConnection connection = null;
	    	String result = null;
	    	
			try 
			{	    		
	    		CookieManager manager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	    		
				HashSet<String> cookies = (HashSet<String>) getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).getStringSet("dmdcookies", null);
				String cook = TextUtils.join(";", (cookies == null) ? new HashSet<String>() : cookies);

				final URL url = new URL(endPointUrl);
				try {
					connection = (HttpsURLConnection)
							url.openConnection();

					connection.setRequestProperty("Cookie",cook);
				} catch (Exception ex)
				{
					Log.e("AMS", "Error !!!: " + ex.getMessage());
				}

				is = connection.getInputStream();
	        } 
	    	catch (UnsupportedEncodingException ex) 
	    	{
	    		Log.e("UnsupportedEncoding", ex.getMessage() != null ? ex.getMessage() : errMsg);
	    		ex.printStackTrace();
	    		return null;
	        } 
	    	catch (IllegalStateException ex) 
	    	{
	    		Log.e("IllegalStateException", ex.getMessage() != null ? ex.getMessage() : errMsg);
	    		ex.printStackTrace();
	    		return null;
	        } 
	    	catch (IOException ex) 
	    	{
	    		Log.e("IOException", ex.getMessage() != null ? ex.getMessage() : errMsg);
	    		ex.printStackTrace();
	    		return null;
	        } 
	    	catch (Exception ex) 
	    	{
	    		Log.e("Exception", ex.getMessage() != null ? ex.getMessage() : errMsg);
	    		ex.printStackTrace();
	    		return null;
	        } 

	        try 
	        {
	            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
	            StringBuilder sb = new StringBuilder();
	            String line = null;
	            while ((line = reader.readLine()) != null) 	            	
	                sb.append(line + "\n");
	                 
	            is.close();
	            result = sb.toString();
	            
	            return result;
	        } 
	        catch (Exception ex) 
	        {
	            Log.e("StringBuilding", "Error converting result " + (ex.getMessage() != null ? ex.getMessage() : errMsg));
	              
	        }
	        finally
	        {
	            try
	            {
	                is.close();
	            }
	            catch (IOException ex)
	            {
	            }
	            connection.disconnect();
	        }
	                 
	        return null;
		}
		
		@Override	
		protected void onPostExecute(final String json)
		{
			if(json != null)
			{
				try
				{
					JSONArray array = new JSONArray(json);
					final int arrayLength = array.length();
					if(array.length() > 0 && !isFinishing())
					{
						String users = "";
						final String[] user_ids = new String[arrayLength];
						for(int i = 0; i < arrayLength; i++)
						{
							JSONObject user_profile = array.getJSONObject(i);
							if(user_profile.has("username"))
							{
								// Unlike the voters list, the array index itself decides the
								// separator, the cut-off at limit and the user_ids slot.
								users = users + (i > 0 ? ", " : "");
								if(i < limit)
								{
									users = users + user_profile.getString("username");
								}
								else
								{
									moreLabel = String.format(moreLabel, (arrayLength - limit));
									users = users + moreLabel;									
									break;
								}
							}
							
							if(user_profile.has("publicid"))
							{
								user_ids[i] = user_profile.getString("publicid");
							}							
						}
						users = users.trim();
						
						String[] user_array = users.split(", ");
		            	SpannableString ss = new SpannableString(users);
		            	int pos = 0;        	
		            	for(int i = 0; i < user_array.length; i++)
		            	{
		            		final String user_name = user_array[i];
		            		final String user_id = user_ids[i];
		            		if(i == limit)
		            		{
								ss.setSpan(new ClickableSpan()
								{
									@Override
									public void onClick(View widget)
									{
									}
								}, pos	, pos +	moreLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		            			
		            			break;
		            		}
		            		
			            	ss.setSpan(new ClickableSpan() 
			            	{
			            		@Override
			            		public void onClick(View widget) 
			            		{
			            			Intent intent = new Intent(ImageDetailActivity.this, ProfileBrowserActivity.class);
			            			intent.putExtra("username", user_name);
			            			intent.putExtra("user_id", user_id);
			            			startActivity(intent);        				
			            		}
							}, pos, pos + user_name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		            		
		            		pos += user_name.length() + ", ".length();
		            	}
						
		            	favoritesIcon.setVisibility(View.VISIBLE);
		            	favoritesText.setVisibility(View.VISIBLE);
	
		            	favoritesText.setText(ss);
		            	favoritesText.setTextColor(favoritesText.getLinkTextColors());
		            	favoritesText.setMovementMethod(LinkMovementMethod.getInstance());
		            	if(favoritesText.getLineCount() > 1)
		            		favoritesText.setGravity(Gravity.BOTTOM);
					}
				}
                catch (JSONException e) 
                {
					e.printStackTrace();
				} 
                catch (Exception ex) 
	            {
					ex.printStackTrace();
	            }				
			}			
		}		
	}
	
	/**
	 * POSTs a favorite change; params are the endpoint URL, chosen by the caller from the current
	 * favorite state, and the public id.
	 */
	private class FavoriteTask extends AsyncTask<String, Void, String>
	{
		String publicId;
		
		
		@Override
		protected String doInBackground(String... params) 
		{
			String endPointUrl = params[0];
			
			publicId = params[1];
			
	    	InputStream is = null;
	    	HttpsURLConnection connection = null;
	    	String result = null;
	    	String urlParameters = "publicid=" + publicId;

			String errMsg = "null";
	    	
			try 
			{	    		
	    		CookieManager manager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	    		final URL url = new URL(endPointUrl);
	    		connection = (HttpsURLConnection) url.openConnection();
	    		connection.setRequestMethod("POST");

	            connection.setRequestProperty("Content-length", String.valueOf(urlParameters.length()));
	            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				HashSet<String> cookies = (HashSet<String>) getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).getStringSet("dmdcookies", null);
				connection.setRequestProperty("Cookie", TextUtils.join(";", (cookies == null) ? new HashSet<String>() : cookies));
	            
	            connection.setDoOutput(true);
	            connection.setDoInput(true);
	 
	            // Send request
	            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
	            wr.writeBytes(urlParameters);
	            wr.close();	    			
	    		
	    		is = connection.getInputStream();
	        } 
	    	catch (UnsupportedEncodingException ex) 
	    	{
	    		Log.e("UnsupportedEncoding", ex.getMessage() != null ? ex.getMessage() : errMsg);
	    		ex.printStackTrace();
	    		return null;
	        } 
	    	catch (IllegalStateException ex) 
	    	{
	    		Log.e("IllegalStateException", ex.getMessage() != null ? ex.getMessage() : errMsg);
	    		ex.printStackTrace();
	    		return null;
	        } 
	    	catch (IOException ex) 
	    	{
	    		Log.e("IOException", ex.getMessage() != null ? ex.getMessage() : errMsg);
	    		ex.printStackTrace();
	    		return null;
	        } 
	    	catch (Exception ex) 
	    	{
	    		Log.e("Exception", ex.getMessage() != null ? ex.getMessage() : errMsg);
	    		ex.printStackTrace();
	    		return null;
	        } 

	        try 
	        {
	            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
	            StringBuilder sb = new StringBuilder();
	            String line = null;
	            while ((line = reader.readLine()) != null) 	            	
	                sb.append(line + "\n");
	                 
	            is.close();
	            result = sb.toString();
	            
	            return result;
	        } 
	        catch (Exception ex) 
	        {
	            Log.e("StringBuilding", "Error converting result " + (ex.getMessage() != null ? ex.getMessage() : errMsg));
	              
	        }
	        finally
	        {
	            try
	            {
	                is.close();
	            }
	            catch (IOException ex)
	            {
	            }
	            connection.disconnect();
	        }
	                 
	        return null;
		}
		
		@Override
		protected void onPreExecute()
		{
			// Only disabled here; the touch listener dimmed it on ACTION_DOWN and onPostExecute
			// restores full opacity.
			favoriteButton.setEnabled(false);
		}
		
		@Override
		protected void onPostExecute(String json)
		{
			favoriteButton.setEnabled(true);
			favoriteButton.setAlpha(1.0f);
			
			if(json != null)
			{
				try
				{
					JSONObject obj = new JSONObject(json);
	                
	                if(obj.has("success"))
	                {
	                	if(obj.getBoolean("success"))
	                	{
	                		if(onlinePano != null)
	                		{
	                			String message;
	                			// toggleUserFavorite's result chooses the message and icon: true
	                			// means the panorama is now a favorite.
	                			if(onlinePano.toggleUserFavorite())
	                			{
	                				message = onlinePano.getName() + " " + getResources().getString(R.string.has_been_added_to_your_favorites);
	                				favoriteButton.setImageResource(R.drawable.favok);
	                			}
	                			else	                			
	                			{
	                				message = onlinePano.getName() + " " + getResources().getString(R.string.has_been_removed_from_your_favorites);
	                				favoriteButton.setImageResource(R.drawable.fav);
	                			}

	                			if(!isFinishing())
	                				Toast.makeText(ImageDetailActivity.this, message, Toast.LENGTH_SHORT).show();
	                		}                			
	                	}
	                }
	                else
	                {
	                	
	                	// The failure message depends on the current state: if it is still a
	                	// favorite the removal failed, otherwise the adding failed.
	                	if(onlinePano != null)
	            		{
	            			String message;
	            			if(onlinePano.isUserFavorite())
	            				message = getString(R.string.error_removing_from_your_favorites, onlinePano.getName());
	            			else	                			
	            				message = getString(R.string.error_adding_to_your_favorites, onlinePano.getName());
	            			
	            			Toast.makeText(ImageDetailActivity.this, message, Toast.LENGTH_SHORT).show();
	            		}
	                }
				}
                catch (JSONException e) 
                {
					e.printStackTrace();
				} 
                catch (Exception ex) 
		    	{
		            ex.printStackTrace();
		        }				
			}
			else
			{
				if(onlinePano != null)
        		{
        			String message;
        			if(onlinePano.isUserFavorite())
        				message = getString(R.string.error_removing_from_your_favorites, onlinePano.getName());
        			else	                			
        				message = getString(R.string.error_adding_to_your_favorites, onlinePano.getName());
        			
        			Toast.makeText(ImageDetailActivity.this, message, Toast.LENGTH_SHORT).show();
        		}
			}			
		}		
	}
	
	/**
	 * POSTs a visibility change; params are the public id and "1" for public or "0" for private.
	 */
	private class UpdatePublicTask extends AsyncTask<String, Void, String>
	{
		String publicId;
		String publicFlag;
		
		@Override
		protected String doInBackground(String... params) 
		{
			String endPointUrl = "https://www.panoshare.example/api/edit/update/";
			
			publicId = (String) params[0];
			publicFlag = (String) params[1];
													
	    	InputStream is = null;
	    	HttpsURLConnection connection = null;
	    	String result = null;
	    	String urlParameters = "publicid=" + publicId + "&public=" + publicFlag;

			String errMsg = "null";
	    	
			try 
			{	    		
	    		CookieManager manager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	    		final URL url = new URL(endPointUrl);
	    		connection = (HttpsURLConnection) url.openConnection();
	    		connection.setRequestMethod("POST");

	            connection.setRequestProperty("Content-length", String.valueOf(urlParameters.length()));
	            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				HashSet<String> cookies = (HashSet<String>) getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).getStringSet("dmdcookies", null);
				connection.setRequestProperty("Cookie", TextUtils.join(";", (cookies == null) ? new HashSet<String>() : cookies));
	            
	            connection.setDoOutput(true);
	            connection.setDoInput(true);
	 
	            // Send request
	            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
	            wr.writeBytes(urlParameters);
	            wr.close();	    			
	    		
	    		is = connection.getInputStream();
	        } 
	    	catch (UnsupportedEncodingException ex) 
	    	{
	    		Log.e("UnsupportedEncoding", ex.getMessage() != null ? ex.getMessage() : errMsg);
	    		ex.printStackTrace();
	    		return null;
	        } 
	    	catch (IllegalStateException ex) 
	    	{
	    		Log.e("IllegalStateException", ex.getMessage() != null ? ex.getMessage() : errMsg);
	    		ex.printStackTrace();
	    		return null;
	        } 
	    	catch (IOException ex) 
	    	{
	    		Log.e("IOException", ex.getMessage() != null ? ex.getMessage() : errMsg);
	    		ex.printStackTrace();
	    		return null;
	        } 
	    	catch (Exception ex) 
	    	{
	    		Log.e("Exception", ex.getMessage() != null ? ex.getMessage() : errMsg);
	    		ex.printStackTrace();
	    		return null;
	        } 

	        try 
	        {
	            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
	            StringBuilder sb = new StringBuilder();
	            String line = null;
	            while ((line = reader.readLine()) != null) 	            	
	                sb.append(line + "\n");
	                 
	            is.close();
	            result = sb.toString();
	            
	            return result;
	        } 
	        catch (Exception ex) 
	        {
	            Log.e("StringBuilding", "Error converting result " + (ex.getMessage() != null ? ex.getMessage() : errMsg));
	              
	        }
	        finally
	        {
	            try
	            {
	                is.close();
	            }
	            catch (IOException ex)
	            {
	            }
	            connection.disconnect();
	        }
	                 
	        return null;
		}
		
		@Override
		protected void onPreExecute()
		{
			publicButton.setEnabled(false);
		}
		
		@Override
		protected void onPostExecute(String json)
		{
			publicButton.setEnabled(true);
			publicButton.setAlpha(1.0f);
			
			if(json != null)
			{
				try
				{
					JSONObject obj = new JSONObject(json);
	                
	                if(obj.has("success"))
	                {
	                	if(obj.getBoolean("success"))
	                	{
	                		// The local flag follows the value just sent, and the lock icon
	                		// follows the flag.
	                		onlinePano.setPublic(publicFlag.equals("1"));
	                		Toast.makeText(ImageDetailActivity.this, R.string.panorama_was_successfully_updated, Toast.LENGTH_SHORT).show();
	                		
	                		if(onlinePano.isPublic())
	                			publicButton.setImageResource(R.drawable.unlocked);
	                		else
	                			publicButton.setImageResource(R.drawable.locked);
	                	}
	                }
	                else
	                {
	                	Toast.makeText(ImageDetailActivity.this, R.string.could_not_update_panorama, Toast.LENGTH_SHORT).show();
	                }
				}
                catch (JSONException e) 
                {
					e.printStackTrace();
				} 
                catch (Exception ex) 
		    	{
		            ex.printStackTrace();
		        }				
			}
			else
			{
				Toast.makeText(ImageDetailActivity.this, R.string.could_not_update_panorama, Toast.LENGTH_SHORT).show();
			}			
		}
		
	}
	
	/**
	 * Turns coordinates into a place name in the background and shows it as a link to the location
	 * screen.
	 */
	private class GeocodeTask extends AsyncTask<Double, Void, String>
	{
		Context context;
		/**
		 * Built in onPreExecute on the UI thread, then used in doInBackground.
		 */
		Geocoder geocoder;
		
		GeocodeTask(Context context)
		{
			this.context = context;
		}
		
		@Override
		protected String doInBackground(Double... params)
		{
			double latitude = params[0];
            double longitude = params[1];
            String errMsg = "null";

            String locationName = "";
            
            try 
            {
        		// At most one result is requested.
        		List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
        		if (addresses.size() > 0)
                {
        			// Address lines are joined with spaces up to and including the highest line
        			// index, then ", sub-admin area" and ", country" are added when present; the
        			// comma is skipped while nothing precedes it.
        			for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++)
        				locationName += (i > 0 ? " " : "" ) + addresses.get(0).getAddressLine(i);
        			
        			if(addresses.get(0).getSubAdminArea() != null)        			
        				locationName += (locationName.trim().isEmpty() ? "" : ", " ) + addresses.get(0).getSubAdminArea();
        			
        			if(addresses.get(0).getCountryName() != null)
        				locationName += (locationName.trim().isEmpty() ? "" : ", " ) + addresses.get(0).getCountryName();
        			
        			return locationName;
                }
            } 
            catch (IOException ex) 
            {
                Log.e("GetLocationName", ex.getMessage() != null ? ex.getMessage() : errMsg);
                ex.printStackTrace();
            }
            catch (Exception ex) 
            {
                Log.e("GetLocationName", ex.getMessage() != null ? ex.getMessage() : errMsg);
                ex.printStackTrace();
            }

            // Without a result, or on any error, the coordinates are shown with three decimals in
            // US format, such as "48.858, 2.294".
            return String.format(Locale.US, "%.3f, %.3f", latitude, longitude);
		}
		
		@Override
		protected void onPreExecute()
		{
			geocoder = new Geocoder(context, Locale.getDefault());
		}
		
		@Override
		protected void onPostExecute(String locationName)
		{
			locationIcon.setVisibility(View.VISIBLE);
			
        	// The whole text is one span that opens the location screen read-only with the current
        	// item's coordinates.
        	SpannableString ss = new SpannableString(locationName);        	
        	ss.setSpan(new ClickableSpan() 
        	{
				@Override
				public void onClick(View widget) 
				{
					Intent intent = new Intent(ImageDetailActivity.this, LocationEditActivity.class);
					
        			double latitude, longitude, altitude;
        			if(isLocal)
        			{
        				latitude = localPano.getLatitude();
        				longitude = localPano.getLongitude();
        				altitude = localPano.getAltitude();
        			}
	    			else if(isLinked)
	    			{
	    				latitude = linkedPano.getLatitude();
	    				longitude = linkedPano.getLongitude();
	    				altitude = linkedPano.getAltitude();
	    			}
        			else
        			{
        				latitude = onlinePano.getLatitude();
        				longitude = onlinePano.getLongitude();
        				altitude = onlinePano.getAltitude();
        			}

        			intent.putExtra("allow_edit", false);
        			intent.putExtra("extra_latitude", (double) latitude);
        			intent.putExtra("extra_longitude", (double) longitude);
        			intent.putExtra("extra_altitude", (double) altitude);
        			
        			startActivity(intent);					
				}
			}, 0, locationName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        	locationText.setText(ss);
        	locationText.setMovementMethod(LinkMovementMethod.getInstance());        	
        	locationText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Uploads a linked panorama. params are the LinkedPanoramaItem and a Boolean that is true for
	 * spherical items; the result is the server's "epid" or null. action picks share (1) or copy
	 * (2) for the new link.
	 */
	private class LinkedUploadTask extends AsyncTask<Object, Integer, String>
	{
		LinkedPanoramaItem pano;
    	ProgressDialog progressDialog;
    	String tempDir, publicId, panoramaDir, responseStatus, errorCode;
    	Boolean equi;
    	int action = 0;		
    	
    	public LinkedUploadTask(int action)
    	{
    		this.action = action;
    	}

		@Override
		protected String doInBackground(Object... uploader) 
		{
			String endPointUrl = "https://www.panoshare.example/php/upload.php";
			
			pano = (LinkedPanoramaItem) uploader[0];
			// The same folder the export was written into before this task started.
			tempDir = AppSettings.getStorageDir(ImageDetailActivity.this) + "/Panoramas/.temp/";
			
			// The file path is used as the key of the url.txt map, matching getLinkedUrl.
			publicId = pano.getFilePath();
			panoramaDir = pano.getLinkedDirectory(ImageDetailActivity.this);
			equi = (Boolean) uploader[1];

	        MultipartUploader m = null;
	        try 
	        {
	        	m = new MultipartUploader(ImageDetailActivity.this, endPointUrl + "?android=1", "UTF-8");	            
			} 
	        catch (Exception ex) {}

			try 
			{
				// Spherical items send the linked data.txt and the original file; other items send
				// the exported data.txt and the numbered images from tempDir.
				if(equi)
				{
                    Log.e("rmh", "upload4");
					m.addFilePart("data", new File(panoramaDir+"/data.txt"));
					m.addFilePart("uploaded_file[]", new File(publicId));
				}
				else
				{
                    Log.e("rmh", "upload5");
					File metadata = new File(tempDir + "/data.txt");
					m.addFilePart("data", metadata);
					FileInputStream fis;
					int numImages = 0;
					try{
						fis = new FileInputStream(metadata);
						BufferedReader bur = new BufferedReader(new InputStreamReader(fis));
						String line = bur.readLine();
						fis.close();

						// The image count is the run of digits at the end of the first line, so
						// "images 4" gives 4. Without such digits the count stays 0 and only the
						// data file is sent.
						Pattern p = Pattern.compile("[^0-9]+([0-9]+)$");
						Matcher m2 = p.matcher(line);
						if(m2.find()){
							numImages =  Integer.parseInt(m2.group(1));
						}
					}
					catch(Exception ex){
						Log.e("",ex.getMessage()!=null?ex.getMessage():"null");
					}
					for(int i=0;i<numImages;i++){
						// Two-digit zero-padded index behind "00", so i = 3 gives "0003+0.jpeg"
						// and i = 12 gives "0012+0.jpeg".
						String nameImage =  String.format(Locale.US, "00%02d+0.jpeg", i);
						String pathImage = tempDir + "/" + nameImage;
						m.addFilePart("uploaded_file[]", new File(pathImage));
					}

				}
			}
			catch(Exception ex){
				Log.e("",ex.getMessage()==null?"null":ex.getMessage());
				return null;
			}

			PackageInfo pinfo = null;
			try
			{
				pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			}
			catch (PackageManager.NameNotFoundException e){}

			String publicID;
			try 
			{				
				// getString swaps in the default for null or blank text; the numeric fields are
				// concatenated to text first and so are never blank.
				String name           = getString(pano.getName(), "Untitled");                
                String tags           = cleanTags(getString(AppSettings.joinTags(pano.getTagList()), ""));				                    	                        
                String description    = getString(pano.getDescription(), "");                    	
                String latitude       = getString(pano.getLatitude() + "", "0.0");
                String longitude      = getString(pano.getLongitude() + "", "0.0");
                String altitude       = getString(pano.getAltitude() + "", "0.0");
                String direction      = getString(pano.getDirection() + "", "-1");				                
                // Capture time in milliseconds from the Date.
                String creationTime   = getString(pano.getCaptureTime().getTime() + "", "0");
                
                String deviceModel  = getString(pano.getDeviceModel(), Build.MANUFACTURER); 
                String deviceOSName = getString(pano.getDeviceOsName(), "Android");
                String deviceOSVer = getString(pano.getDeviceOsVersion(), Build.VERSION.RELEASE + ", " + Build.DISPLAY);
                String deviceMachName = getString(pano.getDeviceMachName(), Build.PRODUCT);
                String deviceHwModel = getString(pano.getDeviceHwModel(), Build.MODEL);                 
                String appVer         = getString(pano.getAppVersion(), "" + (pinfo != null ? pinfo.versionName: "n-a") );                	

            	// Device details as key=value pairs joined with "&", then Base64 with DEFAULT
            	// flags, which also inserts line breaks.
            	String meta = "device_model=" + deviceModel + "&"
                            + "device_osname=" + deviceOSName + "&"
                            + "device_osversion=" + deviceOSVer + "&"
                            + "device_machname=" + deviceMachName + "&"
                            + "device_hwmodel=" + deviceHwModel + "&" 
                            + "app_version=" + appVer + "";
                	
            	byte[] encodeMe = meta.getBytes();
    			byte[] encodedBytes = Base64.encode(encodeMe, Base64.DEFAULT);
    			String metaEncoded = new String(encodedBytes);

	        	// The api_key field is added only when the user is not logged in.
	        	if (!AppSettings.loggedIn)	m.addFormField("api_key", "YOUR_API_KEY");
	        	m.addFormField("pano", name);
	        	m.addFormField("tags", tags);
	        	m.addFormField("description", description);
	        	// Private (0) only for logged-in users who chose private uploads; everything else
	        	// is sent public (1).
	        	if(uploadedPanosPrivate && AppSettings.loggedIn)
		        	m.addFormField("pub", Integer.toString(0));
	        	else
	        		m.addFormField("pub", Integer.toString(1));

	        	m.addFormField("lat", latitude);
	        	m.addFormField("lon", longitude);
	        	m.addFormField("altitude", altitude);
	        	m.addFormField("direction", direction);
	        	m.addFormField("ctime", creationTime);
	        	m.addFormField("meta", metaEncoded);

	        	// Progress is set to 50 before the request and 100 after it returns.
	        	progressDialog.setProgress(50);
				String response = (String) m.execute();
				
				publicID = null;
				progressDialog.setProgress(100);
				if (response != null) 
				{
					Log.e("","response2: "+response);
					JSONObject jObject = new JSONObject(response);
					responseStatus = jObject.getString("status");
					if (responseStatus != null) 
					{
						// "ok" returns the epid. "error" keeps the error code for onPostExecute.
						// Any other status returns null with responseStatus kept.
						if (responseStatus	.equals("ok")) 
						{
							publicID = jObject.getString("epid");
							return publicID;
				        }				
						else if (responseStatus.equals("error"))
						{
							errorCode = jObject.getString("error");
				        }												
					}
				}
			} 
			catch (Exception ex) 
			{
				Log.e("",ex.getMessage()==null?"null":ex.getMessage());
			}
			
			return null;
		}
		
		@Override
		protected void onPreExecute()
		{
			progressDialog = new ProgressDialog(ImageDetailActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(getResources().getString(R.string.uploading_to_welletor));
			progressDialog.setCancelable(false);
			// Cancel calls cancel(true), which also asks for the background thread to be
			// interrupted.
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) {cancel(true);}
						});
			progressDialog.show();
		}
	    
		@Override
		protected void onProgressUpdate(Integer... progresses) 
		{
			progressDialog.setProgress(progresses[0]);
		}

		/**
		 * On success the link is the short base plus the id, stored in the linked directory's
		 * url.txt and then shared or copied by action; any other action value only stores it.
		 */
		@Override
		protected void onPostExecute(String publicID) 
		{						
			progressDialog.dismiss();
        	final Map<String, String> params = new HashMap<String, String>();


			if (publicID != null)
			{
				params.put("status", "success"); 
				String public_link = "http://short.example/";
				final String link = public_link + publicID;
				LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
				map.put(publicId, link);
				File panoDir = new File(pano.getLinkedDirectory(ImageDetailActivity.this));
				// The directory is created first because saveMap ignores write errors.
				if(!panoDir.exists())
					panoDir.mkdirs();
				Log.e("rmh","k: " + pano.getLinkedDirectory(ImageDetailActivity.this));
				saveMap(map, pano.getLinkedDirectory(ImageDetailActivity.this)+"/url.txt");
								
				switch(action)
				{
					case 2:
						ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText("label", link);
						clipboard.setPrimaryClip(clip);
						Toast.makeText(ImageDetailActivity.this, getResources().getString(R.string.the_url_is_copied_to_your_clipboard), Toast.LENGTH_SHORT).show();
						break;
					case 1:
						shareText(link);
						break;
				}				
			}
			else
			{				
				// Failure toasts only while the activity is not finishing; a known error code adds
				// its number, so "NO_AUTH" adds "(error 1)".
				if(!isFinishing())
				{
					if(isCancelled())
						params.put("status", "canceled");
					else if(errorCode != null)
					{
						params.put("status", errorCode);
						Toast.makeText(ImageDetailActivity.this, getResources().getString(R.string.could_not_establish_a_connection) + " " + errorMessage(errorCode), Toast.LENGTH_SHORT).show();
					}
					else
					{
						params.put("status", responseStatus);
						Toast.makeText(ImageDetailActivity.this, getResources().getString(R.string.could_not_establish_a_connection), Toast.LENGTH_SHORT).show();
					}
				}					
			}
		}
	}
	
	/**
	 * Returns str unless it is null, empty or only whitespace, in which case defaultValue is
	 * returned; "  " gives the default.
	 */
	private String getString(String str, String defaultValue)
	{
		return str != null && !str.isEmpty() && !str.trim().isEmpty() ? str : defaultValue;
	}
	
	/**
	 * Splits on commas, trims each tag, drops empty ones and joins with "," and no spaces, so " a,
	 * ,b , " becomes "a,b". Null or empty input is returned unchanged.
	 */
	private String cleanTags(String tags)
	{
                if ((tags == null) || (tags.isEmpty())) 
                	return tags;
                
                String t = "";
                String[] arrayOfString = tags.trim().split(",");
                for (int i = 0; i < arrayOfString.length; i++)
                {
                    String str = arrayOfString[i].trim();
                    if (str.isEmpty())
                    	continue;
                    
                    if (!t.isEmpty()) 
                    	t = t + ","; 
                    t = t + str; 
                }
                
                return t;
        }
	
	/**
	 * Maps known server error codes to "(error 1)" through "(error 10)"; null or an unknown code
	 * gives "".
	 */
	private String errorMessage(String s)
	{
		if(s != null)
		{
			if     (s.equals("NO_AUTH"))            return "(error 1)";
		    else if(s.equals("BAD_DATA"))           return "(error 2)";
		    else if(s.equals("NO_UPLOADS"))         return "(error 3)";
		    else if(s.equals("BAD_UPLOAD"))         return "(error 4)";
		    else if(s.equals("MISSING_UPLOAD"))     return "(error 5)";
		    else if(s.equals("INCOMPLETE_REQUEST")) return "(error 6)";
		    else if(s.equals("BAD_ASP"))            return "(error 7)";
		    else if(s.equals("IMPOSSIBLE_VALUES"))  return "(error 8)";
		    else if(s.equals("BAD_REQUEST"))        return "(error 9)";
		    else if(s.equals("NO_PDIR"))            return "(error 10)";
		}
	    
	    return "";
	}

	/**
	 * Uploads a local panorama folder: its data.txt and the numbered images counted from that
	 * file, plus the same form fields as the linked upload. The link is stored in the folder's
	 * url.txt.
	 */
	private class LocalUploadTask extends AsyncTask<PanoInfo, Integer, String>
	{
		PanoInfo pano;
    	ProgressDialog progressDialog;
    	String responseStatus, errorCode;
    	int action = 0;
    	
    	public LocalUploadTask(int action)
    	{
    		this.action = action;
    	}

		@Override
		protected String doInBackground(PanoInfo... uploader) 
		{
			String endPointUrl = "https://www.panoshare.example/php/upload.php";
			
			pano = uploader[0];

	        MultipartUploader m = null;
			try 
	        {
	        	m = new MultipartUploader(ImageDetailActivity.this, endPointUrl + "?android=1", "UTF-8");
			}
			catch (Exception ex) {}
			try {
					// Same counting and file naming as LinkedUploadTask, but the images are read
					// from the panorama folder itself.
					int numImages =0;

					Log.e("rmh","upload6");
					File metadata = new File(pano.getPath() + "/data.txt");
					m.addFilePart("data", metadata);

					FileInputStream fis;
					try {
						fis = new FileInputStream(metadata);
						BufferedReader bur = new BufferedReader(new InputStreamReader(fis));
						String line = bur.readLine();
						fis.close();

						Pattern p = Pattern.compile("[^0-9]+([0-9]+)$");
						Matcher m2 = p.matcher(line);
						if (m2.find()) {
							numImages = Integer.parseInt(m2.group(1));
						}
					} catch (Exception ex) {
						Log.e("", ex.getMessage() != null ? ex.getMessage() : "null");
					}
					Log.e("", "Number Images:" + numImages);

					for (int i = 0; i < numImages; i++) {
						String nameImage = String.format(Locale.US, "00%02d+0.jpeg", i);
						String pathImage = pano.getPath() + "/" + nameImage;

						m.addFilePart("uploaded_file[]", new File(pathImage));
					}

			} 
			catch (Exception ex) 
			{
				Log.e("",ex.getMessage()==null?"null":ex.getMessage());
				return null;
			}
			PackageInfo pinfo = null;
			try
			{
				pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			}
			catch (PackageManager.NameNotFoundException e){}
			
			String publicID;
			try 
			{				
				String name           = getString(pano.getName(), "Untitled");                
                String tags           = cleanTags(getString(AppSettings.joinTags(pano.getTags()), ""));
                String description    = getString(pano.getDescription(), "");
                String latitude       = getString(pano.getLatitude() + "", "0.0");
                String longitude      = getString(pano.getLongitude() + "", "0.0");
                String altitude       = getString(pano.getAltitude() + "", "0.0");
                String direction      = getString(pano.getDirection() + "", "-1");                    	                        
                // Uses the stored creation time, where the linked upload uses the capture Date.
                String creationTime   = getString(pano.getCreationTime() + "", "0");
                
                String deviceModel  = getString(pano.getDeviceModel(), Build.MANUFACTURER); 
                String deviceOSName = getString(pano.getDeviceOsName(), "Android");
                String deviceOSVer = getString(pano.getDeviceOsVersion(), Build.VERSION.RELEASE + ", " + Build.DISPLAY);
                String deviceMachName = getString(pano.getDeviceMachName(), Build.PRODUCT);
                String deviceHwModel = getString(pano.getDeviceHwModel(), Build.MODEL);                 
                String appVer         = getString(pano.getAppVersion(), "" + (pinfo != null ? pinfo.versionName: "n-a") );                	

            	String meta = "device_model=" + deviceModel + "&"
                            + "device_osname=" + deviceOSName + "&"
                            + "device_osversion=" + deviceOSVer + "&"
                            + "device_machname=" + deviceMachName + "&"
                            + "device_hwmodel=" + deviceHwModel + "&" 
                            + "app_version=" + appVer + "";
                	
            	byte[] encodeMe = meta.getBytes();
    			byte[] encodedBytes = Base64.encode(encodeMe, Base64.DEFAULT);
    			String metaEncoded = new String(encodedBytes);

	        	if (!AppSettings.loggedIn) m.addFormField("api_key", "YOUR_API_KEY");
	        	m.addFormField("pano", name);
	        	m.addFormField("tags", tags);
	        	m.addFormField("description", description);
	        	if(uploadedPanosPrivate && AppSettings.loggedIn)
		        	m.addFormField("pub", Integer.toString(0));
	        	else
	        		m.addFormField("pub", Integer.toString(1));

	        	m.addFormField("lat", latitude);
	        	m.addFormField("lon", longitude);
	        	m.addFormField("altitude", altitude);
	        	m.addFormField("direction", direction);
	        	m.addFormField("ctime", creationTime);
	        	m.addFormField("meta", metaEncoded);

	        	progressDialog.setProgress(50);
				String response = (String) m.execute();
				
				publicID = null;
				progressDialog.setProgress(100);
				if (response != null) 
				{
					Log.e("","response: "+response);
					JSONObject jObject = new JSONObject(response);
					responseStatus = jObject.getString("status");
					if (responseStatus != null) 
					{
						if (responseStatus	.equals("ok")) 
						{
							publicID = jObject.getString("epid");
							return publicID;
				        }				
						else if (responseStatus.equals("error"))
						{
							errorCode = jObject.getString("error");
				        }												
					}
				}
			} 
			catch (Exception ex) 
			{
				Log.e("",ex.getMessage()==null?"null":ex.getMessage());
			}
			
			return null;
		}
		
		@Override
		protected void onPreExecute()
		{
			progressDialog = new ProgressDialog(ImageDetailActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(getResources().getString(R.string.uploading_to_welletor));
			progressDialog.setCancelable(false);
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) {cancel(true);}
						});
			progressDialog.show();
		}
	    
		@Override
		protected void onProgressUpdate(Integer... progresses) 
		{
			progressDialog.setProgress(progresses[0]);
		}

		@Override
		protected void onPostExecute(String publicID) 
		{						
			progressDialog.dismiss();
        	final Map<String, String> params = new HashMap<String, String>();

			if (publicID != null)
			{
				params.put("status", "success");
				
				String public_link = "http://short.example/";		
				final String link = public_link + publicID;
				
				// Makes the key end in exactly one "/": "/a/P1" becomes "/a/P1/" and "/a/P1/" is
				// kept, the form getLocalUrl looks up.
				final boolean isDir = !pano.getPath().endsWith("/");
				LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
				map.put(pano.getPath() + (isDir ? "/" : ""), link);
				saveMap(map, pano.getPath()+"/url.txt");
				
				switch(action)
				{
					case 2:
						ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText("label", link);
						clipboard.setPrimaryClip(clip);
						Toast.makeText(ImageDetailActivity.this, getResources().getString(R.string.the_url_is_copied_to_your_clipboard), Toast.LENGTH_SHORT).show();
						break;
					case 1:
						shareText(link);
						break;
				}				
			}
			else
			{
				if(!isFinishing())
				{
					if(isCancelled())
						params.put("status", "canceled");
					else if(errorCode != null)
					{
						params.put("status", errorCode);
						Toast.makeText(ImageDetailActivity.this, getResources().getString(R.string.could_not_establish_a_connection) + " " + errorMessage(errorCode), Toast.LENGTH_SHORT).show();
					}
					else
					{
						params.put("status", responseStatus);
						Toast.makeText(ImageDetailActivity.this, getResources().getString(R.string.could_not_establish_a_connection), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	
	/**
	 * True only when the system accelerometer-rotation setting is 1; a missing setting counts as
	 * 0, and any error gives false.
	 */
	private boolean isAutoRotateEnabled()
	{
		boolean isRotationOn = false;
        try {
            isRotationOn = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
        } catch (Exception e) {
        }
		
        return isRotationOn;
	}
	
	/**
	 * Shown to users who are not logged in when a link is needed. Anonymous upload starts right
	 * away for local items, while for linked items it first exports into a fresh temp folder and
	 * the upload follows from onExportFinished with pendingAction. Sign-in opens the account
	 * screen with request code 10, which onActivityResult passes straight to the superclass.
	 */
	private void showUploadRequiredDialog(final int action)
	{
		final Map<String, String> params = new HashMap<String, String>();		
		
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				switch(which)
				{
					case AlertDialog.BUTTON_POSITIVE: 
						params.put("answer", "upload");
						dialog.dismiss();
						pendingAction = action;
						if(isLocal)
						{
							LocalUploadTask uploadTask = new LocalUploadTask(action);							
							uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, localPano);
						}
						else if(isLinked)
						{
					
							tempDir = AppSettings.getStorageDir(ImageDetailActivity.this) + "/Panoramas/.temp/";

							// The temp folder is deleted and recreated so files from an earlier
							// export cannot be counted into this upload.
							File tempFile = new File(tempDir);
							if(tempFile.exists())
								deleteRecursively(tempFile);
							
							tempFile.mkdirs();
							Log.e("rmh","n: " + tempDir);
							// The saving dialog is created once and reused; onExportFinished
							// dismisses it.
							if(progressDialog == null)
							{
								progressDialog = new ProgressDialog(ImageDetailActivity.this);
								progressDialog.setMessage(getString(R.string.text_saving));
								progressDialog.setCancelable(false);
							}
							progressDialog.show();
							
							linkedViewer.exportToDirectory(tempDir);
						}
						break;
					case AlertDialog.BUTTON_NEUTRAL: 
						params.put("answer", "login");
						dialog.dismiss();
						Intent intent = new Intent(ImageDetailActivity.this, AccountActivity.class);
						intent.putExtra("started_for_result", true);
						startActivityForResult(intent, 10);
						break;
					case AlertDialog.BUTTON_NEGATIVE: 
						params.put("answer", "cancel");
						dialog.dismiss(); 
						break;
				}
			}
        };
        
		AlertDialog dialog =  new AlertDialog.Builder(this)
			.setMessage(R.string.sharing_a_link_to_an_interactive_panorama_requires_uploading_it_to_welletor)
			.setPositiveButton(R.string.anonymous_upload, listener)
			.setNeutralButton(R.string.sign_in_sign_up, listener)
			.setNegativeButton(R.string.cancel, listener)
			.show();
	}
	
	/**
	 * Offered when a stored link exists: re-upload runs the same paths as an anonymous upload, and
	 * copy puts the known URL on the clipboard.
	 */
	private void showAlreadyUploadedDialog(final String url, final int action)
	{
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				switch(which)
				{
					case AlertDialog.BUTTON_POSITIVE: 
						dialog.dismiss();
						pendingAction = action;
						if(isLocal)
						{
							LocalUploadTask uploadTask = new LocalUploadTask(action);							
							uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, localPano);
						}
						else if(isLinked)
						{

							tempDir = AppSettings.getStorageDir(ImageDetailActivity.this) + "/Panoramas/.temp/";

							File tempFile = new File(tempDir);
							if(tempFile.exists())
								deleteRecursively(tempFile);
							
							tempFile.mkdirs();
							Log.e("rmh","n: " + tempDir);
							if(progressDialog == null)
							{
								progressDialog = new ProgressDialog(ImageDetailActivity.this);
								progressDialog.setMessage(getString(R.string.text_saving));
								progressDialog.setCancelable(false);
							}
							
							progressDialog.show();
							
							linkedViewer.exportToDirectory(tempDir);						
						}
						break;
					case AlertDialog.BUTTON_NEUTRAL: 
						dialog.dismiss();
						((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE))
						.setPrimaryClip(ClipData.newPlainText("label", url));
						Toast.makeText(ImageDetailActivity.this, getResources().getString(R.string.the_url_is_copied_to_your_clipboard), Toast.LENGTH_SHORT).show();
						break;
					case AlertDialog.BUTTON_NEGATIVE: dialog.dismiss(); break;
				}
			}
        };
        
		AlertDialog dialog =  new AlertDialog.Builder(this)
			.setMessage(R.string.this_panorama_is_already_uploaded)
			.setPositiveButton(R.string.re_upload, listener)
			.setNeutralButton(R.string.copy_url, listener)
			.setNegativeButton(R.string.cancel, listener)
			.show();
	}

	private View.OnClickListener imageClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
		}
	};
	
	/**
	 * ACTION_DOWN dims the button; ACTION_UP sends 1 when the current vote is 0 and 0 otherwise,
	 * so each tap toggles the vote, and VoteTask restores the opacity. Returning true keeps
	 * receiving the rest of the gesture.
	 */
	private View.OnTouchListener upvoteTouchListener = new View.OnTouchListener() 
	{
		@Override
	    public boolean onTouch(View v, MotionEvent event) 
		{
	        switch (event.getAction()) 
	        {
		        case MotionEvent.ACTION_DOWN: v.setAlpha(0.5f); return true;
		        case MotionEvent.ACTION_UP:   
		        	new VoteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, onlinePano.getPublicId(), onlinePano.getCurrentVote() == 0 ? new Integer(1) : new Integer(0)); 
		        	return true;                
	        	case MotionEvent.ACTION_CANCEL: v.setAlpha(1.0f); return true;
	        }
	        
	        return false;
	    }		
	};
	
	/**
	 * Sends the opposite of the current visibility: a public panorama is sent "0".
	 * UpdatePublicTask restores the button opacity when it finishes.
	 */
	private View.OnTouchListener publicTouchListener = new View.OnTouchListener() 
	{
		@Override
	    public boolean onTouch(View v, MotionEvent event) 
		{
	        switch (event.getAction()) 
	        {
		        case MotionEvent.ACTION_DOWN: v.setAlpha(0.5f); return true;
		        case MotionEvent.ACTION_UP:   
		        	new UpdatePublicTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {onlinePano.getPublicId(), (onlinePano.isPublic() ? "0" : "1")}); 
		        	return true;                
	        	case MotionEvent.ACTION_CANCEL: v.setAlpha(1.0f); return true;
	        }
	        
	        return false;
	    }		
	};

	/**
	 * Built once on the first tap by a logged-out user and shown again on later taps.
	 */
	AlertDialog.Builder favoriteDialogBuilder;
	AlertDialog favoriteDialog;

	private View.OnTouchListener favoriteTouchListener = new View.OnTouchListener() 
	{
		@Override
	    public boolean onTouch(View v, MotionEvent event) 
		{
	        switch (event.getAction()) 
	        {
		        case MotionEvent.ACTION_DOWN: v.setAlpha(0.5f); return true;
		        case MotionEvent.ACTION_UP:
					// Logged-in users get the remove endpoint for a current favorite and the add
					// endpoint otherwise; others get the sign-in dialog, whose sign-in button uses
					// request code 10.
					if(AppSettings.loggedIn)
					{
						String url = onlinePano.isUserFavorite() ? "https://www.panoshare.example/api/edit/remfav/" : "https://www.panoshare.example/api/edit/addfav/";
						new FavoriteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {url, onlinePano.getPublicId()});
					}
					else
					{
						if(favoriteDialogBuilder == null || favoriteDialog == null) {
							favoriteDialogBuilder = new AlertDialog.Builder(ImageDetailActivity.this)
									.setMessage(R.string.you_must_sign_in_to_add_a_panorama_to_your_favorites)
									.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											favoriteDialog.dismiss();
										}
									}).setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											Intent intent = new Intent(ImageDetailActivity.this, AccountActivity.class);
											intent.putExtra("started_for_result", true);
											startActivityForResult(intent, 10);
											favoriteDialog.dismiss();
										}
									});
							favoriteDialog = favoriteDialogBuilder.create();
						}
						favoriteDialog.show();
						v.setAlpha(1.0f);
					}
					return true;
		        case MotionEvent.ACTION_CANCEL:
					v.setAlpha(1.0f); return true;
	        }
	        
	        return false;
	    }		
	};

	
	/**
	 * The context menu is registered and shown on tap; the long-click listener from onCreate
	 * unregisters it, so it opens only from this path.
	 */
	private View.OnTouchListener shareTouchListener = new View.OnTouchListener() 
	{
		@Override
	    public boolean onTouch(View v, MotionEvent event) 
		{
	        switch (event.getAction()) 
	        {
		        case MotionEvent.ACTION_DOWN: v.setAlpha(0.5f); return true;
		        case MotionEvent.ACTION_UP:   
		        	v.setAlpha(1.0f); 
		        	registerForContextMenu(shareButton);		        	
		        	v.showContextMenu();
		        	return true;                
	        	case MotionEvent.ACTION_CANCEL: v.setAlpha(1.0f); return true;
	        }
	        
	        return false;
	    }		
	};

	/**
	 * Opens the edit screen with request code 11; the edit button is visible only for local items
	 * and for online items with allowEdit, the two branches here.
	 */
	private View.OnTouchListener editTouchListener = new View.OnTouchListener() 
	{
		@Override
	    public boolean onTouch(View v, MotionEvent event) 
		{
	        switch (event.getAction()) 
	        {
		        case MotionEvent.ACTION_DOWN: v.setAlpha(0.5f); return true;
		        case MotionEvent.ACTION_UP:
		        	v.setAlpha(1.0f);
		        	Intent intent = new Intent(ImageDetailActivity.this, EditInfoActivity.class);
		        	if(isLocal)
		        	{
		        		intent.putExtra("is_local", true);
		        		intent.putExtra("panorama_item", localPano);		        		
		        	}
		        	else
		        	{
		        		intent.putExtra("is_local", false);
		        		intent.putExtra("panorama_item", onlinePano);
		        	}
	        		startActivityForResult(intent, 11);
		        	return true;
	        	case MotionEvent.ACTION_CANCEL: v.setAlpha(1.0f); return true;
	        }
	        
	        return false;
	    }		
	};
	
	/**
	 * Builds a new viewer on each resume, attaches its view to the frame, chooses the layout from
	 * the current rotation and resumes the viewer. Linked mode also adds the FOV button and seek
	 * bar into the viewer's own layout.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		loadPreferences();
        
		if(isLocal)
		{
			panoViewer = new PanoViewer();
		    panoViewer.setDefaultLandscape(AppSettings.defaultLandscape);
		    File panoFile = new File(localPano.getPath());
		    // The viewer receives the panorama's parent folder and folder name separately.
		    viewerView = panoViewer.createLocalView(this, viewerListener, assetsDir, panoFile.getParentFile().getPath(), localPano.getFolderName(), 0);
		}
		else if(isLinked)
		{

			linkedViewer = new PanoramaViewer();
			linkedViewer.setDefaultLandscape(AppSettings.defaultLandscape);

			File _linkedDir = new File(linkedPano.getLinkedDirectory(this));
			if(!_linkedDir.exists())
				_linkedDir.mkdirs();
			Log.e("rmh","l: " + linkedPano.getLinkedDirectory(this) + " |||| " + linkedPano.getFilePath());
			Log.e("rmh","upload8");
			// Checked before the viewer is created; updateViewerLayout later reads it to decide
			// whether stored FOV and type apply.
			hasDataFile = (new File(linkedPano.getLinkedDirectory(this) + "/data.txt")).exists();
            viewerView = linkedViewer.createView(this, linkedViewerListener, linkedPano.getFilePath(), assetsDir, linkedPano.getLinkedDirectory(this), false);

			RelativeLayout rl =  new RelativeLayout(this);
			RelativeLayout.LayoutParams paramsRel = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			paramsRel.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rl.setLayoutParams(paramsRel);

			Button btn = new Button(this);
			// A fixed id lets the seek bar be placed LEFT_OF the button.
			btn.setId(R.id.btn_fov);
			RelativeLayout.LayoutParams paramsBtn = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			paramsBtn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			paramsBtn.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			btn.setVisibility(View.GONE);
			btn.setLayoutParams(paramsBtn);
			fovButton = btn;

            ((RelativeLayout)viewerView).addView(btn);

			SeekBar seekbarFov = new SeekBar(this);
			RelativeLayout.LayoutParams paramsSeek = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			paramsSeek.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			paramsSeek.addRule(RelativeLayout.LEFT_OF, fovButton.getId());

			// A 60-pixel right margin keeps the bar clear of the button.
			paramsSeek.setMargins(0, 0, 60, 0);

			seekbarFov.setVisibility(View.GONE);
			seekbarFov.setLayoutParams(paramsSeek);
			seekbarFov.setMax(360);
			fovSeekBar = seekbarFov;
            ((RelativeLayout)viewerView).addView(seekbarFov);

			fovSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
					Log.e("rmh","dmdimport set1");
					linkedPano.setFovx(i);
					linkedViewer.setFov(i);
					if(fovButton != null)
						fovButton.setText( String.valueOf(i)+ "°");
					Log.e("rmh", "progress: " + i);

					// Progress 0 is pushed up to 1, so the FOV never stays at 0; the setProgress
					// call runs this listener again with 1.
					if(i == 0)
						fovSeekBar.setProgress(1);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}
			});

            fovButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
					// In spherical mode the button switches the projection between 's' and 'c' and
					// relabels itself; in cylindrical mode it shows or hides the FOV seek bar.
					if (sphMode) {
						if (linkedViewer.getProjectionType() == 's') {
							linkedViewer.setProjectionType('c');
							fovButton.setText("Cyl");
						}else if(linkedViewer.getProjectionType() == 'c'){
							linkedViewer.setProjectionType('s');
							fovButton.setText("Sph");

						}

					} else if (cylMode) {
						toggleFovSeekBar();
					}

                }
            });

		}
		else
		{
			panoViewer = new PanoViewer();
			panoViewer.setDefaultLandscape(AppSettings.defaultLandscape);

			String panoDir = cacheDir + "/" + onlinePano.getPublicId() +"/";

			File panoFile = new File(panoDir);
			if(!panoFile.exists())
				panoFile.mkdirs();
			Log.e("rmh","mmm: " + panoDir);

		    viewerView = panoViewer.createOnlineView(this, viewerListener, assetsDir, cacheDir, onlinePano.getPublicId(), 0, 0);
		}

		// The viewer view is added only if not already attached.
		if(viewerView.getParent() == null)
			frameLayout.addView(viewerView);
		
		// The same vertical rule as updateViewerLayout: vertical rotations give the portrait
		// layout, the others the landscape one.
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
	    
	    if(AppSettings.defaultLandscape)
    	{
	    	if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
	    		enterPortrait();
	    	else
	    		enterLandscape();
    	}
    	else
    	{
	    	if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
	        	enterPortrait();
	        else
	        	enterLandscape();	    		
    	}		

		if(isLinked)
			linkedViewer.resume();
		else
			panoViewer.resume();
	}
	
	/**
	 * Switches to the detail layout: action bar shown, full screen and keep-screen-on cleared,
	 * details visible, and the frame sized to a 2.5:1 strip. The active viewer gets portrait
	 * settings with cardboard off.
	 */
	private void enterPortrait()
	{
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		uiLandscape = false;
		Log.e("rmh","updateUIPortrait");
		getSupportActionBar().show();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		RelativeLayout.LayoutParams paramsFrame = (RelativeLayout.LayoutParams)frameLayout.getLayoutParams();
		DisplayMetrics m = getResources().getDisplayMetrics();
		// The frame is the screen width minus both side margins, using the left margin twice; for
		// 1080 pixels and a 16-pixel margin the width is 1048 and the height Math.round(1048 /
		// 2.5) = 419.
		paramsFrame.width = m.widthPixels - (2 * paramsFrame.leftMargin);
		paramsFrame.height = (int) Math.round(paramsFrame.width / 2.5);
		frameLayout.setLayoutParams(paramsFrame);
		
		if(showUserPicture) ownerPhoto.setVisibility(View.VISIBLE);
		buttonsLayout.setVisibility(View.VISIBLE);
        contentScroll.setVisibility(View.VISIBLE);

		if(isLinked)
		{
			if(linkedViewer != null)
			{
				linkedViewer.setPortraitMode(true);
				linkedViewer.setDisplayRotation(getWindowManager().getDefaultDisplay().getRotation());
				linkedViewer.setLandscapeMode(false);
				linkedViewer.setGesturesEnabled(true);
				linkedViewer.setCardboardMode(false);
				// The FOV button becomes INVISIBLE and keeps its place, while the seek bar becomes
				// GONE.
				fovButton.setVisibility(View.INVISIBLE);
				fovSeekBar.setVisibility(View.GONE);
			}
		}
		else
		{
			if(panoViewer != null)
			{
				panoViewer.setPortraitMode(true);
				panoViewer.setLandscapeMode(false);
				panoViewer.setGesturesEnabled(true);
				panoViewer.setDisplayRotation(getWindowManager().getDefaultDisplay().getRotation());
				panoViewer.setCardboardMode(false);
			}
		}
		
		landscape = false;
	}

	/**
	 * Switches to full screen: screen kept on, action bar and details hidden, frame stretched to
	 * fill, and the viewer given landscape settings with cardboard per preference.
	 */
	private void enterLandscape()
	{
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		uiLandscape = true;
		Log.e("rmh","updateUILandscape");
		getSupportActionBar().hide();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		RelativeLayout.LayoutParams paramsFrame = (RelativeLayout.LayoutParams)frameLayout.getLayoutParams();
		paramsFrame.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		paramsFrame.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		frameLayout.setLayoutParams(paramsFrame);

		if(showUserPicture) ownerPhoto.setVisibility(View.GONE);
		buttonsLayout.setVisibility(View.GONE);
		contentScroll.setVisibility(View.GONE);		
		
		if(isLinked)
		{
			if(linkedViewer != null)
			{
				linkedViewer.setPortraitMode(false);
				linkedViewer.setDisplayRotation(getWindowManager().getDefaultDisplay().getRotation());
				linkedViewer.setLandscapeMode(true);
				linkedViewer.setCardboardMode(cardboardMode);
				fovButton.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if(panoViewer != null)
			{
				panoViewer.setPortraitMode(false);
				panoViewer.setLandscapeMode(true);
				panoViewer.setDisplayRotation(getWindowManager().getDefaultDisplay().getRotation());
				panoViewer.setCardboardMode(cardboardMode);
			}
		}
		
		landscape = true;
	}

    /**
     * Starts geocoding and loads the preview image sized as a 2.5:1 strip of the screen width;
     * online items also start the voters and favoriters requests.
     */
    @Override
    protected void onStart()
	{
        super.onStart();

		loadLocation();

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int previewHeight, previewWidth;

		String path;
        if(isLocal)
        {
        	previewWidth = metrics.widthPixels;
        	previewHeight = (int) Math.round(previewWidth / 2.5);
            path = localPano.getPreviewPath();
        }
		else if(isLinked)
		{
			previewWidth = metrics.widthPixels;
			previewHeight = (int) Math.round(previewWidth / 2.5);
			path = linkedPano.getFilePath();
		}
        else
        {
        	// Online previews use a power-of-two height capped at 512: 2 to the power of
        	// AppSettings.log2(width / 2.5), and the width is that height times 2.5. If log2
        	// returns 9, height is 512 and width 1280.
        	int max = AppSettings.log2((int) Math.round(metrics.widthPixels /2.5));
        	previewHeight = Math.min((int) Math.pow(2, max), 512);
        	previewWidth = (int) Math.round(previewHeight * 2.5);
            path = onlinePano.getImageUrl();

			new LoadVotersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, onlinePano.getPublicId());
			new LoadFavoritersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, onlinePano.getPublicId());
        }
        
        if(ImageDetailActivity.class.isInstance(this)) 
        {
        	// For online items the image URL is a format string filled with width then height;
        	// local and linked files are loaded from disk and resized.
        	if(!isLocal && !isLinked)
        		Picasso.with(this).load(String.format(path, previewWidth, previewHeight)).into(imageView);
        	else
        		Picasso.with(this).load(new File(path)).resize(previewWidth, previewHeight).into(imageView);
        }
    }	    
    
    /**
     * The keys match the restore code in onCreate: "pano_item2" for local, "pano_item3" for linked
     * and "pano_item" for online.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) 
	{
    	super.onSaveInstanceState(outState);

    	outState.putBoolean("local", isLocal);
    	outState.putBoolean("linked", isLinked);
    	outState.putBoolean("allow_edit", allowEdit);
    	outState.putBoolean("show_user_picture", showUserPicture);

    	if(isLocal)
        	outState.putSerializable("pano_item2", localPano);
		else if(isLinked)
			outState.putSerializable("pano_item3", linkedPano);
    	else
    		outState.putSerializable("pano_item", onlinePano);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// The viewer's GL work is waited for before finishing; RESULT_OK is reported only
				// if the item was edited.
				waitForGl();

				if(itemEdited)
					setResult(RESULT_OK);

				if(DeviceUtil.supportsTransitions())
					finishAfterTransition();
				else
					finish();
				return true;
			default:
		        return super.onOptionsItemSelected(item);
			}		
	}

	/**
	 * Delegates to whichever viewer the current mode uses.
	 */
	public void waitForGl(){
		if(!isLinked) {
			Log.e("rmh","waitGL1");

			panoViewer.waitForGl();
		}
		else {
			Log.e("rmh","waitGL2");

			linkedViewer.waitForGl();
		}
	}

	/**
	 * Clears keep-screen-on and pauses the active viewer; the null checks cover a viewer that has
	 * already closed.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Log.e("rmh","mIsLinked: " + isLinked + " mDMDImport: " + linkedViewer);
		if (isLinked)
		{
			if(linkedViewer != null)
				linkedViewer.pause();
		}
		else
		{
			if(panoViewer != null)
				panoViewer.pause();
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		Log.e("rmh","mIsManualLandscape: " + manualLandscapeFlag);
		// After a forced landscape, back returns to portrait first (locked, then released to the
		// user after 2.5 seconds when auto-rotate is on); otherwise the GL wait runs and the
		// normal back handling finishes the screen.
		if(manualLandscapeFlag)
		{
			manualLandscapeFlag = false;
			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			enterPortrait();

			if(isAutoRotateEnabled())
				handler.postDelayed(new Runnable() 
				{
					
					@Override
					public void run() 
					{
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
					}
				}, 2500);
		}
		else
		{
			waitForGl();

			super.onBackPressed();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    // Portrait gives the detail layout; any other orientation gives the full-screen layout.
	    super.onConfigurationChanged(newConfig);
	    //checks the orientation of the screen
	    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
	    	enterPortrait();
	    else
	    	enterLandscape();
	}
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 11 comes from the edit screen: RESULT_OK replaces the item and refreshes the title,
		// details and location, while result 1 is passed on and closes this screen. 12 comes from
		// the export started by a flat share: whatever the result, the export is shared if
		// link.txt now points to an existing file.
		switch(requestCode)
		{
			case 11: 
				if (resultCode == RESULT_OK)
				{
					itemEdited = true;
					if(isLocal)
						localPano = (PanoInfo) data.getSerializableExtra("panorama_item");
					else if(isLinked)
						linkedPano = (LinkedPanoramaItem) data.getSerializableExtra("panorama_item");
					else
						onlinePano = (Panorama) data.getSerializableExtra("panorama_item");

					updateActionBar();
					updateDetailsViews();
					
					loadLocation();
				}
				else if(resultCode == 1)
				{
					setResult(1);
					finish();
				}
				break;
				
			case 12: 
				
				String exportedPanoramaPath = findExportedPath(localPano.getPath());
				if (exportedPanoramaPath != null)
	                shareImageFile(exportedPanoramaPath);
				
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * A visible bar is hidden; a hidden or invisible bar is set to the viewer's rounded FOV and
	 * shown.
	 */
	public void toggleFovSeekBar()
	{
		SeekBar seekBar = fovSeekBar;
		if(seekBar.getVisibility() != View.GONE && seekBar.getVisibility() != View.INVISIBLE)
		{
			if(seekBar.getVisibility() == View.VISIBLE)
				seekBar.setVisibility(View.GONE);
		}
		else
		{
			seekBar.setProgress(Math.round(linkedViewer.getFov()));
			seekBar.setVisibility(View.VISIBLE);
		}
	}
    
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		String localUrl, linkedUrl;
		
		switch (item.getItemId()) 
		{
 			case R.id.context_menu_detail_online_share:
 				Map<String, String> params = new HashMap<String, String>();
 				params.put("target", "android");
    				// Online links are the short base plus the public id.
    				String pubUrl = "http://short.example/" + onlinePano.getPublicId();
    				
    				Intent sendIntent = new Intent(Intent.ACTION_SEND);
    				sendIntent.setType("text/plain");
    				sendIntent.putExtra(Intent.EXTRA_TEXT, pubUrl);
    				startActivity(Intent.createChooser(sendIntent, getString(R.string.share_url_msg)));    				
    				return true;
    			case R.id.context_menu_detail_online_copy_url:
    				String clipboardUrl = "http://short.example/" + onlinePano.getPublicId();
    				((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE))
						.setPrimaryClip(ClipData.newPlainText("label", clipboardUrl));
					Toast.makeText(ImageDetailActivity.this, getResources().getString(R.string.the_url_is_copied_to_your_clipboard), Toast.LENGTH_SHORT).show();
    				return true;

 			case R.id.context_menu_detail_online_embed_code:
 				Intent embedCodeIntent = new Intent(this, GetEmbedCodeActivity.class);
 				embedCodeIntent.putExtra("pano_id", onlinePano.getPublicId());
 				
 				startActivity(embedCodeIntent);
 				return true;
        
 			case R.id.context_menu_detail_local_export:
 				
	        	// Devices with photo/video export get that screen; others open ExportActivity only
	        	// when no earlier export still exists.
	        	if(DeviceUtil.supportsPhotoVideoExport())
	        	{
		        	Intent exportPhotoIntent = new Intent(this, ExportPhotoVideoActivity.class);
		        	exportPhotoIntent.putExtra("pano_path", localPano.getPath());
		 			startActivity(exportPhotoIntent);
	        	}
	        	else
	        	{
	        		String exportedPanoramaPath = findExportedPath(localPano.getPath());
					if (exportedPanoramaPath != null)
					{
						Toast.makeText(this, getResources().getString(R.string.export_exists_msg), Toast.LENGTH_SHORT).show();
		        	}
					else{
			 			Intent exportIntent = new Intent(this, ExportActivity.class);
			 			exportIntent.putExtra("extra_path", localPano.getPath());
			 			exportIntent.putExtra("extra_name", localPano.getFolderName());
			 			startActivity(exportIntent);
		        	}
	        	}
 				
 				return true;
 			case R.id.context_menu_detail_local_share_flat:
        		// An existing export is shared at once; otherwise ExportActivity runs with request
        		// code 12 and onActivityResult shares the result.
        		String exportedPanoramaPath = findExportedPath(localPano.getPath());
				if (exportedPanoramaPath != null)
					shareImageFile(exportedPanoramaPath);
	        	else
	        	{
		 			Intent exportIntent = new Intent(this, ExportActivity.class);
		 			exportIntent.putExtra("extra_path", localPano.getPath());
		 			exportIntent.putExtra("extra_name", localPano.getFolderName());
		 			startActivityForResult(exportIntent, 12);
	        	}
 				return true;
 			case R.id.context_menu_detail_local_upload:
 				localUrl = getLocalUrl();
 				// Uploading needs a login: with a stored link the re-upload dialog opens, without
 				// one the upload starts with action 2; logged-out users go to the account screen.
 				if(AppSettings.loggedIn)
 				{
 					if(localUrl != null)
 						showAlreadyUploadedDialog(localUrl, 2);
 					else
 					{
						LocalUploadTask uploadTask = new LocalUploadTask(2);
				            
						uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, localPano);
 					}
				}
 				else
 				{
 					Map<String, String> params_map = new HashMap<String, String>();
 					params_map.put("answer", "login");
 					Intent intent = new Intent(this, AccountActivity.class);
 					intent.putExtra("started_for_result", true);
 					startActivityForResult(intent, 10);
 				}				
 				return true;
 			case R.id.context_menu_detail_local_share:
 				localUrl = getLocalUrl();
 				// A stored link is shared directly; a logged-in user without one uploads first
 				// with action 1; others get the upload dialog.
 				if(localUrl != null)
				{
 					Map<String, String> params_map = new HashMap<String, String>();
 					params_map.put("target", "android");
 	        		params_map.put("is_uploaded", "true");
 					
 					shareText(localUrl);
				}	    				
 				else if(AppSettings.loggedIn)
 				{
 					Map<String, String> params_map = new HashMap<String, String>();
 					params_map.put("target", "android");
 	        		params_map.put("is_uploaded", "false");
 	        		

 					LocalUploadTask uploadTask = new LocalUploadTask(1);
			        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, localPano);							
				}
 				else
 					showUploadRequiredDialog(1);
 				
 				return true;
			case R.id.context_menu_detail_local_copy_url:
 				localUrl = getLocalUrl();
 				// Same three cases as sharing, but the link goes to the clipboard and uploads use
 				// action 2.
 				if(localUrl != null)
 				{
 					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
 					ClipData clip = ClipData.newPlainText("label", localUrl);
 					clipboard.setPrimaryClip(clip);
 					Toast.makeText(ImageDetailActivity.this, getResources().getString(R.string.the_url_is_copied_to_your_clipboard), Toast.LENGTH_SHORT).show();
 				}
 				else if(AppSettings.loggedIn)
 				{
 					LocalUploadTask uploadTask = new LocalUploadTask(2);							            
					uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, localPano);							
				}
 				else
 					showUploadRequiredDialog(2);
 				
 				return true;
 			case R.id.context_menu_detail_linked_share_flat:
    			Toast.makeText(this, getString(R.string.equi_exported_msg), Toast.LENGTH_SHORT).show();
    			// Shares the linked file itself, no export needed.
    			if(linkedPano!=null)
                	shareImageFile(linkedPano.getFilePath());
 				return true;

 			case R.id.context_menu_detail_linked_upload:
 				linkedUrl = getLinkedUrl();

				// Linked uploads always start with an export into a fresh temp folder;
				// onExportFinished then runs LinkedUploadTask with pendingAction 2.
				if(AppSettings.loggedIn)
                {					
					if(linkedUrl != null)
						showAlreadyUploadedDialog(linkedUrl, 2);
					else
					{
						tempDir = AppSettings.getStorageDir(ImageDetailActivity.this) + "/Panoramas/.temp/";

						File tempFile = new File(tempDir);
						if(tempFile.exists())
							deleteRecursively(tempFile);
						
						tempFile.mkdirs();
						Log.e("rmh","h: " + tempDir);

						pendingAction = 2;

						if(progressDialog == null)
						{
							progressDialog = new ProgressDialog(ImageDetailActivity.this);
							progressDialog.setMessage(getString(R.string.text_saving));
							progressDialog.setCancelable(false);
						}
						progressDialog.show();

						linkedViewer.exportToDirectory(tempDir);							
					}
				}
                else
				{
					Map<String, String> params_map = new HashMap<String, String>();
					params_map.put("answer", "login");
					Intent intent = new Intent(this, AccountActivity.class);
					intent.putExtra("started_for_result", true);
					startActivityForResult(intent, 10);
				}
                
				return true;

 			case R.id.context_menu_detail_linked_share:
 				linkedUrl = getLinkedUrl();
 				
 				// Same cases as the local share, but a missing link leads to the
 				// export-then-upload path with pendingAction 1.
 				if(linkedUrl != null)
				{
					Map<String, String> params_map = new HashMap<String, String>();
					params_map.put("target", "android");
	        		params_map.put("is_uploaded", "true");

					shareText(linkedUrl);
				}	    				
 				else if(AppSettings.loggedIn)
 				{
 					Map<String, String> params_map = new HashMap<String, String>();
 					params_map.put("target", "android");
 					params_map.put("is_uploaded", "false");
 	        		
 	        		tempDir = AppSettings.getStorageDir(ImageDetailActivity.this) + "/Panoramas/.temp/";

 	        		File tempFile = new File(tempDir);
					if(tempFile.exists())
						deleteRecursively(tempFile);
					
					tempFile.mkdirs();
					Log.e("rmh","j: " + tempDir);

					pendingAction = 1;

 					if(progressDialog == null)
 					{
 						progressDialog = new ProgressDialog(ImageDetailActivity.this);
 						progressDialog.setMessage(getString(R.string.text_saving));
 						progressDialog.setCancelable(false);
 					}
 					progressDialog.show();
 					
 					linkedViewer.exportToDirectory(tempDir);							
				}
 				else
 					showUploadRequiredDialog(1);
 				
 				return true;

 			case R.id.context_menu_detail_linked_copy_url:
 				linkedUrl = getLinkedUrl();
 				// Same as the linked share, with pendingAction 2 so the new link is copied.
 				if(linkedUrl != null)
 				{
 					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
 					ClipData clip = ClipData.newPlainText("label", linkedUrl);
 					clipboard.setPrimaryClip(clip);
 					Toast.makeText(ImageDetailActivity.this, getResources().getString(R.string.the_url_is_copied_to_your_clipboard), Toast.LENGTH_SHORT).show();
 				}
 				else if(AppSettings.loggedIn)
 				{
 					tempDir = AppSettings.getStorageDir(ImageDetailActivity.this) + "/Panoramas/.temp/";

 	        		File tempFile = new File(tempDir);
					if(tempFile.exists())
						deleteRecursively(tempFile);
					
					pendingAction = 2;
					
					tempFile.mkdirs();
					Log.e("rmh","i: " + tempDir);
					
					if(progressDialog == null)
					{
						progressDialog = new ProgressDialog(ImageDetailActivity.this);
						progressDialog.setMessage(getString(R.string.text_saving));
						progressDialog.setCancelable(false);
					}
					
					progressDialog.show();
					
					linkedViewer.exportToDirectory(tempDir);							
				}
 				else
 					showUploadRequiredDialog(2);
 				
 				return true;

			default: return super.onContextItemSelected(item);
		}
	}
	
	/**
	 * Offers the text through the system share chooser.
	 */
	private void shareText(String text)
	{
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_url_msg)));
	}
	
	private void shareImageFile(String exportPath)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpeg");	          				

    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) 
    	{
			Uri uri = FileProvider.getUriForFile(this,
					getApplicationContext().getPackageName() + ".dmd.image.share.provider", new File(exportPath));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
        }
    	else      				                	
    		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(exportPath)));
    		
    	startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_image_msg)));		
	}

	/**
	 * Inflates the menu for the current mode; local and linked menus drop the share and copy-URL
	 * items while no link is stored, leaving the upload path.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		MenuInflater inflater = getMenuInflater();

		menu.clear();
		if(isLocal)
		{
			inflater.inflate(R.menu.context_menu_detail_local, menu);
			if (getLocalUrl() == null)
			{
				menu.removeItem(R.id.context_menu_detail_local_share);
				menu.removeItem(R.id.context_menu_detail_local_copy_url);
			}
				
			return;			
		}
		
		if(isLinked)
		{
			inflater.inflate(R.menu.context_menu_detail_linked, menu);
			if (getLinkedUrl() == null)
			{
				menu.removeItem(R.id.context_menu_detail_linked_share);
				menu.removeItem(R.id.context_menu_detail_linked_copy_url);
			}
			
			return;		
		}
		
		inflater.inflate(R.menu.context_menu_detail_online, menu);
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		Log.e("rmh","detail destroy");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Window features must be requested before any content is added, so this runs before
		// super.onCreate and setContentView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

		super.onCreate(savedInstanceState);
        
		setContentView(R.layout.image_detail_activity);

		handler = new Handler();

		Toolbar t =  findViewById(R.id.app_bar3);

		setSupportActionBar(t);
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		// Saved state wins over the intent; the same three flags select which item key is read.
		if(null!=savedInstanceState) {
			isLocal = savedInstanceState.getBoolean("local");
			isLinked = savedInstanceState.getBoolean("linked");
			allowEdit = savedInstanceState.getBoolean("allow_edit");
			showUserPicture = savedInstanceState.getBoolean("show_user_picture");

			if (isLocal) {
				localPano = (PanoInfo) savedInstanceState.getSerializable("pano_item2");
				// Local items are loaded from disk after being restored.
				if(null!=localPano)
					localPano.load();

			} else if (isLinked) {
				linkedPano = (LinkedPanoramaItem) savedInstanceState.getSerializable("pano_item3");
			} else {
				onlinePano = (Panorama) savedInstanceState.getSerializable("pano_item");
			}
		}else{
			// is_local defaults to true, so an intent without mode flags is treated as a local
			// panorama.
			isLocal = getIntent().getBooleanExtra("is_local", true);
			isLinked = getIntent().getBooleanExtra("is_linked", false);
			allowEdit = getIntent().getBooleanExtra("allow_edit", false);
			showUserPicture = getIntent().getBooleanExtra("show_user_picture", false);
			
			if(isLocal)
			{
				localPano = (PanoInfo) getIntent().getSerializableExtra("panorama_item");
				if(null!=localPano)
					localPano.load();
			}
			else if(isLinked)
				linkedPano = (LinkedPanoramaItem) getIntent().getSerializableExtra("panorama_item");
			else
				onlinePano = (Panorama) getIntent().getSerializableExtra("panorama_item");
		}

		updateActionBar();

		// The viewer assets are prepared here, before onResume creates any viewer.
		assetsDir = getExternalCacheDir().getPath() + "/viewer_assets";
		cacheDir = getExternalCacheDir().getPath() + "/viewer_cache";
		AppSettings.prepareAssets(this, assetsDir);
        
        frameLayout = (FrameLayout) findViewById(R.id.frameLayoutDetail);

        imageView = (ImageView) findViewById(R.id.imageViewDetail);
        imageView.setOnClickListener(imageClickListener);

        buttonsLayout = (LinearLayout) findViewById(R.id.linearLayoutDetailFragmentButtons);
        publicButton = (ImageView) findViewById(R.id.imageViewDetailFragmentPublic);
        upvoteButton = (ImageView) findViewById(R.id.imageViewDetailFragmentUpvote);
        favoriteButton = (ImageView) findViewById(R.id.imageViewDetailFragmentFavorite);
        shareButton = (ImageView) findViewById(R.id.imageViewDetailFragmentShare);
        editButton = (ImageView) findViewById(R.id.imageViewDetailFragmentEdit);
        reportButton = (ImageView) findViewById(R.id.imageViewDetailFragmentReport);
        
        contentScroll = (ScrollView) findViewById(R.id.scrollViewDetailFragmentContent);
        ownerPhoto = (CircularImageView) findViewById(R.id.imageViewDetailFragmentOwnerPhoto);
        panoramaName = (TextView) findViewById(R.id.textViewDetailFragmentPanoramaName);
        ownerIcon = (ImageView) findViewById(R.id.imageViewOwnerUsername);
        ownerUsername = (TextView) findViewById(R.id.textViewOwnerUsername);
        creationTime = (TextView) findViewById(R.id.textViewCreationTime);
        viewsIcon = (ImageView) findViewById(R.id.imageViewViews);
        viewsText = (TextView) findViewById(R.id.textViewViews);
        locationIcon = (ImageView) findViewById(R.id.imageViewLocation);
        locationText = (TextView) findViewById(R.id.textViewLocation);
        
        locationIcon.setVisibility(View.GONE);
        locationText.setVisibility(View.GONE);
        // When the place name wraps, the text stops aligning to the icon and the upvotes row is
        // placed below the text; on one line the text centres on the icon and the upvotes row goes
        // below the icon.
        locationText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
			// setLayoutParams below asks for another layout, which calls this listener again, so it
			// acts only when the line count has changed.
			private int lastLineCount = -1;

			@Override
			public void onGlobalLayout()
			{
				if(locationText.getLineCount() == lastLineCount)
					return;
				lastLineCount = locationText.getLineCount();
				RelativeLayout.LayoutParams paramsLocationText = (RelativeLayout.LayoutParams) locationText.getLayoutParams();
				RelativeLayout.LayoutParams paramsUpvotesIcon = null;
				if(upvotesIcon != null)
					paramsUpvotesIcon = (RelativeLayout.LayoutParams) upvotesIcon.getLayoutParams();

				
				if(locationText.getLineCount() > 1)
				{
					// Adding a rule with anchor 0 removes that rule.
					paramsLocationText.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
					if(paramsUpvotesIcon != null)
						paramsUpvotesIcon.addRule(RelativeLayout.BELOW, locationText.getId());
						
				}
				else
				{
					paramsLocationText.addRule(RelativeLayout.ALIGN_BOTTOM, locationIcon.getId());
					paramsLocationText.addRule(RelativeLayout.ALIGN_TOP, locationIcon.getId());
					
					if(paramsUpvotesIcon != null)
						paramsUpvotesIcon.addRule(RelativeLayout.BELOW, locationIcon.getId());
				}
					
				locationText.setLayoutParams(paramsLocationText);
				locationText.setGravity(Gravity.CENTER_VERTICAL);
				
				if(upvotesIcon != null)
					upvotesIcon.setLayoutParams(paramsUpvotesIcon);							
			}
		});
        upvotesIcon = (ImageView) findViewById(R.id.imageViewUpvotes);
        upvotesText = (TextView) findViewById(R.id.textViewUpvotes);
        upvotesIcon.setVisibility(View.GONE);
        upvotesText.setVisibility(View.GONE);
        // Same reflow as the location row, moving the favorites row below the upvotes text or
        // icon.
        upvotesText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
			// setLayoutParams below asks for another layout, which calls this listener again, so it
			// acts only when the line count has changed.
			private int lastLineCount = -1;

			@Override
			public void onGlobalLayout()
			{
				if(upvotesText.getLineCount() == lastLineCount)
					return;
				lastLineCount = upvotesText.getLineCount();
				RelativeLayout.LayoutParams paramsUpvoteText = (RelativeLayout.LayoutParams) upvotesText.getLayoutParams();
				RelativeLayout.LayoutParams paramsFavoriteIcon = null;
				if(favoritesIcon != null)
					paramsFavoriteIcon = (RelativeLayout.LayoutParams) favoritesIcon.getLayoutParams();

				
				if(upvotesText.getLineCount() > 1)
				{
					paramsUpvoteText.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
					if(paramsFavoriteIcon != null)
						paramsFavoriteIcon.addRule(RelativeLayout.BELOW, upvotesText.getId());						
				}
				else
				{
					paramsUpvoteText.addRule(RelativeLayout.ALIGN_BOTTOM, upvotesIcon.getId());
					paramsUpvoteText.addRule(RelativeLayout.ALIGN_TOP, upvotesIcon.getId());
					
					if(paramsFavoriteIcon != null)
						paramsFavoriteIcon.addRule(RelativeLayout.BELOW, upvotesIcon.getId());
				}
					
				upvotesText.setLayoutParams(paramsUpvoteText);
				upvotesText.setGravity(Gravity.CENTER_VERTICAL);
				
				if(favoritesIcon != null)
					favoritesIcon.setLayoutParams(paramsFavoriteIcon);							
			}
		});
        
        favoritesIcon = (ImageView) findViewById(R.id.imageViewFavorites);
        favoritesText = (TextView) findViewById(R.id.textViewFavorites);
        favoritesIcon.setVisibility(View.GONE);
        favoritesText.setVisibility(View.GONE);
        // Same reflow again, moving the tags title below the favorites text or icon.
        favoritesText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
			// setLayoutParams below asks for another layout, which calls this listener again, so it
			// acts only when the line count has changed.
			private int lastLineCount = -1;

			@Override
			public void onGlobalLayout()
			{
				if(favoritesText.getLineCount() == lastLineCount)
					return;
				lastLineCount = favoritesText.getLineCount();
				RelativeLayout.LayoutParams paramsFavoriteText = (RelativeLayout.LayoutParams) favoritesText.getLayoutParams();

				RelativeLayout.LayoutParams paramsTagsTitle = null;
				if(tagsTitle != null)
					paramsTagsTitle = (RelativeLayout.LayoutParams) tagsTitle.getLayoutParams();
				
				if(favoritesText.getLineCount() > 1)
				{
					paramsFavoriteText.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
					if(paramsTagsTitle != null)
						paramsTagsTitle.addRule(RelativeLayout.BELOW, favoritesText.getId());						
				}
				else
				{
					paramsFavoriteText.addRule(RelativeLayout.ALIGN_BOTTOM, favoritesIcon.getId());
					paramsFavoriteText.addRule(RelativeLayout.ALIGN_TOP, favoritesIcon.getId());
					
					if(paramsTagsTitle != null)
						paramsTagsTitle.addRule(RelativeLayout.BELOW, favoritesIcon.getId());
				}
					
				favoritesText.setLayoutParams(paramsFavoriteText);
				favoritesText.setGravity(Gravity.CENTER_VERTICAL);
				
				if(tagsTitle != null)
					tagsTitle.setLayoutParams(paramsTagsTitle);							
			}
		});
        
        tagsTitle = (TextView) findViewById(R.id.textViewTagsTitle);
        tagsText = (TextView) findViewById(R.id.textViewTags);
        descriptionTitle = (TextView) findViewById(R.id.textViewDescriptionTitle);
        descriptionText = (TextView) findViewById(R.id.textViewDescription);
        
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        
        if(rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180)
    	{
        	int height = getResources().getDisplayMetrics().heightPixels;
    	}
        else
        {
        	int width = getResources().getDisplayMetrics().widthPixels;
        }

        density = getResources().getDisplayMetrics().density;

        // During an export the preview image is removed up front; otherwise it is shown slightly
        // transparent.
        if(exportPending)
		{
        	if(imageView.getParent() != null)
        		frameLayout.removeView(imageView);
		}
        else
        	imageView.setAlpha(0.9f);

        
        publicButton.setOnTouchListener(publicTouchListener);
        upvoteButton.setOnTouchListener(upvoteTouchListener);
        favoriteButton.setOnTouchListener(favoriteTouchListener);
        shareButton.setOnTouchListener(shareTouchListener);
        editButton.setOnTouchListener(editTouchListener);
        
        // Returning false lets the long click continue to other handlers after the menu is
        // unregistered.
        shareButton.setOnLongClickListener(new View.OnLongClickListener() 
        {
			@Override
			public boolean onLongClick(View v) 
			{
				unregisterForContextMenu(shareButton);
				return false;
			}
		});
		
 		// Local items can be edited; linked items show no action buttons besides share; online
 		// items show vote and favorite, and either edit with the lock button (allowEdit) or
 		// report.
 		if(isLocal)
		{
        	upvoteButton.setVisibility(View.GONE);
        	favoriteButton.setVisibility(View.GONE);
        	editButton.setVisibility(View.VISIBLE);
        	reportButton.setVisibility(View.GONE);
		}
		else if(isLinked)
		{
			upvoteButton.setVisibility(View.GONE);
        	favoriteButton.setVisibility(View.GONE);
        	editButton.setVisibility(View.GONE);
        	reportButton.setVisibility(View.GONE);
		}
		else
		{
			upvoteButton.setVisibility(View.VISIBLE);
			favoriteButton.setVisibility(View.VISIBLE);	
			if(onlinePano.getCurrentVote() == 1)
				upvoteButton.setImageResource(R.drawable.upok);
			if(onlinePano.isUserFavorite())		
				favoriteButton.setImageResource(R.drawable.favok);
			else
				favoriteButton.setImageResource(R.drawable.fav);
			
			if(allowEdit)
			{
				reportButton.setVisibility(View.GONE);
				editButton.setVisibility(View.VISIBLE);
				publicButton.setImageResource(onlinePano.isPublic() ? R.drawable.unlocked : R.drawable.locked);
				publicButton.setVisibility(View.VISIBLE);
			}
			else
			{
				reportButton.setVisibility(View.VISIBLE);
				editButton.setVisibility(View.GONE);
				publicButton.setVisibility(View.GONE);
			}
		}
        
        reportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ImageDetailActivity.this, ReportActivity.class);
				intent.putExtra("pano_id", onlinePano.getPublicId());

				startActivity(intent);
			}
		});

		if(isLocal)
		{
			panoramaName.setText(localPano.getName());
			ownerUsername.setVisibility(View.GONE);
			creationTime.setText(formatDate(localPano.getDate()));
		}
		else if(isLinked)
		{
			String name = linkedPano.getName();
			if(name != null && !name.isEmpty())
				panoramaName.setText(name);
			else
				panoramaName.setText(linkedPano.getId());

			ownerUsername.setVisibility(View.GONE);
			creationTime.setText(formatDate(linkedPano.getCaptureTime()));
		}
		else
		{
			panoramaName.setText(onlinePano.getName());
			
			String ownerName = onlinePano.getOwnerUsername();
			// Missing or hidden owners show neither photo nor name.
			if(ownerName == null || AppSettings.isHiddenUser(ownerName))
			{
				ownerPhoto.setVisibility(View.GONE);
				ownerUsername.setVisibility(View.GONE);
			}
			else
			{
				ownerUsername.setVisibility(View.VISIBLE);
				if(showUserPicture)
				{
					ownerPhoto.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams paramsOWnerIcon = (RelativeLayout.LayoutParams) ownerIcon.getLayoutParams();
					paramsOWnerIcon.addRule(RelativeLayout.BELOW, ownerPhoto.getId());
					ownerIcon.setLayoutParams(paramsOWnerIcon);
					
					RelativeLayout.LayoutParams paramsNameText = (RelativeLayout.LayoutParams) panoramaName.getLayoutParams();
					paramsNameText.topMargin = 0;
					panoramaName.setLayoutParams(paramsNameText);
					
					// 32 dp in pixels, rounded: at density 2.75 this is (int)(88 + 0.5) = 88.
					int userImageSize = (int) ((32 * density) + 0.5f);
					
					if(onlinePano.getOwnerPpeId() != null && !onlinePano.getOwnerPpeId().isEmpty())
					{
						// The profile image is requested at that size, capped at 1024, with a
						// placeholder until it loads.
						String path = String.format("http://static.panoshare.example/php/getimage.php?euid=%s&ppeid=%s&h=%d", 
								onlinePano.getOwnerPublicId(),
								onlinePano.getOwnerPpeId(), 
								Math.min(userImageSize, 1024));
						Picasso.with(this).load(path).placeholder(R.drawable.profile).into(ownerPhoto);
					}
					
					ownerPhoto.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							Intent intent = new Intent(ImageDetailActivity.this, ProfileBrowserActivity.class);
							intent.putExtra("username", onlinePano.getOwnerUsername());
							intent.putExtra("user_id", onlinePano.getOwnerPublicId());
							startActivity(intent);        				
						}
					});					
				}
				else
				{
					ownerPhoto.setVisibility(View.GONE);
				}
				
	        	// The owner name opens that user's profile, and the tag carries id, name and
	        	// favorite state for other code to read.
	        	SpannableString ss = new SpannableString(onlinePano.getOwnerUsername());        	
	        	ss.setSpan(new ClickableSpan() 
	        	{
					@Override
					public void onClick(View widget) 
					{
						Intent intent = new Intent(ImageDetailActivity.this, ProfileBrowserActivity.class);
						intent.putExtra("username", onlinePano.getOwnerUsername());
						intent.putExtra("user_id", onlinePano.getOwnerPublicId());
						startActivity(intent);        				
					}
				}, 0, onlinePano.getOwnerUsername().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        	
	        	ownerUsername.setText(ss);
	        	ownerUsername.setMovementMethod(LinkMovementMethod.getInstance());
	        	
	        	ownerUsername.setTag(new UserProfile(onlinePano.getOwnerPublicId(), onlinePano.getOwnerUsername(), onlinePano.isUserFavorite()));
			}		
			
			// Online creation time is in seconds; local and linked items use Date values.
			creationTime.setText(formatEpochDate(onlinePano.getCreationTime()));
		}
		
 		if(isLocal || isLinked)
 		{
 			viewsIcon.setVisibility(View.GONE);
 			viewsText.setVisibility(View.GONE);
 		}
 		else
 		{
 			viewsIcon.setVisibility(View.VISIBLE);
 			viewsText.setVisibility(View.VISIBLE);
 			
 			viewsText.setText(onlinePano.getViews() + "");
 		}
		
 		updateDetailsViews();
	}

	/**
	 * Seconds are multiplied by 1000 to get the milliseconds Calendar expects, then shown as
	 * abbreviated month, two-digit day and four-digit year.
	 */
	private String formatEpochDate(long time) 
	{
		Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
		calendar.setTimeInMillis(time * 1000);
		return DateFormat.format("MMM dd, yyyy", calendar).toString();
	}

	private String formatDate(Date date)
	{	
		return DateFormat.format("MMM dd, yyyy", date).toString();
	}

}
