/*
 * Checks the conversation list, the chat screen and the notification list, with other users acting
 * through real HTTP calls to the server as their app would. The helpers as() and send() build each
 * request from a user's store id and Facebook id, while bubbles() and cell() read what the lists
 * show. Several tests hold the store's lock while the app acts, so the server cannot answer and
 * requests stay in flight; this is how overlapping deletes and leaving a screen mid-request are
 * tested. The main looper's clock is advanced to let the chat's polling run.
 */
package com.syvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.syvador.bean.Night;
import com.syvador.bean.PhotoList;
import com.syvador.bean.User;

import stubserver.Store;

/** J35–J37: conversations, chat and notifications, with the other users acting over HTTP as their app would. */
public class MessageTest extends AppTest {

	/**
	 * Facebook ids of seeded users; MARCO is the account the facebook() login signs in as, as the
	 * store checks on hidden and deleted show.
	 */
	static final String ANNA = "100000000000002", MARCO = "100000000000010", GIULIA = "100000000000011", LUCA = "100000000000012";

	@Test
	public void conversationsShowUnreadAndArchive() throws Exception {
		Activity home = facebook();
		drawer(home, 5);
		MessageListActivity convs = next(home);
		AdapterView<?> list = (AdapterView<?>) convs.findViewById(R.id.listView1);
		// The seed holds one conversation, with one unread message from GIULIA.
		assertEquals(1, list.getCount());
		assertEquals("Giulia Bianchi", text(list.getChildAt(0), R.id.messageUser));
		assertEquals("Ciao! Ci vediamo stasera?", text(list.getChildAt(0), R.id.message));
		assertEquals("1", text(list.getChildAt(0), R.id.newMsgNum));
		// Nine more messages make ten unread, which the counter shows as 9+.
		for (int i = 1; i <= 9; i++)
			send(GIULIA, MARCO, "Messaggio " + i);
		convs.onRefresh(); // pull to refresh
		settle();
		assertEquals("Messaggio 9", text(list.getChildAt(0), R.id.message));
		assertEquals("9+", text(list.getChildAt(0), R.id.newMsgNum));
		row(list, 0);
		Intent chat = started(convs);
		assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(GIULIA, chat.getStringExtra("user"));
		assertEquals("1", chat.getStringExtra("id_conversation"));
		// A long press must open only the question dialog, not also count as a tap that starts the
		// chat.
		hold(list, 0);
		assertNull(started(convs)); // the question alone, no chat opened under it
		shadowOf((AlertDialog) dialog()).clickOnItem(0); // Archive
		settle();
		// Archiving only adds MARCO to the conversation's hidden set; the list then empties and
		// shows its noConversations view.
		assertTrue(inStore(s -> s.conversations.get(0).hidden.contains(MARCO)));
		assertEquals(0, list.getCount());
		assertEquals(View.VISIBLE, convs.findViewById(R.id.noConversations).getVisibility());
		// A fresh Home screen finds nothing unread, so the archived conversation's messages no
		// longer count toward the message badge.
		HomeFragmentActivity again = start(new Intent(app, HomeFragmentActivity.class));
		assertNull(AccountTest.badge(menu(again), R.id.badge_message, R.id.messageTxt)); // nothing unread left to show
	}

	@Test
	public void chatSendsReceivesAndDeletesMessages() throws Exception {
		Activity home = facebook();
		drawer(home, 5);
		Activity convs = next(home);
		row((AdapterView<?>) convs.findViewById(R.id.listView1), 0);
		MessageActivity chat = next(convs);
		assertEquals("Giulia Bianchi", chat.getTitle().toString());
		assertEquals(List.of("< Ciao! Ci vediamo stasera?"), bubbles(chat));
		EditText box = (EditText) chat.findViewById(R.id.editText1);
		// A whitespace-only message is not sent: the store still holds just the seeded message and
		// no bubble is added.
		box.setText("   ");
		tap(chat, R.id.pubButton);
		assertEquals(1, (int) inStore(s -> s.messages.size()));
		assertEquals(List.of("< Ciao! Ci vediamo stasera?"), bubbles(chat));
		box.setText("A che ora?");
		// The Enter key sends the box's text just as the send button does.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		settle();
		assertEquals(List.of("< Ciao! Ci vediamo stasera?", "> A che ora?"), bubbles(chat));
		send(GIULIA, MARCO, "Alle nove");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the screen polls
		settle();
		assertEquals(List.of("< Ciao! Ci vediamo stasera?", "> A che ora?", "< Alle nove"), bubbles(chat));
		AdapterView<?> list = (AdapterView<?>) chat.findViewById(R.id.listView1);
		// The listener is called directly for position 1, the message sent above; Delete then asks
		// for confirmation.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		shadowOf((AlertDialog) dialog()).clickOnItem(0); // Delete
		settle();
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("< Ciao! Ci vediamo stasera?", "< Alle nove"), bubbles(chat));
		// The message stays in the store and is only marked deleted for MARCO.
		assertTrue(inStore(s -> s.messages.get(1).deleted.contains(MARCO)));
		send(GIULIA, MARCO, "Arrivo");
		send(GIULIA, MARCO, "Ok");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		settle();
		synchronized (store()) { // two deletes under way at once: the server answers neither yet
			delete(list, 1);
			confirm();
			delete(list, 2);
			confirm();
		}
		settle();
		// Both positions were taken from the list before either delete ended, so bubbles 1 and 2
		// ("Alle nove" and "Arrivo") go and the last two listed remain.
		assertEquals(List.of("< Ciao! Ci vediamo stasera?", "< Ok"), bubbles(chat));
		synchronized (store()) { // the first delete ends while the second one's dialogs are open
			delete(list, 0);
			confirm();
			delete(list, 1);
		}
		settle();
		// After settle the first delete has ended while the second's confirm dialog is still open;
		// confirming it empties the chat.
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of(), bubbles(chat));
		// All five messages in the store are now marked deleted for MARCO: one from the first
		// delete, then two and two from the overlapping ones.
		assertEquals(5, (int) inStore(s -> (int) s.messages.stream().filter(m -> m.deleted.contains(MARCO)).count()));
	}

	@Test
	public void leavingTheChatWhileItsFirstCheckRunsStopsItsPolling() throws Exception {
		facebook();
		Intent i = new Intent(app, MessageActivity.class).putExtra("username", "Giulia Bianchi").putExtra("user", GIULIA)
				.putExtra("id_conversation", "1");
		ActivityController<MessageActivity> c;
		synchronized (store()) { // left before the server answers the check
			c = Robolectric.buildActivity(MessageActivity.class, i).setup();
			c.pause();
		}
		settle();
		send(GIULIA, MARCO, "Sei lì?");
		// Twelve seconds of main-looper time pass with the screen paused, so polling still
		// scheduled would have fetched the new message and cleared its unread flag.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		settle();
		assertTrue(inStore(s -> s.messages.get(s.messages.size() - 1).unread)); // nothing polled it
		c.resume();
		settle();
		// Resuming checks again and shows the new message after the seeded one.
		assertEquals(List.of("< Ciao! Ci vediamo stasera?", "< Sei lì?"), bubbles(c.get()));
	}

	@Test
	public void newChatStartsFromAProfile() throws Exception {
		facebook();
		User luca = new User();
		luca.setUserID(LUCA);
		luca.setName("Luca Verdi");
		// The profile is opened from a User carrying only an id and a name.
		ProfileActivity profile = start(new Intent(app, ProfileActivity.class).putExtra("user", luca));
		tap(profile, R.id.sendBtn);
		MessageActivity chat = next(profile);
		// No conversation with LUCA exists yet, so the chat shows its noMessages view until the
		// first send.
		assertEquals(View.VISIBLE, chat.findViewById(R.id.noMessages).getVisibility());
		((EditText) chat.findViewById(R.id.editText1)).setText("Ciao Luca");
		tap(chat, R.id.pubButton);
		assertEquals(View.GONE, chat.findViewById(R.id.noMessages).getVisibility());
		assertEquals(List.of("> Ciao Luca"), bubbles(chat));
		assertTrue(inStore(s -> s.messages.stream().anyMatch(m -> m.from.equals(MARCO) && m.to.equals(LUCA) && m.text.equals("Ciao Luca"))));
		// The send created a second conversation beside the seeded one.
		assertEquals(2, (int) inStore(s -> s.conversations.size()));
	}

	@Test
	public void notificationsShowOthersActionsAndOpenTargets() throws Exception {
		// Three actions by other users go through the server so it records them as it would for
		// their apps, producing the notifications read below.
		as(GIULIA, "setLike", "idFoto=4&action=true");
		as(LUCA, "setComment", "idFoto=2&testo=" + enc("Grande!"));
		as(ANNA, "setFollowProfile", "idProfileFB=" + MARCO + "&action=true");
		synchronized (store()) { // Giulia's photo 4 added to the night of 21/06/2025, told on 29/06
			store().notifications.add(new Store.Notification(0, MARCO, 3, GIULIA, 4, 502, "29/06/2025", "21:00:00", 0, null));
		}
		Activity home = facebook();
		drawer(home, 6);
		NotificationActivity notes = next(home);
		AdapterView<?> list = (AdapterView<?>) notes.findViewById(R.id.list2);
		// Five rows: the banner at 0, then the follow, the comment, the like and the added-photo
		// notice.
		assertEquals(5, list.getCount());
		assertEquals("Benvenuto", text(list.getChildAt(0), R.id.titleBanner));
		assertTrue(text(list.getChildAt(1), R.id.text).startsWith("Anna Admin started following you on "));
		// cell() is used for rows 2 and 3, which may lie outside the laid-out children.
		assertEquals("Luca Verdi commented on your photo from 14/06/2025 at Bar Magenta: \"Grande!\"", text(cell(list, 2), R.id.text));
		assertEquals("Giulia Bianchi liked your photo from 21/06/2025 at Café Brera", text(cell(list, 3), R.id.text));
		// Each kind of row opens its own target: the like the photo detail, the added photo its
		// night's grid, the follow the follower's profile, the banner its link.
		row(list, 3);
		Intent detail = started(notes);
		assertEquals(DetailPhotoActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("4", ((PhotoList) detail.getSerializableExtra("photo")).getPhotoList().get(0).getIdFoto());
		row(list, 4);
		Intent grid = started(notes);
		assertEquals(GridPhotoActivity.class.getName(), grid.getComponent().getClassName());
		assertEquals("21/06/2025", ((Night) grid.getSerializableExtra("night")).getData());
		row(list, 1);
		Intent profile = started(notes);
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(ANNA, ((User) profile.getSerializableExtra("user")).getUserID());
		row(list, 0);
		Intent link = started(notes);
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(Uri.parse("http://www.example.com/"), link.getData());
		// Closing the banner removes its row from the list.
		tap(list.getChildAt(0).findViewById(R.id.closeBanner));
		assertEquals(4, list.getCount());
		assertFalse(screen(notes).contains("Benvenuto"));
		AppRunner.server().down = true; // a pull with no network
		SwipeRefreshLayout pull = (SwipeRefreshLayout) notes.findViewById(R.id.ptr_layout);
		pull.setRefreshing(true);
		notes.onRefresh();
		settle();
		// A failed refresh still stops the spinner and keeps the four rows already shown.
		assertFalse(pull.isRefreshing());
		assertEquals(4, list.getCount());
	}

	/** Long-presses a bubble of the chat and picks Delete. */
	private static void delete(AdapterView<?> list, int position) {
		// The listener is called with no row view and id 0; item 0 of the dialog it opens is
		// Delete.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
		shadowOf((AlertDialog) dialog()).clickOnItem(0);
	}

	/** Confirms the dialog on top, leaving the server's answer to come. */
	private static void confirm() {
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only the main looper is idled, so the click's work is queued without waiting on the
		// server's answer.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls the stub server as another user's app would. */
	private static String as(String fb, String call, String params) throws Exception {
		// The user's numeric store id is sent alongside the Facebook id, both being part of each
		// request.
		long id = inStore(s -> s.user(fb).id);
		// The server's base URL comes from the syvador.server system property, and the call name
		// gets the _JSON.asp suffix.
		URL url = new URL(System.getProperty("syvador.server") + call + "_JSON.asp?code=secret&idUtente=" + id + "&idUtenteFB=" + fb + "&" + params);
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		try {
			// The whole reply body is read as UTF-8; an HTTP error status makes getInputStream
			// throw instead.
			return new String(c.getInputStream().readAllBytes(), "UTF-8");
		} finally {
			// Disconnecting in finally releases the connection even when reading fails.
			c.disconnect();
		}
	}

	private static void send(String from, String to, String text) throws Exception {
		as(from, "insertMessage", "idDestFB=" + to + "&msg=" + enc(text));
	}

	/** Free text as the app sends it: encoded by the app, then by the form. */
	private static String enc(String text) throws Exception {
		// Encoding twice gives what the server receives from the app: "Grande!" becomes
		// "Grande%21", then "Grande%2521".
		return URLEncoder.encode(URLEncoder.encode(text, "UTF-8"), "UTF-8");
	}

	/** The chat's bubbles top to bottom: "< " theirs (left), "> " mine (right). */
	private static List<String> bubbles(Activity chat) {
		List<String> l = new ArrayList<>();
		AdapterView<?> list = (AdapterView<?>) chat.findViewById(R.id.listView1);
		// Only the child views laid out now are read, not the adapter's items, and a row showing
		// neither side is skipped.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row.findViewById(R.id.layoutLeft).getVisibility() == View.VISIBLE)
				l.add("< " + text(row, R.id.message));
			else if (row.findViewById(R.id.layoutRight).getVisibility() == View.VISIBLE)
				l.add("> " + text(row, R.id.message2));
		}
		return l;
	}

	/** The row at a position as the list shows it, scrolled into view when needed. */
	private static View cell(AdapterView<?> list, int position) {
		View v = list.getChildAt(position - list.getFirstVisiblePosition());
		// For a position outside the laid-out children getChildAt returns null, so the adapter
		// binds a fresh view for it.
		return v != null ? v : ((android.widget.Adapter) list.getAdapter()).getView(position, null, list);
	}
}
