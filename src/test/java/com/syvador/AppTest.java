package com.syvador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.syvador.drawer.NavDrawerItem;

import device.Start;
import stubserver.Store;

/**
 * The app on a device: the stub server back at its seed, the device at the location of the
 * start, and the host's part of starting screens as Android would.
 */
@RunWith(AppRunner.class)
public abstract class AppTest {

	protected Application app;

	@Before
	public void device() throws Exception {
		AppRunner.server().reset();
		app = RuntimeEnvironment.getApplication();
		Start.placeDevice(app);
	}

	/** Parse keeps its set-up in statics, which outlive the test's Application. */
	@After
	public void parse() throws Exception {
		java.lang.reflect.Method reset = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
		reset.setAccessible(true);
		reset.invoke(null);
		Class<?> core = Class.forName("com.parse.ParseCorePlugins");
		java.lang.reflect.Method instance = core.getDeclaredMethod("getInstance"), plugins = core.getDeclaredMethod("reset");
		instance.setAccessible(true);
		plugins.setAccessible(true);
		plugins.invoke(instance.invoke(null));
	}

	protected static Store store() {
		return AppRunner.server().getStore();
	}

	/** Reads the server's data under its lock. */
	protected static <T> T inStore(java.util.function.Function<Store, T> f) {
		Store s = store();
		synchronized (s) {
			return f.apply(s);
		}
	}

	protected static void settle() {
		Start.settle();
	}

	/** The launcher's start of the app. */
	protected Activity launch() throws Exception {
		Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(i);
	}

	/** Creates and shows the activity of an Intent, as Android would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T start(Intent i) throws Exception {
		Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
		T a = (T) Robolectric.buildActivity(c, i).setup().get();
		settle();
		return a;
	}

	/** The screen that the given one started last, now shown (null when it started none). */
	protected <T extends Activity> T next(Activity from) throws Exception {
		Intent i = shadowOf(from).getNextStartedActivity();
		return i == null || i.getComponent() == null ? null : this.<T>start(i);
	}

	/** The Intent the given screen started last (not shown). */
	protected static Intent started(Activity from) {
		return shadowOf(from).getNextStartedActivity();
	}

	/** Hands the result of a finished child screen back to the screen that started it. */
	protected static void result(Activity parent, Activity child) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		settle();
	}

	/** Login screen with the terms accepted. */
	protected Activity loginScreen() throws Exception {
		Activity login = launch();
		button(DialogInterface.BUTTON_POSITIVE);
		return login;
	}

	/** Enters as a guest: the Home screen. */
	protected <T extends Activity> T guest() throws Exception {
		Activity login = loginScreen();
		tap(login, R.id.btnLogin);
		return next(login);
	}

	/** Logs in with Facebook (the stand-in's user): the Home screen. */
	protected <T extends Activity> T facebook() throws Exception {
		Activity login = loginScreen();
		tap(login, R.id.authButton);
		return next(login);
	}

	protected static void tap(Activity a, int id) {
		tap(a.findViewById(id));
	}

	protected static void tap(View v) {
		v.performClick();
		settle();
	}

	/** Taps the row of an adapter view. */
	protected static void row(AdapterView<?> list, int position) {
		ListAdapter ad = (ListAdapter) list.getAdapter();
		list.performItemClick(list, position, ad.getItemId(position));
		settle();
	}

	/** A finger held on the row of a list for a second, then lifted. */
	protected static void hold(AdapterView<?> list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		long t = SystemClock.uptimeMillis();
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	/** Taps the drawer item of the given menu id. */
	protected static void drawer(Activity a, int menuId) {
		AdapterView<?> list = (AdapterView<?>) a.findViewById(R.id.left_drawer);
		for (int p = 0; p < list.getAdapter().getCount(); p++) {
			if (((NavDrawerItem) list.getAdapter().getItem(p)).getId() == menuId) {
				row(list, p);
				return;
			}
		}
		throw new AssertionError("no drawer item " + menuId);
	}

	/** Taps a button of the dialog on top. */
	protected static void button(int which) {
		((AlertDialog) dialog()).getButton(which).performClick();
		settle();
	}

	protected static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** What the screen shows, the dialog on top included. */
	protected static String screen(Activity a) {
		return Start.screen(a);
	}

	/** The options menu of a screen, as the action bar builds it. */
	protected static MenuBuilder menu(SherlockFragmentActivity a) {
		MenuBuilder m = new MenuBuilder(a);
		a.onCreateOptionsMenu(m);
		return m;
	}

	/** Selects an item of the screen's options menu. */
	protected static void menu(SherlockFragmentActivity a, int id) {
		a.onOptionsItemSelected(menu(a).findItem(id));
		settle();
	}

	/** Taps item i of the list dialog on top. */
	protected static void choose(int item) {
		shadowOf((AlertDialog) dialog()).clickOnItem(item);
		settle();
	}

	protected static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The row at a position, bound by the list's adapter. */
	protected static View rowView(AdapterView<?> list, int position) {
		return ((ListAdapter) list.getAdapter()).getView(position, null, list);
	}
}
