/*
 * Checks the optimistic follow of users and places on a TransparentActivity started for the stored
 * guest. setFollow at once flips the followed flag, raises the follower count and sets clicked.
 * settle() then runs the background request and the main-thread work. Afterwards clicked is
 * cleared, and the change either stays, with the store recording the follow, or is rolled back to
 * the earlier flag and count when the server refuses.
 */
package com.syvador.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ArrayAdapter;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.syvador.AppTest;
import com.syvador.FirstActivity;
import com.syvador.TransparentActivity;
import com.syvador.iPlaceApplication;
import com.syvador.adapter.GenericLocalAdapter;
import com.syvador.bean.Local;
import com.syvador.bean.User;

/** The optimistic follow toggles of GenericUserUtil and GenericLocalUtil. */
public class FollowToggleTest extends AppTest {

	/**
	 * screen() stores this id as the logged-in user, so it is the follower the store checks. In
	 * the refusal case it is also the user being followed.
	 */
	private static final String GUEST = "100000000000001";

	@Test
	public void followingAUserShowsAtOnceAndIsUndoneWhenTheServerRefuses() throws Exception {
		FirstActivity running = screen();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(running, 0);
		User luca = new User();
		luca.setUserID("100000000000012");
		GenericUserUtil.setFollow(running, adapter, luca);
		assertTrue(luca.isFollowed());
		assertEquals(1, luca.getNumFollowers());
		assertTrue(luca.isClicked());
		settle();
		assertFalse(luca.isClicked());
		assertTrue(luca.isFollowed());
		synchronized (store()) {
			assertTrue(store().follows(GUEST, "100000000000012"));
		}
		// the server refuses a user following himself
		User me = new User();
		// Following one's own id is refused, so the count preset to 2 must read 2 again after the
		// rollback.
		me.setUserID(GUEST);
		me.setNumFollowers(2);
		GenericUserUtil.setFollow(running, adapter, me);
		assertTrue(me.isFollowed());
		settle();
		assertFalse(me.isFollowed());
		assertEquals(2, me.getNumFollowers());
		assertFalse(me.isClicked());
	}

	@Test
	public void followingAPlaceShowsAtOnceAndIsUndoneWhenTheServerRefuses() throws Exception {
		FirstActivity running = screen();
		Local duomo = new Local();
		duomo.setIdLuogoFB(200000000000004L);
		duomo.setName("Duomo Club");
		Local gone = new Local();
		gone.setIdLuogoFB(999L);
		gone.setName("Chiuso");
		gone.setNumFollowers(3);
		List<Local> locals = Arrays.asList(duomo, gone);
		GenericLocalAdapter adapter = new GenericLocalAdapter(running, 0, locals);
		// a place found on Facebook
		GenericLocalUtil.setFollow(running, 0, locals, adapter, true);
		assertTrue(duomo.isFollowed());
		assertEquals(1, duomo.getNumFollowers());
		settle();
		assertTrue(duomo.isFollowed());
		assertFalse(duomo.isClicked());
		synchronized (store()) {
			assertTrue(store().followsPlace(GUEST, 200000000000004L));
		}
		// a place the server does not know
		GenericLocalUtil.setFollow(running, 1, locals, adapter, false);
		// Id 999 has no place on the server, so both the flag and the count of 3 are restored
		// after settling.
		assertTrue(gone.isFollowed());
		settle();
		assertFalse(gone.isFollowed());
		assertEquals(3, gone.getNumFollowers());
		assertFalse(gone.isClicked());
	}

	/** A running screen of the guest, stored as the login's "continue without Facebook" stores him. */
	private static FirstActivity screen() {
		User guest = new User();
		guest.setUserID(GUEST);
		guest.setIdUtente("5003");
		iPlaceApplication.saveMyUser(guest);
		iPlaceApplication.addBooleanInPreferences("NO_FB", true);
		// setup() takes the activity through create, start and resume. Returning it as a
		// FirstActivity requires TransparentActivity to extend FirstActivity.
		return Robolectric.buildActivity(TransparentActivity.class).setup().get();
	}
}
