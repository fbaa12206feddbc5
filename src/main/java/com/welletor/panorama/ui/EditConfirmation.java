/*
 * Title-less screen with save and discard buttons, each given a listener that holds this activity.
 * EditInfoActivity opens it under request code 3; it saves on RESULT_OK and leaves with
 * RESULT_CANCELED on RESULT_FIRST_USER.
 */
package com.welletor.panorama.ui;

import android.os.Bundle;
import android.view.Window;
import android.widget.Button;

import com.welletor.panorama.R;

public class EditConfirmation extends android.support.v4.app.t {
	
	private Button saveButton, discardButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_confirmation);
		
		saveButton = (Button) findViewById(R.id.buttonEditConfirmationSave);
		discardButton = (Button) findViewById(R.id.buttonEditConfirmationDiscard);
		
		saveButton.setOnClickListener(new SaveClickListener(this));
		discardButton.setOnClickListener(new DiscardClickListener(this));
	}
	
}
