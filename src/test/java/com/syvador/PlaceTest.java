/*
 * Drives the place screens through Robolectric against the stub server's Store: the place list and
 * its three lists to choose from, following and unfollowing, a place's detail page, marking
 * daily-plan actions, and a profile's action and followed-place lists. Each test starts from
 * facebook() or guest() in AppTest and walks the UI with tap, menu, choose, row and next. It then
 * checks both what the screen shows and what Store holds. The Store is only read or changed while
 * holding its monitor, either through follows() or in a synchronized block.
 */
package com.syvador;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.syvador.bean.Action;
import com.syvador.bean.Local;
import com.syvador.bean.Night;
import com.syvador.bean.User;
import com.syvador.positionservice.MapActivity;
import com.syvador.positionservice.MapFragment;

import stubserver.Store;

/** J24-J28: places, place detail, daily-plan actions, a profile's places. */
public class PlaceTest extends AppTest {

	/**
	 * Store user id that the follow and action checks expect for the account facebook() signs in
	 * with.
	 */
	private static final String MARCO = "100000000000010";
	/**
	 * Facebook place ids of the four seeded places, compared with Local.getIdLuogoFB() and with
	 * the Store's follow and action records.
	 */
	private static final long MAGENTA = 200000000000001L, BRERA = 200000000000002L, NAVIGLI = 200000000000003L, DUOMO = 200000000000004L;

	@Test
	public void browsePlacesAndFollowOrUnfollow() throws Exception {
		LocalsActivity locals = places(facebook());
		AdapterView<?> list = (AdapterView<?>) locals.findViewById(R.id.list2);
		assertEquals("All places", locals.getTitle().toString());
		// The full list comes in the order Duomo, Brera, Magenta, Navigli; at the start the user
		// follows Bar Magenta (row 2) but not Duomo Club (row 0).
		assertEquals(asList("Duomo Club", "Café Brera", "Bar Magenta", "Navigli Lounge"), names(list));
		assertTrue(local(list, 2).isFollowed());
		assertFalse(local(list, 0).isFollowed());
		// Following from a row updates that row's Local at once and writes a follow to the Store.
		tap(rowView(list, 0).findViewById(R.id.followBtn));
		assertTrue(local(list, 0).isFollowed());
		assertTrue(follows(MARCO, DUOMO));

		// Menu item 6 opens the list chooser: choice 2 is the followed list, choice 1 the list of
		// places with galleries.
		menu(locals, 6);
		choose(2);
		assertEquals("Followed places", locals.getTitle().toString());
		// Duomo Club now shows with the places followed before, and Bar Magenta in row 2 has two
		// followers.
		assertEquals(asList("Duomo Club", "Navigli Lounge", "Bar Magenta"), names(list));
		assertEquals("2", ((TextView) rowView(list, 2).findViewById(R.id.numFollowers)).getText().toString());
		// Unfollowing from this list asks for confirmation; only the positive button removes the
		// row and the Store follow.
		tap(rowView(list, 2).findViewById(R.id.followBtn));
		assertTrue(screen(locals).contains("Stop following this place?"));
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(asList("Duomo Club", "Navigli Lounge"), names(list));
		assertFalse(follows(MARCO, MAGENTA));

		menu(locals, 6);
		choose(1);
		assertEquals("Places with galleries", locals.getTitle().toString());
		assertEquals(asList("Navigli Lounge", "Café Brera", "Bar Magenta"), names(list));
		Thread.sleep(600); // the user pauses: a search typed within 500 ms of a list switch is dropped
		((EditText) locals.findViewById(R.id.searchText)).setText("brera");
		// The second pause, also longer than 500 ms, comes before settle() runs the pending work.
		Thread.sleep(600);
		settle();
		assertEquals(asList("Café Brera"), names(list));
		// Tapping a row starts the next screen with the chosen Local in the night_for_place extra.
		row(list, 0);
		Local place = (Local) started(locals).getSerializableExtra("night_for_place");
		assertEquals(Long.valueOf(BRERA), place.getIdLuogoFB());
	}

	@Test
	public void followedPlacesPageOnAfterAnUnfollow() throws Exception {
		synchronized (store()) { // 21 more followed places: 23 in pages of 20
			for (int i = 10; i <= 30; i++) {
				Store.Place p = new Store.Place();
				p.id = 100 + i;
				// Facebook ids 300000000000010 to 300000000000030 stay clear of the seeded 2000…
				// place ids.
				p.fb = 300000000000000L + i;
				p.name = "Posto " + i;
				p.city = "Milano";
				p.street = "Via Dante " + i;
				p.category = "Bar";
				p.lat = "45.46";
				p.lng = "9.18";
				store().places.add(p);
				store().placeFollows.add(new Store.PlaceFollow(MARCO, p.fb));
			}
		}
		LocalsActivity locals = places(facebook());
		AbsListView list = (AbsListView) locals.findViewById(R.id.list2);
		menu(locals, 6);
		choose(2);
		// The list is scrolled to its end twice so the second page of 3 rows is loaded before
		// counting.
		HomeTest.scrollToEnd(list);
		HomeTest.scrollToEnd(list);
		assertEquals(23, names(list).size());
		// After confirming the unfollow of row 0, scrolling again must give 22 rows: 23 would mean
		// a row was loaded twice, 21 that one was skipped.
		tap(rowView(list, 0).findViewById(R.id.followBtn));
		button(DialogInterface.BUTTON_POSITIVE);
		HomeTest.scrollToEnd(list);
		assertEquals(22, names(list).size());
	}

	@Test
	public void guestBrowsesGalleryPlacesButCannotFollowOrMarkActions() throws Exception {
		LocalsActivity locals = places(guest());
		AdapterView<?> list = (AdapterView<?>) locals.findViewById(R.id.list2);
		// A guest starts on the gallery list rather than the full one.
		assertEquals("Places with galleries", locals.getTitle().toString());
		assertEquals(3, names(list).size());
		tap(rowView(list, 0).findViewById(R.id.followBtn));
		assertEquals("Log in with Facebook to use this feature", toast());
		// The followed list needs a login, so for a guest choice 2 leaves the list and title
		// unchanged.
		menu(locals, 6);
		choose(2);
		assertEquals("Places with galleries", locals.getTitle().toString());

		row(list, 0);
		LocalDetailActivity detail = next(locals);
		tap(detail, R.id.actionsButton);
		PlaceActionsActivity actions = next(detail);
		// Checking an action and pressing OK as a guest shows the login toast and keeps the screen
		// open.
		tap(rowView((AdapterView<?>) actions.findViewById(R.id.action_list), 0).findViewById(R.id.checkArea));
		tap(actions, R.id.okButton);
		assertEquals("Log in with Facebook to use this feature", toast());
		assertFalse(actions.isFinishing());
		// The seeded 3 follows and 3 actions are unchanged, so neither the follow tap nor OK
		// reached the Store.
		synchronized (store()) {
			assertEquals(3, store().placeFollows.size());
			assertEquals(3, store().actions.size());
		}
	}

	@Test
	public void openAPlaceDetail() throws Exception {
		LocalsActivity locals = places(facebook());
		// Row 2 of the full list is Bar Magenta, which the user follows and has visited.
		row((AdapterView<?>) locals.findViewById(R.id.list2), 2);
		LocalDetailActivity d = next(locals);
		assertEquals("Bar Magenta", d.getTitle().toString());
		assertEquals("Via Carducci 13, Milano", text(d, R.id.address));
		assertEquals("Bar", text(d, R.id.category));
		// Each count is a number view plus a label whose word changes with the count, as the later
		// 1 Follower shows.
		assertEquals("2 Followers", text(d, R.id.followersNum) + " " + text(d, R.id.followersText));
		assertEquals("2", text(d, R.id.photoNum));
		assertEquals("1 Photo gallery", text(d, R.id.galleryNum) + " " + text(d, R.id.galleryText));
		assertEquals("2 Visits", text(d, R.id.visitsNum) + " " + text(d, R.id.visitsText));
		AdapterView<?> grid = (AdapterView<?>) d.findViewById(R.id.grid1);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("14/06/2025", ((Night) grid.getAdapter().getItem(0)).getData());

		// Here the button reads Unfollow while followed; one tap unfollows with no confirmation
		// dialog and drops the count from 2 to 1.
		assertEquals("Unfollow", text(d, R.id.txtFollow));
		tap(d, R.id.followBtn);
		assertEquals("Follow", text(d, R.id.txtFollow));
		assertEquals("1 Follower", text(d, R.id.followersNum) + " " + text(d, R.id.followersText));
		assertFalse(follows(MARCO, MAGENTA));

		// Menu item 2 lists people at the place: choice 1 its followers, now only Giulia Bianchi,
		// and choice 2 its visitors, both of them.
		menu(d, 2);
		choose(1);
		assertEquals(asList("Giulia Bianchi"), users((AdapterView<?>) d.findViewById(R.id.grid1)));
		menu(d, 2);
		choose(2);
		assertEquals(asList("Marco Rossi", "Giulia Bianchi"), users((AdapterView<?>) d.findViewById(R.id.grid1)));
	}

	@Test
	public void markDailyPlanActionsAtAPlace() throws Exception {
		LocalsActivity locals = places(facebook());
		row((AdapterView<?>) locals.findViewById(R.id.list2), 1);
		LocalDetailActivity d = next(locals);
		assertEquals("Café Brera", d.getTitle().toString());
		// Café Brera has no visits yet, so this run creates the first.
		assertEquals("0", text(d, R.id.visitsNum));
		tap(d, R.id.actionsButton);
		PlaceActionsActivity pa = next(d);
		AdapterView<?> list = (AdapterView<?>) pa.findViewById(R.id.action_list);
		// The place action screen lists 12 actions; each action's id is its row position plus one.
		assertEquals(12, list.getAdapter().getCount());
		assertEquals("I've been here", action(list, 0).getDescription());
		tap(rowView(list, 0).findViewById(R.id.checkArea));
		tap(rowView(list, 2).findViewById(R.id.checkArea));
		tap(pa, R.id.okButton);
		assertTrue(pa.isFinishing());
		result(d, pa);
		synchronized (store()) {
			// Rows 0 and 2 were checked, so the Store holds actions 1 and 3 for MARCO at BRERA.
			assertTrue(store().actions.contains(new Store.Action(MARCO, BRERA, 1)));
			assertTrue(store().actions.contains(new Store.Action(MARCO, BRERA, 3)));
		}
		assertEquals("1 Visit", text(d, R.id.visitsNum) + " " + text(d, R.id.visitsText));
		menu(d, 2);
		choose(2);
		assertEquals(asList("Marco Rossi"), users((AdapterView<?>) d.findViewById(R.id.grid1)));

		tap(d, R.id.actionsButton);
		pa = next(d);
		list = (AdapterView<?>) pa.findViewById(R.id.action_list);
		assertEquals(1, action(list, 2).getNumber());
		assertTrue(action(list, 2).isChecked());
		assertTrue(action(list, 0).isDisabled());
		tap(rowView(list, 0).findViewById(R.id.checkArea));
		assertTrue(action(list, 0).isChecked());
		// Tapping a row, not its check area, opens the user list for that action id at that place,
		// with the place id passed as text.
		row(list, 2);
		Intent who = started(pa);
		assertEquals(UserListActivity.class.getName(), who.getComponent().getClassName());
		assertEquals(3, who.getIntExtra("actions", 0));
		assertEquals(String.valueOf(BRERA), who.getStringExtra("place"));
	}

	@Test
	public void seeAProfilesActionsLikedPhotosAndPlacesOnAMap() throws Exception {
		PlaceActionsActivity pa = profileButton(R.id.actionsButton);
		AdapterView<?> list = (AdapterView<?>) pa.findViewById(R.id.action_list);
		assertEquals(13, list.getAdapter().getCount());
		assertEquals(View.GONE, pa.findViewById(R.id.bottom).getVisibility());
		// Each row pairs a description with a count: 2 liked photos and 1 place visited.
		assertEquals("Photos I like 2", action(list, 0).getDescription() + " " + action(list, 0).getNumber());
		assertEquals("I've been here 1", action(list, 1).getDescription() + " " + action(list, 1).getNumber());

		row(list, 0);
		GridPhotoActivity liked = next(pa);
		assertEquals("Photos I like", liked.getTitle().toString());
		assertEquals(2, ((AdapterView<?>) liked.findViewById(R.id.grid1)).getAdapter().getCount());

		// Row 3 has no places, so its popup says No places found.
		row(list, 3);
		LocalsPopupActivity none = next(pa);
		assertTrue(screen(none).contains("No places found"));

		row(list, 1);
		LocalsPopupActivity popup = next(pa);
		String s = screen(popup);
		assertTrue(s, s.contains("1 place") && s.contains("I've been here"));
		assertEquals(asList("Bar Magenta"), names((AdapterView<?>) popup.findViewById(R.id.followedList)));
		// The points button puts the popup's places on a map: here one marker, titled Bar Magenta.
		tap(popup, R.id.points);
		MapActivity map = next(popup);
		assertEquals("I've been here", map.getTitle().toString());
		GoogleMap m = ((MapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map_layout)).getMap();
		assertEquals(1, m.getMarkers().size());
		Marker marker = m.getMarkers().get(0);
		assertEquals("Bar Magenta", marker.getTitle());
	}

	@Test
	public void seePlacesFollowedByAProfile() throws Exception {
		LocalsPopupActivity popup = profileButton(R.id.localsFollowed);
		AdapterView<?> list = (AdapterView<?>) popup.findViewById(R.id.followedList);
		// MARCO follows Navigli Lounge and Bar Magenta; the title counts them and turns singular
		// after an unfollow, which here needs no confirmation.
		assertEquals(asList("Navigli Lounge", "Bar Magenta"), names(list));
		assertEquals("2 followed places", text(popup, R.id.titleText));
		tap(rowView(list, 0).findViewById(R.id.followBtn));
		assertEquals("1 followed place", text(popup, R.id.titleText));
		assertFalse(follows(MARCO, NAVIGLI));
		// The unfollowed row stays listed, so row 1 is still Bar Magenta; choosing it opens the
		// place and closes the popup.
		row(list, 1);
		Local place = (Local) started(popup).getSerializableExtra("night_for_place");
		assertEquals(Long.valueOf(MAGENTA), place.getIdLuogoFB());
		assertTrue(popup.isFinishing());
	}

	private LocalsActivity places(Activity home) throws Exception {
		// Drawer item 4 opens the place list.
		drawer(home, 4);
		return next(home);
	}

	/** Own profile (the invite question declined), then one of its buttons. */
	private <T extends Activity> T profileButton(int id) throws Exception {
		// Drawer item 8 opens the profile; next() returns whatever activity the final tap started,
		// cast to the caller's type.
		Activity home = facebook();
		drawer(home, 8);
		ProfileActivity profile = next(home);
		button(DialogInterface.BUTTON_NEGATIVE);
		tap(profile, id);
		return next(profile);
	}

	private static boolean follows(String user, long place) {
		synchronized (store()) {
			return store().followsPlace(user, place);
		}
	}

	private static Local local(AdapterView<?> list, int position) {
		return (Local) list.getAdapter().getItem(position);
	}

	private static Action action(AdapterView<?> list, int position) {
		return (Action) list.getAdapter().getItem(position);
	}

	/**
	 * Null items are skipped, so only loaded places are named, in list order.
	 */
	private static List<String> names(AdapterView<?> list) {
		List<String> l = new ArrayList<String>();
		for (int p = 0; p < list.getAdapter().getCount(); p++)
			if (local(list, p) != null)
				l.add(local(list, p).getName());
		return l;
	}

	private static List<String> users(AdapterView<?> grid) {
		List<String> l = new ArrayList<String>();
		// Unlike names(), every item must be a User; a null item throws here.
		for (int p = 0; p < grid.getAdapter().getCount(); p++)
			l.add(((User) grid.getAdapter().getItem(p)).getName());
		return l;
	}
}
