/*
 * Checks how DateUtil moves server dates and times into the device's default zone, and the labels
 * that the post, conversation, message and seen screens build from them. The assertions treat the
 * server values as Rome time. Each test sets the JVM-wide default TimeZone to stand for the
 * device, and the @After method restores the captured zone.
 */
package com.syvador.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

import com.syvador.AppTest;
import com.syvador.bean.Comment;

public class DateUtilTest extends AppTest {

	/**
	 * Captured when the test instance is created, before any test body changes the default.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void zone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void serverRomeTimeIsShownInTheDeviceZone() {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// summer time: Rome is UTC+2, so five past midnight is the evening before
		assertArrayEquals(new String[] {"14/06/2025", "22:05:00"},
				DateUtil.getDataFromServerTimezone("15/06/2025", "dd/MM/yyyy", "00:05:00", "HH:mm:ss"));
		// winter: UTC+1
		assertArrayEquals(new String[] {"10/01/2025", "11:30:00"},
				DateUtil.getDataFromServerTimezone("10/01/2025", "dd/MM/yyyy", "12:30:00", "HH:mm:ss"));
		// New York in June is UTC-4, so 00:05 in Rome is 22:05 UTC, which is 18:05 on the 14th
		// there.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		assertArrayEquals(new String[] {"14/06/2025", "18:05:00"},
				DateUtil.getDataFromServerTimezone("15/06/2025", "dd/MM/yyyy", "00:05:00", "HH:mm:ss"));
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
		assertArrayEquals(new String[] {"15/06/2025", "00:05:00"},
				DateUtil.getDataFromServerTimezone("15/06/2025", "dd/MM/yyyy", "00:05:00", "HH:mm:ss"));
	}

	@Test
	public void commentsArriveInTheDeviceZone() {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// Comments fetched through ConnectionUtil get the same conversion, so a device in UTC sees
		// the date and time asserted below.
		Comment c = ConnectionUtil.getComments(2, -1).get(0);
		assertEquals("Giulia Bianchi", c.getCommentUser());
		assertEquals("Bella foto!", c.getComment());
		assertEquals("14/06/2025", c.getData());
		assertEquals("22:05:00", c.getOra());
	}

	@Test
	public void anUnreadableServerDateIsKeptAsSent() {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// The two-argument form converts a single value. Text the pattern cannot parse comes back
		// as given, including the literal "null".
		assertEquals("null", DateUtil.getDataFromServerTimezone("null", "dd/MM/yyyy"));
		assertEquals("14:xx", DateUtil.getDataFromServerTimezone("14:xx", "HH:mm:ss"));
	}

	@Test
	public void recentPostTimesReadAsMinutesOrHoursAgo() {
		Calendar now = noon();
		assertEquals("Now", post(now, 0));
		assertEquals("1 minute ago", post(now, 1));
		assertEquals("5 minutes ago", post(now, 5));
		assertEquals("1 hour ago", post(now, 60));
		// under an hour reads in minutes, even once the hour has changed
		assertEquals("50 minutes ago", post(now, 50));
		assertEquals("3 hours ago", post(now, 180));
	}

	@Test
	public void olderDatesReadAsDayLabelsPerScreen() {
		Calendar now = noon();
		String today = format("dd/MM/yyyy", now);
		assertEquals(format("HH:mm", now), DateUtil.getDateFormattedForConversations(app, today, format("HH:mm:ss", now)));
		assertEquals("Today", DateUtil.getDateFormattedForMessages(app, today, "09:15:00"));
		assertEquals("at 09:15", DateUtil.getDateFormattedForSeen(app, today, "09:15:00"));
		Calendar y = (Calendar) now.clone();
		y.add(Calendar.DATE, -1);
		// The yesterday checks run only when yesterday falls in the same year as today, so they
		// are skipped on 1 January.
		if (y.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
			assertEquals("Yesterday, at 21:30", DateUtil.getDateFormattedForPost(app, format("dd/MM/yyyy", y), "21:30:00"));
			assertEquals("Yesterday", DateUtil.getDateFormattedForConversations(app, format("dd/MM/yyyy", y), "21:30:00"));
		}
		assertEquals("05 Mar 2019", DateUtil.getDateFormattedForPost(app, "05/03/2019", "22:10:00"));
		assertEquals("on 05 Mar 2019, at 22:10", DateUtil.getDateFormattedForSeen(app, "05/03/2019", "22:10:00"));
		// The literal "null" as both date and time yields an empty label.
		assertEquals("", DateUtil.getDateFormattedForPost(app, "null", "null"));
	}

	/** Puts the device in a zone where it is now about noon, away from the day's edges. */
	private static Calendar noon() {
		int h = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// h is 0 to 23, so the offset runs from +12 to -11, and %+d always writes a sign. At 03:40
		// UTC the zone is "GMT+9", where it is 12:40. At 20:10 UTC it is "GMT-8", where it is
		// 12:10. Minutes are untouched, so local time is always 12:00 to 12:59, and 180 minutes
		// back stays on the same day.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - h)));
		return Calendar.getInstance();
	}

	/** The label of a post made the given minutes before now. */
	private String post(Calendar now, int minutesAgo) {
		// Cloned because Calendar.add changes the calendar in place, and the caller reuses now.
		Calendar t = (Calendar) now.clone();
		t.add(Calendar.MINUTE, -minutesAgo);
		return DateUtil.getDateFormattedForPost(app, format("dd/MM/yyyy", t), format("HH:mm:ss", t));
	}

	private static String format(String pattern, Calendar c) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(c.getTime());
	}
}
