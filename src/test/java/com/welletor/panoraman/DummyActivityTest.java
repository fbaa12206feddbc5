/*
 * Checks the sign-in screen's text for a single device account: its e-mail, a username made from
 * it, and the server's verdict. signIn registers a "com.google" account before the activity is
 * built and returns the text view once its text has grown past two lines.
 */
package com.welletor.panoraman;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.widget.TextView;

import com.welletor.panorama.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Google sign-in screen: the device's account, and a username from its e-mail checked with the server. */
@RunWith(RobolectricTestRunner.class)
public class DummyActivityTest {

	private TextView signIn(String email) {
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(email, "com.google"));
		DummyActivity activity = Robolectric.buildActivity(DummyActivity.class).setup().get();
		TextView name = activity.findViewById(R.id.textView2);
		// Name and e-mail make two lines; a third means the server's answer has been appended.
		assertTrue(Ui.idleUntil(() -> name.getText().toString().split("\n").length > 2));
		assertEquals("Signed in", ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
		return name;
	}

	@Test
	public void showsTheAccountAndAFreeUsername() {
		// Short local parts are padded with "1" and dots become underscores.
		assertEquals("j_o1\nj.o@mail.example\nValid", signIn("j.o@mail.example").getText().toString());
	}

	@Test
	public void aTakenUsernameGetsSuggestions() {
		// A taken name is marked "Invalid" and followed by three numbered suggestions, one per
		// line.
		assertEquals("carol\ncarol@mail.example\nInvalid, Suggestions:\ncarol1\ncarol2\ncarol3", signIn("carol@mail.example").getText().toString());
	}
}
