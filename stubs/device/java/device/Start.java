/*
 * Stand-in for the Android device and its launcher: the host that starts the app.
 * It starts the stub server (stubs/server) on a free localhost port, points the app's server
 * settings at it, gives the device a location, starts the MAIN/LAUNCHER activity of the manifest
 * under Robolectric as Android would, and prints what the screen shows.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

public class Start {

	public static void main(String[] args) throws Exception {
		StubServer server = StubServer.start(0);
		pointAppAt(server.getPort());
		Result result = JUnitCore.runClasses(Device.class);
		server.stop();
		for (Failure f : result.getFailures()) {
			System.err.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** The app's host settings (see the README), all on the stub server. */
	public static void pointAppAt(int port) {
		String base = "http://127.0.0.1:" + port + "/";
		System.setProperty("syvador.server", base);
		System.setProperty("syvador.graph", base + "graph/");
		System.setProperty("syvador.photos.new", base + "photos-new/");
		System.setProperty("syvador.photos.old", base + "photos-old/");
	}

	/** Gives the device the location of the setting syvador.location ("lat,lng"). */
	public static void placeDevice(Application app) {
		String[] ll = System.getProperty("syvador.location", "45.4642,9.1900").split(",");
		LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location loc = new Location(provider);
			loc.setLatitude(Double.parseDouble(ll[0].trim()));
			loc.setLongitude(Double.parseDouble(ll[1].trim()));
			loc.setAccuracy(10);
			loc.setTime(System.currentTimeMillis());
			shadowOf(lm).setProviderEnabled(provider, true);
			shadowOf(lm).simulateLocation(loc);
		}
	}

	/**
	 * Runs the main looper until the app is idle, as a device's idle time: no posted work, and no
	 * other thread running the app's (or the stand-ins') code or an AsyncTask, for a moment.
	 */
	public static void settle() {
		int quiet = 0;
		for (int i = 0; i < 250 && quiet < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			quiet = busy() ? 0 : quiet + 1;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean busy() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			StackTraceElement[] s = t.getValue();
			// a thread asleep is a timer, not work under way
			if (t.getKey() != Thread.currentThread() && !(s.length > 0 && s[0].getMethodName().startsWith("sleep"))) {
				for (StackTraceElement e : s) {
					String c = e.getClassName();
					if (c.startsWith("com.syvador.") || c.startsWith("com.facebook.") || c.startsWith("stubserver.")
							|| c.startsWith("android.os.AsyncTask")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** What the screen shows: the title, a dialog on top, the texts of the visible views and buttons. */
	public static String screen(Activity activity) {
		StringBuilder out = new StringBuilder();
		out.append("== ").append(activity.getClass().getSimpleName()).append(": ").append(activity.getTitle()).append('\n');
		texts(activity.getWindow().getDecorView(), out);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("-- dialog --\n");
			texts(dialog.getWindow().getDecorView(), out);
		}
		return out.toString();
	}

	private static void texts(View v, StringBuilder out) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0) {
				out.append(v instanceof Button ? "[" + t + "]" : t.toString().trim()).append('\n');
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				texts(g.getChildAt(i), out);
			}
		}
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Device {
		@Test
		public void launch() throws Exception {
			Application app = RuntimeEnvironment.getApplication();
			placeDevice(app);
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(main, launch).setup().get();
			settle();
			System.out.print(screen(activity));
		}
	}
}
