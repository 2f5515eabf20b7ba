/*
 * Robolectric tests of a photo's Detail screen and what opens from it: the comments, likes and
 * tags screens, the friend picker used for tagging, sharing, the options menu, deleting and
 * reporting, and what a guest is refused. They run against the stub server store. Most tests sign
 * in with facebook() and open a photo from a home feed, keeping the home activity in a field so
 * that next(home) finds the Detail screen it started. Child screens send their answer back through
 * result(parent, child), and only then are the parent's counts checked. Helpers build list rows
 * through the adapter, read and pick items of list dialogs, fill input dialogs, find pager pages
 * by tag and play touch gestures with a chosen hold time.
 */
package com.syvador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.facebook.Session;
import com.syvador.bean.Local;
import com.syvador.bean.Night;
import com.syvador.bean.Photo;
import com.syvador.bean.User;
import com.syvador.util.ShareUtil;

import stubserver.Store;

/** J09-J17: a photo's Detail screen and its popups (comments, likes, tags), sharing and options. */
public class PhotoTest extends AppTest {

	/**
	 * Ids of the seeded users; MARCO is the one that facebook() signs in.
	 */
	private static final String MARCO = "100000000000010", GIULIA = "100000000000011", LUCA = "100000000000012", SARA = "100000000000013";

	/**
	 * Set by detail() or by the test itself. open() needs it because the Detail screen is started
	 * from home.
	 */
	private HomeFragmentActivity home;

	/** Marco Rossi on Home, tab "All": taps the image of the photo and sees its Detail. */
	private DetailPhotoActivity detail(long idFoto) throws Exception {
		home = facebook();
		// Feed tab 1 is the "All" feed that the doc comment names.
		return open(HomeTest.feed(home, 1), idFoto);
	}

	private DetailPhotoActivity open(AbsListView feed, long idFoto) throws Exception {
		tap(HomeTest.photoRow(feed, idFoto).findViewById(R.id.image));
		return next(home);
	}

	/** The texts of one view of every row of a list (rows without it left out). */
	private static List<String> rows(AbsListView list, int id) {
		List<String> out = new ArrayList<String>();
		// Each row is built with getView and a null convertView, so rows off screen are read too.
		// A row whose text is empty counts as not having the view.
		ListAdapter ad = list.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			String t = ((TextView) ad.getView(i, null, list).findViewById(id)).getText().toString();
			if (!t.isEmpty())
				out.add(t);
		}
		return out;
	}

	private static void longPressRow(ListView list, int position) {
		// Calls the long-click listener directly, with the position also used as the row id.
		list.getOnItemLongClickListener().onItemLongClick(list, rowView(list, position), position, position);
		settle();
	}

	/** The items of the list dialog on top. */
	private static List<String> items() {
		ListView lv = ((AlertDialog) dialog()).getListView();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			out.add(lv.getAdapter().getItem(i).toString());
		return out;
	}

	private static void choose(String item) {
		// Picks a dialog item by its label. On failure the message shows every item the dialog
		// offered.
		int i = items().indexOf(item);
		assertTrue(item + " not in " + items(), i >= 0);
		shadowOf((AlertDialog) dialog()).clickOnItem(i);
		settle();
	}

	/** Types in the input field of the dialog on top and confirms. */
	private static void answer(String text) {
		// Takes the first EditText found in the dialog's decor view, then confirms with the
		// positive button.
		EditText input = find((ViewGroup) dialog().getWindow().getDecorView(), EditText.class);
		input.setText(text);
		button(DialogInterface.BUTTON_POSITIVE);
	}

	private static <T extends View> T find(ViewGroup g, Class<T> c) {
		// Searches depth first, parent before children, and returns the first view of the class or
		// null.
		for (int i = 0; i < g.getChildCount(); i++) {
			View v = g.getChildAt(i);
			if (c.isInstance(v))
				return c.cast(v);
			T t = v instanceof ViewGroup ? find((ViewGroup) v, c) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	/** The page of the pager that shows the photo. */
	private static View page(DetailPhotoActivity d, long idFoto) {
		ViewGroup pager = (ViewGroup) d.findViewById(R.id.pager);
		for (int i = 0; i < pager.getChildCount(); i++)
			if (String.valueOf(pager.getChildAt(i).getTag()).endsWith("/" + idFoto + "d.jpg"))
				return pager.getChildAt(i);
		throw new AssertionError("no page of photo " + idFoto);
	}

	/** A finger down on the middle of the view, held for the given time, then up. */
	private static void press(View v, long millis) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		// Down and up share the same down time and sit at the view's centre. A hold of 0 ms acts
		// as a tap and 1000 ms as a long press.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// The extra 500 ms lets callbacks that the view posts with a delay after the up event run
		// before settle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		settle();
	}

	private static void swipe(DetailPhotoActivity d, int page) {
		((ViewPager) d.findViewById(R.id.pager)).setCurrentItem(page);
		settle();
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void openAPhotoFromTheFeedAndPageThroughItsGallery() throws Exception {
		DetailPhotoActivity d = detail(2);
		assertEquals("Bar Magenta", text(d, R.id.title));
		// Photo 2's gallery holds two photos. The subtitle joins the date with "<position> of
		// <count>".
		assertEquals("14/06/2025 - 1 of 2", text(d, R.id.subtitle));
		assertEquals("Marco Rossi", text(d, R.id.username));
		assertEquals("2", text(d, R.id.numLikes));
		assertEquals("1", text(d, R.id.numComments));
		assertEquals("0", text(d, R.id.numTags));
		swipe(d, 1);
		assertEquals("14/06/2025 - 2 of 2", text(d, R.id.subtitle));
		assertEquals("Giulia Bianchi", text(d, R.id.username));
		assertEquals("1", text(d, R.id.numLikes));
		assertEquals("1", text(d, R.id.numTags));
		// a tap on the photo hides the bars, a second one shows them again
		press(page(d, 1), 0);
		assertFalse(shown(d, R.id.footer_photo));
		press(page(d, 1), 0);
		assertTrue(shown(d, R.id.footer_photo));
	}

	@Test
	public void openAPhotoFromTheGridAndPageOn() throws Exception {
		HomeTest.addPhotos(7, 26);
		home = facebook();
		AbsListView grid = HomeTest.feed(home, 0);
		// Photo 7 is the last tile of the grid's first page of 20, so the Detail pager starts with
		// that page.
		row(grid, HomeTest.position(grid, 7)); // the last tile of the first page of 20
		DetailPhotoActivity d = next(home);
		assertEquals("Bar Magenta", text(d, R.id.title));
		assertEquals("14/06/2025", text(d, R.id.subtitle));
		assertEquals("Luca Verdi", text(d, R.id.username));
		swipe(d, 20); // past the last photo: the next page of the grid comes in
		// Swiping past photo 20 loads the next grid page: 26 photos plus one more slot at the end.
		assertEquals(26 + 1, ((ViewPager) d.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals("Navigli Lounge", text(d, R.id.title));
		assertEquals("Anna Admin", text(d, R.id.username));
		ViewPager pager = (ViewPager) d.findViewById(R.id.pager);
		pager.setCurrentItem(26); // past the last photo again, and back before the grid answers it has no more
		pager.setCurrentItem(25);
		settle();
		assertFalse(d.isFinishing());
		// Once the grid answers that there are no more photos, the extra slot goes (27 to 26). The
		// screen stays open on the photo at 25, because the pager had already moved back.
		assertEquals(26, pager.getAdapter().getCount());
		assertEquals("Giulia Bianchi", text(d, R.id.username));
	}

	@Test
	public void aPhotoMissingFromItsGalleryIsShownBeforeTheGallery() throws Exception {
		home = facebook();
		AbsListView feed = HomeTest.feed(home, 1);
		synchronized (store()) { // photo 2 moves to another night on the server
			// The photo now belongs to night 502, so its old gallery no longer holds it.
			store().photos.replaceAll(p -> p.id() == 2 ? new Store.Photo(2, 502, p.owner(), p.path(), p.post(), p.date(), p.time()) : p);
		}
		DetailPhotoActivity d = open(feed, 2);
		assertEquals("Marco Rossi", text(d, R.id.username));
		// The moved photo is shown first, as 1 of 2, ahead of the gallery it now belongs to.
		assertEquals("21/06/2025 - 1 of 2", text(d, R.id.subtitle));
		swipe(d, 1);
		assertEquals("Giulia Bianchi", text(d, R.id.username));
	}

	@Test
	public void aPhotoRemovedMeanwhileClosesItsDetail() throws Exception {
		home = facebook();
		AbsListView feed = HomeTest.feed(home, 1);
		synchronized (store()) {
			store().photos.removeIf(p -> p.id() == 4);
		}
		DetailPhotoActivity d = open(feed, 4);
		// The Detail screen of a deleted photo shows photo_removed, finishes and sets RESULT_OK.
		assertEquals(d.getString(R.string.photo_removed), toast());
		assertTrue(d.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
	}

	@Test
	public void likeAndUnlikeAPhoto() throws Exception {
		home = facebook();
		AbsListView feed = HomeTest.feed(home, 1);
		// A like from the feed row updates the row's count and the store. The Detail screen then
		// starts from the same count.
		tap(HomeTest.photoRow(feed, 3).findViewById(R.id.likeBtn));
		assertEquals("1", text(HomeTest.photoRow(feed, 3), R.id.likes));
		assertTrue(store().liked(MARCO, 3));

		DetailPhotoActivity d = open(feed, 3);
		assertEquals("1", text(d, R.id.numLikes));
		tap(d, R.id.contentLike);
		assertEquals("0", text(d, R.id.numLikes));
		assertFalse(store().liked(MARCO, 3));
		tap(d, R.id.contentLike);
		assertEquals("1", text(d, R.id.numLikes));
		assertTrue(store().liked(MARCO, 3));
	}

	@Test
	public void readAndPostComments() throws Exception {
		DetailPhotoActivity d = detail(2);
		tap(d, R.id.commentBtn);
		CommentsActivity c = next(d);
		ListView list = (ListView) c.findViewById(R.id.listView1);
		assertEquals(Arrays.asList("Bella foto!"), rows(list, R.id.comment));
		assertEquals(Arrays.asList("Giulia Bianchi"), rows(list, R.id.commentUser));

		EditText text = (EditText) c.findViewById(R.id.editText1);
		text.setText("   ");
		// A comment of only spaces is not posted and gives no toast.
		tap(c, R.id.pubButton);
		assertEquals(1, rows(list, R.id.comment).size());
		assertNull(toast());

		text.setText("Grande serata!");
		tap(c, R.id.pubButton);
		text.setText("Ci vediamo sabato");
		// Enter on the field posts as the button does, so both comments are stored in order after
		// Giulia's.
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		settle();
		assertEquals(Arrays.asList("Bella foto!", "Grande serata!", "Ci vediamo sabato"), rows(list, R.id.comment));
		assertEquals("Marco Rossi", rows(list, R.id.commentUser).get(2));
		synchronized (store()) {
			assertEquals(Arrays.asList(GIULIA + " Bella foto!", MARCO + " Grande serata!", MARCO + " Ci vediamo sabato"),
					store().comments.stream().filter(x -> x.photo == 2).map(x -> x.user + " " + x.text).toList());
		}

		c.onBackPressed();
		result(d, c);
		// The Detail count goes from 1 to 3 only once the comments screen's result is delivered.
		assertEquals("3", text(d, R.id.numComments));
	}

	@Test
	public void deleteTheOnlyCommentOfAPhoto() throws Exception {
		home = facebook();
		AbsListView feed = HomeTest.feed(home, 1);
		tap(HomeTest.photoRow(feed, 2).findViewById(R.id.commentBtn));
		CommentsActivity c = next(home);
		ListView list = (ListView) c.findViewById(R.id.listView1);
		longPressRow(list, 0);
		AppRunner.server().down = true; // the first delete fails: the comment stays
		// With the server down the delete fails, and the comment must stay in the list.
		button(DialogInterface.BUTTON_POSITIVE);
		AppRunner.server().down = false;
		assertEquals(Arrays.asList("Bella foto!"), rows(list, R.id.comment));
		longPressRow(list, 0);
		assertTrue(screen(c), screen(c).contains(c.getString(R.string.delete_comment)));
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(rows(list, R.id.comment).isEmpty());
		assertTrue(screen(c), screen(c).contains(c.getString(R.string.no_comments_available)));
		synchronized (store()) {
			// A deleted comment stays in the store with deleted set rather than being removed.
			assertTrue(store().comments.get(0).deleted);
		}
		// The feed row keeps its old count until the result reaches home.
		assertEquals("1", text(HomeTest.photoRow(feed, 2), R.id.numComments));
		c.onBackPressed();
		result(home, c);
		assertEquals("0", text(HomeTest.photoRow(feed, 2), R.id.numComments));
	}

	@Test
	public void reportACommentAndOpenTheCommentersProfile() throws Exception {
		synchronized (store()) {
			Store.Comment x = new Store.Comment();
			x.id = 90;
			x.photo = 1;
			x.user = LUCA;
			x.text = "Chi c'era?";
			x.date = "15/06/2025";
			x.time = "10:00:00";
			store().comments.add(x);
		}
		DetailPhotoActivity d = detail(1);
		tap(d, R.id.commentBtn);
		CommentsActivity c = next(d);
		ListView list = (ListView) c.findViewById(R.id.listView1);
		assertEquals(Arrays.asList("Luca Verdi"), rows(list, R.id.commentUser));
		longPressRow(list, 0);
		assertTrue(screen(c), screen(c).contains(c.getString(R.string.report_comment)));
		// An empty reason is still sent. The Alert carries the comment id in its fourth field.
		answer("");
		assertEquals(c.getString(R.string.report_sent), toast());
		synchronized (store()) {
			assertEquals(Arrays.asList(new Store.Alert(MARCO, "", null, "90", null)), store().alerts);
		}

		row(list, 0);
		Intent i = started(c);
		assertEquals(ProfileActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(LUCA, ((User) i.getSerializableExtra("user")).getUserID());
		// Opening the commenter's profile also closes the comments screen.
		assertTrue(c.isFinishing());
	}

	@Test
	public void seeWhoLikedAPhotoAndFollowOne() throws Exception {
		DetailPhotoActivity d = detail(2);
		tap(d, R.id.numLikes);
		LikesActivity likes = next(d);
		ListView list = (ListView) likes.findViewById(R.id.list1);
		// Likers are listed with a follow heart each. Luca's row (1) follows him.
		assertEquals(Arrays.asList("Giulia Bianchi", "Luca Verdi"), rows(list, R.id.name));
		assertFalse(store().follows(MARCO, LUCA));
		tap(rowView(list, 1).findViewById(R.id.followBtn));
		assertTrue(store().follows(MARCO, LUCA));
		row(list, 0);
		Intent i = started(likes);
		assertEquals(ProfileActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(GIULIA, ((User) i.getSerializableExtra("user")).getUserID());

		// photo 1 is liked by Marco only: his own row has no follow heart
		swipe(d, 1);
		tap(d, R.id.numLikes);
		list = (ListView) ((Activity) next(d)).findViewById(R.id.list1);
		assertEquals(Arrays.asList("Marco Rossi"), rows(list, R.id.name));
		// On a photo liked only by the signed-in user, his own row hides its follow button.
		assertEquals(View.GONE, rowView(list, 0).findViewById(R.id.followBtn).getVisibility());
	}

	@Test
	public void seeTagsInviteATaggedFriendAndRemoveATag() throws Exception {
		synchronized (store()) {
			store().tags.add(new Store.Tag(1, SARA, "Sara Neri", GIULIA));
		}
		DetailPhotoActivity d = detail(1);
		tap(d, R.id.tagBtn);
		FriendsActivity f = next(d);
		ListView list = (ListView) f.findViewById(R.id.list);
		// Sara's tag is added on top of the seeded tag of Marco on photo 1.
		assertEquals(Arrays.asList("Marco Rossi", "Sara Neri"), rows(list, R.id.name));
		// The tag bar shows only on the viewer's own photo, and photo 1 is Giulia's.
		assertFalse(shown(f, R.id.bottom)); // not Marco's photo: no tag bar
		row(list, 1); // Sara is not a member: she is invited
		assertEquals(f.getString(R.string.invite_fb_ok), toast());

		// Holding on one's own tag asks to remove it instead of opening the profile.
		hold(list, 0); // a finger held on Marco's own tag: the question, not his profile
		assertNull(started(f));
		assertTrue(screen(f), screen(f).contains(f.getString(R.string.remove_tag)));
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Sara Neri"), rows(list, R.id.name));
		synchronized (store()) {
			assertEquals(1, store().tags.stream().filter(t -> t.photo() == 1).count());
			assertFalse(store().tags.stream().anyMatch(t -> t.user().equals(MARCO)));
		}
		f.onBackPressed();
		result(d, f);
		// After Sara's tag is added and Marco's removed, the count is 1 again.
		assertEquals("1", text(d, R.id.numTags));
	}

	@Test
	public void tagFriendsOnOwnPhoto() throws Exception {
		DetailPhotoActivity d = detail(2);
		tap(d, R.id.tagBtn);
		FriendsActivity f = next(d);
		assertTrue(screen(f), screen(f).contains(f.getString(R.string.no_tags_available)));
		assertTrue(shown(f, R.id.bottom));

		tap(f, R.id.tagBtn);
		UserListActivity2 people = next(f);
		// The tag picker is the People list, started with "from_load" true.
		assertTrue(people.getIntent().getBooleanExtra("from_load", false));
		ListView list = (ListView) people.findViewById(R.id.list);
		assertEquals(Arrays.asList("Marco Rossi", "Anna Admin", "Giulia Bianchi", "Luca Verdi", "Paolo Gialli", "Sara Neri"), rows(list, R.id.name));
		done(people); // nothing chosen
		result(f, people);
		// Confirming with no one chosen only shows no_friend_tagged.
		assertEquals(f.getString(R.string.no_friend_tagged), toast());

		tap(f, R.id.tagBtn);
		people = next(f);
		tap(rowView((ListView) people.findViewById(R.id.list), 2).findViewById(R.id.rel));
		AppRunner.server().down = true; // the tags cannot be saved
		done(people);
		result(f, people);
		// If saving the tags fails, tag_friends_not_available is shown and the tag list stays
		// visible.
		assertEquals(f.getString(R.string.tag_friends_not_available), toast());
		assertTrue(shown(f, R.id.list));
		AppRunner.server().down = false;

		tap(f, R.id.tagBtn);
		people = next(f);
		list = (ListView) people.findViewById(R.id.list);
		// Rows 2 and 5 of the picker are Giulia and Sara.
		tap(rowView(list, 2).findViewById(R.id.rel));
		tap(rowView(list, 5).findViewById(R.id.rel));
		done(people);
		result(f, people);
		ListView tagged = (ListView) f.findViewById(R.id.list);
		assertEquals(Arrays.asList("Giulia Bianchi", "Sara Neri"), rows(tagged, R.id.name));
		synchronized (store()) {
			// Each new Tag records the photo, the tagged user and name, and MARCO in its last
			// field.
			assertTrue(store().tags.contains(new Store.Tag(2, SARA, "Sara Neri", MARCO)));
			assertTrue(store().tags.contains(new Store.Tag(2, GIULIA, "Giulia Bianchi", MARCO)));
		}
	}

	@Test
	public void tagsOfAPhotoWithoutOwnerIdAndAfterTheSessionIsLost() throws Exception {
		home = facebook();
		// The Photo carries only its id, like a feed photo whose server answer left out the owner.
		Photo p = new Photo(); // as a feed leaves it when the server sends no owner id
		p.setIdFoto("1");
		FriendsActivity f = start(new Intent(app, FriendsActivity.class).putExtra("photo", p));
		// Even without an owner id, the tag on photo 1 is recognised as the signed-in user's own.
		longPressRow((ListView) f.findViewById(R.id.list), 0); // Marco's own tag
		assertTrue(screen(f), screen(f).contains(f.getString(R.string.remove_tag)));
		Session.setActiveSession(null); // the process ended; Android brings the screen back
		f = start(new Intent(app, FriendsActivity.class).putExtra("photo", p));
		// With no active session the screen finishes and sends the user to LoginActivity.
		assertTrue(f.isFinishing());
		assertEquals(LoginActivity.class.getName(), started(f).getComponent().getClassName());
	}

	private static void done(UserListActivity2 people) {
		// Builds the People options menu by hand and selects item 15, the item that confirms the
		// chosen friends.
		MenuBuilder menu = new MenuBuilder(people);
		people.onCreateOptionsMenu(menu);
		people.onOptionsItemSelected(menu.findItem(15));
		settle();
	}

	@Test
	public void shareAPhotoOnFacebookOrWithAnAppNotInstalled() throws Exception {
		DetailPhotoActivity d = detail(2);
		tap(d, R.id.share);
		assertEquals(Arrays.asList("Instagram", "Google+", "Facebook", "Twitter"), items());
		choose("Facebook");
		// Sharing on Facebook requests the publish_actions permission. ShareUtil.isCalled is still
		// false, and no toast appears.
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
		assertFalse(ShareUtil.isCalled);
		assertNull(toast());

		tap(d, R.id.share);
		choose("Twitter");
		// An option whose app is absent from the device gives app_not_available.
		assertEquals(d.getString(R.string.app_not_available), toast());
	}

	@Test
	public void photoOptionsGoToGalleryPlaceOrSave() throws Exception {
		DetailPhotoActivity d = detail(2);
		press(page(d, 2), 1000); // a long press on the photo
		// A long press on one's own photo offers Delete as the last option.
		assertEquals(Arrays.asList("Go to gallery", "Go to place", "Save", "Delete"), items());
		choose("Go to gallery");
		Intent i = started(d);
		assertEquals(GridPhotoActivity.class.getName(), i.getComponent().getClassName());
		// Go to gallery opens the photo's night, 501.
		assertEquals(501L, (long) ((Night) i.getSerializableExtra("night")).getId());

		// The linkNight tap opens the same options list.
		tap(d, R.id.linkNight);
		choose("Go to place");
		i = started(d);
		assertEquals(LocalDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(200000000000001L, (long) ((Local) i.getSerializableExtra("night_for_place")).getIdLuogoFB());

		tap(d, R.id.linkNight);
		choose("Save");
		String saved = d.getString(R.string.photo_saved) + ":";
		// The toast holds "photo_saved:" followed by the file path without its extension. The path
		// ends in the place title and a name built from the photo's date and id.
		assertTrue(toast(), toast().startsWith(saved) && toast().endsWith("/Bar Magenta/14062025_2"));
		byte[] file = Files.readAllBytes(new File(toast().substring(saved.length()) + ".jpg").toPath());
		synchronized (store()) {
			// The saved file must hold exactly the bytes of the photo's detail image in the store.
			assertArrayEquals(store().files.get("501/2d.jpg"), file);
		}
	}

	@Test
	public void deleteOwnPhotoThenReportAnother() throws Exception {
		DetailPhotoActivity d = detail(2);
		tap(d, R.id.linkNight);
		choose("Delete");
		assertTrue(screen(d), screen(d).contains(d.getString(R.string.delete_photo)));
		button(DialogInterface.BUTTON_POSITIVE);
		assertNull(store().photo(2));
		// Deleting one of two photos leaves Giulia's as 1 of 1 and sets RESULT_OK.
		assertEquals("14/06/2025 - 1 of 1", text(d, R.id.subtitle));
		assertEquals("Giulia Bianchi", text(d, R.id.username));
		assertEquals(1, ((ViewPager) d.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());

		tap(d, R.id.linkNight);
		// On another user's photo, Report photo takes the place of Delete.
		assertEquals(Arrays.asList("Go to gallery", "Go to place", "Save", "Report photo"), items());
		choose("Report photo");
		answer("Non sono io");
		assertEquals(d.getString(R.string.report_sent), toast());
		synchronized (store()) {
			// A photo report carries the photo id in the Alert's third field.
			assertEquals(Arrays.asList(new Store.Alert(MARCO, "Non sono io", "1", null, null)), store().alerts);
		}
	}

	@Test
	public void guestIsAskedToLogInToLikeCommentReportOrShare() throws Exception {
		home = guest();
		String login = home.getString(R.string.no_fb_toast_message);
		AbsListView feed = HomeTest.feed(home, 1);
		tap(HomeTest.photoRow(feed, 3).findViewById(R.id.likeBtn));
		assertEquals(login, toast());
		DetailPhotoActivity d = open(feed, 2);
		// Each reset clears the last toast, so every check below sees only the toast of its own
		// action.
		ShadowToast.reset();
		tap(d, R.id.contentLike);
		assertEquals(login, toast());

		tap(d, R.id.commentBtn);
		CommentsActivity c = next(d);
		ShadowToast.reset();
		((EditText) c.findViewById(R.id.editText1)).setText("Ciao");
		tap(c, R.id.pubButton);
		assertEquals(login, toast());
		ShadowToast.reset();
		longPressRow((ListView) c.findViewById(R.id.listView1), 0);
		assertEquals(login, toast());

		ShadowToast.reset();
		tap(d, R.id.share);
		choose("Facebook");
		assertEquals(login, toast());
		ShadowToast.reset();
		tap(d, R.id.linkNight);
		choose("Report photo");
		assertEquals(login, toast());
		synchronized (store()) {
			// None of the refused actions reached the store: one comment, no alerts and no like on
			// photo 3.
			assertEquals(1, store().comments.size());
			assertTrue(store().alerts.isEmpty());
			assertFalse(store().liked("100000000000001", 3));
		}
	}
}
