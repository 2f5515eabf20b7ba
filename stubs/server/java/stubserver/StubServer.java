/*
 * Stand-in for the app's server (the /<name>_JSON.asp endpoints and the two photo hosts under
 * /photos-new/ and /photos-old/) and for Facebook's Graph (under /graph/: /me, place search, place
 * category lookup, the FQL friends query and profile pictures). It runs on the JDK HTTP server
 * over the in-memory Store, following the wire contract the client code reads.
 */
package stubserver;

import java.awt.Color;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubserver.Store.Comment;
import stubserver.Store.Conversation;
import stubserver.Store.Message;
import stubserver.Store.Night;
import stubserver.Store.Notification;
import stubserver.Store.Photo;
import stubserver.Store.Place;
import stubserver.Store.User;

public class StubServer {

	static final String TEXT = "text/plain; charset=utf-8", JSON = "application/json; charset=utf-8";

	record Req(Map<String, String> q, String base, byte[] blob) {
		String p(String k) {
			return q.get(k);
		}

		/** A value the client URL-encoded itself before the form encoding. */
		String d(String k) {
			return dec(q.get(k));
		}
	}

	record Reply(int status, String type, byte[] body) {}

	interface J<T> {
		JSONObject of(T t) throws Exception;
	}

	private final HttpServer http;
	private volatile Store store;
	/** While true every request fails (503), as when the device has no network; reset() clears it. */
	public volatile boolean down;

	private StubServer(HttpServer http, Store store) {
		this.http = http;
		this.store = store;
	}

	/** Starts the server on 127.0.0.1 at the given port (0 = a free port). */
	public static StubServer start(int port) throws Exception {
		if (System.getProperty("java.awt.headless") == null)
			System.setProperty("java.awt.headless", "true");
		Store store = new Store(seed());
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		StubServer s = new StubServer(http, store);
		http.createContext("/", s::handle);
		http.start();
		return s;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private static String seed() {
		return System.getProperty("stubserver.seed", "stubs/server/seed.json");
	}

	/** Back to the seed: the data of a fresh start. */
	public void reset() throws Exception {
		store = new Store(seed());
		down = false;
	}

	/** The data the server holds; lock it while reading from another thread. */
	public Store getStore() {
		return store;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			if (down) {
				send(ex, new Reply(503, TEXT, bytes("KO")));
				return;
			}
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> q = new HashMap<>();
			form(ex.getRequestURI().getRawQuery(), q);
			byte[] body = ex.getRequestBody().readAllBytes();
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			byte[] blob = null;
			if (ct != null && ct.startsWith("multipart/form-data"))
				blob = multipart(body, ct, q);
			else if (body.length > 0)
				form(new String(body, StandardCharsets.ISO_8859_1), q);
			Req r = new Req(q, "http://" + ex.getRequestHeaders().getFirst("Host") + "/", blob);
			Object out = null;
			synchronized (store) {
				if (path.startsWith("/graph/"))
					out = graph(path.substring(7), r);
				else if (path.startsWith("/photos-new/") || path.startsWith("/photos-old/"))
					out = store.files.get(path.substring(12).toLowerCase());
				else if (path.endsWith("_JSON.asp"))
					out = app(path.substring(1, path.length() - 9), r);
			}
			send(ex, out);
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, new Reply(500, TEXT, bytes("KO")));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, Object out) throws IOException {
		Reply r;
		if (out instanceof Reply x)
			r = x;
		else if (out == null)
			r = new Reply(404, TEXT, bytes("Not found"));
		else if (out instanceof byte[] b)
			r = new Reply(200, "image/jpeg", b);
		else if (out instanceof String s)
			r = new Reply(200, TEXT, bytes(s));
		else
			r = new Reply(200, JSON, bytes(ascii(out.toString())));
		ex.getResponseHeaders().set("Content-Type", r.type());
		ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
		ex.getResponseBody().write(r.body());
	}

	// ---------------------------------------------------------------- app endpoints

	private Object app(String name, Req r) throws Exception {
		if (!"secret".equals(r.p("code")))
			return new Reply(403, TEXT, bytes("KO"));
		Store s = store;
		String v = r.p("idUtenteFB");
		return switch (name) {
		case "login" -> login(r);
		case "getGalleryHomePhoto", "getGalleryHome" -> photoList(s.photos, v, r, -1);
		case "getGalleryHomeFollowing" -> photoList(filter(s.photos, p -> s.follows(v, p.owner())), v, r, -1);
		case "getGalleryHomeFollowers" -> photoList(filter(s.photos, p -> s.follows(p.owner(), v)), v, r, -1);
		case "getGalleryPhoto" -> {
			long n = num(r.p("idSerata"), -1);
			List<Photo> l = filter(s.photos, p -> p.night() == n);
			yield photoList(l, v, r, l.size());
		}
		case "getMyGalleryPhoto" -> {
			List<Photo> l = filter(s.photos, p -> p.owner().equals(v));
			yield photoList(l, viewer(r), r, l.size());
		}
		case "getGalleryPlaceAllPhoto" -> {
			long fb = num(r.p("idLuogoFB"), -1);
			List<Photo> l = filter(s.photos, p -> s.placeOf(p).fb == fb);
			yield photoList(l, viewer(r), r, l.size());
		}
		case "getPhotoLikeUser" -> {
			List<Photo> l = filter(s.photos, p -> s.liked(v, p.id()));
			yield photoList(l, viewer(r), r, l.size());
		}
		case "getDetailPhoto" -> {
			Photo p = s.photo(num(r.p("idFoto"), -1));
			yield p == null ? new JSONArray() : new JSONArray().put(photoJson(p, v, r).put("data", p.date()));
		}
		case "getGalleryDataLuogo" -> {
			String t = lower(r.d("luogo")), d = r.p("data");
			yield nightList(filter(s.nights, n -> matches(s.place(n.place()), t) && (Store.blank(d) || n.date().equals(d.trim()))), r);
		}
		case "getGalleryCat" -> {
			String c = r.d("idCategoriaFB");
			yield nightList(filter(s.nights, n -> c != null && c.equalsIgnoreCase(s.place(n.place()).category)), r);
		}
		case "getGalleryPlacePhoto" -> nightList(filter(s.nights, n -> n.place() == num(r.p("idLuogoFB"), -1)), r);
		case "getGalleryUser" -> nightList(filter(s.nights, n -> s.photos.stream().anyMatch(p -> p.night() == n.id() && p.owner().equals(v))), r);
		case "getGalleryPlace", "getGalleryPlaceFilter" -> {
			String t = lower(r.d("luogo"));
			yield placeList(filter(s.places, p -> matches(p, t) && s.nights.stream().anyMatch(n -> n.place() == p.fb)), v, r);
		}
		case "getFollowPlace", "getFollowPlaceFilter" -> {
			String t = lower(r.d("luogo"));
			yield placeList(filter(s.places, p -> matches(p, t) && s.followsPlace(v, p.fb)), v, r);
		}
		case "getPlaceFollowedFromProfile" -> placeList(filter(s.places, p -> s.followsPlace(r.p("idProfileFB"), p.fb)), v, r);
		case "getDetailPlace" -> placeList(filter(s.places, p -> p.fb == num(r.p("idLuogoFB"), -1)), v, r);
		case "getActionPlace" -> {
			int a = (int) num(r.p("idAzione"), -1);
			yield placeList(filter(s.places, p -> s.actions.contains(new Store.Action(r.p("idProfileFB"), p.fb, a))), v, r);
		}
		case "getCategories" -> {
			Set<String> c = new java.util.TreeSet<>();
			for (Night n : s.nights)
				if (!Store.blank(s.place(n.place()).category))
					c.add(s.place(n.place()).category);
			yield arr(new ArrayList<>(c), x -> new JSONObject().put("idCategoriaFB", enc(x)));
		}
		case "getComment" -> arr(filter(s.comments, c -> c.photo == num(r.p("idFoto"), -1) && !c.deleted), c -> {
			User u = s.user(c.user);
			return new JSONObject().put("idCommento", c.id).put("username", enc(u.name)).put("commento", enc(c.text))
					.put("idUtenteFB", c.user).put("data", c.date).put("ora", c.time);
		});
		case "setComment" -> {
			Photo p = s.photo(num(r.p("idFoto"), -1));
			String t = r.d("testo");
			if (p == null || s.user(v) == null || Store.blank(t))
				yield "KO";
			String[] now = Store.now();
			Comment c = s.addComment(p.id(), v, t, now[0], now[1]);
			s.notify(p.owner(), 2, v, p.id(), p.night(), c.id, null);
			yield "ok";
		}
		case "deleteCommento" -> {
			Comment c = first(s.comments, x -> x.id == num(r.p("idCommento"), -1) && !x.deleted);
			Photo p = c == null ? null : s.photo(c.photo);
			if (p == null || !(c.user.equals(v) || p.owner().equals(v) || admin(r)))
				yield "KO";
			c.deleted = true;
			yield "ok";
		}
		case "setLike" -> {
			Photo p = s.photo(num(r.p("idFoto"), -1));
			if (p == null || s.user(v) == null)
				yield "KO";
			Store.Like l = new Store.Like(p.id(), v);
			if (!"true".equals(r.p("action")))
				s.likes.remove(l);
			else if (!s.likes.contains(l)) {
				s.likes.add(l);
				s.notify(p.owner(), 1, v, p.id(), p.night(), 0, null);
			}
			yield "ok";
		}
		case "getLikeUsers" -> userList(filter(new ArrayList<>(s.users.values()), u -> s.liked(u.fb, num(r.p("idFoto"), -1))), v, r);
		case "setTagFB" -> {
			Photo p = s.photo(num(r.p("idFoto"), -1));
			if (p == null)
				yield "KO";
			User me = s.member(num(r.p("idUtente"), -1));
			tag(p, r.p("idUtentiFB"), r.p("nameUtentiFB"), me == null ? p.owner() : me.fb);
			yield "ok";
		}
		case "getTagFB" -> arr(filter(s.tags, t -> t.photo() == num(r.p("idFoto"), -1)), t -> {
			User u = s.user(t.user());
			JSONObject o = new JSONObject().put("idUtenteFB", t.user()).put("username", enc(u == null ? t.name() : u.name))
					.put("numFollowers", followers(t.user())).put("userApp", u != null && u.id != 0 ? 1 : 0)
					.put("preferitoUt", s.follows(v, t.user()) ? "1" : null);
			return o.put("pathPhotoFB", u == null ? r.base() + "graph/" + t.user() + "/picture?width=200&height=200" : pic(u, r));
		});
		case "deleteTagFB" -> {
			Photo p = s.photo(num(r.p("idFoto"), -1));
			User me = s.member(num(r.p("idUtente"), -1));
			if (p == null || v == null || !(admin(r) || me != null && (me.fb.equals(p.owner()) || me.fb.equals(v.trim()))))
				yield "KO";
			s.tags.removeIf(t -> t.photo() == p.id() && t.user().equals(v.trim()));
			yield "ok";
		}
		case "deletePhoto" -> {
			Photo p = s.photo(num(r.p("idFoto"), -1));
			if (p == null || !(p.owner().equals(v) || admin(r)))
				yield "KO";
			s.removePhoto(p);
			yield "ok";
		}
		case "insertPhoto" -> insertPhoto(r);
		case "getNotify" -> {
			User u = s.user(v);
			if (u == null)
				yield new JSONArray();
			long last = u.lastRead;
			List<Notification> l = filter(s.notifications, x -> x.to().equals(v));
			l.sort(Comparator.comparingLong(Notification::id).reversed());
			JSONArray a = arr(l, x -> notifJson(x, last, r));
			for (Notification x : l)
				u.lastRead = Math.max(u.lastRead, x.id());
			yield a;
		}
		case "getNumNotify" -> {
			User u = s.user(v);
			yield u == null ? "0;0" : s.notifications.stream().filter(x -> x.to().equals(v) && x.id() > u.lastRead).count() + ";" + unread(v, -1);
		}
		case "getProfileFollowedFromProfile" -> userList(filter(new ArrayList<>(s.users.values()), u -> s.follows(r.p("idProfileFB"), u.fb)), v, r);
		case "getFollowersOfProfile" -> userList(filter(new ArrayList<>(s.users.values()), u -> s.follows(u.fb, r.p("idProfileFB"))), v, r);
		case "getPlaceUsers" -> userList(filter(new ArrayList<>(s.users.values()), u -> s.followsPlace(u.fb, num(r.p("idLuogoFB"), -1))), v, r);
		case "getUsersAction" -> userList(filter(new ArrayList<>(s.users.values()),
				u -> s.actions.contains(new Store.Action(u.fb, num(r.p("idLuogoFB"), -1), (int) num(r.p("idAzione"), -1)))), v, r);
		case "setFollowProfile" -> {
			String pr = r.p("idProfileFB");
			User u = s.user(pr);
			if (u == null || u.id == 0 || s.user(v) == null || u.fb.equals(v))
				yield "KO";
			Store.UserFollow f = new Store.UserFollow(v, u.fb);
			if (!"true".equals(r.p("action")))
				s.userFollows.remove(f);
			else if (!s.userFollows.contains(f)) {
				s.userFollows.add(f);
				s.notify(u.fb, 5, v, 0, 0, 0, null);
			}
			yield "ok";
		}
		case "getUserProfile" -> {
			User u = s.user(r.p("idProfiloFB"));
			if (u == null || u.id == 0)
				yield "KO";
			Conversation c = v == null ? null : s.conversation(v, u.fb, false);
			yield new JSONArray().put(userJson(u, v, r).put("numPlaceFollow", s.placeFollows.stream().filter(f -> f.user().equals(u.fb)).count())
					.put("numFollowing", s.userFollows.stream().filter(f -> f.follower().equals(u.fb)).count())
					.put("numPhoto", s.photos.stream().filter(p -> p.owner().equals(u.fb)).count())
					.put("seguitoFromUtLog", s.follows(v, u.fb) ? "1" : null).put("segueUtLog", s.follows(u.fb, v) ? "1" : null)
					.put("idConversazione", c == null ? 0 : c.id));
		}
		case "getUserDetail" -> {
			User u = s.user(r.p("idProfiloFB"));
			yield u == null ? new JSONArray() : new JSONArray().put(userJson(u, v, r).put("seguitoFromUtLog", s.follows(v, u.fb) ? "1" : null));
		}
		case "insertMessage" -> {
			String to = r.p("idDestFB"), t = r.d("msg");
			if (s.user(v) == null || s.user(to) == null || v.equals(to) || Store.blank(t))
				yield "KO";
			Conversation c = conv(r.p("idConv"), v);
			if (c == null || !(c.a.equals(to) || c.b.equals(to)))
				c = s.conversation(v, to, true);
			String[] now = Store.now();
			s.addMessage(c, v, to, t, now[0], now[1]);
			yield String.valueOf(c.id);
		}
		case "getMessage" -> {
			Conversation c = conv(r.p("idConv"), v);
			List<Message> l = c == null ? List.of() : filter(s.messages, m -> m.conv == c.id && !m.deleted.contains(v));
			JSONArray a = arr(l, m -> msgJson(m, r));
			String[] now = Store.now();
			for (Message m : l)
				if (m.to.equals(v) && m.unread) {
					m.unread = false;
					m.readDate = now[0] + " " + now[1];
					m.readTime = now[1];
				}
			yield a;
		}
		case "checkConversation" -> {
			Conversation c = conv(r.p("idConv"), v);
			yield String.valueOf(c == null ? 0 : unread(v, c.id));
		}
		case "getConversations" -> {
			List<JSONObject> l = new ArrayList<>();
			List<Long> last = new ArrayList<>();
			for (Conversation c : s.conversations) {
				Message m = null;
				for (Message x : s.messages)
					if (x.conv == c.id && !x.deleted.contains(v))
						m = x;
				if (m == null || c.hidden.contains(v) || !(c.a.equals(v) || c.b.equals(v)))
					continue;
				User o = s.user(c.a.equals(v) ? c.b : c.a);
				int i = 0;
				while (i < last.size() && last.get(i) > m.id)
					i++;
				last.add(i, m.id);
				l.add(i, new JSONObject().put("idConversazione", c.id).put("idUtenteFB", o.fb).put("pathPhotoFB", pic(o, r))
						.put("username", enc(o.name)).put("lastMsgMitt", enc(m.text)).put("data", m.date).put("ora", m.time)
						.put("newMsg", String.valueOf(unread(v, c.id))));
			}
			yield new JSONArray(l);
		}
		case "deleteMessage" -> {
			Message m = first(s.messages, x -> x.id == num(r.p("idMessaggio"), -1) && (x.from.equals(v) || x.to.equals(v)));
			if (m == null)
				yield "KO";
			m.deleted.add(v);
			yield "ok";
		}
		case "deleteConversation" -> {
			Conversation c = conv(r.p("idConv"), v);
			if (c == null)
				yield "KO";
			c.hidden.add(v);
			yield "ok";
		}
		case "setAlertPhoto" -> {
			s.alerts.add(new Store.Alert(v, r.d("msg"), r.p("idFoto"), r.p("idCommento"), r.p("idUtenteSeg")));
			yield "ok";
		}
		case "setAction" -> {
			Place p = upsertPlace(r);
			if (p == null || s.user(v) == null)
				yield "KO";
			s.actions.removeIf(a -> a.user().equals(v) && a.place() == p.fb);
			for (String a : String.valueOf(r.p("action")).split(";"))
				if (num(a, 0) >= 1 && num(a, 0) <= 12)
					s.actions.add(new Store.Action(v, p.fb, (int) num(a, 0)));
			yield "ok";
		}
		case "getNumActionPlace" -> {
			long fb = num(r.p("idLuogoFB"), -1);
			JSONObject o = new JSONObject();
			StringBuilder mine = new StringBuilder();
			for (int i = 1; i <= 12; i++) {
				int a = i;
				o.put("azione" + i, s.actions.stream().filter(x -> x.place() == fb && x.action() == a).count());
				if (s.actions.contains(new Store.Action(v, fb, i)))
					mine.append(mine.length() > 0 ? ";" : "").append(i);
			}
			yield new JSONArray().put(o.put("azioniUtenteLuogo", mine.toString()));
		}
		case "getActionOfUser" -> {
			JSONArray a = new JSONArray().put(new JSONObject().put("idAzione", 0).put("numAzioni", s.likes.stream().filter(l -> l.user().equals(v)).count()));
			for (int i = 1; i <= 12; i++) {
				int k = i;
				a.put(new JSONObject().put("idAzione", i).put("numAzioni", s.actions.stream().filter(x -> x.user().equals(v) && x.action() == k).count()));
			}
			yield a;
		}
		case "setFollowPlace", "setFollowNewPlace" -> {
			Place p = name.equals("setFollowPlace") ? s.place(num(r.p("idLuogoFB"), -1)) : upsertPlace(r);
			if (p == null || s.user(v) == null)
				yield "KO";
			Store.PlaceFollow f = new Store.PlaceFollow(v, p.fb);
			if (!"true".equals(r.p("action")))
				s.placeFollows.remove(f);
			else if (!s.placeFollows.contains(f))
				s.placeFollows.add(f);
			yield "ok";
		}
		case "getUSersAllCity", "getUSersAllCityGriglia", "getUSers", "getUSersGriglia" -> {
			String t = lower(r.d("username"));
			User me = s.user(v);
			boolean city = name.startsWith("getUSers") && !name.contains("AllCity");
			List<User> l = filter(new ArrayList<>(s.users.values()), u -> u.id != 0 && lower(u.name).contains(t)
					&& (!city || me != null && !Store.blank(me.city) && me.city.equalsIgnoreCase(u.city)));
			yield arr(page(l, u -> u.id, r.p("idUtentePag"), r.p("size")), u -> userJson(u, v, r));
		}
		case "checkUser" -> {
			User u = s.user(v);
			yield u != null && u.id != 0 ? "true" : "false";
		}
		case "getBanner" -> new JSONArray().put(new JSONObject(s.banner).put("Img", r.base() + "photos-new/banner.jpg"));
		default -> null;
		};
	}

	private Object login(Req r) {
		String fb = r.p("idUtenteFB");
		if (Store.blank(fb) || num(fb, -1) < 0)
			return "KO";
		User u = store.users.computeIfAbsent(fb.trim(), k -> {
			User x = new User();
			x.fb = k;
			x.name = "";
			x.city = "";
			return x;
		});
		if (u.id == 0)
			u.id = store.nextUser++;
		u.name = Store.blank(r.d("displayNameFB")) ? u.name : r.d("displayNameFB");
		u.photo = Store.blank(r.p("pathPhotoFB")) ? u.photo : r.p("pathPhotoFB");
		u.email = Store.blank(r.p("email")) ? u.email : r.p("email");
		u.state = Store.blank(r.p("state")) ? u.state : r.p("state");
		u.lang = Store.blank(r.p("lang")) ? u.lang : r.p("lang");
		u.city = Store.blank(r.d("location")) ? u.city : r.d("location");
		u.locationId = Store.blank(r.p("idLocationFB")) ? u.locationId : r.p("idLocationFB");
		return String.valueOf(u.id);
	}

	/** Multipart upload: finds or creates the place and its night for the date, stores the JPEG, the tags and the notifications. */
	private Object insertPhoto(Req r) throws Exception {
		Store s = store;
		User u = s.user(r.p("idUtenteFB"));
		if (u == null || u.id == 0 || r.blob() == null || r.blob().length == 0)
			return "KO";
		Night n = s.night(num(r.p("idSerata"), -1));
		if (n == null) {
			Place p = upsertPlace(r);
			if (p == null || Store.blank(r.p("dataPhotogallery")))
				return "KO";
			n = s.nightFor(p.fb, r.p("dataPhotogallery").trim());
		}
		String post = r.d("post");
		Photo ph = s.addPhoto(u.fb, n, post == null ? "" : post, r.blob());
		tag(ph, r.p("idUtentiFB"), r.p("nameUtentiFB"), u.fb);
		Set<String> to = new LinkedHashSet<>();
		s.userFollows.stream().filter(f -> f.followed().equals(u.fb)).forEach(f -> to.add(f.follower()));
		long place = n.place();
		s.placeFollows.stream().filter(f -> f.place() == place).forEach(f -> to.add(f.user()));
		for (String t : to)
			s.notify(t, 3, u.fb, ph.id(), n.id(), 0, null);
		return ph.id() + ";" + n.id();
	}

	/** The place named by idLuogoFB, created or completed from the (client-encoded) descLuogoFB, city, street, idCategoriaFB, latitude, longitude. */
	private Place upsertPlace(Req r) {
		long fb = num(r.p("idLuogoFB"), -1);
		if (fb <= 0 || store.place(fb) == null && Store.blank(r.d("descLuogoFB")))
			return null;
		return store.placeUpsert(fb, r.d("descLuogoFB"), r.d("city"), r.d("street"), r.d("idCategoriaFB"), r.p("latitude"), r.p("longitude"));
	}

	/** Tags ids "a;b" with names "enc(a);enc(b)", and notifies the tagged members. */
	private void tag(Photo p, String ids, String names, String tagger) {
		if (Store.blank(ids))
			return;
		String[] id = ids.split(";"), nm = names == null ? new String[0] : names.split(";");
		for (int i = 0; i < id.length; i++) {
			String u = id[i].trim();
			if (u.isEmpty() || num(u, -1) < 0 || store.tags.stream().anyMatch(t -> t.photo() == p.id() && t.user().equals(u)))
				continue;
			User x = store.user(u);
			store.tags.add(new Store.Tag(p.id(), u, i < nm.length ? dec(nm[i]) : x != null ? x.name : "", tagger));
			store.notify(u, 4, tagger, p.id(), p.night(), 0, tagger);
		}
	}

	// ---------------------------------------------------------------- JSON rows

	private JSONArray photoList(List<Photo> all, String viewer, Req r, int total) throws Exception {
		return arr(page(all, Photo::id, r.p("idFoto"), r.p("size")), p -> {
			JSONObject o = photoJson(p, viewer, r);
			return total < 0 ? o : o.put("numPhoto", total);
		});
	}

	private JSONObject photoJson(Photo p, String viewer, Req r) throws Exception {
		Store s = store;
		Night n = s.night(p.night());
		Place pl = s.place(n.place());
		User u = s.user(p.owner());
		return new JSONObject().put("idFoto", p.id()).put("idSerata", n.id()).put("percorso", p.path()).put("percorsoFoto", p.path())
				.put("dataPhotogallery", n.date()).put("dataInsFoto", p.date()).put("orario", p.time())
				.put("numCommenti", s.comments.stream().filter(c -> c.photo == p.id() && !c.deleted).count())
				.put("numLikes", s.likes.stream().filter(l -> l.photo() == p.id()).count())
				.put("numTags", s.tags.stream().filter(t -> t.photo() == p.id()).count())
				.put("locale", enc(pl.name)).put("luogo", enc(pl.name)).put("username", enc(u.name)).put("post", enc(p.post()))
				.put("idUtenteFB", p.owner()).put("pathPhotoFB", pic(u, r)).put("idLuogoFB", String.valueOf(pl.fb))
				.put("flagLike", s.liked(viewer, p.id()) ? "1" : "");
	}

	/** Nights newest first, paged by idSerata and size when sent; the cover is the newest photo. */
	private JSONArray nightList(List<Night> all, Req r) throws Exception {
		return arr(page(all, Night::id, r.p("idSerata"), r.p("size")), n -> {
			Place p = store.place(n.place());
			List<Photo> l = filter(store.photos, x -> x.night() == n.id());
			return new JSONObject().put("idSerata", n.id()).put("data", n.date()).put("locale", enc(p.name)).put("numPhoto", l.size())
					.put("percorsoFoto", l.isEmpty() ? null : l.get(l.size() - 1).path()).put("idLuogoFB", p.fb);
		});
	}

	private JSONArray placeList(List<Place> all, String viewer, Req r) throws Exception {
		Store s = store;
		return arr(page(all, p -> p.id, r.p("idLuogo"), r.p("size")), p -> new JSONObject().put("idLuogo", p.id).put("idLuogoFB", p.fb)
				.put("locale", enc(p.name)).put("luogo", enc(p.name))
				.put("preferitoUt", s.followsPlace(viewer, p.fb) ? "2" : null)
				.put("visitatoUt", s.actions.contains(new Store.Action(viewer, p.fb, 1)) ? "1" : null)
				.put("city", enc(p.city)).put("street", enc(p.street)).put("idCategoriaFB", enc(p.category))
				.put("numFollowers", s.placeFollows.stream().filter(f -> f.place() == p.fb).count())
				.put("numPhoto", s.photos.stream().filter(x -> s.placeOf(x) == p).count())
				.put("numPhotogallery", s.nights.stream().filter(n -> n.place() == p.fb).count())
				.put("numVisite", s.actions.stream().filter(a -> a.place() == p.fb && a.action() == 1).count())
				.put("latitude", p.lat).put("longitude", p.lng));
	}

	private JSONArray userList(List<User> l, String viewer, Req r) throws Exception {
		return arr(l, u -> userJson(u, viewer, r));
	}

	private JSONObject userJson(User u, String viewer, Req r) throws Exception {
		return new JSONObject().put("idUtenteFB", u.fb).put("idUtente", u.id == 0 ? null : String.valueOf(u.id))
				.put("username", enc(u.name)).put("pathPhotoFB", pic(u, r)).put("numFollowers", followers(u.fb))
				.put("preferitoUt", store.follows(viewer, u.fb) ? "1" : null).put("citta", enc(u.city));
	}

	private JSONObject notifJson(Notification x, long lastRead, Req r) throws Exception {
		Store s = store;
		Night n = s.night(x.night());
		Photo p = s.photo(x.photo());
		Place pl = n == null ? null : s.place(n.place());
		User a = s.user(x.actor()), t = s.user(x.tagger());
		Comment c = first(s.comments, k -> k.id == x.comment());
		return new JSONObject().put("idPhotogallery", x.night()).put("idAction", x.action()).put("idFoto", x.photo())
				.put("percorso", p == null ? "" : p.path()).put("idUtenteFB", x.actor()).put("username", enc(a.name))
				.put("pathPhotoFB", pic(a, r)).put("data", x.date()).put("ora", x.time()).put("luogo", pl == null ? "" : enc(pl.name))
				.put("dataPhotogallery", n == null ? "" : n.date()).put("commento", c == null ? "" : enc(c.text))
				.put("idNotifica", x.id()).put("lastNotificaRead", lastRead).put("idOwnerTag", t == null ? "" : t.fb)
				.put("usernameOwnerTag", t == null ? "" : enc(t.name)).put("photoOwnerTag", t == null ? "" : pic(t, r))
				.put("commentiDel", c != null && c.deleted ? 1 : 0);
	}

	private JSONObject msgJson(Message m, Req r) throws Exception {
		User f = store.user(m.from), t = store.user(m.to);
		return new JSONObject().put("idMessaggio", m.id).put("idUtenteFB_Mitt", m.from).put("pathPhotoFB_Mitt", pic(f, r))
				.put("mittente", enc(f.name)).put("idUtenteFB_Dest", m.to).put("pathPhotoFB_Dest", pic(t, r))
				.put("destinatario", enc(t.name)).put("messaggio", enc(m.text)).put("data", m.date).put("ora", m.time)
				.put("stato", m.unread).put("dataLettura", m.readDate).put("oraLettura", m.readTime);
	}

	// ---------------------------------------------------------------- Graph

	private Object graph(String path, Req r) throws Exception {
		Store s = store;
		String[] seg = path.split("/");
		if (seg.length == 2 && seg[1].equals("picture")) {
			int w = (int) Math.min(600, Math.max(1, num(r.p("width"), 50))), h = (int) Math.min(600, Math.max(1, num(r.p("height"), w)));
			// Graph answers this with the person's real profile picture. This stub instead returns
			// a generated solid-colour JPEG for any id, with the hue taken from the id's hash.
			// Width defaults to 50 and height to the width, and both are clamped to 1..600.
			return Store.jpeg(Store.solid(w, h, new Color(Color.HSBtoRGB((seg[0].hashCode() & 0xffff) / 65535f, 0.5f, 0.8f))));
		}
		String tok = r.p("access_token");
		// Any access_token of the form fbtoken-<user id> is read as that user, and anything else
		// counts as no user. Graph instead accepts only tokens it issued itself and checks them.
		User me = tok != null && tok.startsWith("fbtoken-") ? s.user(tok.substring(8)) : null;
		boolean needsToken = seg[0].equals("me") || seg[0].equals("search") || seg[0].equals("fql");
		if (needsToken && me == null)
			return graphError(400, 190, "OAuthException", "Invalid OAuth access token.");
		if (seg[0].equals("me")) {
			// Only id, name, email and, when a city is known, location are returned, whatever
			// fields the request names. Graph returns the fields asked for in its fields
			// parameter.
			JSONObject o = new JSONObject().put("id", me.fb).put("name", me.name).put("email", me.email);
			return Store.blank(me.city) ? o : o.put("location", new JSONObject().put("id", me.locationId).put("name", me.city));
		}
		if (seg[0].equals("search")) {
			if (!"place".equals(r.p("type")))
				return graphError(400, 100, "GraphMethodException", "Unsupported search type");
			String q = lower(r.p("q"));
			double[] c = latLng(r.p("center"));
			double dist = num(r.p("distance"), 50000);
			List<Place> l = filter(s.places, p -> p.name.toLowerCase().contains(q) && (c == null || distance(c, p) <= dist));
			if (c != null)
				l.sort(Comparator.comparingDouble(p -> distance(c, p)));
			int off = (int) Math.min(l.size(), Math.max(0, num(r.p("offset"), 0)));
			l = l.subList(off, (int) Math.min(l.size(), off + Math.max(0, num(r.p("limit"), 25))));
			return new JSONObject().put("data", arr(l, this::placeGraph));
		}
		if (seg[0].equals("fql")) {
			String sql = String.valueOf(r.p("q"));
			// Only this one friends query is understood, with an optional strpos name filter and a
			// trailing LIMIT offset,count; any other FQL text gets error 601 here, though FQL
			// itself parsed general queries over its tables.
			if (!sql.matches("(?s)SELECT uid, name FROM user WHERE uid IN \\(SELECT uid2 FROM friend WHERE uid1 = me\\(\\)\\).*"))
				return graphError(400, 601, "OAuthException", "(#601) Parser error: unsupported query");
			Matcher m = Pattern.compile("strpos\\(lower\\(name\\),lower\\('((?:[^'\\\\]|\\\\.)*)'\\)\\)>=0").matcher(sql);
			String t = m.find() ? m.group(1).replaceAll("\\\\(.)", "$1").toLowerCase() : "";
			List<User> l = new ArrayList<>();
			for (String f : me.friends)
				if (s.user(f).name.toLowerCase().contains(t))
					l.add(s.user(f));
			l.sort(Comparator.comparing(u -> u.name));
			m = Pattern.compile("LIMIT\\s+(\\d+)\\s*,\\s*(\\d+)\\s*$").matcher(sql);
			if (m.find())
				l = l.subList(Math.min(l.size(), Integer.parseInt(m.group(1))), Math.min(l.size(), Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(2))));
			return new JSONObject().put("data", arr(l, u -> new JSONObject().put("uid", Long.parseLong(u.fb)).put("name", u.name)));
		}
		if (seg.length == 1) {
			// Only place ids resolve at this path. A user id or any other object gets error 803,
			// whereas Graph returns the object for any existing id.
			Place p = s.place(num(seg[0], -1));
			if (p != null)
				return placeGraph(p);
		}
		return graphError(404, 803, "OAuthException", "(#803) Some of the aliases you requested do not exist: " + path);
	}

	private JSONObject placeGraph(Place p) throws Exception {
		JSONObject o = new JSONObject().put("id", String.valueOf(p.fb)).put("name", p.name).put("category", p.category);
		if (p.category != null)
			o.put("category_list", new JSONArray().put(new JSONObject().put("id", String.valueOf(p.category.hashCode() & 0x7fffffff)).put("name", p.category)));
		JSONObject l = new JSONObject().put("street", p.street).put("city", p.city);
		if (latLng(p.lat + "," + p.lng) != null)
			l.put("latitude", Double.parseDouble(p.lat)).put("longitude", Double.parseDouble(p.lng));
		return o.put("location", l);
	}

	private static Reply graphError(int status, int code, String type, String msg) throws Exception {
		return new Reply(status, JSON, bytes(new JSONObject().put("error", new JSONObject().put("message", msg).put("type", type).put("code", code)).toString()));
	}

	private static double[] latLng(String s) {
		try {
			String[] a = s.split(",");
			return new double[] {Double.parseDouble(a[0].trim()), Double.parseDouble(a[1].trim())};
		} catch (Exception e) {
			return null;
		}
	}

	/** Metres from a point to a place; places without coordinates are infinitely far. */
	private static double distance(double[] c, Place p) {
		double[] x = latLng(p.lat + "," + p.lng);
		if (x == null)
			return Double.MAX_VALUE;
		double a = Math.pow(Math.sin(Math.toRadians(x[0] - c[0]) / 2), 2)
				+ Math.cos(Math.toRadians(c[0])) * Math.cos(Math.toRadians(x[0])) * Math.pow(Math.sin(Math.toRadians(x[1] - c[1]) / 2), 2);
		return 12742000 * Math.asin(Math.sqrt(a));
	}

	// ---------------------------------------------------------------- helpers

	private String viewer(Req r) {
		User me = store.member(num(r.p("idUtente"), -1));
		return me == null ? null : me.fb;
	}

	private static boolean admin(Req r) {
		return r.p("idUtente") != null && r.p("idUtente").trim().equals("2");
	}

	private Conversation conv(String id, String user) {
		long n = num(id, 0);
		return first(store.conversations, c -> c.id == n && (c.a.equals(user) || c.b.equals(user)));
	}

	/** Unread messages to a user, in one conversation or (conv &lt; 0) in all that the user has not archived. */
	private long unread(String user, long conv) {
		return store.messages.stream().filter(m -> m.to.equals(user) && m.unread && !m.deleted.contains(user)
				&& (conv < 0 ? first(store.conversations, c -> c.id == m.conv && !c.hidden.contains(user)) != null : m.conv == conv)).count();
	}

	private long followers(String fb) {
		return store.userFollows.stream().filter(f -> f.followed().equals(fb)).count();
	}

	private static String pic(User u, Req r) {
		return !Store.blank(u.photo) ? u.photo : r.base() + "graph/" + u.fb + "/picture?width=200&height=200";
	}

	private static boolean matches(Place p, String text) {
		return text.isEmpty() || lower(p.name).contains(text) || lower(p.city).contains(text);
	}

	/** Newest first (by id), after the cursor id when one is sent, at most size rows when sent. */
	static <T> List<T> page(List<T> all, ToLongFunction<T> id, String cursor, String size) {
		long c = num(cursor, Long.MAX_VALUE), n = num(size, Integer.MAX_VALUE);
		return all.stream().filter(x -> id.applyAsLong(x) < c).sorted(Comparator.<T>comparingLong(id).reversed()).limit(n).toList();
	}

	static <T> List<T> filter(List<T> l, Predicate<T> p) {
		return new ArrayList<>(l.stream().filter(p).toList());
	}

	static <T> T first(List<T> l, Predicate<T> p) {
		return l.stream().filter(p).findFirst().orElse(null);
	}

	static <T> JSONArray arr(List<T> l, J<T> f) throws Exception {
		JSONArray a = new JSONArray();
		for (T t : l)
			a.put(f.of(t));
		return a;
	}

	static long num(String s, long def) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	static String lower(String s) {
		return s == null ? "" : s.trim().toLowerCase();
	}

	static String enc(String s) {
		return s == null ? null : URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	static String dec(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (Exception e) {
			return s;
		}
	}

	static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** JSON text with every non-ASCII character as a \\u escape. */
	static String ascii(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray())
			b.append(c < 0x80 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		return b.toString();
	}

	static void form(String raw, Map<String, String> q) {
		if (raw == null)
			return;
		for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			if (!kv.isEmpty())
				q.putIfAbsent(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
		}
	}

	/** Reads the text parts of a multipart/form-data body into q and returns the file part. */
	static byte[] multipart(byte[] body, String ct, Map<String, String> q) {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
		if (!bm.find())
			return null;
		byte[] delim = ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1), crlf2 = {'\r', '\n', '\r', '\n'};
		byte[] file = null;
		int pos = find(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
		if (pos < 0)
			return null;
		pos += delim.length - 2;
		while (pos + 1 < body.length && body[pos] != '-') {
			int he = find(body, crlf2, pos), end = he < 0 ? -1 : find(body, delim, he + 4);
			if (end < 0)
				break;
			String h = new String(body, pos + 2, he - pos - 2, StandardCharsets.ISO_8859_1);
			Matcher m = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(h);
			byte[] content = Arrays.copyOfRange(body, he + 4, end);
			if (m.find()) {
				if (h.contains("filename="))
					file = content;
				else
					q.putIfAbsent(m.group(1), new String(content, StandardCharsets.UTF_8));
			}
			pos = end + delim.length;
		}
		return file;
	}

	static int find(byte[] a, byte[] b, int from) {
		outer: for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
