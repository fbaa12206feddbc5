/*
 * Hosts a ProfileFragment under a toolbar. The "username" and "user_id" extras are passed on as
 * the fragment's "current_username" and "current_user_id" arguments, and the toolbar's up arrow
 * closes the screen.
 */
package com.welletor.panoraman;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welletor.panorama.R;

import app.nearme.ProfileFragment;

/**
 * Shows another user's profile: hosts a ProfileFragment for the "username" and "user_id" extras.
 */
public class ProfileBrowserActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_browser_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar10);
        setSupportActionBar(toolbar);
        // setSupportActionBar on the line before makes this action bar non-null.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After a restore the fragment manager brings the saved fragment back by itself.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            // Without extras the fragment still gets a Bundle, just an empty one.
            if (getIntent() != null && getIntent().getExtras() != null) {
                arguments.putString("current_username", getIntent().getStringExtra("username"));
                arguments.putString("current_user_id", getIntent().getStringExtra("user_id"));
            }

            ProfileFragment profileFragment = new ProfileFragment();
            profileFragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frameLayoutProfileBrowserContent, profileFragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Finishing returns to whichever screen started this one, rather than going to a fixed
            // parent.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
