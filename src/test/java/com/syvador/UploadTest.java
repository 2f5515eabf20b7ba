/*
 * Drives the photo upload form, LoadPhotoActivity, from choosing an image to publishing it. The
 * image comes from the gallery or the camera and passes through the image editor. The user then
 * picks a place and publishes to a new or an existing night in the stub Store. Other tests cover
 * an image shared into the app before login, the place picker's search, an upload that fails, and
 * an upload that keeps running after the user leaves. pickImage() is the common path for giving
 * the form an image, and @Before resets the static image so no form starts with an earlier test's
 * picture.
 */
package com.syvador;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.syvador.bean.Local;
import com.syvador.bean.Night;
import com.syvador.positionservice.PickPlaceActivity;

import stubserver.Store;

/** J20-J23: uploading photos, sharing an image into the app, picking a place. */
public class UploadTest extends AppTest {

	private static final String MARCO = "100000000000010";

	/** External storage mounted, and no image kept (in LoadPhotoActivity's static) by an earlier test. */
	@Before
	public void storage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// getDeclaredField with setAccessible reaches the field whatever its access modifier;
		// set(null, …) needs no instance since the field is static.
		Field kept = LoadPhotoActivity.class.getDeclaredField("bitmap");
		kept.setAccessible(true);
		kept.set(null, null);
	}

	@Test
	public void uploadAPhotoToANewNight() throws Exception {
		Activity home = facebook();
		drawer(home, 3);
		LoadPhotoActivity load = next(home);
		assertEquals("Upload a photo", load.getTitle().toString());
		View pub = load.findViewById(R.id.pubButton);
		tap(load, R.id.camera); // no camera app here: the form stays usable
		assertEquals(View.GONE, load.findViewById(R.id.loading).getVisibility());
		pickImage(load);
		assertNotNull(((ImageView) load.findViewById(R.id.imgPrev)).getDrawable());
		// An image alone does not enable publishing: the button waits for a place.
		assertFalse(pub.isEnabled());
		tap(load, R.id.locateButton);
		PickPlaceActivity pick = next(load);
		AdapterView<?> places = (AdapterView<?>) pick.findViewById(R.id.list2);
		// The picker row is found by name through places(), which skips null rows.
		row(places, places(places).indexOf("Duomo Club"));
		result(load, pick);
		assertEquals("Duomo Club", text(load, R.id.locationText));
		assertTrue(pub.isEnabled());
		// The date field is left empty; its hint, today's date, is the date the new night is
		// expected to get.
		String today = ((EditText) load.findViewById(R.id.dateText)).getHint().toString();
		((EditText) load.findViewById(R.id.postText)).setText("Prima serata al Duomo");
		tap(pub);

		// Publishing starts the grid screen with the new Night, whose place is Duomo Club's
		// Facebook id and whose date is today.
		Intent grid = started(load);
		Night night = (Night) grid.getSerializableExtra("night");
		assertEquals("Duomo Club", night.getLocale());
		assertEquals(today, night.getData());
		synchronized (store()) {
			Store.Night n = store().night(night.getId());
			assertEquals(200000000000004L, n.place());
			assertEquals(today, n.date());
			// The new photo is the last in the Store's list, linked to the new night, owned by
			// MARCO and carrying the typed text.
			Store.Photo p = store().photos.get(store().photos.size() - 1);
			assertEquals(n.id(), p.night());
			assertEquals(MARCO, p.owner());
			assertEquals("Prima serata al Duomo", p.post());
		}
		// After publishing, the form clears its place and disables publish again.
		assertEquals("", text(load, R.id.locationText));
		assertFalse(pub.isEnabled());
		GridPhotoActivity g = start(grid);
		assertEquals("Duomo Club", g.getTitle().toString());
		assertEquals(1, ((AdapterView<?>) g.findViewById(R.id.grid1)).getAdapter().getCount());
	}

	@Test
	public void takeAPhotoWithTheCameraThenCancel() throws Exception {
		// Registering an activity for ACTION_IMAGE_CAPTURE lets the camera button start a capture
		// intent.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Camera";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		Activity home = facebook();
		drawer(home, 3);
		LoadPhotoActivity load = next(home);
		tap(load, R.id.camera);
		Intent shoot = started(load);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.getAction());
		Uri out = shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera is told to write into a file under the Pictures directory.
		assertTrue(out.getPath(), out.getPath().contains(Environment.DIRECTORY_PICTURES));
		// The JPEG written at that path is the picture the form reads back; the result carries no
		// data because the image is in the file.
		jpeg(new File(out.getPath()));
		shadowOf(load).receiveResult(shoot, Activity.RESULT_OK, null);
		settle();
		// The captured picture then goes through the editor, as a gallery pick does.
		result(load, next(load));
		assertNotNull(((ImageView) load.findViewById(R.id.imgPrev)).getDrawable());

		((EditText) load.findViewById(R.id.postText)).setText("Non pubblicare");
		// Cancel clears the text, finishes the form and starts HomeFragmentActivity, and the Store
		// keeps its 6 photos.
		tap(load, R.id.cancelButton);
		assertEquals("", text(load, R.id.postText));
		assertTrue(load.isFinishing());
		assertEquals(HomeFragmentActivity.class.getName(), started(load).getComponent().getClassName());
		synchronized (store()) {
			assertEquals(6, store().photos.size());
		}
	}

	@Test
	public void addAPhotoToAnExistingNight() throws Exception {
		Activity home = facebook();
		drawer(home, 3);
		// an unfinished upload form keeps its image while the user goes on from the place picker
		LoadPhotoActivity first = next(home);
		pickImage(first);
		tap(first, R.id.locateButton);
		PickPlaceActivity pick = next(first);
		// The add-photo form for Bar Magenta is reached through the drawer from the picker that
		// the first form opened.
		LoadPhotoActivity load = addPhotoToBarMagenta(pick);

		assertEquals("Bar Magenta", text(load, R.id.locationText));
		// Place and date come from the existing night, the first form's image is not carried over,
		// and the date button opens no dialog.
		assertEquals("14/06/2025", text(load, R.id.dateText));
		assertNull(((ImageView) load.findViewById(R.id.imgPrev)).getDrawable());
		assertFalse(load.findViewById(R.id.pubButton).isEnabled());
		tap(load, R.id.dateButton);
		assertNull(dialog());

		pickImage(load);
		assertTrue(load.findViewById(R.id.pubButton).isEnabled());
		tap(load, R.id.pubButton);
		assertTrue(load.isFinishing());
		// Publishing to an existing night ends the form with RESULT_OK and creates no night,
		// leaving 3; night 501 goes from 2 photos to 3.
		assertEquals(Activity.RESULT_OK, shadowOf(load).getResultCode());
		synchronized (store()) {
			assertEquals(3, store().nights.size());
			Store.Photo p = store().photos.get(store().photos.size() - 1);
			assertEquals(501, p.night());
			assertEquals(MARCO, p.owner());
			assertEquals(3, store().photos.stream().filter(x -> x.night() == 501).count());
		}
	}

	@Test
	public void failedUploadKeepsTheForm() throws Exception {
		LoadPhotoActivity load = addPhotoToBarMagenta(facebook());
		pickImage(load);
		// Removing night 501 and its photos from the Store makes the upload to it fail.
		synchronized (store()) {
			store().photos.removeIf(p -> p.night() == 501);
			store().nights.removeIf(n -> n.id() == 501);
		}
		tap(load, R.id.pubButton);
		assertEquals("The photo could not be uploaded", toast());
		// On failure the form stays open with publish and cancel both enabled.
		assertFalse(load.isFinishing());
		assertTrue(load.findViewById(R.id.pubButton).isEnabled());
		assertTrue(load.findViewById(R.id.cancelButton).isEnabled());
	}

	@Test
	public void shareAnImageIntoTheApp() throws Exception {
		// An ACTION_SEND of a JPEG to LoginActivity, with a file Uri in EXTRA_STREAM, as a share
		// from another app would arrive.
		Intent send = new Intent(Intent.ACTION_SEND).setClassName(app, LoginActivity.class.getName()).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(jpeg(new File(app.getCacheDir(), "shared.jpg"))));
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, send);
		shadowOf(c.get()).setIsTaskRoot(false);
		Activity shared = c.setup().get();
		// The share entry finishes at once and keeps the image Uri in preferences under image_uri.
		assertTrue(shared.isFinishing());
		assertNotNull(iPlaceApplication.getValueFromPreferences("image_uri"));

		Activity login = next(shared);
		// After the dialog is confirmed and the user logs in, the form opens with the shared image
		// and its second layout shown, publish stays off, and the stored Uri is removed.
		button(DialogInterface.BUTTON_POSITIVE);
		tap(login, R.id.authButton);
		LoadPhotoActivity load = next(login);
		assertNotNull(((ImageView) load.findViewById(R.id.imgPrev)).getDrawable());
		assertEquals(View.VISIBLE, load.findViewById(R.id.secondLayout).getVisibility());
		assertFalse(load.findViewById(R.id.pubButton).isEnabled());
		assertNull(iPlaceApplication.getValueFromPreferences("image_uri"));
	}

	@Test
	public void pickAPlace() throws Exception {
		Activity home = facebook();
		drawer(home, 3);
		LoadPhotoActivity load = next(home);
		pickImage(load);
		// Tapping the location text opens the same picker as the locate button.
		tap(load, R.id.locationText);
		PickPlaceActivity pick = next(load);
		assertEquals("All places", pick.getTitle().toString());
		AdapterView<?> list = (AdapterView<?>) pick.findViewById(R.id.list2);
		assertEquals(asList("Duomo Club", "Café Brera", "Bar Magenta", "Navigli Lounge"), places(list));
		row(list, list.getAdapter().getCount() - 1); // the loading row picks nothing
		assertFalse(pick.isFinishing());

		EditText search = (EditText) pick.findViewById(R.id.searchText);
		// A query with no match empties the list and shows the noPlace view.
		search.setText("nowhere");
		Thread.sleep(600);
		settle();
		assertEquals(0, places(list).size());
		assertEquals(View.VISIBLE, pick.findViewById(R.id.noPlace).getVisibility());
		search.setText("jazz");
		Thread.sleep(600);
		settle();
		// The search result is a place that was absent from the first list.
		assertEquals(asList("Jazz Club Torino"), places(list));

		// Choosing the only row closes the picker, and its result fills the form's location and
		// enables publish.
		row(list, 0);
		assertTrue(pick.isFinishing());
		result(load, pick);
		assertEquals("Jazz Club Torino", text(load, R.id.locationText));
		assertTrue(load.findViewById(R.id.pubButton).isEnabled());
		pickImage(load, new File(app.getCacheDir(), "gone.jpg")); // an image that cannot be read
		// The unreadable image shows the upload error toast and turns publish off even though a
		// place is set.
		assertEquals("The photo could not be uploaded", toast());
		assertFalse(load.findViewById(R.id.pubButton).isEnabled());
	}

	@Test
	public void uploadGoesOnWhenTheUserLeaves() throws Exception {
		facebook();
		// The form is opened directly on night 501 through its night, place and date extras.
		Intent magenta = new Intent(app, LoadPhotoActivity.class).putExtra("night", "501").putExtra("place", "Bar Magenta")
				.putExtra("date", "14/06/2025");
		ActivityController<LoadPhotoActivity> c = Robolectric.buildActivity(LoadPhotoActivity.class, magenta).setup();
		pickImage(c.get());
		synchronized (store()) { // away while the photo uploads, back after it ends
			c.get().findViewById(R.id.pubButton).performClick();
			c.pause().stop();
		}
		// settle() runs pending work while the form is stopped; after restart and resume the
		// finished upload has closed it.
		settle();
		c.restart().resume();
		settle();
		assertTrue(c.get().isFinishing());

		LoadPhotoActivity load = start(magenta);
		pickImage(load);
		Bitmap sent = ((BitmapDrawable) ((ImageView) load.findViewById(R.id.imgPrev)).getDrawable()).getBitmap();
		// A paused executor keeps the upload task queued until runAll(), so back can be pressed
		// before it starts.
		PausedExecutorService upload = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(upload);
		tap(load, R.id.pubButton);
		load.onBackPressed(); // before the upload reads the image
		// Leaving must not recycle the bitmap that the queued upload still has to read.
		assertFalse(sent.isRecycled());
		upload.runAll();
		// reset() restores Robolectric's default AsyncTask executor for later tests.
		ShadowPausedAsyncTask.reset();
		settle();
		assertEquals(4, (long) inStore(s -> s.photos.stream().filter(p -> p.night() == 501).count())); // 2 and one of each
	}

	/** Gallery (drawer) > Bar Magenta's night > menu add photo. */
	private LoadPhotoActivity addPhotoToBarMagenta(Activity from) throws Exception {
		// Drawer item 2 opens the gallery, where row 2 is Bar Magenta's night.
		drawer(from, 2);
		GalleryActivity gallery = next(from);
		row((AdapterView<?>) gallery.findViewById(R.id.list1), 2);
		GridPhotoActivity grid = next(gallery);
		// The options menu is built into an ActionBarSherlock MenuBuilder so item 5 can be looked
		// up and selected.
		MenuBuilder m = new MenuBuilder(grid);
		grid.onCreateOptionsMenu(m);
		grid.onOptionsItemSelected(m.findItem(5));
		return next(grid);
	}

	/** Chooses a small JPEG in the gallery; the editor gives it back unchanged. */
	private void pickImage(LoadPhotoActivity load) throws Exception {
		pickImage(load, jpeg(new File(app.getCacheDir(), "night.jpg")));
	}

	private void pickImage(LoadPhotoActivity load, File image) throws Exception {
		View gallery = load.findViewById(R.id.gallery);
		// The form shows one of two gallery buttons; whichever is visible is tapped.
		tap(gallery.isShown() ? gallery : load.findViewById(R.id.gallery2));
		Intent pick = started(load);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick result carries the file Uri, and settle() lets the form act on it before the
		// editor activity is looked for.
		shadowOf(load).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		settle();
		Activity editor = next(load);
		// The editor is matched by class name, then result() is called with the form and the
		// editor.
		assertEquals("com.aviary.android.feather.sdk.FeatherActivity", editor.getClass().getName());
		result(load, editor);
	}

	private static File jpeg(File f) throws Exception {
		// A 64 by 48 solid blue bitmap saved as JPEG at quality 90; the file is returned so calls
		// can nest.
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	private static List<String> places(AdapterView<?> list) {
		List<String> l = new ArrayList<String>();
		// Null items are skipped, so the picker's loading row is not counted.
		for (int p = 0; p < list.getAdapter().getCount(); p++) {
			Local x = (Local) list.getAdapter().getItem(p);
			if (x != null)
				l.add(x.getName());
		}
		return l;
	}
}
