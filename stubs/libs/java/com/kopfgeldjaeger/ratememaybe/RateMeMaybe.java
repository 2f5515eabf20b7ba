// Stand-in for the RateMeMaybe library's com.kopfgeldjaeger.ratememaybe.RateMeMaybe: counts launches and
// days in its own SharedPreferences and, once the minimums are met, asks the user to rate the app.
package com.kopfgeldjaeger.ratememaybe;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

public class RateMeMaybe {

	private static final String PREFS = "rate_me_maybe";
	private static final String KEY_LAUNCHES = "launch_count";
	private static final String KEY_FIRST_LAUNCH = "first_launch_time";
	private static final String KEY_ASKED_LATER = "asked_later";
	private static final String KEY_DONT_ASK = "dont_ask_again";
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private final FragmentActivity activity;
	private final SharedPreferences prefs;
	private int minLaunches;
	private int minDays;
	private int minLaunchesAfterLater;
	private int minDaysAfterLater;
	private String dialogTitle;
	private String dialogMessage;
	private String positiveBtn;
	private String neutralBtn;
	private String negativeBtn;

	public RateMeMaybe(FragmentActivity activity) {
		this.activity = activity;
		this.prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * The launches and days needed before the first prompt, then the launches and days to wait after
	 * the user chose "later".
	 */
	public void setPromptMinimums(int minLaunches, int minDays, int minLaunchesAfterLater, int minDaysAfterLater) {
		this.minLaunches = minLaunches;
		this.minDays = minDays;
		this.minLaunchesAfterLater = minLaunchesAfterLater;
		this.minDaysAfterLater = minDaysAfterLater;
	}

	/** The app always runs without the Play store here, so there is no store check to skip. */
	public void setRunWithoutPlayStore(Boolean runWithoutPlayStore) {
	}

	public void setDialogTitle(String title) {
		dialogTitle = title;
	}

	public void setDialogMessage(String message) {
		dialogMessage = message;
	}

	public void setPositiveBtn(String text) {
		positiveBtn = text;
	}

	public void setNeutralBtn(String text) {
		neutralBtn = text;
	}

	public void setNegativeBtn(String text) {
		negativeBtn = text;
	}

	/** Counts this launch and shows the prompt when the minimums are met. */
	public void run() {
		if (prefs.getBoolean(KEY_DONT_ASK, false)) {
			return;
		}
		long now = System.currentTimeMillis();
		long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0L);
		if (firstLaunch == 0L) {
			firstLaunch = now;
		}
		int launches = prefs.getInt(KEY_LAUNCHES, 0) + 1;
		prefs.edit().putInt(KEY_LAUNCHES, launches).putLong(KEY_FIRST_LAUNCH, firstLaunch).commit();

		boolean later = prefs.getBoolean(KEY_ASKED_LATER, false);
		int neededLaunches = later ? minLaunchesAfterLater : minLaunches;
		int neededDays = later ? minDaysAfterLater : minDays;
		if (launches >= neededLaunches && now - firstLaunch >= neededDays * DAY_MILLIS) {
			showDialog();
		}
	}

	private void showDialog() {
		new AlertDialog.Builder(activity)
				.setTitle(dialogTitle)
				.setMessage(dialogMessage)
				.setPositiveButton(positiveBtn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(KEY_DONT_ASK, true).commit();
						openStore();
					}
				})
				.setNeutralButton(neutralBtn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Counting starts again and the "after later" minimums apply.
						prefs.edit().putInt(KEY_LAUNCHES, 0).putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis())
								.putBoolean(KEY_ASKED_LATER, true).commit();
					}
				})
				.setNegativeButton(negativeBtn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(KEY_DONT_ASK, true).commit();
					}
				})
				.show();
	}

	/** The store app's page for this package, or the web page when no store app handles it. */
	private void openStore() {
		String packageName = activity.getPackageName();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		if (intent.resolveActivity(activity.getPackageManager()) == null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
		}
		activity.startActivity(intent);
	}
}
