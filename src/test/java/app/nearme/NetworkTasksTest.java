package app.nearme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own network code against the stubs/server web service. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTasksTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Context context;
	private Boolean checked;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		AppSettings.loggedIn = false;
		AppSettings.username = null;
	}

	private void fetchAccount() throws Exception {
		checked = null;
		AccountFetchTask task = new AccountFetchTask(context, valid -> checked = valid);
		task.execute();
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void accountFetchRestoresStoredSession() throws Exception {
		ServerCalls.signIn(context, "alice", "alice123");
		fetchAccount();
		assertEquals(Boolean.TRUE, checked);
		assertTrue(AppSettings.loggedIn);
		assertEquals("alice", AppSettings.username);
		assertEquals("usr101", AppSettings.publicId);
	}

	@Test
	public void accountFetchLeavesUnknownSessionSignedOut() throws Exception {
		context.getSharedPreferences(AppSettings.PREFS_NAME, 0).edit()
				.putStringSet("dmdcookies", new HashSet<>(Arrays.asList("dmdsess=forged"))).commit();
		fetchAccount();
		assertEquals(Boolean.FALSE, checked);
		assertFalse(AppSettings.loggedIn);
	}

	@Test
	public void uploaderPostsAPanoramaThatTheServerLists() throws Exception {
		ServerCalls.signIn(context, "bob", "bob123");
		File data = folder.newFile("data.txt");
		java.nio.file.Files.write(data.toPath(), "images\t1\n".getBytes("UTF-8"));
		File part = folder.newFile("0000+0.jpeg");
		ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "jpg", part);

		MultipartUploader uploader = new MultipartUploader(context, "https://uploads.example/php/upload.php?android=1", "UTF-8");
		uploader.addFilePart("data", data);
		uploader.addFilePart("uploaded_file[]", part);
		uploader.addFormField("pano", "Quarry lake");
		uploader.addFormField("tags", "lake,stone");
		uploader.addFormField("pub", "1");
		uploader.addFormField("lat", "45.5");
		uploader.addFormField("lon", "9.25");
		JSONObject reply = new JSONObject(uploader.execute());
		assertEquals("ok", reply.getString("status"));

		String listed = ServerCalls.get("https://www.panoramas.example/api/browse/user/bob/0/10/");
		assertTrue(listed.contains(reply.getString("epid")));
		assertTrue(listed.contains("Quarry lake"));
	}

	@Test
	public void feedCheckReadsTheUpdateCounts() throws Exception {
		ServerCalls.signIn(context, "bob", "bob123");
		AppSettings.publicFeedUpdates = -1;
		AppSettings.privateFeedUpdates = -1;
		FeedCheckTask task = new FeedCheckTask(context);
		task.execute(0);
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AppSettings.publicFeedUpdates > 0);
		assertTrue(AppSettings.privateFeedUpdates > 0);
		assertEquals(AppSettings.privateFeedUpdates, AppSettings.newFeedItemCount);
		assertEquals(0, context.getSharedPreferences("DMDPref", 0).getInt("LastCheckedPublicFeedID", -1));
	}
}
