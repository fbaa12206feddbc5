/*
 * Shows a save or discard prompt and closes with a result code that tells the calling activity
 * which button was pressed.
 */
package com.welletor.panoraman;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.welletor.panorama.R;

public class EditConfirmation extends AppCompatActivity {
    private Button saveButton;
    private Button discardButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_confirmation);

        saveButton = (Button) findViewById(R.id.buttonEditConfirmationSave);
        discardButton = (Button) findViewById(R.id.buttonEditConfirmationDiscard);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 equals Activity.RESULT_OK, so a caller checking for RESULT_OK sees a save.
                EditConfirmation.this.setResult(-1);
                EditConfirmation.this.finish();
            }
        });
        discardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 1 equals RESULT_FIRST_USER, which differs from both RESULT_OK and the
                // RESULT_CANCELED that a back press returns.
                EditConfirmation.this.setResult(1);
                EditConfirmation.this.finish();
            }
        });
    } // end method onCreate
}
