/*
 * Checks how the models parse their sources: Panorama and UserProfile read server JSON, PanoInfo
 * reads and rewrites a folder's data.txt, and LinkedPanoramaItem reads a JPEG's EXIF. Each source
 * is built inline, and the assertions cover both present values and the defaults for missing or
 * mistyped fields. JPEGs are written with ImageIO so ExifInterface has a real file to annotate.
 */
package app.nearme;

import static org.junit.Assert.*;

import android.media.ExifInterface;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Panorama, UserProfile and LinkedPanoramaItem read what the server and the camera roll give. */
@RunWith(RobolectricTestRunner.class)
public class ModelParsingTest {

	/**
	 * Gives each test a fresh directory that is deleted afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void panoramaReadsServerJson() throws Exception {
		Panorama pano = new Panorama(new JSONObject("{\"publicid\":\"p7\",\"name\":\"Harbour\","
				+ "\"tags\":[\"sea\",\"old town\"],\"public\":1,\"views\":12,\"creation_time\":1700000000,"
				+ "\"latitude\":48.5,\"longitude\":-3.25,\"sum_votes\":4,\"current_vote\":1,"
				+ "\"is_user_favorite\":true,\"owner_username\":\"alice\",\"owner_publicid\":\"u1\",\"owner_ppeid\":\"9\"}"));
		assertEquals("p7", pano.getPublicId());
		assertEquals(Arrays.asList("sea", "old town"), pano.getTags());
		// Tags are joined with a bare comma, with no space after it.
		assertEquals("sea,old town", pano.getTagsString());
		// Tags from a JSON array are not split, so a tag holding a comma stays one tag.
		assertEquals(Arrays.asList("fish, chips"), new Panorama(new JSONObject("{\"tags\":[\"fish, chips\"]}")).getTags());
		assertTrue(pano.isPublic());
		assertEquals(1700000000L, pano.getCreationTime());
		assertEquals(-3.25, pano.getLongitude(), 0);
		assertEquals(4, pano.getSumVotes());
		assertTrue(pano.isUserFavorite());
		assertEquals("alice", pano.getOwnerUsername());
		// The scaled URL ends with the public id, the equi flag and the requested size.
		assertTrue(pano.getScaledImageUrl(1024, 512).endsWith("epid=p7&equi=1&w=1024&h=512"));
	}

	@Test
	public void panoramaKeepsDefaultsForMissingOrBadFields() throws Exception {
		// The text "many" where a number is expected leaves views at 0, and an empty tag array
		// gives null tags.
		Panorama pano = new Panorama(new JSONObject("{\"publicid\":\"p8\",\"public\":0,\"views\":\"many\",\"tags\":[]}"));
		assertEquals("p8", pano.getPublicId());
		assertFalse(pano.isPublic());
		assertEquals(0, pano.getViews());
		assertNull(pano.getTags());
		assertNull(pano.getName());

		Panorama blankTags = new Panorama(new JSONObject("{\"publicid\":\"p9\",\"tags\":\"\",\"public\":1}"));
		// Tags given as an empty string also give null rather than an empty list.
		assertNull(blankTags.getTags());
		assertTrue(blankTags.isPublic());
	}

	@Test
	public void userProfileReadsServerJsonAndMissingFields() throws Exception {
		UserProfile user = new UserProfile(new JSONObject("{\"publicid\":\"u2\",\"username\":\"bob\",\"ppeid\":\"3\","
				+ "\"bio\":\"hi\",\"num_fans\":2,\"num_fav_panos\":5,\"num_fav_users\":1,\"num_pub_panos\":7,"
				+ "\"sum_votes\":9,\"current_vote\":1,\"is_user_favorite\":true}"));
		assertEquals("bob", user.getUsername());
		assertEquals(7, user.getPubPanoCount());
		assertEquals(9, user.getSumVotes());
		assertTrue(user.isFavorite());

		// The text "x" for a count leaves it at 0, and the missing fields keep their defaults.
		UserProfile partial = new UserProfile(new JSONObject("{\"publicid\":\"u3\",\"num_fans\":\"x\"}"));
		assertNull(partial.getUsername());
		assertEquals(0, partial.getFanCount());
		assertFalse(partial.isFavorite());
		// A profile with the same public id but other values compares as equal.
		assertEquals(0, partial.compareTo(new UserProfile("u3", "other", false)));
	}

	@Test
	public void panoInfoReadsAndSavesItsFolder() throws Exception {
		File dir = folder.newFolder("Harbour_1");
		// data.txt is one tab-separated key and value per line. The longitude is not a number and
		// must fall back to 0.0.
		java.nio.file.Files.write(new File(dir, "data.txt").toPath(), ("images\t3\nname\tHarbour\ntags\tsea,boats\n"
				+ "latitude\t48.5\ncreation_time\t1600000000000\nlongitude\tnot a number\n").getBytes("UTF-8"));
		PanoInfo info = new PanoInfo(dir.getName(), dir.getPath());
		info.load();
		assertEquals("Harbour", info.getName());
		assertEquals(Arrays.asList("sea", "boats"), info.getTags());
		assertEquals(48.5, info.getLatitude(), 0);
		assertEquals(0.0, info.getLongitude(), 0);
		assertEquals(1600000000000L, info.getCreationTime());

		info.setDescription("Evening light");
		// The text splits on commas with surrounding spaces trimmed, giving three tags.
		info.setTags("sea, boats, sunset");
		info.save();
		PanoInfo again = new PanoInfo(dir.getName(), dir.getPath());
		again.load();
		assertEquals("Evening light", again.getDescription());
		assertEquals(3, again.getTags().size());
		// Saving keeps the images line first, ahead of the fields that were changed.
		assertTrue(new String(java.nio.file.Files.readAllBytes(new File(dir, "data.txt").toPath()), "UTF-8").startsWith("images\t3\n"));

		PanoInfo unnamed = new PanoInfo("Empty_2", folder.newFolder("Empty_2").getPath());
		unnamed.load();
		// A folder without data.txt takes its folder name as its name.
		assertEquals("Empty_2", unnamed.getName());
		java.util.List<PanoInfo> list = new java.util.ArrayList<>(Arrays.asList(again, unnamed));
		java.util.Collections.sort(list);
		// Sorting places the folder without data ahead of the saved one.
		assertSame(unnamed, list.get(0));
	}

	@Test
	public void linkedItemReadsItsExifMetadata() throws Exception {
		File jpeg = folder.newFile("wide.jpg");
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		ExifInterface exif = new ExifInterface(jpeg.getPath());
		// UserComment carries a JSON object whose dmd_details and dmd_datatxt parts are read ahead
		// of the plain EXIF tags.
		exif.setAttribute("UserComment", "{\"dmd_details\":{\"name\":\"Ridge\",\"tags\":\"alps, snow\","
				+ "\"latitude\":46.1,\"longitude\":7.2,\"direction\":90,\"creationTime\":1600000000000},"
				+ "\"dmd_datatxt\":{\"fovx\":360,\"type\":\"equi\"}}");
		exif.saveAttributes();

		LinkedPanoramaItem item = new LinkedPanoramaItem("1", jpeg.getPath());
		item.readMetadata();
		assertEquals("Ridge", item.getName());
		// The comment's tag text "alps, snow" is split on commas and trimmed.
		assertEquals(Arrays.asList("alps", "snow"), item.getTagList());
		assertEquals(46.1, item.getLatitude(), 1e-9);
		// The creationTime in milliseconds becomes the capture date.
		assertEquals(1600000000000L, item.getCaptureTime().getTime());
		assertEquals("equi", item.getType());
	}

	@Test
	public void linkedItemFallsBackToPlainExifWithoutComment() throws Exception {
		File jpeg = folder.newFile("plain.jpg");
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		ExifInterface exif = new ExifInterface(jpeg.getPath());
		exif.setAttribute("DateTime", "2020:05:04 03:02:01");
		exif.setAttribute("GPSLatitude", AppSettings.toGpsString(33.5));
		// The S and W references turn the stored positive values into negative coordinates.
		exif.setAttribute("GPSLatitudeRef", "S");
		exif.setAttribute("GPSLongitude", AppSettings.toGpsString(70.25));
		exif.setAttribute("GPSLongitudeRef", "W");
		exif.saveAttributes();

		LinkedPanoramaItem item = new LinkedPanoramaItem("2", jpeg.getPath());
		item.readMetadata();
		// Date.getYear counts from 1900, so 120 stands for 2020.
		assertEquals(2020 - 1900, item.getCaptureTime().getYear());
		// Without a UserComment, there is no type to read, so it stays empty.
		assertEquals("", item.getType());
		// The tolerance allows for rounding in the EXIF GPS string.
		assertEquals(-33.5, item.getLatitude(), 1e-4);
		assertEquals(-70.25, item.getLongitude(), 1e-4);
	}
}
