/*
 * Shows a license dialog once per app version code. The constructor calls show() at once, and
 * show() checks a stored boolean preference keyed by the version code. When that flag is unset,
 * show() builds a non-cancelable dialog whose text comes from a locale-chosen asset. Accepting
 * stores the flag, and declining finishes the activity.
 */
package com.syvador.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.text.Html;

import com.syvador.R;
import com.syvador.iPlaceApplication;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Util for handling disclaimer
 * 
 */
public class DisclaimerUtil {
	private static final String TAG = DisclaimerUtil.class.getName();
	
	private String EULA_PREFIX = "eula_";
	private Activity mActivity;

	/**
	 * Constructor.
	 * 
	 * @param activity
	 */
	public DisclaimerUtil(Activity activity) {
		mActivity = activity;
		// Creating the object opens the dialog immediately, so construct it only once the activity
		// can host a dialog.
		show();
	}

	/**
	 * Displays the EULA if it has not been accepted for the current version.
	 */
	public void show() {

		final int versionCode = ConnectionUtil.getVersionCode(mActivity);
		final String versionName = ConnectionUtil.getVersionName(mActivity);
		// For version code 12 the key is "eula_12". Each new version code therefore has no stored
		// flag and shows the dialog again.
		final String eulaKey = EULA_PREFIX + versionCode;
		
		boolean hasBeenShown = iPlaceApplication.getBooleanFromPreferences(eulaKey);
		
		if (!hasBeenShown) {

			String title = mActivity.getString(R.string.app_name) + " v" + versionName;

			String message = readFromFile();

			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setTitle(title).setMessage(message)
					.setPositiveButton(R.string.disclaimer_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Mark this version as read.
							iPlaceApplication.addBooleanInPreferences(eulaKey, true);
							dialog.dismiss();
						}
					}).setNegativeButton(R.string.disclaimer_ko, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Close the activity as they have declined
							// the EULA
							mActivity.finish();
						}

					}).setCancelable(false);
			builder.create().show();
		}

	}

	private String readFromFile() {
		String ret = "";

		try {
			AssetManager am = mActivity.getAssets();
			
			String txt = "Disclaimer.txt";
			// equals needs an exact match, so only "it" and "it_IT" choose the Italian text. A
			// locale such as it_CH gets the default file.
			if(Locale.getDefault().equals(Locale.ITALIAN) || Locale.getDefault().equals(Locale.ITALY)) {
				txt = "Disclaimer_it.txt";
			}
			
			InputStream inputStream = am.open(txt);

			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();

				while ((receiveString = bufferedReader.readLine()) != null) {
					// Each line is parsed as HTML, but concatenating with "\n" turns the result
					// into a plain string, so only the text remains and any styling is dropped.
					stringBuilder.append(Html.fromHtml(receiveString) + "\n");
				}

				inputStream.close();
				ret = stringBuilder.toString();
			}
		} catch (Exception e) {
			// A missing asset or a read error leaves the message empty, so the dialog still
			// appears with an empty body.
			LogUtil.e(TAG, e.getMessage(), e);
		}

		return ret;
	}
}
