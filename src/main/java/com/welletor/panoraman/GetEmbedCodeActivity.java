/*
 * Lets the user pick a size and aspect ratio for an embedded panorama, then fetches the embed code
 * for the panorama id in the launching intent and copies it to the clipboard. The size and aspect
 * buttons, the two number fields and their text watchers all write the shared sizePreset,
 * aspectMode, widthEdited and heightEdited fields, then call updateHints, which shows the derived
 * width and height as field hints. The Get Code button starts an EmbedCodeTask. Its onPreExecute
 * fixes the final dimensions on the UI thread, doInBackground requests the code over HTTPS with
 * stored cookies, and onPostExecute parses the JSON reply and shows the result. onCreate must save
 * each button's own background before marking any button selected, because the handlers restore
 * unselected buttons from those saved drawables.
 */
package com.welletor.panoraman;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.welletor.panorama.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import app.nearme.AppSettings;
import app.nearme.DeviceUtil;

public class GetEmbedCodeActivity extends AppCompatActivity {
    private String panoId;

    /**
     * Size choices. updateHints maps the four fixed ones to widths 425, 480, 640 and 960, while
     * _CUSTOM makes both fields editable and takes the width from what the user types.
     */
    enum SizePreset {
        _425, _480, _640, _960, _CUSTOM
    }

    /**
     * Aspect ratio as width over height: updateHints and onPreExecute use 1.8 for Wide and 1.3 for
     * Normal.
     */
    enum AspectMode {
        Wide, Normal
    }

    private Button button425, button480, button640, button960, buttonCustomSize, buttonWide, buttonNormal, getCodeButton;
    private EditText widthField;
    private EditText heightField;

    /**
     * Each button's background as inflated, saved in onCreate so a deselected button can get its
     * own look back after being painted with the flat selection colour.
     */
    private Drawable button425Background;
    private Drawable button480Background;
    private Drawable button640Background;
    private Drawable button960Background;
    private Drawable customSizeBackground;

    private Drawable wideBackground;
    private Drawable normalBackground;
    private TextView resultView;

    /**
     * The current selection, read and written by every click handler, both text watchers,
     * updateHints and the task's onPreExecute.
     */
    private SizePreset sizePreset;
    private AspectMode aspectMode;
    /**
     * True while the user has typed a non-empty value into that field. Every preset click resets
     * both to false, and a set heightEdited stops custom mode from rewriting the height hint.
     */
    private boolean widthEdited, heightEdited;

    /**
     * Only the view's window token is used, so any view in the activity's window works here.
     */
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Recomputes the size fields' hints from sizePreset and aspectMode; called after each change
     * to either and on each focused edit of a field.
     */
    private void updateHints() {
        double aspect;
        if(aspectMode == AspectMode.Wide) {
            // Height is width divided by this ratio, so 1.8 gives the flatter frame.
            aspect = 1.8;
        } else {
            aspect = 1.3;
        }

        if(sizePreset != SizePreset._CUSTOM) {
            int width = 0;
            switch(sizePreset) {
                case _425: width = 425; break;
                case _480: width = 480; break;
                case _640: width = 640; break;
                case _960: width = 960; break;
            }
            // Rounded to the nearest pixel, e.g. 640 / 1.8 = 355.6 gives 356, and 425 / 1.3 =
            // 326.9 gives 327.
            int height =  (int)Math.round(width / aspect);
            widthField.setHint("" + width);
            heightField.setHint("" + height);
            // With a preset the fields hold no text, so only the hints carry the size that
            // onPreExecute reads back. Emptying the text fires the watchers, but they only react
            // to a focused field, and the preset handlers clear both fields' focus before calling
            // here.
            widthField.setText("");
            heightField.setText("");
        } else {
            // In custom mode only the height hint is derived. It is left alone once a height is
            // typed, and the width hint is never touched here, so it keeps the last preset's
            // value.
            if(!heightEdited) {
                int width = 0;
                // A typed width wins; otherwise the width hint left by the last preset is used,
                // e.g. hint 480 in Wide gives a height hint of 267.
                if ( widthEdited ) {
                    if ( widthField.getText() == null || widthField.getText().toString().isEmpty() ) {
                        width = 0;
                    } else {
                        width = Integer.parseInt(widthField.getText().toString());
                    }
                } else {
                    if ( widthField.getHint() == null || widthField.getHint().toString().isEmpty()) {
                        width = 0;
                    } else {
                        width = Integer.parseInt(widthField.getHint().toString());
                    }
                }
                // Example: typed width 800 in Wide gives 800 / 1.8 = 444.4, shown as 444.
                int height =  (int)Math.round(width / aspect);
                heightField.setHint("" + height);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.embed_code);

        // The panorama id becomes a path segment of the request URL built in EmbedCodeTask.
        panoId = getIntent().getStringExtra("pano_id");

        androidx.appcompat.widget.Toolbar toolbar = (androidx.appcompat.widget.Toolbar) findViewById(R.id.app_bar5);
        setSupportActionBar(toolbar);
        // Shows the up arrow, which onOptionsItemSelected handles by finishing.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        button425 = (Button) findViewById(R.id.buttonEmbedCode425);
        button480 = (Button) findViewById(R.id.buttonEmbedCode480);
        button640 = (Button) findViewById(R.id.buttonEmbedCode640);
        button960 = (Button) findViewById(R.id.buttonEmbedCode960);
        buttonCustomSize = (Button) findViewById(R.id.buttonEmbedCodeCustomSize);

        widthField = (EditText) findViewById(R.id.editTextEmbedCodeWidth);
        heightField = (EditText) findViewById(R.id.editTextEmbedCodeHeight);

        buttonWide = (Button) findViewById(R.id.buttonEmbedCodeWide);
        buttonNormal = (Button) findViewById(R.id.buttonEmbedCodeNormal);

        getCodeButton = (Button) findViewById(R.id.buttonEmbedCodeGetCode);

        resultView = (TextView) findViewById(R.id.textViewEmbedCodeResult);

        // Preset handler steps: paint its own button blue and restore the others' saved
        // backgrounds, make both fields unfocusable by touch and drop their focus, hide the
        // keyboard, then set the preset, reset both edited flags and refresh the hints.
        button425.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                button425.setBackgroundColor(getResources().getColor(R.color.color_text_blue));
                if(DeviceUtil.supportsSetBackground()) {
                    button480.setBackground(button480Background);
                    button640.setBackground(button640Background);
                    button960.setBackground(button960Background);
                    buttonCustomSize.setBackground(customSizeBackground);
                } else {
                    //noinspection deprecation
                    button480.setBackgroundDrawable(button480Background);
                    button640.setBackgroundDrawable(button640Background);
                    button960.setBackgroundDrawable(button960Background);
                    buttonCustomSize.setBackgroundDrawable(customSizeBackground);
                }

                // With focus in touch mode turned off, a tap on a field does not focus it but
                // reaches the field's click listener, which switches to custom mode.
                widthField.setFocusableInTouchMode(false);
                heightField.setFocusableInTouchMode(false);
                button425.requestFocus();
                widthField.clearFocus();
                heightField.clearFocus();

                hideKeyboard(button425);

                // Resetting both flags means a later switch to custom mode starts from this
                // preset's hints rather than from old typed values.
                sizePreset = SizePreset._425;
                widthEdited = heightEdited = false;
                updateHints();
            }
        });

        // The 480, 640 and 960 handlers repeat the 425 handler's steps for their own button and
        // preset.
        button480.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(DeviceUtil.supportsSetBackground()) {
                    button425.setBackground(button425Background);
                } else {
                    //noinspection deprecation
                    button425.setBackgroundDrawable(button425Background);
                }

                button480.setBackgroundColor(getResources().getColor(R.color.color_text_blue));
                if(DeviceUtil.supportsSetBackground()) {
                    button640.setBackground(button640Background);
                } else {
                    //noinspection deprecation
                    button640.setBackgroundDrawable(button640Background);
                }
                if(DeviceUtil.supportsSetBackground()) {
                    button960.setBackground(button960Background);
                } else {
                    //noinspection deprecation
                    button960.setBackgroundDrawable(button960Background);
                }
                if(DeviceUtil.supportsSetBackground()) {
                    buttonCustomSize.setBackground(customSizeBackground);
                } else {
                    //noinspection deprecation
                    buttonCustomSize.setBackgroundDrawable(customSizeBackground);
                }

                widthField.setFocusableInTouchMode(false);
                heightField.setFocusableInTouchMode(false);
                button480.requestFocus();
                widthField.clearFocus();
                heightField.clearFocus();

                hideKeyboard(button480);

                sizePreset = SizePreset._480;
                widthEdited = heightEdited = false;
                updateHints();
            }
        });

        button640.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(DeviceUtil.supportsSetBackground()) {
                    button425.setBackground(button425Background);
                } else {
                    //noinspection deprecation
                    button425.setBackgroundDrawable(button425Background);
                }
                if(DeviceUtil.supportsSetBackground()) {
                    button480.setBackground(button480Background);
                } else {
                    //noinspection deprecation
                    button480.setBackgroundDrawable(button480Background);
                }
                button640.setBackgroundColor(getResources().getColor(R.color.color_text_blue));
                if(DeviceUtil.supportsSetBackground()) {
                    button960.setBackground(button960Background);
                } else {
                    //noinspection deprecation
                    button960.setBackgroundDrawable(button960Background);
                }
                if(DeviceUtil.supportsSetBackground()) {
                    buttonCustomSize.setBackground(customSizeBackground);
                } else {
                    //noinspection deprecation
                    buttonCustomSize.setBackgroundDrawable(customSizeBackground);
                }

                widthField.setFocusableInTouchMode(false);
                heightField.setFocusableInTouchMode(false);
                button640.requestFocus();
                widthField.clearFocus();
                heightField.clearFocus();

                hideKeyboard(button640);

                sizePreset = SizePreset._640;
                widthEdited = heightEdited = false;
                updateHints();
            }
        });

        button960.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(DeviceUtil.supportsSetBackground()) {
                    button425.setBackground(button425Background);
                } else {
                    //noinspection deprecation
                    button425.setBackgroundDrawable(button425Background);
                }
                if(DeviceUtil.supportsSetBackground()) {
                    button480.setBackground(button480Background);
                } else {
                    //noinspection deprecation
                    button480.setBackgroundDrawable(button480Background);
                }
                if(DeviceUtil.supportsSetBackground()) {
                    button640.setBackground(button640Background);
                } else {
                    //noinspection deprecation
                    button640.setBackgroundDrawable(button640Background);
                }
                button960.setBackgroundColor(getResources().getColor(R.color.color_text_blue));
                if(DeviceUtil.supportsSetBackground()) {
                    buttonCustomSize.setBackground(customSizeBackground);
                } else {
                    //noinspection deprecation
                    buttonCustomSize.setBackgroundDrawable(customSizeBackground);
                }

                widthField.setFocusableInTouchMode(false);
                heightField.setFocusableInTouchMode(false);
                button960.requestFocus();
                widthField.clearFocus();
                heightField.clearFocus();

                hideKeyboard(button960);

                sizePreset = SizePreset._960;
                widthEdited = heightEdited = false;
                updateHints();
            }
        });

        // Switches to custom size without recomputing hints or resetting the edited flags, so the
        // fields start empty with the previous preset's hints as placeholders.
        buttonCustomSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(DeviceUtil.supportsSetBackground()) {
                    button425.setBackground(button425Background);
                } else {
                    //noinspection deprecation
                    button425.setBackgroundDrawable(button425Background);
                }
                if(DeviceUtil.supportsSetBackground()) {
                    button480.setBackground(button480Background);
                } else {
                    //noinspection deprecation
                    button480.setBackgroundDrawable(button480Background);
                }
                if(DeviceUtil.supportsSetBackground()) {
                    button640.setBackground(button640Background);
                } else {
                    //noinspection deprecation
                    button640.setBackgroundDrawable(button640Background);
                }
                if(DeviceUtil.supportsSetBackground()) {
                    button960.setBackground(button960Background);
                } else {
                    //noinspection deprecation
                    button960.setBackgroundDrawable(button960Background);
                }
                buttonCustomSize.setBackgroundColor(getResources().getColor(R.color.color_text_blue));

                // Custom mode makes both fields focusable by touch again so they can take typed
                // input.
                widthField.setFocusableInTouchMode(true);
                heightField.setFocusableInTouchMode(true);

                sizePreset = SizePreset._CUSTOM;

                widthField.requestFocus();
                // The keyboard request is posted 200 ms later on the field's queue instead of
                // being made right away, after the focus request above.
                widthField.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(widthField, 0);
                    }
                }, 200);


            }
        });

        // A new ratio flows into the hints: a preset's two hints are rewritten and its empty text
        // cleared again, while in custom mode only the height hint changes, and only if no height
        // was typed.
        buttonWide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonWide.setBackgroundColor(getResources().getColor(R.color.color_text_blue));
                if(DeviceUtil.supportsSetBackground()) {
                    buttonNormal.setBackground(normalBackground);
                } else {
                    //noinspection deprecation
                    buttonNormal.setBackgroundDrawable(normalBackground);
                }

                aspectMode = AspectMode.Wide;

                updateHints();
            };
        });

        // Mirror of the Wide handler; with preset 425 the hints become 425 by 327 instead of 425
        // by 236.
        buttonNormal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(DeviceUtil.supportsSetBackground()) {
                    buttonWide.setBackground(wideBackground);
                } else {
                    //noinspection deprecation
                    buttonWide.setBackgroundDrawable(wideBackground);
                }
                buttonNormal.setBackgroundColor(getResources().getColor(R.color.color_text_blue));

                aspectMode = AspectMode.Normal;

                updateHints();
            };
        });

        // Tracks whether the width field holds typed text, so that custom mode derives the height
        // hint from it.
        widthField.addTextChangedListener(new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Changes made while the field is unfocused, such as updateHints clearing the
                // text, are ignored here.
                if( ! widthField.isFocused()) {
                    return;
                }
                // Deleting the whole value counts as not edited, so the height hint falls back to
                // being derived from the width hint.
                if( s == null || s.length() == 0) {
                    widthEdited = false;
                } else {
                    widthEdited = true;
                }
                updateHints();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}

            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // A tap on the width field while a preset is active switches to custom mode just like the
        // custom button, and focuses this field.
        widthField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(DeviceUtil.supportsSetBackground()) {
                    button425.setBackground(button425Background);
                } else {
                    //noinspection deprecation
                    button425.setBackgroundDrawable(button425Background);
                }
                if(DeviceUtil.supportsSetBackground()) {
                    button480.setBackground(button480Background);
                } else {
                    //noinspection deprecation
                    button480.setBackgroundDrawable(button480Background);
                }
                if(DeviceUtil.supportsSetBackground()) {
                    button640.setBackground(button640Background);
                } else {
                    //noinspection deprecation
                    button640.setBackgroundDrawable(button640Background);
                }
                if(DeviceUtil.supportsSetBackground()) {
                    button960.setBackground(button960Background);
                } else {
                    //noinspection deprecation
                    button960.setBackgroundDrawable(button960Background);
                }
                buttonCustomSize.setBackgroundColor(getResources().getColor(R.color.color_text_blue));

                widthField.setFocusableInTouchMode(true);
                heightField.setFocusableInTouchMode(true);

                sizePreset = SizePreset._CUSTOM;

                widthField.requestFocus();
                widthField.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(widthField, 0);
                    }
                }, 200);

            }
        });

        // Same as the width watcher, for heightEdited. Once a height is typed, custom-mode
        // updateHints stops touching the height hint; clearing it lets the hint follow the width
        // again.
        heightField.addTextChangedListener(new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if( ! heightField.isFocused()) {
                    return;
                }
                if( s == null || s.length() == 0) {
                    heightEdited = false;
                } else {
                    heightEdited = true;
                }
                updateHints();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}

            @Override
            public void afterTextChanged(Editable editable) {}
        });
        // Like the width field's click listener, but focuses and opens the keyboard on the height
        // field.
        heightField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(DeviceUtil.supportsSetBackground()) {
                    button425.setBackground(button425Background);
                } else {
                    //noinspection deprecation
                    button425.setBackgroundDrawable(button425Background);
                }
                if(DeviceUtil.supportsSetBackground()) {
                    button480.setBackground(button480Background);
                } else {
                    //noinspection deprecation
                    button480.setBackgroundDrawable(button480Background);
                }
                if(DeviceUtil.supportsSetBackground()) {
                    button640.setBackground(button640Background);
                } else {
                    //noinspection deprecation
                    button640.setBackgroundDrawable(button640Background);
                }
                if(DeviceUtil.supportsSetBackground()) {
                    button960.setBackground(button960Background);
                } else {
                    //noinspection deprecation
                    button960.setBackgroundDrawable(button960Background);
                }
                buttonCustomSize.setBackgroundColor(getResources().getColor(R.color.color_text_blue));

                widthField.setFocusableInTouchMode(true);
                heightField.setFocusableInTouchMode(true);

                sizePreset = SizePreset._CUSTOM;

                heightField.requestFocus();
                heightField.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(heightField, 0);
                    }
                }, 200);

            }
        });

        // Each click starts a fresh task, so its width and height start at 0.
        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EmbedCodeTask task = new EmbedCodeTask();
                // Runs on the shared thread pool; the non-cancelable progress dialog shown in
                // onPreExecute stays over the screen until the result arrives.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                hideKeyboard(getCodeButton);
            }
        });


        // Must come before the selection colour is applied below, so the saved drawables are the
        // buttons' own backgrounds.
        button425Background = button425.getBackground();
        button480Background = button480.getBackground();
        button640Background = button640.getBackground();
        button960Background = button960.getBackground();
        customSizeBackground = buttonCustomSize.getBackground();

        wideBackground = buttonWide.getBackground();
        normalBackground = buttonNormal.getBackground();

        // Initial selection is 425 and Wide, matching sizePreset and aspectMode set below.
        button425.setBackgroundColor(getResources().getColor(R.color.color_text_blue));
        buttonWide.setBackgroundColor(getResources().getColor(R.color.color_text_blue));

        button425.requestFocus();

        sizePreset = SizePreset._425;
        aspectMode = AspectMode.Wide;

        // Shows hints of 425 and 236 (425 / 1.8 rounded).
        updateHints();
    }

    /**
     * The toolbar's up arrow closes the screen; other items get the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default: return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (getPackageName().equals("com.welletor.panoramaa")) {
        } else if (getPackageName().equals("com.welletor.bemobi")) {
        } else if (getPackageName().equals("com.welletor.panoraman")) {

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Fetches the embed code for the current selection. onPreExecute on the UI thread fixes width
     * and height and shows a spinner, doInBackground performs the request, and onPostExecute on
     * the UI thread dismisses the spinner and presents the code.
     */
    private class EmbedCodeTask extends AsyncTask<Void, Void, String> {
        ProgressDialog progressDialog;

        /**
         * Set by onPreExecute before doInBackground runs, so the background thread sends the
         * values chosen on the UI thread.
         */
        int width;
        int height;
        int layoutCode;

        /**
         * Returns the whole response body, or null if anything fails; failures are only logged.
         */
        @Override
        protected String doInBackground(Void... parameters) {
            // Dimensions and layoutCode are appended as decimal path segments, e.g.
            // .../embed_code/<id>/640/356/<layoutCode>/.
            String strUrl = "https://www.panoramas.example/api/details/embed_code/" + panoId + "/" + width + "/" + height + "/" + layoutCode + "/";
            URL url;
            HttpsURLConnection urlConnection = null;
            CookieManager manager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
            try {
                // Cookies saved under "dmdcookies" in the app's preferences are sent with this
                // request.
                HashSet<String> cookies = (HashSet<String>) GetEmbedCodeActivity.this.getSharedPreferences(AppSettings.PREFS_NAME, 0).getStringSet("dmdcookies", null);
                // Entries are joined with ";" into one Cookie header; with no stored set the
                // header is empty.
                String cookieHeader = TextUtils.join(";", cookies == null ? new HashSet<String>() : cookies);
                url = new URL(strUrl);

                try {
                    // A failure here is only logged. urlConnection then stays null and the
                    // getInputStream call below throws, which the outer catch-all logs before the
                    // method returns null.
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("Cookie", cookieHeader);
                } catch (Exception exception) {
                    Log.e("AMS", "Error !!!: " + exception.getMessage());
                }

                // getInputStream sends the request and throws an IOException for an error status,
                // which the outer catch logs.
                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = null;
                try  {
                    // The body is decoded as ISO-8859-1 through an 8-character buffer.
                    reader = new BufferedReader(new InputStreamReader(in, "iso-8859-1"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null)  {
                        // readLine drops line endings, so each line is rejoined with "\n", leaving
                        // a trailing newline that the JSON parser tolerates.
                        sb.append(line + "\n");
                    }
                    in.close();
                    // The finally block below still runs after this return.
                    return sb.toString();
                } catch (Exception e) {
                    // A read error is logged and the method falls through to return null.
                    Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
                } finally {
                    // Closing the reader also closes the stream it wraps; the stream is closed
                    // directly only when no reader was created.
                    try {
                        if (reader != null) {
                            reader.close();
                        } else {
                            in.close();
                        }
                    } catch (IOException closeException) {
                        Log.e("IOException", closeException.getMessage() == null ? "null" : closeException.getMessage());
                    }
                    // Released whether the read succeeded or failed.
                    urlConnection.disconnect();
                }
            } catch (UnsupportedEncodingException ex) {
                // UnsupportedEncodingException is a subclass of IOException, so its catch has to
                // precede the IOException one or Java rejects it as unreachable.
                Log.e("UnsupportedEncoding", ex.getMessage() == null ? "null" : ex.getMessage());
                ex.printStackTrace();
            } catch (IllegalStateException ex) {
                Log.e("IllegalStateException", ex.getMessage() == null ? "null" : ex.getMessage());
                ex.printStackTrace();
            } catch (IOException ex) {
                Log.e("IOException", ex.getMessage() == null ? "null" : ex.getMessage());
                ex.printStackTrace();
            } catch (Exception ex) {
                Log.e("Exception", ex.getMessage() == null ? "null" : ex.getMessage());
                ex.printStackTrace();
            }

            // Reached only on failure; onPostExecute treats null as nothing to show.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed first, so the dialog closes even when the request failed and result is
            // null.
            progressDialog.dismiss();
            if ( result == null ) {
                return;
            }
            try {
                // Only a JSON object with a non-empty "embed_code" string changes the screen. A
                // missing key or empty value leaves everything as it was, and unparsable text is
                // only logged by the catch below.
                JSONObject object = new JSONObject(result);
                if(object.has("embed_code")) {
                    String embedCode = object.getString("embed_code");
                    if(embedCode != null && ! embedCode.isEmpty()) {
                        // The code is copied as plain text under the clip label "label", shown in
                        // resultView and confirmed with a short toast.
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("label", embedCode);
                        clipboard.setPrimaryClip(clip);
                        resultView.setText(embedCode);
                        Toast.makeText(GetEmbedCodeActivity.this, R.string.the_embed_code_is_copied_to_your_clipboard, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the UI thread before doInBackground, so the fields are read here into width and
         * height rather than from the background thread. A preset takes the hints; in custom mode a
         * field left empty keeps its dimension at 0.
         */
        @Override protected void onPreExecute() {
            // The dialog can't be dismissed by back or by an outside tap, so it stays until
            // onPostExecute dismisses it.
            progressDialog = new ProgressDialog(GetEmbedCodeActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            // Same ratios as updateHints, used here to fill in a dimension left empty.
            double aspect;
            if(aspectMode == AspectMode.Wide) {
                aspect = 1.8;
            } else {
                aspect = 1.3;
            }

            // A preset's size is held in the fields' hints (their text is cleared).
            String widthText = sizePreset != SizePreset._CUSTOM ? "" + widthField.getHint() : widthField.getText().toString();
            String heightText = sizePreset != SizePreset._CUSTOM ? "" + heightField.getHint() : heightField.getText().toString();

            if( ! widthText.isEmpty() ) {
                width = Integer.parseInt(widthText);
            }
            if( ! heightText.isEmpty() ) {
                height = Integer.parseInt(heightText);
            }

            // Fill in whichever dimension is missing from the chosen aspect ratio.
            if( width == 0 && height == 0) {
                // Both empty in custom mode: falls back to 425 wide and 236 high in Wide or 327 in
                // Normal, without consulting the hints shown in custom mode.
                width = 425;
                height = (int)Math.round(width / aspect);
            } else if( width == 0 ) {
                // Only a height given, e.g. 300 in Normal: width = round(300 × 1.3) = 390.
                width = (int)Math.round(height * aspect);
            } else if( height == 0 ) {
                // Only a width given, e.g. 800 in Wide: height = round(444.4) = 444, matching the
                // hint updateHints showed.
                height = (int)Math.round(width / aspect);
            }

        }
    }


}
