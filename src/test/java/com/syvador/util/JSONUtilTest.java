/*
 * Exercises JSONUtil, mostly through ConnectionUtil, against the data of the inherited store(). It
 * covers the parsing of nights, photos, places, messages, profiles and Facebook place lists,
 * percent and HTML decoding, page sizes and paging cursors, and the response cache in the default
 * SharedPreferences. It also covers an HTTP error. The private methods getJSON and
 * getNightsGeneric are reached by reflection and fed by a loopback HttpServer from serve(), which
 * answers every request with one fixed status and body. marco() stores the viewer, and store
 * changes are made while holding the store's monitor.
 */
package com.syvador.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.preference.PreferenceManager;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;
import com.syvador.AppTest;
import com.syvador.iPlaceApplication;
import com.syvador.bean.Local;
import com.syvador.bean.Message;
import com.syvador.bean.Night;
import com.syvador.bean.Photo;
import com.syvador.bean.User;

import stubserver.Store;

public class JSONUtilTest extends AppTest {

	// ---------------------------------------------------------------- parsing and paging

	@Test
	public void nightsAreParsedWithDecodedNamesAndTheCoverOnTheNightsHost() {
		// A cursor of -1 asks for the first page, and nights come newest id first.
		List<Night> nights = ConnectionUtil.getNights(-1, null, null, false);
		assertEquals(Arrays.asList(503L, 502L, 501L), nightIds(nights));
		Night brera = nights.get(1);
		assertEquals("Café Brera", brera.getLocale());
		assertEquals("21/06/2025", brera.getData());
		assertEquals(2, brera.getNumPhoto());
		// The cover path is prefixed with the new photos host.
		assertEquals(Constants.PHOTOS_NEW_URL + "502/4s.jpg", brera.getPercorsoFoto());
		// the cursor is the last night already shown
		assertEquals(Arrays.asList(501L), nightIds(ConnectionUtil.getNights(502, "", "", false)));
		// the search text reaches the server with its accent
		assertEquals(Arrays.asList(502L), nightIds(ConnectionUtil.getNights(-1, "café", "", false)));
	}

	@Test
	public void homePagesHoldTwentyPhotosOnTheGridAndTenOnTheFeed() {
		User marco = marco();
		synchronized (store()) {
			// Twenty extra photos, ids 101 to 120, are enough for a full grid page and two feed
			// pages.
			for (long id = 101; id <= 120; id++)
				store().photos.add(new Store.Photo(id, 503, "100000000000011", "503/" + id + "s.jpg", "", "28/06/2025", "22:00:00"));
		}
		List<Photo> grid = ConnectionUtil.getGalleryHome(marco, -1, Constants.HOME_TYPE.GRID, false, true);
		assertEquals(20, grid.size());
		assertEquals("120", grid.get(0).getIdFoto());
		assertEquals(Constants.PHOTOS_NEW_URL + "503/120s.jpg", grid.get(0).getPercorso());
		List<Photo> feed = ConnectionUtil.getGalleryHome(marco, -1, Constants.HOME_TYPE.NORMAL, false, true);
		assertEquals(10, feed.size());
		assertEquals("111", feed.get(9).getIdFoto());
		// The cursor is exclusive. The first feed page ran from 120 down to 111, so the page after
		// 111 runs from 110 down to 101.
		List<Photo> more = ConnectionUtil.getGalleryHome(marco, 111, Constants.HOME_TYPE.NORMAL, false, true);
		assertEquals(10, more.size());
		assertEquals("110", more.get(0).getIdFoto());
		assertEquals("101", more.get(9).getIdFoto());
	}

	@Test
	public void placesCarryTheFollowFlagAndArePagedByTheInternalId() {
		User marco = marco();
		List<Local> places = ConnectionUtil.getLocals(marco, -1);
		assertEquals(Arrays.asList("Navigli Lounge", "Café Brera", "Bar Magenta"), names(places));
		assertEquals(Arrays.asList(true, false, true), followed(places));
		Local brera = places.get(1);
		// Each place carries both its internal id and its Facebook id, and the paging below uses
		// the internal one.
		assertEquals(2L, (long) brera.getIdLuogo());
		assertEquals(200000000000002L, (long) brera.getIdLuogoFB());
		assertEquals("Via Brera 20", brera.getStreet());
		assertEquals("Milano", brera.getCity());
		assertEquals("Caffetteria", brera.getCategory());
		assertEquals(2, brera.getNumPhoto());
		assertEquals("45.4719", brera.getLatitude());
		// Cursor 2 is Café Brera's internal id, so only the place after it is returned.
		assertEquals(Arrays.asList("Bar Magenta"), names(ConnectionUtil.getLocals(marco, 2)));
		// Only the places Marco follows come back, each flagged as followed.
		List<Local> mine = ConnectionUtil.getFollowPlace(marco, -1);
		assertEquals(Arrays.asList("Navigli Lounge", "Bar Magenta"), names(mine));
		assertEquals(Arrays.asList(true, true), followed(mine));
	}

	@Test
	public void messagesNameSenderAndRecipientDecoded() {
		// The id of the store's first conversation, read through inStore.
		long conv = inStore(s -> s.conversations.get(0).id);
		Message m = ConnectionUtil.getMessages(marco(), String.valueOf(conv)).get(0);
		assertEquals("Giulia Bianchi", m.getMessageUser());
		assertEquals("Marco Rossi", m.getMessageRecipient());
	}

	@Test
	public void aMissingRequiredKeyDropsTheWholeListAnOptionalOneOnlyItsField() {
		User marco = marco();
		synchronized (store()) {
			// Blanks a place name that both the nights list and the third home photo depend on.
			store().place(200000000000002L).name = null;
		}
		// "locale" is required in a night: one bad row and the screen gets no list at all
		assertNull(ConnectionUtil.getNights(-1, "", "", false));
		// ... but optional in a home photo
		List<Photo> home = ConnectionUtil.getGalleryHome(marco, -1, Constants.HOME_TYPE.NORMAL, false, true);
		// All six photos stay, and only the one at that place loses its locale.
		assertEquals(6, home.size());
		assertNull(home.get(2).getLocale());
		assertEquals("Navigli Lounge", home.get(0).getLocale());
	}

	@Test
	public void aNightWithoutCoverPathFallsBackToPercorsoOnTheOldHost() throws Exception {
		// Two hand-written nights. The first has only percorso, with a space in the path and a
		// %20-encoded name. The second has both percorsoFoto and percorso and a +-encoded name.
		HttpServer s = serve(0, 200, "[{\"idSerata\":300,\"data\":\"01/02/2014\",\"locale\":\"Bar%20Vecchio\",\"numPhoto\":3,"
				+ "\"percorso\":\"300/foto 1s.jpg\"},{\"idSerata\":450,\"data\":\"02/02/2014\",\"locale\":\"Bar+Nuovo\",\"numPhoto\":1,"
				+ "\"percorsoFoto\":\"450/2s.jpg\",\"percorso\":\"450/x.jpg\"}]", new AtomicInteger());
		try {
			// getNightsGeneric is private and static, so it is looked up by its parameter types
			// and invoked with a null receiver.
			Method m = JSONUtil.class.getDeclaredMethod("getNightsGeneric", String.class, boolean.class, boolean.class);
			m.setAccessible(true);
			@SuppressWarnings("unchecked")
			List<Night> nights = (List<Night>) m.invoke(null, url(s), false, false);
			assertEquals("Bar Vecchio", nights.get(0).getLocale());
			// With no percorsoFoto, the old host is used and the space in the path becomes %20.
			assertEquals(Constants.PHOTOS_OLD_URL + "300/foto%201s.jpg", nights.get(0).getPercorsoFoto());
			assertEquals("Bar Nuovo", nights.get(1).getLocale());
			// percorsoFoto wins over percorso and goes on the new host.
			assertEquals(Constants.PHOTOS_NEW_URL + "450/2s.jpg", nights.get(1).getPercorsoFoto());
		} finally {
			s.stop(0);
		}
	}

	@Test
	public void textThatIsNotUrlEncodedIsReadAsHtml() {
		assertEquals("Caffè Roma", JSONUtil.decodeUTF8("Caff%C3%A8+Roma"));
		// "% d" is not a valid percent escape, so this text is decoded as HTML instead, which
		// turns &#039; into an apostrophe.
		assertEquals("50% di sconto all'ingresso", JSONUtil.decodeUTF8("50% di sconto all&#039;ingresso"));
		// encodeUTF8 is form encoding: è becomes %C3%A8 and the space becomes a plus.
		assertEquals("Caff%C3%A8+Roma", JSONUtil.encodeUTF8("Caffè Roma"));
	}

	@Test
	public void photoDetailTellsWhetherTheViewerLikesItAndIsNullForAnUnknownPhoto() {
		Photo p = new Photo();
		p.setIdFoto("1");
		// The second argument is the viewer whose like is reported. The result is reassigned
		// because an unknown id yields null.
		p = JSONUtil.getDetailPhoto(p, "100000000000010");
		assertEquals("Giulia Bianchi", p.getUsername());
		assertEquals("Bar Magenta", p.getLocale());
		assertEquals("200000000000001", p.getIdLuogoFB());
		assertEquals(1, p.getNumLikes());
		assertEquals(1, p.getNumTags());
		assertTrue(p.isLike());
		Photo q = new Photo();
		q.setIdFoto("3");
		assertFalse(JSONUtil.getDetailPhoto(q, "100000000000010").isLike());
		Photo none = new Photo();
		none.setIdFoto("999");
		assertNull(JSONUtil.getDetailPhoto(none, "100000000000010"));
	}

	@Test
	public void profileFlagsTellWhoFollowsWhomAndTheOpenConversation() {
		User marco = marco();
		User giulia = ConnectionUtil.getUserProfile(marco, "100000000000011", false);
		assertEquals("Giulia Bianchi", giulia.getName());
		assertEquals("Milano", giulia.getLocation());
		assertTrue(giulia.isFollowed());
		assertTrue(giulia.isFollower());
		// idConv is the open conversation's id, and Luca below, who has none, gets 0.
		assertEquals(1L, (long) giulia.getIdConv());
		assertEquals(2, giulia.getNumPhoto());
		assertEquals(1, giulia.getNumFollowers());
		User luca = ConnectionUtil.getUserProfile(marco, "100000000000012", false);
		assertFalse(luca.isFollowed());
		assertTrue(luca.isFollower());
		assertEquals(0L, (long) luca.getIdConv());
	}

	@Test
	public void facebookPlaceSearchMarksThePlacesAlreadyFollowed() {
		Location milan = new Location("gps");
		milan.setLatitude(45.4642);
		milan.setLongitude(9.1900);
		String token = "fbtoken-100000000000010";
		List<Local> near = JSONUtil.getFacebookPlaceList("100000000000010", token, milan, "", 0, true);
		// Places near the location come in the order returned, with followed set for the places
		// Marco follows in the store.
		assertEquals(Arrays.asList("Duomo Club", "Café Brera", "Bar Magenta", "Navigli Lounge"), names(near));
		assertEquals(Arrays.asList(false, false, true, true), followed(near));
		assertEquals("Caffetteria", near.get(1).getCategory());
		assertEquals("Via Brera 20", near.get(1).getStreet());
		assertEquals("45.4719", near.get(1).getLatitude());
		// A lowercase query still finds "Navigli Lounge", and the follow flag is kept on the
		// filtered results.
		List<Local> found = JSONUtil.getFacebookPlaceList("100000000000010", token, milan, "lounge", 0, true);
		assertEquals(Arrays.asList("Navigli Lounge"), names(found));
		assertTrue(found.get(0).isFollowed());
	}

	@Test
	public void loginReturnsTheTrimmedMemberIdAndFailsOnKO() {
		User u = new User();
		u.setUserID("100000000000015");
		u.setName("Niccolò Fabbri");
		u.setLocation("Monza");
		u.setLang("it");
		// The stored member id comes back as idUtente, and the store now holds the user with the
		// decoded name and city.
		assertEquals("5013", JSONUtil.login(u).getIdUtente());
		synchronized (store()) {
			Store.User s = store().user("100000000000015");
			assertEquals(5013, s.id);
			assertEquals("Niccolò Fabbri", s.name);
			assertEquals("Monza", s.city);
		}
		User bad = new User();
		bad.setUserID("not-an-id");
		// An id the server rejects gives null rather than a user.
		assertNull(JSONUtil.login(bad));
	}

	// ---------------------------------------------------------------- cache

	@Test
	public void theFirstNightsPageIsCachedUnderItsUrlAndServedFromIt() {
		// Asking for the cache before anything was fetched gives null.
		assertNull(ConnectionUtil.getNights(-1, "", "", true));
		assertEquals(3, ConnectionUtil.getNights(-1, "", "", false).size());
		// The cache key is the full request URL: the code, then the empty cursor, search and date
		// values, then the default page size of 20, in that order.
		String key = Constants.URL_SERATE_DATA_LUOGO + "?code=secret&idSerata=&luogo=&data=&size=20";
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString(key, "").contains("\"idSerata\":503"));
		synchronized (store()) {
			store().nights.removeIf(n -> n.id() == 503);
		}
		// With night 503 gone from the store, the cached page still lists three nights, while a
		// fresh fetch lists two.
		assertEquals(3, ConnectionUtil.getNights(-1, "", "", true).size());
		assertEquals(2, ConnectionUtil.getNights(-1, "", "", false).size());
		// later pages are not kept
		assertEquals(1, ConnectionUtil.getNights(502, "", "", false).size());
		// The page at cursor 502 was fetched but not cached, so the cache has nothing for it.
		assertNull(ConnectionUtil.getNights(502, "", "", true));
	}

	@Test
	public void aHomeRefreshIdenticalToTheCacheIsReportedUnchanged() {
		User marco = marco();
		assertEquals(6, ConnectionUtil.getGalleryHome(marco, -1, Constants.HOME_TYPE.NORMAL, false, false).size());
		List<Photo> again = ConnectionUtil.getGalleryHome(marco, -1, Constants.HOME_TYPE.NORMAL, false, false);
		// An unchanged refresh returns a single placeholder photo with id "-1" instead of the
		// list.
		assertEquals(1, again.size());
		assertEquals("-1", again.get(0).getIdFoto());
		// the refresh button always reloads
		assertEquals(6, ConnectionUtil.getGalleryHome(marco, -1, Constants.HOME_TYPE.NORMAL, false, true).size());
		synchronized (store()) {
			store().likes.add(new Store.Like(3, "100000000000011"));
		}
		List<Photo> changed = ConnectionUtil.getGalleryHome(marco, -1, Constants.HOME_TYPE.NORMAL, false, false);
		assertEquals(6, changed.size());
		// The new like changes the answer, so the full list comes back with the count updated on
		// the fourth photo.
		assertEquals(1, changed.get(3).getNumLikes());
	}

	// ---------------------------------------------------------------- failures

	@Test
	public void anHttpErrorGivesNoAnswerAndIsNotTriedAgain() throws Exception {
		AtomicInteger hits = new AtomicInteger();
		HttpServer s = serve(0, 500, "KO", hits);
		try {
			assertNull(getJSON(url(s)));
			// A single hit shows that getJSON made no second attempt after the 500.
			assertEquals(1, hits.get());
		} finally {
			s.stop(0);
		}
	}

	// ---------------------------------------------------------------- helpers

	private static User marco() {
		User u = new User();
		u.setUserID("100000000000010");
		u.setIdUtente("5010");
		u.setName("Marco Rossi");
		// Saved as the app's user, so requests built from here on carry his idUtente.
		iPlaceApplication.saveMyUser(u);
		return u;
	}

	private static String getJSON(String url) throws Exception {
		Method m = JSONUtil.class.getDeclaredMethod("getJSON", String.class);
		// getJSON is private, so setAccessible is needed before invoke.
		m.setAccessible(true);
		return (String) m.invoke(null, url);
	}

	/** A server on the port (0 = free) that answers every request with the status and body, counting them. */
	private static HttpServer serve(int port, int status, String body, AtomicInteger hits) throws Exception {
		// Bound to loopback. Port 0 lets the system pick a free port, and a backlog of 0 takes the
		// system default.
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// The context "/" catches every path, so the path that url() builds does not matter to
		// this server.
		s.createContext("/", ex -> {
			hits.incrementAndGet();
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			// The exact body length is sent as Content-Length, and closing the exchange then
			// finishes the response.
			ex.sendResponseHeaders(status, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		s.start();
		return s;
	}

	private static String url(HttpServer s) {
		// The port is read back after binding, which matters when 0 was asked for.
		return "http://127.0.0.1:" + s.getAddress().getPort() + "/getGalleryDataLuogo_JSON.asp?code=secret";
	}

	/**
	 * This helper and the next two reduce a list to one field each so it can be compared with
	 * Arrays.asList.
	 */
	private static List<Long> nightIds(List<Night> l) {
		List<Long> ids = new ArrayList<Long>();
		for (Night n : l)
			ids.add(n.getId());
		return ids;
	}

	private static List<String> names(List<Local> l) {
		List<String> n = new ArrayList<String>();
		for (Local x : l)
			n.add(x.getName());
		return n;
	}

	private static List<Boolean> followed(List<Local> l) {
		List<Boolean> f = new ArrayList<Boolean>();
		for (Local x : l)
			f.add(x.isFollowed());
		return f;
	}
}
