/*
 * Runs flows that span several screens: reopening the app after a push to read the menu badges,
 * the rate prompt on a second launch, and logging in and loading a list with and without a
 * network. Each test drives the app through the AppTest helpers and changes the server's store or
 * availability between steps.
 */
package com.syvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Arrays;

import org.junit.Test;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.parse.ParseInstallation;

import stubserver.Store;

public class CrossTest extends AppTest {

	@Test
	public void pushChannelAfterLoginAndOpeningThePushShowsHomeWithBadges() throws Exception {
		facebook();
		// The installation's channel list must equal this one-element list exactly, so an extra or
		// missing channel after the Facebook login fails.
		assertEquals(Arrays.asList("iplace_5010"), ParseInstallation.getCurrentInstallation().getList("channels"));
		// The notification goes in under the store's lock, the same lock the server's data is read
		// under.
		synchronized (store()) {
			store().notifications.add(new Store.Notification(1, AccountTest.MARCO, 1, AccountTest.GIULIA, 2, 501, "29/06/2025", "21:00:00", 0, null));
		}
		// a tap on the push opens the launcher's screen
		Activity login = launch();
		HomeFragmentActivity home = next(login);
		MenuBuilder m = AccountTest.menu(home);
		assertEquals("1", AccountTest.badge(m, R.id.badge_notification, R.id.notifyTxt));
		assertEquals("1", AccountTest.badge(m, R.id.badge_message, R.id.messageTxt));
	}

	@Test
	public void ratePromptOnTheSecondLaunchOpensTheStore() throws Exception {
		guest();
		// The first entry into Home shows no dialog; the prompt only comes on the second launch
		// below.
		assertNull(dialog());
		Activity login = launch();
		HomeFragmentActivity home = next(login);
		String s = screen(home);
		assertTrue(s, s.contains("Rate the app") && s.contains("[Rate now]") && s.contains("[Later]"));
		button(DialogInterface.BUTTON_POSITIVE);
		// Tapping Rate now starts a view Intent; only the end of its data string is checked.
		Intent store = started(home);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString(), store.getDataString().endsWith("details?id=com.syvador"));
	}

	@Test
	public void offlineLoginShowsAToastAndAListKeepsItsCachedCopy() throws Exception {
		Activity login = loginScreen();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// The original network info is kept in network so it can be put back; a null active
		// network is what the app reads as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		tap(login, R.id.authButton);
		assertEquals("No internet connection", toast());
		assertNull(started(login));
		assertTrue(screen(login).contains("[Log in with Facebook]"));
		shadowOf(cm).setActiveNetworkInfo(network);
		tap(login, R.id.authButton);
		Activity home = next(login);
		// Drawer item 5 opens the conversation list, and this first load reaches the server, so no
		// offline notice shows.
		drawer(home, 5);
		String s = screen(next(home));
		assertTrue(s, s.contains("Giulia Bianchi") && !s.contains("No internet connection"));
		// With the network up but the server down, the reopened list still shows its cached row
		// and adds the no-connection notice.
		AppRunner.server().down = true;
		drawer(home, 5);
		s = screen(next(home));
		assertTrue(s, s.contains("Giulia Bianchi") && s.contains("No internet connection"));
	}
}
