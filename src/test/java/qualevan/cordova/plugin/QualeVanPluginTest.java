/*
 * Drives the plugin end to end under Robolectric with native graphics. A host activity runs
 * picsGet as the page would, and each test builds the camera and review screens itself from the
 * intents they were started with. Answers travel back to the plugin through Device.returnResult.
 * The plugin's replies to the page are read from host.lastResult() or host.results.
 */
package qualevan.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.dranorix.unit.bjut.Device;
import com.dranorix.unit.bjut.Host;
import com.dranorix.unit.bjut.stubs.MediaStoreStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QualeVanPluginTest {

	/**
	 * Option keys mapped to their tab labels; tabs follow this order, so tab 0 is front, tab 1
	 * back and tab 2 side.
	 */
	private static final String OPTIONS = "{\"front\":\"正面\",\"back\":\"背面\",\"side\":\"侧面\"}";
	private Host host;
	/**
	 * Kept so the camera screen's result can be handed back to the host under the same request.
	 */
	private Intent cameraRequest;

	@Before
	public void startHost() {
		// Registered before the host is built so that the plugin's album inserts and deletes land
		// in this provider's in-memory table.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		host = Robolectric.buildActivity(Host.class).setup().get();
	}

	/** picsGet from the page, the permissions allowed: the camera screen opens. */
	private MyCameraActivity picsGet() throws Exception {
		host.exec("QualeVanPlugin", "picsGet", "[{\"quality\":70,\"saveToPhotoAlbum\":true,\"optionsList\":" + OPTIONS + "}]");
		host.answerPermissions(true);
		// Robolectric does not launch started activities, so the camera screen is built from the
		// recorded intent.
		cameraRequest = shadowOf(host).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(MyCameraActivity.class, cameraRequest).setup().get();
	}

	/** The option tabs of the ViewPager's page at position. */
	private static TabLayout tabs(ViewPager vp, int position) throws Exception {
		// ViewPager keeps offscreen pages as children in no fixed order, and only this non-public
		// field tells which adapter position a child holds.
		Field pagePosition = ViewPager.LayoutParams.class.getDeclaredField("position");
		pagePosition.setAccessible(true);
		for (int i = 0; i < vp.getChildCount(); i++) {
			if (pagePosition.getInt(vp.getChildAt(i).getLayoutParams()) == position) {
				return Device.view(vp.getChildAt(i), "tab_rg");
			}
		}
		// Reached when the page is not among the current children, for example when it is beyond
		// the offscreen limit.
		throw new AssertionError("no page " + position);
	}

	private static String selected(TabLayout tabs) {
		return tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString();
	}

	private int albumSize() {
		// The null selection counts every row, and try-with-resources closes the cursor.
		try (Cursor album = host.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			return album.getCount();
		}
	}

	@Test
	public void picsGetTakesPhotosWithTheirOptionsAndAnswersFinishAll() throws Exception {
		MyCameraActivity camera = picsGet();
		// picsGet stores the options string unchanged under "optionsList".
		assertEquals(OPTIONS, SPUtils.get(host, "optionsList", null));
		TabLayout options = Device.view(camera, "tab_options");
		// The first photo is taken on tab 1 (back) with a picture holding the code "A-1", and the
		// second on tab 2 (side) with a picture that gives no code.
		options.getTabAt(1).select();
		Device.click(camera, "btn_take");
		Device.camera(camera, Device.picture("A-1"));
		options.getTabAt(2).select();
		Device.click(camera, "btn_take");
		Device.camera(camera, Device.picture(null));

		// review: the newest photo is shown, and its key is changed to the first option
		Device.click(camera, "btn_review");
		Intent review = shadowOf(camera).getNextStartedActivityForResult().intent;
		ShowPicActivity show = Robolectric.buildActivity(ShowPicActivity.class, review).setup().get();
		ViewPager vp = Device.view(show, "vp");
		// Index 1 is the second and newest of the two photos.
		assertEquals(1, vp.getCurrentItem());
		tabs(vp, 1).getTabAt(0).select();
		show.onBackPressed();
		// Returning the review result to the camera is what applies the key change.
		Device.returnResult(show, camera, review);

		Device.click(camera, "btn_done");
		Device.returnResult(camera, host, cameraRequest);
		JSONObject answer = new JSONObject(host.lastResult().getMessage());
		assertEquals("finishAll", answer.getString("type"));
		JSONArray result = answer.getJSONArray("result");
		assertEquals(2, result.length());
		// Photos are listed in the order they were taken as key, label and code. The second photo
		// is front rather than side because of the review.
		String[][] expected = { { "back", "背面", "A-1" }, { "front", "正面", "" } };
		for (int i = 0; i < 2; i++) {
			JSONObject photo = result.getJSONObject(i);
			assertEquals(expected[i][0], photo.getString("key"));
			assertEquals(expected[i][1], photo.getString("val"));
			assertEquals(expected[i][2], photo.getString("codeResult"));
			File file = new File(photo.getString("url"));
			assertEquals(file.getName(), photo.getString("remote"));
			BitmapFactory.Options saved = new BitmapFactory.Options();
			BitmapFactory.decodeFile(file.getPath(), saved);
			assertEquals("image/jpeg", saved.outMimeType);
		}
		// Both photos were added to the album because saveToPhotoAlbum was true.
		assertEquals(2, albumSize());
	}

	@Test
	public void backAnswersAnEmptyFinishAllAndAnotherAppsEventDoesNotReachThePage() throws Exception {
		MyCameraActivity camera = picsGet();
		camera.sendBroadcast(new Intent("fastcapture.event").putExtra("jsondata", "{\"type\":\"forged\"}"));
		// Running the main looper delivers any queued broadcast before the check, so an empty
		// result list shows it was not forwarded.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(host.results.isEmpty());

		camera.onBackPressed();
		Device.returnResult(camera, host, cameraRequest);
		assertEquals("{\"type\":\"finishAll\",\"result\":[]}", host.lastResult().getMessage());
	}

	@Test
	public void picsGetDenialAnswersTheError() throws Exception {
		host.exec("QualeVanPlugin", "picsGet", "[{\"quality\":70,\"saveToPhotoAlbum\":false,\"optionsList\":" + OPTIONS + "}]");
		host.answerPermissions(false);
		// The message is JSON-encoded, so the text includes its quotes.
		assertEquals("\"缺少所需权限!\"", host.lastResult().getMessage());
	}

	@Test
	public void deleteRemovesThePhotoAndTheNextOneTakesItsPageWithItsOwnKey() throws Exception {
		// This call registers the page callback that the later delete event reaches.
		host.exec("QualeVanPlugin", "picsGet", "[{\"quality\":70,\"saveToPhotoAlbum\":true,\"optionsList\":" + OPTIONS + "}]");
		List<String> files = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			// Each file gets an album row whose _data is its path, so a delete can find the row by
			// path.
			files.add(Device.file(host.getExternalFilesDir(null), "p" + i + ".png", Device.picture(null)).getPath());
			ContentValues row = new ContentValues();
			row.put(MediaStore.Images.Media.DATA, files.get(i));
			host.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		}
		Intent intent = new Intent(host, ShowPicActivity.class)
				.putStringArrayListExtra("paths", new ArrayList<>(files))
				.putStringArrayListExtra("selectedKey", new ArrayList<>(Arrays.asList("front", "back", "side")))
				.putStringArrayListExtra("codeResult", new ArrayList<>(Arrays.asList("c0", "c1", "c2")));
		ShowPicActivity show = Robolectric.buildActivity(ShowPicActivity.class, intent).setup().get();
		ViewPager vp = Device.view(show, "vp");
		assertEquals(3, vp.getAdapter().getCount());
		assertEquals(2, vp.getCurrentItem());
		assertEquals("侧面", selected(tabs(vp, 2)));
		// Changing the last page to front shows later that a key moves with its photo after a
		// delete.
		tabs(vp, 2).getTabAt(0).select();

		vp.setCurrentItem(1);
		Device.click(show, "btn_delete");
		assertFalse(new File(files.get(1)).exists());
		assertEquals(2, albumSize());
		// keepCallback stays true, so the page can still receive further events on the same
		// callback.
		assertTrue(host.lastResult().getKeepCallback());
		JSONObject event = new JSONObject(host.lastResult().getMessage());
		assertEquals("delete", event.getString("type"));
		assertEquals(files.get(1), event.getString("url"));
		assertEquals("p1.png", event.getString("remote"));
		Intent result = shadowOf(show).getResultIntent();
		assertEquals(201, shadowOf(show).getResultCode());
		assertEquals(Arrays.asList(files.get(0), files.get(2)), result.getStringArrayListExtra("paths"));
		// c2 now carries front, the key chosen on its page before the delete, not its original
		// side.
		assertEquals(Arrays.asList("front", "front"), result.getStringArrayListExtra("selectedKey"));
		assertEquals(Arrays.asList("c0", "c2"), result.getStringArrayListExtra("codeResult"));
		// After page 1 of three is deleted, the former page 2 takes index 1.
		assertEquals(1, vp.getCurrentItem());
		assertEquals("正面", selected(tabs(vp, 1)));

		// Two pages remain: this delete leaves one page at index 0, and deleting that last page
		// finishes the screen.
		Device.click(show, "btn_delete");
		assertEquals(0, vp.getCurrentItem());
		assertFalse(show.isFinishing());
		Device.click(show, "btn_delete");
		assertTrue(show.isFinishing());
	}
}
