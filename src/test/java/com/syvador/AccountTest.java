/*
 * Robolectric tests that drive the app through AppTest's helpers and the shared stub server. They
 * cover accepting the terms, Facebook and guest login, relaunch, logout, the back-button exit and
 * the navigation drawer. Each test checks what the user sees, toasts, started intents, default
 * shared preferences and the server's Store. Reads and writes of the Store are made while holding
 * its monitor.
 */
package com.syvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.facebook.Session;
import com.parse.ParseInstallation;
import com.syvador.drawer.NavDrawerItem;

import stubserver.Store;

public class AccountTest extends AppTest {

	/**
	 * MARCO is the user that facebook() logs in as, since the logout test expects it as userID;
	 * GIULIA only appears as the sender of notifications.
	 */
	static final String MARCO = "100000000000010", GIULIA = "100000000000011";

	@Test
	public void declineTermsClosesTheAppAndAcceptedTermsStayAccepted() throws Exception {
		// Declining finishes the first activity; accepting on the second launch stores eula_1, so
		// the third launch shows no dialog.
		Activity first = launch();
		String s = screen(first);
		assertTrue(s, s.contains("Syvador v1.0") && s.contains("Terms of use") && s.contains("[Decline]"));
		button(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(first.isFinishing());
		Activity login = launch();
		assertTrue(screen(login).contains("Terms of use"));
		button(DialogInterface.BUTTON_POSITIVE);
		assertNull(dialog());
		assertTrue(prefs().getBoolean("eula_1", false));
		s = screen(login);
		assertTrue(s, s.contains("[Log in with Facebook]") && s.contains("[Continue without Facebook]"));
		launch();
		assertNull(dialog());
	}

	@Test
	public void facebookLoginRegistersANewMemberAndOpensHomeWithFourTabs() throws Exception {
		String sara = "100000000000013";
		// The property chooses the Facebook user for this login and is cleared in finally, so
		// later tests are not affected.
		System.setProperty("syvador.fb.user", sara);
		try {
			Activity home = facebook();
			assertEquals(HomeFragmentActivity.class, home.getClass());
			String s = screen(home);
			assertTrue(s, s.contains("All photos\nAll\nFollowing\nFollowers\n"));
			synchronized (store()) {
				Store.User u = store().user(sara);
				assertEquals(5013, u.id);
				assertEquals("en", u.lang);
				assertTrue(u.photo, u.photo.endsWith("/graph/" + sara + "/picture?width=200&height=200"));
			}
			assertEquals("5013", prefs().getString("id_utente", null));
		} finally {
			System.clearProperty("syvador.fb.user");
		}
	}

	@Test
	public void facebookLoginUnknownToGraphShowsErrorAndCloses() throws Exception {
		// A user the graph doesn't know makes login fail with a toast, a finished activity,
		// nothing started and no user stored.
		System.setProperty("syvador.fb.user", "100000000000099");
		try {
			Activity login = loginScreen();
			tap(login, R.id.authButton);
			settle();
			assertEquals("Login failed: check your connection", toast());
			assertTrue(login.isFinishing());
			assertNull(started(login));
			synchronized (store()) {
				assertNull(store().user("100000000000099"));
			}
		} finally {
			System.clearProperty("syvador.fb.user");
		}
	}

	@Test
	public void guestEntersHomeWithTwoTabsAndFacebookItemsOnlyToast() throws Exception {
		HomeFragmentActivity home = guest();
		String s = screen(home);
		assertTrue(s, s.contains("All photos\nAll\n") && !s.contains("Following"));
		assertEquals("5003", prefs().getString("id_utente", null));
		assertNull(ParseInstallation.getCurrentInstallation().getList("channels"));
		assertEquals("Log in", item(home, 9).getLabel());
		// Items 3, 5, 6 and 8 need Facebook: for a guest each one only toasts. The toast is reset
		// on each pass, so every item's toast is checked on its own.
		for (int id : new int[] { 3, 5, 6, 8 }) {
			ShadowToast.reset();
			drawer(home, id);
			assertEquals("Log in with Facebook to use this feature", toast());
			assertNull(started(home));
		}
	}

	@Test
	public void relaunchWithTheSessionOpenGoesStraightHome() throws Exception {
		facebook();
		Activity again = launch();
		assertNull(dialog());
		assertEquals(HomeFragmentActivity.class.getName(), started(again).getComponent().getClassName());
		// a launcher tap while the app runs beneath: no second login screen
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, again.getIntent());
		shadowOf(c.get()).setIsTaskRoot(false);
		c.setup();
		assertTrue(c.get().isFinishing());
		assertNull(started(c.get()));
	}

	@Test
	public void relaunchAfterProcessDeathAsksForFacebookAgain() throws Exception {
		facebook();
		// With the active session cleared, as after process death, the relaunch shows the login
		// buttons and no userID is kept.
		Session.setActiveSession(null);
		Activity login = launch();
		assertNull(started(login));
		assertTrue(screen(login).contains("[Log in with Facebook]"));
		assertNull(prefs().getString("userID", null));
	}

	@Test
	public void logoutAsksToConfirmAndGuestLoginItemLeavesAtOnce() throws Exception {
		Activity home = facebook();
		drawer(home, 9);
		assertTrue(screen(home).contains("Do you really want to log out?"));
		// Cancelling keeps the activity and the userID; confirming finishes, clears userID and
		// closes the session.
		button(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(home.isFinishing());
		assertEquals(MARCO, prefs().getString("userID", null));
		drawer(home, 9);
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(home.isFinishing());
		assertNull(prefs().getString("userID", null));
		assertFalse(Session.getActiveSession().isOpened());
		Activity login = next(home);
		assertTrue(screen(login).contains("[Log in with Facebook]"));
		tap(login, R.id.btnLogin);
		Activity guestHome = next(login);
		// For a guest, item 9 shows no confirmation, leaves NO_FB false and goes back to
		// LoginActivity.
		drawer(guestHome, 9);
		assertFalse(screen(guestHome).contains("Do you really want to log out?"));
		assertTrue(guestHome.isFinishing());
		assertFalse(prefs().getBoolean("NO_FB", false));
		assertEquals(LoginActivity.class.getName(), started(guestHome).getComponent().getClassName());
	}

	@Test
	public void backTwiceWithinThreeSecondsOnHomeClosesTheApp() throws Exception {
		Activity login = loginScreen();
		tap(login, R.id.btnLogin);
		Activity home = next(login);
		home.onBackPressed();
		assertTrue(ShadowToast.showedCustomToast("Press back again to exit", R.id.text));
		// Waiting past the three-second window makes the next press count as a first press again,
		// so it toasts instead of exiting.
		Thread.sleep(3100); // the app reads the wall clock
		ShadowToast.reset();
		home.onBackPressed();
		assertTrue(ShadowToast.showedCustomToast("Press back again to exit", R.id.text));
		assertFalse(home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
		assertTrue(prefs().getBoolean("close_app", false));
		// Once home's result is delivered, login finishes and close_app is reset to false.
		result(login, home);
		assertTrue(login.isFinishing());
		assertFalse(prefs().getBoolean("close_app", false));
	}

	@Test
	public void backOnADrawerScreenReturnsHome() throws Exception {
		Activity home = guest();
		drawer(home, 2);
		Activity gallery = next(home);
		assertEquals(GalleryActivity.class, gallery.getClass());
		gallery.onBackPressed();
		assertTrue(gallery.isFinishing());
		// Back on a drawer screen starts Home instead of only closing the screen.
		assertEquals(HomeFragmentActivity.class.getName(), started(gallery).getComponent().getClassName());
	}

	@Test
	public void drawerOpensScreensShowsUnreadCountsAndHidesPlusOneAfterUse() throws Exception {
		synchronized (store()) {
			// Ten unread notifications: the drawer counter shows "10", while the Home badge caps
			// at "9+".
			for (int i = 1; i <= 10; i++)
				store().notifications.add(new Store.Notification(i, MARCO, 1, GIULIA, 2, 501, "29/06/2025", "21:00:00", 0, null));
		}
		HomeFragmentActivity home = facebook();
		assertEquals("1", counter(home, 5));
		assertEquals("10", counter(home, 6));
		MenuBuilder m = menu(home);
		assertEquals("1", badge(m, R.id.badge_message, R.id.messageTxt));
		assertEquals("9+", badge(m, R.id.badge_notification, R.id.notifyTxt));
		// Item 1 starts nothing; item 4 opens places and keeps Home; item 5 opened from places
		// finishes places.
		drawer(home, 1);
		assertNull(started(home));
		drawer(home, 4);
		Activity places = next(home);
		assertEquals(LocalsActivity.class, places.getClass());
		assertFalse(home.isFinishing());
		drawer(places, 5);
		assertEquals(MessageListActivity.class, next(places).getClass());
		assertTrue(places.isFinishing());
		View footer = home.findViewById(R.id.footerLayout);
		assertEquals(View.VISIBLE, footer.getVisibility());
		// The +1 button hides the footer and stores gplus_showed.
		tap(home, R.id.plus_one_standard_ann_button);
		assertEquals(View.GONE, footer.getVisibility());
		assertTrue(prefs().getBoolean("gplus_showed", false));
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	static NavDrawerItem item(Activity a, int menuId) {
		// Returns the first adapter entry with that id; sections have id 0, so they never match a
		// menu id.
		ListView list = (ListView) a.findViewById(R.id.left_drawer);
		for (int p = 0; p < list.getCount(); p++)
			if (((NavDrawerItem) list.getAdapter().getItem(p)).getId() == menuId)
				return (NavDrawerItem) list.getAdapter().getItem(p);
		throw new AssertionError("no drawer item " + menuId);
	}

	/** The unread counter of a drawer row as drawn, or null when hidden. */
	static String counter(Activity a, int menuId) {
		ListView list = (ListView) a.findViewById(R.id.left_drawer);
		for (int p = 0; p < list.getCount(); p++) {
			if (((NavDrawerItem) list.getAdapter().getItem(p)).getId() == menuId) {
				// getView with no view to reuse builds a fresh row, so the counter is read as the
				// adapter draws it now.
				TextView c = (TextView) list.getAdapter().getView(p, null, list).findViewById(R.id.counter);
				return c.getVisibility() == View.VISIBLE ? c.getText().toString() : null;
			}
		}
		throw new AssertionError("no drawer item " + menuId);
	}

	/** The text of a Home badge, or null when its ball is hidden. */
	static String badge(MenuBuilder m, int itemId, int textId) {
		View v = m.findItem(itemId).getActionView();
		TextView t = (TextView) v.findViewById(textId);
		// The visibility checked is that of the ball, the TextView's parent, not of the text
		// itself.
		return ((View) t.getParent()).getVisibility() == View.VISIBLE ? t.getText().toString() : null;
	}
}
