/*
 * Robolectric tests of the people features: the user's own profile and other users' profiles,
 * follower lists, the People screen with its filters and search, the swipeable user card, and
 * inviting friends. They run against a stub server store. Each test signs in with facebook() or
 * guest(), reaches a screen through a drawer entry or an explicit intent, then checks views,
 * toasts, started intents and what the store holds. Tests change the store only inside
 * synchronized(store()). Some tests also run competing UI steps inside that block and call
 * settle() after it, to stage overlapping requests. The private helpers open a profile the way the
 * lists do, pick a filter, type a search, read names out of adapters and turn adapter positions
 * into child views.
 */
package com.syvador;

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
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.actionbarsherlock.view.Menu;
import com.google.android.gms.maps.model.Marker;
import com.syvador.bean.User;
import com.syvador.positionservice.MapFragment;

import stubserver.Store;

/** J29–J34: profiles, user lists, finding people, the user card and Facebook invites. */
public class PeopleTest extends AppTest {

	/**
	 * Seeded account ids, named after the users they hold. MARCO is the user that facebook() signs
	 * in, as the follows(MARCO, …) checks show after his taps.
	 */
	static final String ANNA = "100000000000002", MARCO = "100000000000010", GIULIA = "100000000000011", LUCA = "100000000000012",
			SARA = "100000000000013", PAOLO = "100000000000014";

	@Test
	public void myProfileShowsCountsListsAndMap() throws Exception {
		// Drawer entry 8 opens the signed-in user's own profile. On its first visit the profile
		// asks about inviting friends, which is why the negative button is pressed before the
		// counts are read.
		Activity home = facebook();
		drawer(home, 8);
		ProfileActivity me = next(home);
		assertTrue(screen(me).contains("Invite your Facebook friends to join?"));
		button(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Marco Rossi", text(me, R.id.nome));
		assertEquals("Milano", text(me, R.id.citta));
		// These counts come from the seeded store: two followers, one followed user and two photos
		// spread over two nights.
		assertEquals("2", text(me, R.id.followersNum));
		assertEquals("1", text(me, R.id.followedNum));
		assertEquals("2", text(me, R.id.photoNum));
		assertEquals(2, ((AdapterView<?>) me.findViewById(R.id.grid1)).getCount()); // his two nights
		tap(me, R.id.followers);
		// Opening the followers list passes the list kind in "options" and the profile owner's id
		// in "user". The follow entry reuses the same activity with "followed".
		Intent list = started(me);
		assertEquals(UserListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("followers", list.getStringExtra("options"));
		assertEquals(MARCO, list.getStringExtra("user"));
		tap(me, R.id.follow);
		assertEquals("followed", started(me).getStringExtra("options"));
		synchronized (store()) { // a photo at a third night, first seen by another own profile
			store().photos.add(new Store.Photo(90, 503, MARCO, "503/90s.jpg", "Navigli", "28/06/2025", "23:59:00"));
		}
		// A second own profile sees the new photo first. The assertions that follow prove that the
		// original screen reloads on its own once the list returns.
		start(new Intent(app, ProfileActivity.class));
		// Returning from the list reloads the profile even with RESULT_CANCELED. The photo count
		// goes from 2 to 3 and the grid gains the third night.
		shadowOf(me).receiveResult(list, Activity.RESULT_CANCELED, null);
		settle();
		assertEquals("3", text(me, R.id.photoNum));
		assertEquals(3, ((AdapterView<?>) me.findViewById(R.id.grid1)).getCount());
		menu(me, Menu.FIRST + 1);
		// Item 2 of the profile's view menu shows the map. The exact title list fails on any
		// missing, extra or repeated marker.
		shadowOf((AlertDialog) dialog()).clickOnItem(2);
		settle();
		MapFragment map = (MapFragment) me.getSupportFragmentManager().findFragmentById(R.id.map_layout);
		List<String> titles = new ArrayList<>();
		for (Marker m : map.getMap().getMarkers())
			titles.add(m.getTitle());
		assertEquals(List.of("Bar Magenta"), titles);
		start(new Intent(app, ProfileActivity.class));
		// The profile opened again above must not show a dialog, because the invite question is
		// asked only once.
		assertNull(dialog()); // the invite question comes once
	}

	@Test
	public void ownPhotoPageComingAfterAFilterSwitchIsDropped() throws Exception {
		// With the two seeded photos this makes 42. The grid first shows 20 of them plus the
		// loading cell, for a count of 21.
		synchronized (store()) { // 40 more photos of his: a page of 20 and a loading cell
			for (long id = 100; id < 140; id++)
				store().photos.add(new Store.Photo(id, 501, MARCO, "501/" + id + "s.jpg", "Foto " + id, "14/06/2025", "23:59:00"));
		}
		Activity home = facebook();
		drawer(home, 8);
		ProfileActivity me = next(home);
		button(DialogInterface.BUTTON_NEGATIVE);
		menu(me, Menu.FIRST + 1);
		choose(0);
		AbsListView grid = (AbsListView) me.findViewById(R.id.grid1);
		assertEquals(21, grid.getCount());
		synchronized (store()) { // the next page is asked for, then the gallery is chosen
			// The end of the grid requests page two, and the filter moves to galleries before that
			// answer can arrive. After settle the grid must hold only the two galleries (count 2),
			// not 2 plus the stale 20 photos.
			HomeTest.reachEnd(grid);
			me.onOptionsItemSelected(menu(me).findItem(Menu.FIRST + 1));
			shadowOf((AlertDialog) dialog()).clickOnItem(1);
		}
		settle();
		assertEquals(2, grid.getCount());
	}

	@Test
	public void anotherProfileFollowMessageAndReport() throws Exception {
		facebook();
		ProfileActivity luca = profile(LUCA, "Luca Verdi");
		assertEquals("Torino", text(luca, R.id.citta));
		assertEquals("0", text(luca, R.id.followersNum));
		// The heart only shows a toast with the user's name. Following happens through seguiBtn,
		// which raises the count from 0 to 1 and swaps the button text.
		tap(luca, R.id.heartFollower);
		assertEquals("Luca Verdi " + app.getString(R.string.is_follow), toast());
		tap(luca, R.id.seguiBtn);
		assertEquals("1", text(luca, R.id.followersNum));
		assertEquals(app.getString(R.string.follow_inactive), text(luca, R.id.seguiTxt));
		assertTrue(inStore(s -> s.follows(MARCO, LUCA)));
		tap(luca, R.id.sendBtn);
		// The chat screen opens for Luca with "id_conversation" set to "0", as the assertions
		// below require.
		Intent chat = started(luca);
		assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(LUCA, chat.getStringExtra("user"));
		assertEquals("0", chat.getStringExtra("id_conversation"));
		menu(luca, Menu.FIRST + 1);
		// Item 3 of the profile menu opens the report dialog, and its view is the reason field.
		shadowOf((AlertDialog) dialog()).clickOnItem(3);
		settle();
		((EditText) shadowOf((AlertDialog) dialog()).getView()).setText("Spam");
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.report_sent), toast());
		// An Alert lists, in order: the reporter, the reason, a photo id, a comment id and the
		// reported user. A profile report fills only the last of the three ids, while PhotoTest's
		// comment and photo reports fill the other two.
		assertEquals(List.of(new Store.Alert(MARCO, "Spam", null, null, LUCA)), inStore(s -> s.alerts));
		// Sara exists only as a friend entry with no member profile. The screen shows
		// profile_removed and finishes.
		ProfileActivity sara = profile(SARA, "Sara Neri"); // on Facebook only: no profile
		assertEquals(app.getString(R.string.profile_removed), toast());
		assertTrue(sara.isFinishing());
	}

	@Test
	public void guestIsAskedToLogInForPeopleFeatures() throws Exception {
		String login = app.getString(R.string.no_fb_toast_message);
		Activity home = guest();
		drawer(home, 7);
		UserListActivity2 people = next(home);
		ShadowToast.reset();
		// Filter 1 (my city) needs a logged-in user. The guest gets the login toast, and the title
		// stays on the plain People title.
		filter(people, 1);
		assertEquals(login, toast());
		assertEquals(app.getString(R.string.people), people.getTitle().toString());
		ProfileActivity giulia = profile(GIULIA, "Giulia Bianchi");
		ShadowToast.reset();
		tap(giulia, R.id.seguiBtn);
		assertEquals(login, toast());
		// The follow tap must reach neither the UI count nor the store.
		assertFalse(inStore(s -> s.follows("100000000000001", GIULIA)));
	}

	@Test
	public void followersListOpensProfilesAndFollows() throws Exception {
		Activity home = facebook();
		drawer(home, 8);
		ProfileActivity me = next(home);
		button(DialogInterface.BUTTON_NEGATIVE);
		tap(me, R.id.followers);
		UserListActivity followers = next(me);
		AdapterView<?> list = (AdapterView<?>) followers.findViewById(R.id.user_list);
		// Followers appear in store order. Row 1 is Luca, whose follow button writes the follow
		// and raises his follower count to 1 in place.
		assertEquals(List.of("Giulia Bianchi", "Luca Verdi"), names(list));
		tap(cell(list, 1).findViewById(R.id.followBtn));
		assertTrue(inStore(s -> s.follows(MARCO, LUCA)));
		assertEquals("1", text(cell(list, 1), R.id.numFollowers));
		row(list, 1);
		ProfileActivity luca = next(followers);
		assertEquals("Luca Verdi", text(luca, R.id.nome));
		tap(luca, R.id.followers);
		assertEquals(List.of("Marco Rossi"), names((AdapterView<?>) next(luca).findViewById(R.id.user_list)));
		// Anna has no followers, so the list shows the no_users_available text instead of rows.
		Activity none = start(new Intent(app, UserListActivity.class).putExtra("options", "followers").putExtra("user", ANNA));
		assertTrue(screen(none).contains(app.getString(R.string.no_users_available)));
	}

	@Test
	public void findPeopleByFilterAndSearch() throws Exception {
		Activity home = facebook();
		drawer(home, 7);
		UserListActivity2 people = next(home);
		assertEquals(app.getString(R.string.people), people.getTitle().toString());
		AdapterView<?> grid = (AdapterView<?>) people.findViewById(R.id.grid);
		// The People grid lists every member, with the signed-in user among them.
		assertEquals(List.of("Luca Verdi", "Giulia Bianchi", "Marco Rossi", "Guest User", "Anna Admin"), names(grid));
		// A search switches from the grid to the list view, matching names without regard to case:
		// "luc" finds only Luca Verdi.
		search(people, "luc");
		AdapterView<?> list = (AdapterView<?>) people.findViewById(R.id.list);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(List.of("Luca Verdi"), names(list));
		tap(cell(list, 0).findViewById(R.id.followBtn));
		assertTrue(inStore(s -> s.follows(MARCO, LUCA)));
		tap(cell(list, 0).findViewById(R.id.rel));
		Intent profile = started(people);
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(LUCA, ((User) profile.getSerializableExtra("user")).getUserID());
		search(people, "zzz");
		// A search with no match shows the noUser view.
		assertEquals(View.VISIBLE, people.findViewById(R.id.noUser).getVisibility());
		filter(people, 1);
		assertEquals(app.getString(R.string.users_my_city), people.getTitle().toString());
		// The my-city filter keeps the search list and changes the title. Luca, the Torino user,
		// is the only member left out.
		assertEquals(List.of("Giulia Bianchi", "Marco Rossi", "Guest User", "Anna Admin"), names(list));
	}

	@Test
	public void facebookFriendTapOpensCardOrInvites() throws Exception {
		Activity home = facebook();
		drawer(home, 7);
		UserListActivity2 people = next(home);
		filter(people, 2);
		assertEquals(app.getString(R.string.users_fb), people.getTitle().toString());
		AdapterView<?> list = (AdapterView<?>) people.findViewById(R.id.list);
		// The friend filter lists friends whether or not they are members: Paolo and Sara have no
		// profile.
		assertEquals(List.of("Marco Rossi", "Anna Admin", "Giulia Bianchi", "Luca Verdi", "Paolo Gialli", "Sara Neri"), names(list));
		tap(cell(list, 3).findViewById(R.id.rel)); // Luca is a member: his card
		Intent card = started(people);
		assertEquals(ImageTransparentActivity.class.getName(), card.getComponent().getClassName());
		assertEquals(LUCA, card.getStringExtra("user"));
		tap(cell(list, 5).findViewById(R.id.rel)); // Sara is not: the invite
		// For a non-member no activity starts. The invite is sent, and its success toast appears.
		assertNull(started(people));
		assertEquals(app.getString(R.string.invite_fb_ok), toast());
		synchronized (store()) { // 30 more friends: two pages of 30
			for (int i = 10; i < 40; i++) {
				Store.User u = new Store.User();
				// Ids are built by concatenation; for example, i = 10 gives "100000000000110".
				u.fb = "1000000000001" + i;
				u.name = "Zeno " + i;
				u.city = "";
				store().users.put(u.fb, u);
				store().user(MARCO).friends.add(u.fb);
			}
		}
		// Filtering again reloads the list from its start so that the new friends are fetched.
		filter(people, 2);
		HomeTest.scrollToEnd((AbsListView) list);
		List<String> all = names(list);
		assertEquals(List.of("Sara Neri", "Zeno 10"), all.subList(5, 7));
		// There are now 36 friends. Scrolling to the end fetches the second page, which holds only
		// the last six (Zeno 34 to 39). names() skips null items, so the list length matches the
		// friend count.
		assertEquals(List.of("Zeno 34", "Zeno 35", "Zeno 36", "Zeno 37", "Zeno 38", "Zeno 39"), all.subList(30, all.size()));
	}

	@Test
	public void userCardSwipesFollowsAndOpensProfile() throws Exception {
		Activity home = facebook();
		drawer(home, 7);
		UserListActivity2 people = next(home);
		// Grid position 1 is Giulia. Tapping her image opens her card, whose pager follows the
		// grid order: Luca 0, Giulia 1, Marco 2.
		tap(cell((AdapterView<?>) people.findViewById(R.id.grid), 1).findViewById(R.id.image));
		ImageTransparentActivity card = next(people);
		assertEquals("Giulia Bianchi", text(card, R.id.name));
		assertEquals("Milano", text(card, R.id.city));
		// heart_r marks a followed user, as Giulia is at the start.
		assertEquals(R.drawable.heart_r, heart(card));
		AppRunner.server().down = true; // a failed unfollow shows her followed again
		tap(card, R.id.followBtn);
		// While the server is down the unfollow fails, and the heart must go back to heart_r.
		assertEquals(R.drawable.heart_r, heart(card));
		AppRunner.server().down = false;
		tap(card, R.id.followBtn);
		assertFalse(inStore(s -> s.follows(MARCO, GIULIA)));
		assertEquals(R.drawable.heart_g, heart(card));
		ViewPager pager = (ViewPager) card.findViewById(R.id.pager);
		pager.setCurrentItem(0);
		// Real time passes so that the request for Luca's page goes out before the next swipe.
		Thread.sleep(500);
		synchronized (store()) { // Luca's details come in while Marco's are still asked for
			pager.setCurrentItem(2);
			shadowOf(Looper.getMainLooper()).idle();
			// Luca's answer, arriving late, must not fill the card that now shows Marco, so the
			// name stays hidden until Marco's own details arrive.
			assertEquals(View.INVISIBLE, card.findViewById(R.id.name).getVisibility());
		}
		settle();
		assertEquals("Marco Rossi", text(card, R.id.name));
		// The card of the signed-in user hides the follow button.
		assertEquals(View.INVISIBLE, card.findViewById(R.id.followBtn).getVisibility());
		pager.setCurrentItem(0);
		settle();
		assertEquals("Torino", text(card, R.id.city));
		tap(card, R.id.name);
		Intent profile = started(card);
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(LUCA, ((User) profile.getSerializableExtra("user")).getUserID());
		// A card started without a "user" extra finishes at once.
		assertTrue(((Activity) start(new Intent(app, ImageTransparentActivity.class))).isFinishing());
	}

	@Test
	public void inviteFacebookFriendsFromTheProfileQuestion() throws Exception {
		Activity home = facebook();
		drawer(home, 8);
		ProfileActivity me = next(home);
		// Accepting the invite question opens the People list in invite mode. The list shows
		// friends only, without the signed-in user, unlike the plain friend filter.
		button(DialogInterface.BUTTON_POSITIVE);
		UserListActivity2 invite = next(me);
		assertEquals(app.getString(R.string.users_fb_invite), invite.getTitle().toString());
		AdapterView<?> list = (AdapterView<?>) invite.findViewById(R.id.list);
		assertEquals(List.of("Anna Admin", "Giulia Bianchi", "Luca Verdi", "Paolo Gialli", "Sara Neri"), names(list));
		menu(invite, 15);
		// Menu item 15 with nothing selected only reports no_friend_tagged.
		assertEquals(app.getString(R.string.no_friend_tagged), toast());
		tap(cell(list, 3).findViewById(R.id.rel));
		tap(cell(list, 4).findViewById(R.id.rel));
		// Rows 3 and 4 are Paolo and Sara. selectedUsers is keyed by their ids.
		assertEquals(java.util.Set.of(PAOLO, SARA), invite.selectedUsers.keySet());
		menu(invite, 15);
		assertEquals(app.getString(R.string.invite_fb_ok), toast());
		// A successful invite ends invite mode and the title changes back to the plain friend
		// list.
		assertEquals(app.getString(R.string.users_fb), invite.getTitle().toString());
		menu(invite, 16); // Invite from the menu, then Back leaves invite mode
		assertEquals(app.getString(R.string.users_fb_invite), invite.getTitle().toString());
		invite.onBackPressed();
		settle();
		assertEquals(app.getString(R.string.users_fb), invite.getTitle().toString());
		// In invite mode Back only leaves the mode and keeps the activity open.
		assertFalse(invite.isFinishing());
	}

	/** Another user's profile, opened as the user lists open it. */
	private ProfileActivity profile(String fb, String name) throws Exception {
		// Only the id and name are set, as the user lists pass a Serializable User under "user".
		// Everything else must come from the profile's own request.
		User u = new User();
		u.setUserID(fb);
		u.setName(name);
		return start(new Intent(app, ProfileActivity.class).putExtra("user", u));
	}

	/** People: Filter menu, then item 0 all users / 1 my city / 2 Facebook friends. */
	private static void filter(UserListActivity2 people, int item) {
		// 13 is the id of the People screen's Filter menu item.
		menu(people, 13);
		shadowOf((AlertDialog) dialog()).clickOnItem(item);
		settle();
	}

	/** Types in the People search box and waits past its 500 ms pause. */
	private static void search(UserListActivity2 people, String text) throws InterruptedException {
		((EditText) people.findViewById(R.id.searchText)).setText(text);
		// Sleeps 700 ms of real time so that the pause has surely ended, then runs the search that
		// follows.
		Thread.sleep(700);
		settle();
	}

	/**
	 * Collects user names through getItemAtPosition. Null items are skipped, so the result can be
	 * shorter than getCount().
	 */
	private static List<String> names(AdapterView<?> list) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) != null)
				l.add(((User) list.getItemAtPosition(i)).getName());
		return l;
	}

	private static View cell(AdapterView<?> list, int position) {
		// Adapter positions become child indexes by subtracting the first visible position. A
		// position that is not on screen gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static int heart(Activity card) {
		// Reads the drawable resource that the follow image was created from, via Robolectric's
		// shadow, to tell heart_r from heart_g.
		return shadowOf(((ImageView) card.findViewById(R.id.follow)).getDrawable()).getCreatedFromResId();
	}
}
