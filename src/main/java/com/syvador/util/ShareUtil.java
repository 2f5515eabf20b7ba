/*
 * Shares one photo to Facebook, Google+, Instagram or Twitter from a FirstActivity, and shows a
 * full-screen progress overlay while the work runs. The constructor builds the overlay and one
 * caption from the photo's fields, and each public perform method then picks a route. Facebook
 * goes through the active session: it either asks for publish permission or opens a share dialog.
 * For the user's own photo, tagged friends are loaded first. Instagram and Twitter first save the
 * image to storage in a background task, then pass the file to a chooser limited to matching apps.
 * Most failure paths hide the overlay and show a toast.
 */
package com.syvador.util;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.google.android.gms.plus.PlusShare;
import com.syvador.FirstActivity;
import com.syvador.R;
import com.syvador.bean.Photo;
import com.syvador.bean.User;
import com.syvador.iPlaceApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ShareUtil {
	private FirstActivity activity;
	/**
	 * Holds the result of the native share-dialog check made in performFBPublish.
	 */
	private boolean canPresentShareDialog;
	
	/**
	 * Facebook user IDs tagged in the photo, without the current user; DownloadFriendsTask fills
	 * it and the native share dialog receives it.
	 */
	private List<String> friends;
	private UiLifecycleHelper uiHelper;
	private static final String PERMISSION = "publish_actions";
	private Photo photo;
	/**
	 * Decides whether tagged friends are loaded before the Facebook share dialog opens.
	 */
	private boolean isMyPhoto;
	private String description;
	
	private View progress;
	private User myUser;
	
	/**
	 * Static, so all instances share it; it is cleared when the overlay is hidden or when the feed
	 * dialog completes.
	 */
	public static boolean isCalled = false;
	
	public ShareUtil(FirstActivity activity, Photo photo, UiLifecycleHelper uiHelper) {
		super();
		this.activity = activity;
		this.photo = photo;
		this.uiHelper = uiHelper;
		myUser= iPlaceApplication.getMyUser();
		friends = new ArrayList<String>();
		isMyPhoto=false;
		// The null check comes first, so a photo with no owner ID counts as not the user's own;
		// myUser must be non-null here.
		if (photo.getIdUtenteFB() != null && photo.getIdUtenteFB().equals(myUser.getUserID())) {
			isMyPhoto = true;
		}
		// Full-screen progress overlay added on top of the activity's window
		ViewGroup root = (ViewGroup) activity.getWindow().getDecorView().getRootView();
		// Inflated with a null parent, so layout params are set by hand before the view is added
		// to the root.
		progress = activity.getLayoutInflater().inflate(R.layout.progress_layout, null);
		progress.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		root.addView(progress);
		progress.setVisibility(View.VISIBLE);
		
		// For username U, place P and date D, the caption reads "U <share_msg> P <of2> D".
		description = photo.getUsername() + " " + activity.getString(R.string.share_msg) + " " + photo.getLocale() + " " + activity.getString(R.string.of2) + " " + photo.getDataPhotogallery();
	}

	public void hideProgressBar() {
		// Posted to the UI thread so that callers on any thread can hide the view.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				isCalled = false;
				progress.setVisibility(View.GONE);
			}
		});
	}

	private void shareGeneric(String nameApp, String imagePathFromFile, String text) {
		List<Intent> targetedShareIntents;
		try {
			targetedShareIntents = new ArrayList<Intent>();
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/jpeg");
			// Lists every activity that accepts an image/jpeg send intent.
			List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(share, 0);
			if (!resInfo.isEmpty()) {
				for (ResolveInfo info : resInfo) {
					Intent targetedShare = new Intent(Intent.ACTION_SEND);
					targetedShare.setType("image/jpeg");
					// Matching is by substring of the lowercased package or activity name, so
					// "twitter" matches any app whose package contains it; callers pass lowercase
					// names.
					if (info.activityInfo.packageName.toLowerCase(Locale.getDefault()).contains(nameApp) || info.activityInfo.name.toLowerCase().contains(nameApp)) {
						targetedShare.putExtra(Intent.EXTRA_SUBJECT, text);
						targetedShare.putExtra(Intent.EXTRA_TEXT, text);
						targetedShare.putExtra(Intent.EXTRA_TITLE, text);
						targetedShare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePathFromFile)));
						targetedShare.setPackage(info.activityInfo.packageName);
						targetedShareIntents.add(targetedShare);
					}
				}

				// The first match becomes the chooser's main target and the rest become initial
				// intents; if nothing matched, remove(0) throws and the catch shows the
				// app-not-available toast.
				Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
				activity.startActivityForResult(chooserIntent, 64207);
			}
		} catch (Exception e) {
			hideProgressBar();
			Toast.makeText(activity, activity.getString(R.string.app_not_available), Toast.LENGTH_SHORT).show();
		}
	}

	public void performFBPublish() {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			boolean hasPublishPermission = session.getPermissions().contains(PERMISSION);
			// Nothing is shared on this call when the permission is missing; the method returns
			// once the request is sent.
			if (!hasPublishPermission) {
				// Request for additional permission.
				session.requestNewPublishPermissions(new Session.NewPermissionsRequest(activity, PERMISSION));
			} else {
				// The native dialog is used only when the device can present it; otherwise the
				// feed web dialog is used.
				canPresentShareDialog = FacebookDialog.canPresentShareDialog(activity, FacebookDialog.ShareDialogFeature.SHARE_DIALOG);
				if (canPresentShareDialog) {
					if (isMyPhoto) {
						new DownloadFriendsTask().executeAsyncTask();
					} else {
						publishFBShareDialog();
					}
				} else {
					publishFBWebDialog();
				}
			}
		} else {
			hideProgressBar();
			activity.showCheckNoFbMessage();
		}
	}

	private void publishFBShareDialog() {
		FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(activity)
			.setName(activity.getString(R.string.app_name))
			.setDescription(description)
			.setPicture(ConnectionUtil.getUrlImageDetail(photo.getPercorso(), photo.getIdSerata()))
			.setLink(activity.getString(R.string.site_share))
			.setFriends(friends);

		FacebookDialog shareDialog = builder.build();
		// Tracking the pending call lets uiHelper match the dialog's result when the activity
		// receives it.
		uiHelper.trackPendingDialogCall(shareDialog.present());
	}

	private void publishFBWebDialog() {
	
		// Hides the overlay directly without clearing isCalled; the completion listener clears it
		// later.
		progress.setVisibility(View.GONE);
		Bundle params = new Bundle();
		params.putString("name", activity.getString(R.string.app_name));
		params.putString("description", description);
		params.putString("link", activity.getString(R.string.site_share));
		params.putString("picture", ConnectionUtil.getUrlImageDetail(photo.getPercorso(), photo.getIdSerata()));

		WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(activity, Session.getActiveSession(), params)).setOnCompleteListener(new WebDialog.OnCompleteListener() {
			@Override
			public void onComplete(Bundle values, FacebookException error) {

				// Runs whenever the dialog finishes, and a toast appears only when an error is
				// reported.
				isCalled = false;
				if (error != null) {
					Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.share_not_available), Toast.LENGTH_SHORT).show();
				}
			}

		}).build();

		feedDialog.show();
	}

	
	public void performGPlusPublish() {
		try {
			// The deep link ID is site_share plus "/" plus the photo ID, for example "<site>/42"
			// for photo 42; the content URL is the image detail URL.
			Intent shareIntent = new PlusShare.Builder(activity).setText(description).setContentDeepLinkId(activity.getString(R.string.site_share) + "/" + photo.getIdFoto())
					.setContentUrl(Uri.parse(ConnectionUtil.getUrlImageDetail(photo.getPercorso(), photo.getIdSerata()))).setType("text/plain").getIntent();
			// Any exception while the intent is built or started hides the overlay and shows the
			// toast.
			activity.startActivityForResult(shareIntent, 64207);
		} catch (Exception e) {
			hideProgressBar();
			Toast.makeText(activity, activity.getString(R.string.app_not_available), Toast.LENGTH_SHORT).show();
		}
	}

	
	public void performInstagramPublish() {
		if (isInstagramInstalled()) {
			new SavePhotoTask("instagram").executeAsyncTask();
		} else {
			hideProgressBar();
			Toast.makeText(activity, activity.getString(R.string.app_not_available), Toast.LENGTH_SHORT).show();
		}
	}

	private boolean isInstagramInstalled() {
		boolean installed = false;
		try {
			// getApplicationInfo throws when the package is absent, and the catch treats any
			// exception as not installed.
			activity.getPackageManager().getApplicationInfo("com.instagram.android", 0);
			installed = true;
		} catch (Exception e) {
			installed = false;
		}
		return installed;
	}

	
	public void performTwitterPublish() {
		if (isTwitterInstalled()) {
			new SavePhotoTask("twitter").executeAsyncTask();
		} else {
			hideProgressBar();
			Toast.makeText(activity, activity.getString(R.string.app_not_available), Toast.LENGTH_SHORT).show();
		}
	}

	private boolean isTwitterInstalled() {
		boolean installed = false;
		try {
			activity.getPackageManager().getApplicationInfo("com.twitter.android", 0);
			installed = true;
		} catch (Exception e) {
			installed = false;
		}
		return installed;
	}

	/**
	 * Loads the users tagged in the photo in the background, then opens the native share dialog
	 * with their IDs.
	 */
	private class DownloadFriendsTask extends MyAsyncTask<Void, Void, Void> {
		private List<User> friendsTmp;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Returning here only ends onPreExecute; doInBackground still runs.
			if (!activity.isRunning) {
				return;
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread; friendsTmp may be null, and onPostExecute handles that.
			friendsTmp = ConnectionUtil.getTag(myUser, photo.getIdFoto(), -1L);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// If the activity has stopped, no dialog opens and the overlay stays as it is.
			if (!activity.isRunning) {
				return;
			}
			// Cleared first so a repeat run does not add duplicates; the current user is skipped
			// through a case-insensitive ID match.
			friends.clear();
			if (friendsTmp != null) {
				for (User user : friendsTmp) {
					if (!user.getUserID().equalsIgnoreCase(myUser.getUserID())) {
						friends.add(user.getUserID());
					}
				}
			}
			// Opens even when no tags loaded, with an empty friends list.
			publishFBShareDialog();
		}
	}

	/**
	 * Downloads the photo's image to storage in the background, then hands the saved file to
	 * shareGeneric filtered by socialName.
	 */
	private class SavePhotoTask extends MyAsyncTask<Object, Void, Boolean> {
		private String name;
		private String path;
		private String urlImage;
		private String socialName;

		public SavePhotoTask(String socialName) {
			super();
			this.socialName = socialName;
		}

		@Override
		protected void onPreExecute() {
			if (!activity.isRunning) {
				return;
			}
		}

		@Override
		protected Boolean doInBackground(Object... params) {

			urlImage = ConnectionUtil.getUrlImageDetail(photo.getPercorso(), photo.getIdSerata());
			// The photo's place name serves as the folder.
			path = photo.getLocale();
			// Slashes are removed from the insert date, and "_" and the ID are added, so "a/b/c"
			// with ID 7 gives "abc_7".
			name = photo.getDataInsFoto().replaceAll("/", "") + "_" + photo.getIdFoto();
			return FileSystemUtil.saveImageInSDCard(activity, urlImage, path, name);
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			if (!activity.isRunning) {
				return;
			}
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (result) {
						// The path is rebuilt from the same URL, folder and name passed to
						// saveImageInSDCard, so the two calls must stay in step.
						shareGeneric(socialName, FileSystemUtil.pathImageToSave(activity, urlImage, path, name), description);
					} else {
						hideProgressBar();
						Toast.makeText(activity, activity.getString(R.string.share_not_available), Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

}
