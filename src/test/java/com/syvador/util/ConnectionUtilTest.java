/*
 * Checks ConnectionUtil's photo URL rules, its online check, and the round trip of daily-plan
 * actions through the stub Store. The URL tests fix the night-number cut-offs: nights above 404
 * use the new photo host, detail and home image variants start after night 485, and the home size
 * depends on screen width. The action test saves a user, sends a set of action ids for one place,
 * then checks them in the Store and again as read back through ConnectionUtil.
 */
package com.syvador.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.syvador.AppTest;
import com.syvador.iPlaceApplication;
import com.syvador.bean.Action;
import com.syvador.bean.Local;
import com.syvador.bean.User;

import stubserver.Store;

public class ConnectionUtilTest extends AppTest {

	private static final String NEW = Constants.PHOTOS_NEW_URL;

	@Test
	public void photosOfNightsAbove404ComeFromTheNewHost() {
		// Night 405 is the first on the new host; 404 and a missing night id stay on the old one.
		assertEquals(NEW, ConnectionUtil.getPathPhoto(405L));
		assertEquals(Constants.PHOTOS_OLD_URL, ConnectionUtil.getPathPhoto(404L));
		assertEquals(Constants.PHOTOS_OLD_URL, ConnectionUtil.getPathPhoto(null));
	}

	@Test
	public void theDetailImageIsTheDVariantAfterNight485() throws Exception {
		String thumb = NEW + "501/2S.JPG";
		// From night 486 the thumbnail's S suffix becomes d and the extension is lower-cased; at
		// 485 the suffix is simply dropped.
		assertEquals(NEW + "501/2d.jpg", ConnectionUtil.getUrlImageDetail(thumb, 486));
		assertEquals(NEW + "501/2.jpg", ConnectionUtil.getUrlImageDetail(thumb, 485));
		// png and gif thumbnails keep their extension, and a null URL gives null.
		assertEquals("http://h/1d.png", ConnectionUtil.getUrlImageDetail("http://h/1s.png", 501));
		assertEquals("http://h/1d.gif", ConnectionUtil.getUrlImageDetail("http://h/1s.gif", 501));
		assertNull(ConnectionUtil.getUrlImageDetail(null, 501));
	}

	@Test
	public void theHomeImageSizeFollowsTheScreenWidthExceptForOldNights() {
		String thumb = NEW + "501/2s.jpg";
		// A width up to 480 takes the h300 image and 481 or more the h600 one, while night 485
		// gets the plain image even at width 720.
		assertEquals(NEW + "501/2h300.jpg", ConnectionUtil.getUrlImageHome(thumb, 501, 480));
		assertEquals(NEW + "501/2h600.jpg", ConnectionUtil.getUrlImageHome(thumb, 501, 481));
		assertEquals(NEW + "501/2.jpg", ConnectionUtil.getUrlImageHome(thumb, 485, 720));
	}

	@Test
	public void onlineWhileANetworkIsUpOrComingUp() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The default network counts as online, and so does a connecting one; a disconnected or
		// missing network does not.
		assertTrue(ConnectionUtil.isOnline(app));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
		assertTrue(ConnectionUtil.isOnline(app));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(ConnectionUtil.isOnline(app));
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(ConnectionUtil.isOnline(app));
	}

	@Test
	public void dailyPlanActionsAreSentJoinedAndReadBackChecked() {
		User marco = new User();
		marco.setUserID("100000000000010");
		marco.setIdUtente("5010");
		// saveMyUser stores marco as the app's current user before the actions are sent.
		iPlaceApplication.saveMyUser(marco);
		Local navigli = new Local();
		navigli.setIdLuogoFB(200000000000003L);
		navigli.setName("Navigli Lounge");
		// Ids 3, 7 and 12 are stored in that order and come back as 12 actions with exactly those
		// checked.
		assertTrue(ConnectionUtil.setActions(marco, navigli, new int[] {3, 7, 12}));
		assertEquals(Arrays.asList(3, 7, 12), actions("100000000000010", 200000000000003L));
		List<Action> read = ConnectionUtil.getNumActionPlace(marco, "200000000000003");
		assertEquals(12, read.size());
		List<Integer> checked = new ArrayList<Integer>();
		for (Action a : read)
			if (a.isChecked())
				checked.add(a.getId());
		assertEquals(Arrays.asList(3, 7, 12), checked);
		// Giulia has action 3 there too
		assertEquals(2, read.get(2).getNumber());
		// an empty plan clears the place
		ConnectionUtil.setActions(marco, navigli, new int[0]);
		assertEquals(Arrays.asList(), actions("100000000000010", 200000000000003L));
	}

	private static List<Integer> actions(String user, long place) {
		// Collects the user's action ids at the place in Store order, under the Store's lock.
		List<Integer> l = new ArrayList<Integer>();
		synchronized (store()) {
			for (Store.Action a : store().actions)
				if (a.user().equals(user) && a.place() == place)
					l.add(a.action());
		}
		return l;
	}
}
