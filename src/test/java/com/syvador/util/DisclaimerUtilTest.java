/*
 * Checks the disclaimer dialog shown when the login screen launches: its title is "Syvador v1.0",
 * and its terms are in Italian only for it_IT and for the bare it locale. Other locales, it_CH and
 * en_GB among them, get English. After each new DisclaimerUtil on the login activity, the terms
 * are read again from dialog() under the current default Locale.
 */
package com.syvador.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;

import com.syvador.AppTest;

public class DisclaimerUtilTest extends AppTest {

	/**
	 * Restored after each test because the default Locale is JVM-wide.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void locale() {
		Locale.setDefault(locale);
	}

	@Test
	public void theTermsAreInItalianOnlyForItalianAndItalyLocales() throws Exception {
		Locale.setDefault(Locale.ITALY);
		Activity login = launch();
		assertEquals("Syvador v1.0", shadowOf((AlertDialog) dialog()).getTitle().toString());
		assertTrue(terms(), terms().startsWith("Condizioni d'uso"));
		Locale.setDefault(Locale.ITALIAN);
		new DisclaimerUtil(login);
		assertTrue(terms(), terms().startsWith("Condizioni d'uso"));
		// Italian language with a country other than Italy gets the English text.
		Locale.setDefault(new Locale("it", "CH"));
		new DisclaimerUtil(login);
		assertTrue(terms(), terms().startsWith("Terms of use"));
		Locale.setDefault(Locale.UK);
		new DisclaimerUtil(login);
		assertTrue(terms(), terms().startsWith("Terms of use"));
	}

	private static String terms() {
		return shadowOf((AlertDialog) dialog()).getMessage().toString();
	}
}
