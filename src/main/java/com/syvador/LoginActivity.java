/*
 * Signs a user in, either through a Facebook session or with a fixed local user, and then starts
 * HomeFragmentActivity or LoadPhotoActivity. onCreate filters relaunch intents, stores a shared
 * image URI, wires the two buttons and calls checkUser, which weighs the stored user, the NO_FB
 * preference and the active Session to decide whether to move on or to clear the login. A Facebook
 * login runs from the button through the status callback to loadFacebookUser, which fills a User
 * from the Graph profile and passes it to LoginTask. On success the task saves the user, moves
 * Parse push channels to it and calls checkUser again. The next screen is started for result with
 * request code 0, so onActivityResult then either finishes or rechecks the user.
 */
package com.syvador;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.Request;
import com.facebook.Request.GraphUserCallback;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.model.GraphLocation;
import com.facebook.model.GraphUser;
import com.syvador.bean.User;
import com.syvador.util.ConnectionUtil;
import com.syvador.util.DisclaimerUtil;
import com.syvador.util.LogUtil;
import com.syvador.util.MyAsyncTask;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LoginActivity extends Activity {

	private Button loginFB, loginNoFB;
	private static final String TAG = LoginActivity.class.getName();
	private checkConnectionTask task;
	/**
	 * Preference key whose stored boolean marks that the activation event has already been logged.
	 */
	private String NOT_FIRST_LAUNCH = "not_first_launch";
	private ProgressBar pBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.d(TAG, "entrato oncreate loginactivity");
	
		Intent myIntent = getIntent();
		String action = myIntent.getAction();
		
		// A deep-link launch restarts this activity with CLEAR_TOP and finishes the current
		// instance, so the deep-link intent itself never reaches the login flow below.
		if(action != null && action.equals( "com.google.android.apps.plus.VIEW_DEEP_LINK" )) {
			LogUtil.d(TAG, "entrato VIEW_DEEP_LINK");
			Intent intent = new Intent(this, LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else {

			// Runs only when another activity sits below this one in the task, so an existing
			// running stack is reused rather than starting a second login.
			if (!isTaskRoot()) {
				LogUtil.d(TAG, "entrato isTaskRoot");

				String intentAction = myIntent.getAction();
				String intentType = myIntent.getType();
				// A shared image is kept only as its URI string under image_uri; goToActivity
				// later finds that key and opens LoadPhotoActivity instead of the home screen.
				if (Intent.ACTION_SEND.equals(intentAction) && intentType != null && intentType.startsWith("image/")) {
					Uri imageUri = (Uri) myIntent.getParcelableExtra(Intent.EXTRA_STREAM);
					if (imageUri != null) {		
						iPlaceApplication.addInPreferences("image_uri", imageUri.toString());
						Intent intent = new Intent(this, LoginActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
						return;
					}
				}

				// A launcher intent on a non-root instance means the app is already running
				// underneath; finishing returns the user to that existing task.
				if (myIntent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN) ) {
					LogUtil.d(TAG, "Main Activity is not the root.  Finishing Main Activity instead of launching.");
					finish();
					return;
				}

			}

			// Until the flag is stored as true, the activation event is logged and the flag set,
			// so later launches skip it.
			boolean first = iPlaceApplication.getBooleanFromPreferences(NOT_FIRST_LAUNCH);
			if (!first) {
				AppEventsLogger.newLogger(this).logEvent("fb_mobile_activate_app");
				iPlaceApplication.addBooleanInPreferences(NOT_FIRST_LAUNCH,true);
			}
			
			setContentView(R.layout.login_layout);	
			Session session = Session.getActiveSession();
			int versionCode = ConnectionUtil.getVersionCode(this);
			int versionInstalled = iPlaceApplication.getIntegerFromPreferences("version");
			// When the stored version differs from this build's version code, any Facebook token
			// is cleared so the user logs in again after an update; storing the new code makes
			// this happen once per change.
			if(versionInstalled != versionCode) {
				if(session != null) {
					session.closeAndClearTokenInformation();
				}
				iPlaceApplication.addIntegerInPreferences("version", versionCode);
			}

			new DisclaimerUtil(this);

			pBar = (ProgressBar) findViewById(R.id.progressBar1);
			// The indeterminate spinner is tinted red by multiplying its drawable with the color.
			pBar.getIndeterminateDrawable().setColorFilter(
					Color.RED, PorterDuff.Mode.MULTIPLY);
			pBar.setVisibility(View.GONE);
			loginFB = (Button) findViewById(R.id.authButton);
			loginNoFB = (Button) findViewById(R.id.btnLogin);
			loginFB.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					if (checkConnection()) {
						pBar.setVisibility(View.VISIBLE);
						loginFB.setVisibility(View.GONE);
						loginNoFB.setVisibility(View.GONE);
						
						// Ensures an active Session exists before the checks below; null means no
						// saved state is restored.
						onCreateFB(null);

						Session session = Session.getActiveSession();
						// A null, opened or closed session goes through openActiveSession with the
						// login UI allowed; only a session still in neither state is opened here
						// with the explicit read permissions.
						if (session == null || session.isOpened() || session.isClosed()) {
							Session.openActiveSession(LoginActivity.this, true, callback);
						} else {

							Session.OpenRequest request = new Session.OpenRequest(LoginActivity.this);
							request.setCallback(callback);

							List<String> permissions = new ArrayList<String>();
							permissions.add("basic_info");
							permissions.add("email");
							permissions.add("user_location");

							request.setPermissions(permissions);
							session.openForRead(request);
						}
					}

				}
			});

			loginNoFB.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					if (checkConnection()) {
						pBar.setVisibility(View.VISIBLE);
						loginFB.setVisibility(View.GONE);
						loginNoFB.setVisibility(View.GONE);
						//usiamo un utente di fb fake
						User userBean = new User();
						userBean.setUserID("100000000000001");
						userBean.setIdUtente("5003");
						// The stored user plus the NO_FB flag make checkUser skip the Facebook
						// session and go straight to goToActivity.
						iPlaceApplication.saveMyUser(userBean);
						iPlaceApplication.addBooleanInPreferences("NO_FB", true);
						checkUser(null);	
					}

				}
			});

			iPlaceApplication.removeFromPreferences("rate_showed");

			// Passing the saved state lets onCreateFB restore a Facebook session when the activity
			// is recreated.
			checkUser(savedInstanceState);
		}
	}

	/**
	 * With NO_FB set, any stored user passes; otherwise the user passes only if the active Session
	 * is opened. In each failing case the token is cleared and the stored user removed, so the
	 * next login starts from nothing.
	 */
	private void checkUser(Bundle savedInstanceState) {
		LogUtil.d(TAG, "entrato checkUser");

		boolean no_fb = iPlaceApplication.getBooleanFromPreferences("NO_FB");
		if (!no_fb) {
			// Facebook setup runs only for Facebook logins, so a NO_FB user gets no active Session
			// created here.
			onCreateFB(savedInstanceState);
		}

		User user = iPlaceApplication.getMyUser();
		Session session = Session.getActiveSession();

		if (user == null) {
			LogUtil.d(TAG, "checkUser - removeMyUser 2");
			if(session != null) {
				session.closeAndClearTokenInformation();
			}
			iPlaceApplication.removeMyUser();
		} else {

			if (no_fb) {
				LogUtil.d(TAG, "checkUser nofb");
				goToActivity();
			} else if (session != null && session.isOpened()) {
				LogUtil.d(TAG, "checkUser session not null");
				goToActivity();
			} else {
				if(session != null) {
					session.closeAndClearTokenInformation();
				}
				LogUtil.d(TAG, "checkUser - removeMyUser 1");
				iPlaceApplication.removeMyUser();
			}
		} 
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this);
	}

	private void loadFacebookUser(Session session) {

		// Only an opened session triggers the Graph me request; any other state hides the spinner
		// and shows the Facebook button again so the user can retry.
		if (session.isOpened()) {

			pBar.setVisibility(View.VISIBLE);
			loginFB.setVisibility(View.GONE);

			Request.newMeRequest(session, new GraphUserCallback() {

				@Override
				public void onCompleted(GraphUser user, Response response) {

					if (user != null) {
						User userBean = new User();
						userBean.setUserID(user.getId());
						userBean.setName(user.getName());
						userBean.setGender((String) user.getProperty("gender"));

						String imagePath = ConnectionUtil.getImageProfileSquareFacebook(user.getId());
						userBean.setImageURL(imagePath);

						userBean.setEmail((String) user.getProperty("email"));

						String lang = Locale.getDefault().getLanguage();
						// An empty or missing default language falls back to en.
						if (lang == null || lang.equals("")) {
							lang = "en";
						}

						userBean.setLang(lang);

						Log.d(TAG, "graphuser: " + user.asMap());

						GraphLocation graphLocation = ((GraphLocation) user.getLocation());
						// Location name and id default to empty strings when the profile has no
						// location; a null name property is turned back into an empty string
						// below.
						String location = "";
						String locationId = "";
						if (graphLocation != null) {
							Log.d(TAG, "graphLocation: "+ graphLocation.asMap());
							location = (String) graphLocation.getProperty("name");
							locationId = (String) graphLocation.getProperty("id");
							if(graphLocation.getState() != null) {
								userBean.setState(graphLocation.getState());
							}
						}

						if (location == null) {
							location = "";
						}

						userBean.setLocation(location);
						userBean.setLocationId(locationId);

						// The backend login runs off the UI thread; its reply decides whether the
						// user is saved or the activity closes.
						new LoginTask(userBean).executeAsyncTask();

					} else {
						// A null user means the me request failed, so the activity closes after an
						// error toast.
						Toast.makeText(LoginActivity.this,
								(getString(R.string.login_error_connection)), Toast.LENGTH_SHORT).show();
						finish();
					}

				}
			}).executeAsync();
		} else {
			pBar.setVisibility(View.GONE);
			loginFB.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Token refreshes and transitions carrying an exception are ignored; every other state change
	 * goes to loadFacebookUser, which either loads the profile or shows the button again.
	 */
	private StatusCallback callback = new StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			if (exception == null && state != SessionState.OPENED_TOKEN_UPDATED) {
				loadFacebookUser(session);
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The Facebook session must see the result first so a login dialog started through it can
		// complete its open.
		onActivityResultFB(requestCode, resultCode, data);

		LogUtil.d(TAG, "entrato onActivityResult");

		// Request code 0 is the one goToActivity uses, so this branch runs when the home or photo
		// screen returns.
		if (requestCode == 0) {
			LogUtil.d(TAG, "onActivityResult result 0");
			// When close_app is stored it is removed first, so a later launch is not closed too;
			// otherwise the login is rechecked, which sends a still-valid user straight back to
			// goToActivity.
			boolean closeApp = iPlaceApplication.getBooleanFromPreferences("close_app");
			if (closeApp) {
				iPlaceApplication.removeFromPreferences("close_app");
				LogUtil.d(TAG, "onActivityResult closeapp");
				finish();
			} else {
				LogUtil.d(TAG, "onActivityResult checkuser");
				checkUser(null);
			}
		}
	}

	/**
	 * Shows a long toast when offline and returns the same result, so both click handlers simply
	 * do nothing without a connection.
	 */
	private boolean checkConnection() {
		boolean connection = ConnectionUtil.isOnline(this);
		if (!connection) {
			Toast.makeText(this, getString(R.string.no_internet_connection),
					Toast.LENGTH_LONG).show();
		}

		return connection;
	}

	private void goToActivity() {
			// image_uri is written in onCreate for a shared image; its presence picks
			// LoadPhotoActivity and marks the tutorial as seen, otherwise the home screen opens
			// with the tutorial flag cleared.
			String pathImage = iPlaceApplication.getValueFromPreferences("image_uri");
			iPlaceApplication.addBooleanInPreferences("INVITE_KEY", false);
			Intent intent;
			if (pathImage == null) {
				iPlaceApplication.addBooleanInPreferences("TUTORIAL_SEEN_KEY", false);
				intent = new Intent(this, HomeFragmentActivity.class);
			}
			else {
				iPlaceApplication.addBooleanInPreferences("TUTORIAL_SEEN_KEY", true);
				intent = new Intent(this, LoadPhotoActivity.class);
			}

			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("first_activity", true);
			// Started for result with code 0 so that onActivityResult can react when that screen
			// finishes.
			startActivityForResult(intent, 0);
	}

	/**
	 * Moves push notifications to the signed-in user: each channel in the current installation is
	 * unsubscribed, then iplace_ followed by the user's idUtente is subscribed. getMyUser must
	 * already return a saved user, as it does right after saveMyUser in LoginTask.
	 */
	public void notificationConnect() {

		/*
		 * Unsubscribe to channels
		 */

		List<String> channels = ParseInstallation.getCurrentInstallation().getList("channels");
		if(channels != null) {
			for(final String channel: channels) {
				ParsePush.unsubscribeInBackground(channel, new SaveCallback() {
					@Override
					public void done(ParseException e) {
						if (e == null) {
							Log.d(TAG, "successfully unsubscribed to the channel: " + channel);
						} else {
							Log.e(TAG, "failed to unsubscribe for push", e);
						}
					}
				});
			}
		}

		/*
		 * Subscribe to the user's channel
		 */

		final String channel = "iplace_" + iPlaceApplication.getMyUser().getIdUtente();	

		ParsePush.subscribeInBackground(channel, new SaveCallback() {

			@Override
			public void done(ParseException e) {

				if (e == null) {
					Log.d(TAG, "successfully subscribed to the channel: " + channel);
				} else {
					Log.e(TAG, "failed to subscribe for push", e);
				}
			}

		});
	}

	/**
	 * Sends the profile built from Facebook to the backend and handles the reply on the UI thread.
	 */
	private class LoginTask extends MyAsyncTask<Void, Void, User> {

		private User userBean;

		public LoginTask(User userBean) {
			this.userBean = userBean;
		}

		@Override
		protected void onPreExecute() {
			// The progress state is posted through runOnUiThread so the views are changed on the
			// UI thread.
			Runnable run = new Runnable() {

				@Override
				public void run() {
					pBar.setVisibility(View.VISIBLE);
					loginFB.setVisibility(View.GONE);
				}
			};

			runOnUiThread(run);
		}

		@Override
		protected User doInBackground(Void... params) {
			return ConnectionUtil.login(userBean);

		}

		@Override
		protected void onPostExecute(User result) {
			// A non-null reply replaces the stored user, moves push channels to it and rechecks
			// the session; a null reply clears the Facebook token and closes the activity with an
			// error toast.
			if (result != null) {
				iPlaceApplication.saveMyUser(result);
				notificationConnect();
				checkUser(null);
			} else {
				Session session = Session.getActiveSession();
				if(session != null) {
					session.closeAndClearTokenInformation();
				}
				Toast.makeText(LoginActivity.this,
						(getString(R.string.login_error_connection)), Toast.LENGTH_LONG).show();
				finish();
			}
		}

	}


	private class checkConnectionTask extends MyAsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			Runnable run = new Runnable() {

				@Override
				public void run() {
					pBar.setVisibility(View.VISIBLE);
					loginFB.setVisibility(View.GONE);
				}
			};

			runOnUiThread(run);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Context context = iPlaceApplication.getContext();
			int connectionAttempt = 0;

			while (!ConnectionUtil.isOnline(context)) {

				if (isCancelled()) {
					break;
				} else {
					try {
						connectionAttempt++;
						LogUtil.e(TAG, "Tentativo di connessione: "+ connectionAttempt);
						Thread.sleep(2 * 1000);
					} catch (Exception e) {
						return false;
					}
				}

			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			LogUtil.e(TAG, "postExecute");
			if (!isCancelled()) {
				LogUtil.e(TAG, "result: " + result);
				if (result.booleanValue()) {
					checkUser(null);
				} else {
					Toast.makeText(LoginActivity.this, (getString(R.string.login_error_connection)), Toast.LENGTH_LONG).show();
					finish();
				}
			}

		}

	}
	
	@Override
	protected void onDestroy() {
		if(task != null) {
			task.cancel(true);
		}
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // The active Session is written into the bundle so onCreateFB can restore it through
	    // checkUser after recreation.
	    onSaveInstanceStateFB(outState);
	}
	
	/**
	 * Keeps an existing active Session; otherwise restores a saved one wired to the status
	 * callback, and only when that yields nothing creates a new unopened session and makes it
	 * active.
	 */
	protected void onCreateFB(Bundle savedInstanceState) {

	    Session session = Session.getActiveSession();
	    if (session == null) {
	        if (savedInstanceState != null) {
	            session = Session.restoreSession(this, null, callback, savedInstanceState);
	        }
	        if (session == null) {
	            session = new Session(this);
	        }
	        Session.setActiveSession(session);
	    }
	}
	
	protected void onSaveInstanceStateFB(Bundle outState) {
		Session session = Session.getActiveSession();
		if (session != null) {
			Session.saveSession(session, outState);
		}
	}
	
	/**
	 * Forwards each activity result to the active Session so a Facebook login started through it
	 * can finish.
	 */
	protected void onActivityResultFB(int requestCode, int resultCode, Intent data) {
	    Session session = Session.getActiveSession();
	    if (session != null) {
	        session.onActivityResult(this, requestCode, resultCode, data);
	    }
	}


}
