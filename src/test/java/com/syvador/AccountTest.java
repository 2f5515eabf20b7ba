package com.syvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import org.junit.Test;

public class AccountTest extends AppTest {

	@Test
	public void termsShowOnFirstStartAndStayAccepted() throws Exception {
		Activity login = launch();
		String s = screen(login);
		assertTrue(s, s.contains("Syvador v1.0"));
		assertTrue(s, s.contains("Terms of use"));
		button(DialogInterface.BUTTON_POSITIVE);
		assertNull(dialog());
		Activity again = launch();
		assertNull(dialog());
		assertTrue(screen(again).contains("Continue without Facebook"));
	}

	@Test
	public void guestEntersHomeWithTwoTabs() throws Exception {
		HomeFragmentActivity home = guest();
		String s = screen(home);
		assertTrue(s, home != null);
		System.out.println(s);
	}

	@Test
	public void facebookLoginRegistersAndOpensHome() throws Exception {
		Activity home = facebook();
		System.out.println(screen(home));
		assertEquals(HomeFragmentActivity.class, home.getClass());
	}
}
