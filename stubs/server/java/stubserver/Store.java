/*
 * Stand-in for the app's server and for Facebook's Graph: the in-memory data of the stub server
 * (Facebook users and friends, members, places, nights, photos and their images, and every
 * relation the app writes), loaded from seed.json at start. Fields are public so tests can read
 * what the server holds; StubServer changes them only while holding the Store's lock.
 */
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class Store {

	/** A Facebook user; a member of the app when id (idUtente) is not 0. */
	public static class User {
		public long id;
		public String fb, name, email, city, locationId, photo, lang, state;
		public long lastRead;
		public final Set<String> friends = new LinkedHashSet<>();
	}

	public static class Place {
		public long id, fb;
		public String name, city, street, category, lat, lng;
	}

	public static class Comment {
		public long id, photo;
		public String user, text, date, time;
		public boolean deleted;
	}

	public static class Conversation {
		public long id;
		public String a, b;
		public final Set<String> hidden = new HashSet<>();
	}

	public static class Message {
		public long id, conv;
		public String from, to, text, date, time, readDate, readTime;
		public boolean unread = true;
		public final Set<String> deleted = new HashSet<>();
	}

	public record Night(long id, long place, String date) {}
	public record Photo(long id, long night, String owner, String path, String post, String date, String time) {}
	public record Like(long photo, String user) {}
	public record Tag(long photo, String user, String name, String tagger) {}
	public record PlaceFollow(String user, long place) {}
	public record UserFollow(String follower, String followed) {}
	public record Action(String user, long place, int action) {}
	public record Alert(String user, String msg, String photo, String comment, String profile) {}
	/** action: 1 like, 2 comment, 3 photo inserted, 4 tag, 5 follow; 0 where no photo/night/comment. */
	public record Notification(long id, String to, int action, String actor, long photo, long night, String date, String time, long comment, String tagger) {}

	static final ZoneId ROME = ZoneId.of("Europe/Rome");

	public final Map<String, User> users = new LinkedHashMap<>();
	public final List<Place> places = new ArrayList<>();
	public final List<Night> nights = new ArrayList<>();
	public final List<Photo> photos = new ArrayList<>();
	public final List<Comment> comments = new ArrayList<>();
	public final List<Like> likes = new ArrayList<>();
	public final List<Tag> tags = new ArrayList<>();
	public final List<PlaceFollow> placeFollows = new ArrayList<>();
	public final List<UserFollow> userFollows = new ArrayList<>();
	public final List<Conversation> conversations = new ArrayList<>();
	public final List<Message> messages = new ArrayList<>();
	public final List<Notification> notifications = new ArrayList<>();
	public final List<Action> actions = new ArrayList<>();
	public final List<Alert> alerts = new ArrayList<>();
	/** Images by path below the photo hosts, e.g. "501/7s.jpg". */
	public final Map<String, byte[]> files = new HashMap<>();
	public final Map<String, Object> banner = new LinkedHashMap<>();
	long nextUser = 1, nextPlace = 1, nextNight = 501, nextPhoto = 1, nextComment = 1, nextConv = 1, nextMsg = 1, nextNotif = 1;

	Store(String seedPath) throws Exception {
		JSONObject s = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
		JSONArray a = s.getJSONArray("users");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			User u = new User();
			u.id = o.optLong("idUtente");
			u.fb = o.getString("fb");
			u.name = o.getString("name");
			u.email = o.optString("email", null);
			u.city = o.optString("city", "");
			u.locationId = o.optString("locationId", null);
			u.lang = "it";
			users.put(u.fb, u);
			nextUser = Math.max(nextUser, u.id + 1);
		}
		a = s.getJSONArray("friends");
		for (int i = 0; i < a.length(); i++) {
			User x = users.get(a.getJSONArray(i).getString(0)), y = users.get(a.getJSONArray(i).getString(1));
			x.friends.add(y.fb);
			y.friends.add(x.fb);
		}
		a = s.getJSONArray("places");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Place p = placeUpsert(o.getLong("fb"), o.getString("name"), o.getString("city"), o.getString("street"), o.getString("category"), o.getString("lat"), o.getString("lng"));
			p.id = o.getLong("idLuogo");
			nextPlace = Math.max(nextPlace, p.id + 1);
		}
		a = s.getJSONArray("nights");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			nights.add(new Night(o.getLong("id"), o.getLong("place"), o.getString("date")));
			nextNight = Math.max(nextNight, o.getLong("id") + 1);
		}
		a = s.getJSONArray("photos");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			// Each seed photo is a generated plain 640×480 image in the seed's colour, and its
			// thumbnail and resized copies are scaled from that image, not from a real picture.
			BufferedImage img = solid(640, 480, Color.decode(o.getString("color")));
			Photo p = new Photo(o.getLong("id"), o.getLong("night"), o.getString("owner"), o.getLong("night") + "/" + o.getLong("id") + "s.jpg", o.getString("post"), o.getString("date"), o.getString("time"));
			photos.add(p);
			images(p.path(), jpeg(img), img);
			nextPhoto = Math.max(nextPhoto, p.id() + 1);
		}
		a = s.getJSONArray("likes");
		for (int i = 0; i < a.length(); i++)
			likes.add(new Like(a.getJSONArray(i).getLong(0), a.getJSONArray(i).getString(1)));
		a = s.getJSONArray("comments");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			addComment(o.getLong("photo"), o.getString("user"), o.getString("text"), o.getString("date"), o.getString("time"));
		}
		a = s.getJSONArray("tags");
		for (int i = 0; i < a.length(); i++) {
			String u = a.getJSONArray(i).getString(1);
			tags.add(new Tag(a.getJSONArray(i).getLong(0), u, users.get(u).name, a.getJSONArray(i).getString(2)));
		}
		a = s.getJSONArray("placeFollows");
		for (int i = 0; i < a.length(); i++)
			placeFollows.add(new PlaceFollow(a.getJSONArray(i).getString(0), a.getJSONArray(i).getLong(1)));
		a = s.getJSONArray("userFollows");
		for (int i = 0; i < a.length(); i++)
			userFollows.add(new UserFollow(a.getJSONArray(i).getString(0), a.getJSONArray(i).getString(1)));
		a = s.getJSONArray("actions");
		for (int i = 0; i < a.length(); i++)
			actions.add(new Action(a.getJSONArray(i).getString(0), a.getJSONArray(i).getLong(1), a.getJSONArray(i).getInt(2)));
		a = s.getJSONArray("messages");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			addMessage(conversation(o.getString("from"), o.getString("to"), true), o.getString("from"), o.getString("to"), o.getString("text"), o.getString("date"), o.getString("time"));
		}
		JSONObject b = s.getJSONObject("banner");
		for (String k : new String[] {"Active", "Titolo", "Testo", "Link"})
			banner.put(k, b.get(k));
		files.put("banner.jpg", jpeg(solid(480, 120, Color.decode(b.getString("color")))));
	}

	/** Now in the server's time zone: {dd/MM/yyyy, HH:mm:ss}. */
	static String[] now() {
		ZonedDateTime t = ZonedDateTime.now(ROME);
		return new String[] {t.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), t.format(DateTimeFormatter.ofPattern("HH:mm:ss"))};
	}

	public User user(String fb) {
		return fb == null ? null : users.get(fb.trim());
	}

	public User member(long id) {
		for (User u : users.values())
			if (u.id != 0 && u.id == id)
				return u;
		return null;
	}

	public Place place(long fb) {
		for (Place p : places)
			if (p.fb == fb)
				return p;
		return null;
	}

	public Night night(long id) {
		for (Night n : nights)
			if (n.id() == id)
				return n;
		return null;
	}

	public Photo photo(long id) {
		for (Photo p : photos)
			if (p.id() == id)
				return p;
		return null;
	}

	public Place placeOf(Photo p) {
		return place(night(p.night()).place());
	}

	public boolean follows(String follower, String followed) {
		return userFollows.contains(new UserFollow(follower, followed));
	}

	public boolean followsPlace(String user, long place) {
		return placeFollows.contains(new PlaceFollow(user, place));
	}

	public boolean liked(String user, long photo) {
		return likes.contains(new Like(photo, user));
	}

	/** Creates the place, or fills the fields it still lacks. */
	Place placeUpsert(long fb, String name, String city, String street, String category, String lat, String lng) {
		Place p = place(fb);
		if (p == null) {
			p = new Place();
			p.id = nextPlace++;
			p.fb = fb;
			places.add(p);
		}
		p.name = blank(p.name) ? name : p.name;
		p.city = blank(p.city) ? city : p.city;
		p.street = blank(p.street) ? street : p.street;
		p.category = blank(p.category) ? category : p.category;
		p.lat = blank(p.lat) ? lat : p.lat;
		p.lng = blank(p.lng) ? lng : p.lng;
		return p;
	}

	/** The night of a place on a date, created when missing. */
	Night nightFor(long place, String date) {
		for (Night n : nights)
			if (n.place() == place && n.date().equals(date))
				return n;
		Night n = new Night(nextNight++, place, date);
		nights.add(n);
		return n;
	}

	Photo addPhoto(String owner, Night n, String post, byte[] jpeg) throws IOException {
		String[] t = now();
		long id = nextPhoto++;
		Photo p = new Photo(id, n.id(), owner, n.id() + "/" + id + "s.jpg", post, t[0], t[1]);
		photos.add(p);
		images(p.path(), jpeg, ImageIO.read(new ByteArrayInputStream(jpeg)));
		return p;
	}

	void removePhoto(Photo p) {
		photos.remove(p);
		String base = p.path().substring(0, p.path().length() - 5);
		for (String v : new String[] {"s", "d", "h300", "h600", ""})
			files.remove(base + v + ".jpg");
		likes.removeIf(l -> l.photo() == p.id());
		comments.removeIf(c -> c.photo == p.id());
		tags.removeIf(t -> t.photo() == p.id());
		notifications.removeIf(x -> x.photo() == p.id());
		if (photos.stream().noneMatch(x -> x.night() == p.night()))
			nights.remove(night(p.night()));
	}

	Comment addComment(long photo, String user, String text, String date, String time) {
		Comment c = new Comment();
		c.id = nextComment++;
		c.photo = photo;
		c.user = user;
		c.text = text;
		c.date = date;
		c.time = time;
		comments.add(c);
		return c;
	}

	Conversation conversation(String x, String y, boolean create) {
		for (Conversation c : conversations)
			if ((c.a.equals(x) && c.b.equals(y)) || (c.a.equals(y) && c.b.equals(x)))
				return c;
		if (!create)
			return null;
		Conversation c = new Conversation();
		c.id = nextConv++;
		c.a = x;
		c.b = y;
		conversations.add(c);
		return c;
	}

	Message addMessage(Conversation c, String from, String to, String text, String date, String time) {
		Message m = new Message();
		m.id = nextMsg++;
		m.conv = c.id;
		m.from = from;
		m.to = to;
		m.text = text;
		m.date = date;
		m.time = time;
		messages.add(m);
		c.hidden.clear();
		return m;
	}

	/** Adds a notification for a member other than the actor. */
	void notify(String to, int action, String actor, long photo, long night, long comment, String tagger) {
		User u = user(to);
		if (u == null || u.id == 0 || to.equals(actor))
			return;
		String[] t = now();
		notifications.add(new Notification(nextNotif++, to, action, actor, photo, night, t[0], t[1], comment, tagger));
	}

	/** Stores an image under its thumbnail path "<base>s.jpg" with the d, h300, h600 and plain variants. */
	void images(String thumbPath, byte[] original, BufferedImage img) throws IOException {
		String base = thumbPath.substring(0, thumbPath.length() - 5);
		files.put(base + ".jpg", original);
		for (String v : new String[] {"s", "d", "h300", "h600"}) {
			byte[] b = original;
			if (img != null) {
				int h = v.equals("s") ? 200 : v.equals("d") ? 600 : Integer.parseInt(v.substring(1));
				b = jpeg(scale(img, Math.max(1, img.getWidth() * h / img.getHeight()), h));
			}
			files.put(base + v + ".jpg", b);
		}
	}

	static BufferedImage solid(int w, int h, Color c) {
		BufferedImage i = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = i.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		g.dispose();
		return i;
	}

	static BufferedImage scale(BufferedImage src, int w, int h) {
		BufferedImage i = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = i.createGraphics();
		g.drawImage(src, 0, 0, w, h, null);
		g.dispose();
		return i;
	}

	static byte[] jpeg(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}
}
