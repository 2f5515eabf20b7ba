/*
 * Abstract base activity that wraps content views in a shared generic layout, styles titles with a
 * custom typeface and ties the Facebook SDK Session to the activity lifecycle. On create it reads
 * the NO_FB preference. Unless that preference is set, it makes sure an active Session exists. It
 * then either sends the user to LoginActivity, when there is no opened Session or no stored user,
 * or creates the UiLifecycleHelper that the lifecycle callbacks forward to. Back presses, the exit
 * dialog and the double-press exit end in LoginActivity, HomeFragmentActivity or the default back
 * behaviour. A ticket counter lets async tasks check whether they were the latest one started.
 */
package com.syvador;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.syvador.bean.User;
import com.syvador.util.LogUtil;
import com.syvador.util.ShareUtil;
import com.syvador.util.ToastUtil;
import com.syvador.util.TypefaceSpan;

public abstract class FirstActivity extends SherlockFragmentActivity {

	/**
	 * Set by setContentView from the generic layout; stays null until a content view has been set.
	 */
	public View noConnectionLayout;
	// used for the visibility routine
	public boolean isRunning = true;
	/**
	 * Time of the last back press that showed the exit toast, in milliseconds; it starts at 0, so
	 * the first press always shows the toast.
	 */
	private long lastPress;
	/**
	 * Created only when NO_FB is off and both the session and the stored user are present; every
	 * lifecycle forward checks it for null.
	 */
	private UiLifecycleHelper uiHelper;
	public ShareUtil shareUtil;
	// used for mutual execution of async task
	protected int queue = 0;
	private final static String TAG = FirstActivity.class.getName();
	public boolean no_fb = false;
	
	/**
	 * Request codes for startActivityForResult; values repeat across REQUEST_CODE, MENU and
	 * LEFT_MENU, so each value only has meaning within its own group.
	 */
	public class REQUEST_CODE {
		public static final int UPDATE = 1;
		public static final int COMMENTS = 2;
		public static final int LIKES = 3;
		public static final int TAGS = 4;
		static final int ACTIONS = 5;
	}

	protected class MENU {
		static final int REFRESH = 1;
		static final int CATEGORIES_FILTER = 2;
		static final int EXIT = 3;
		static final int HOME = 4;
		static final int ADD_PHOTO = 5;
		static final int FOLLOW = 6;
		public static final int NAVIGATOR = 7;
		public static final int MAP_TYPE = 8;
		public static final int BACK_POSITION = 9;
		static final int TO_LOCAL = 10;
		static final int TO_MESSAGE_LIST = 11;
		static final int TO_USER_PROFILE = 12;
		static final int USER_LIST_SELECTOR = 13;
		static final int FRIENDS = 14;
		static final int DONE = 15;
		static final int INVITE = 16;
		static final int TYPE_LIST = 17;
		static final int DATE_FILTER = 18;
	}
	
	public class LEFT_MENU {
		static final int HOME = 1;
		static final int GALLERY = 2;
		static final int PHOTO = 3;
		static final int PLACES = 4;
		public static final int MESSAGES = 5;
		public static final int NOTIFY = 6;
		
		static final int PEOPLE = 7;
		static final int PROFILE = 8;
		static final int LOGOUT = 9;
	}
	
	protected static final String TUTORIAL_SEEN_KEY = "TUTORIAL_SEEN_KEY";
	protected static final String TUTORIAL_KEY = "TUTORIAL";

	protected static final String INVITE_KEY = "INVITE_KEY";

	/** {@inheritDoc} */
	@Override
	public void setContentView(int layoutResID) {

		// Inflated without a parent and passed to setContentView(View), so resource layouts get
		// the same wrapper as views passed in directly.
		View content = getLayoutInflater().inflate(layoutResID, null);

		setContentView(content);
	}

	/** {@inheritDoc} */
	@Override
	public void setContentView(View view) {

		// The screen's view goes inside generic_content_layout, which must be a FrameLayout or the
		// cast fails; noConnectionLayout is looked up here so that it belongs to the current
		// wrapper.
		View generic = getLayoutInflater().inflate(R.layout.generic_layout,
				null);
		View content = generic.findViewById(R.id.generic_content_layout);
		((FrameLayout) content).addView(view);

		noConnectionLayout = generic.findViewById(R.id.no_connection_layout);

		super.setContentView(generic);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		// When NO_FB is true, the session setup and the UiLifecycleHelper below are skipped.
		this.no_fb = iPlaceApplication.getBooleanFromPreferences("NO_FB");
		
		
		if (!no_fb) {
			this.onCreateFB(savedInstanceState);
			
			Session session = Session.getActiveSession();
			User myUser = iPlaceApplication.getMyUser();
			
			// A missing or closed session or no stored user sends the user to LoginActivity and
			// finishes this activity, which leaves uiHelper null.
			if (session == null || !session.isOpened() || myUser == null) {
				this.backToLogin();
			}
			else {
				uiHelper = new UiLifecycleHelper(this, null);
				uiHelper.onCreate(savedInstanceState);	
			}
		}
	}

	/**
	 * Load the correct typeface for the string passed
	 * 
	 * @param s
	 *            The string for set the typeface
	 * @return The styled SpannedString
	 */
	public SpannableString getStringWithTypeface(String s) {

		// The span covers the whole string, from 0 to its length, and EXCLUSIVE_EXCLUSIVE keeps it
		// from spreading onto text inserted at either end.
		SpannableString span = new SpannableString(s);

		TypefaceSpan typefaceSpan = new TypefaceSpan(this, "helr65w");
		span.setSpan(typefaceSpan, 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return span;
	}

	@Override
	public void setTitle(CharSequence title) {

		// A null title is ignored, so the current title stays.
		if (title != null)
			super.setTitle(getStringWithTypeface(title.toString()));
	}
	
	@Override
	public void setTitle(int resStringID) {
		
		// Resolved to a String and sent through setTitle(CharSequence), so resource titles get the
		// typeface too.
		String title = getString(resStringID);
		
		setTitle(title);
	}
	
	public void onBackPressed() {
			// Back presses are ignored while isRunning is false, that is after onStop until the
			// next onResume.
			if (this.isRunning) {
				boolean first_activity = getIntent().getBooleanExtra("first_activity", false);
				// An activity started with the first_activity extra is the root of its task. On
				// HomeFragmentActivity back needs a second press to exit; anywhere else the
				// activity replaces itself with HomeFragmentActivity, which also gets the extra so
				// the rule carries over.
				if(first_activity) {
					if(this instanceof HomeFragmentActivity) {
						this.exitToast();
					}
					else {
						Intent i = new Intent(this, HomeFragmentActivity.class);
						
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.putExtra("first_activity", true);
						
						startActivity(i);
						
						this.finish();
						
						overridePendingTransition(R.anim.fadein, R.anim.fadeout);
					}
				}
				else {
					super.onBackPressed();
					overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				}
			}
	}
	
	protected void exitAlert() {
		
		// In NO_FB mode there is no session to confirm closing, so the user is logged out at once.
		if(this.no_fb) {
			this.backToLogin();
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(getString(R.string.warning));
			// Not cancelable, so only the two buttons close the dialog.
			builder.setMessage(getString(R.string.exit_alert))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {

								public void onClick(
										final DialogInterface dialog,
										final int id) {
									dialog.dismiss();
									backToLogin();
								}
							})
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								public void onClick(
										final DialogInterface dialog,
										final int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	// a second back press within 3 seconds exits the application
	private void exitToast() {
		
		long thisPress = System.currentTimeMillis();

		// Example: with lastPress at 10000, a press at 12000 gives 2000, which is not over 3000,
		// so the app exits; a press at 14000 would instead show the toast again and become the new
		// lastPress.
		if (thisPress - lastPress > 3000L) {
			int gravity = Gravity.BOTTOM;
			ToastUtil.displayToastFromResource(
					this.getApplicationContext(), 
					0, 
					gravity, 
					(ViewGroup)this.findViewById(R.id.llRoot));
			
			lastPress = thisPress;
		} 
		else{
			
			exitApplication();
		}
		
	}
	
	private void exitApplication() {
		
		if(!(this instanceof HomeFragmentActivity)) {
			Intent i = new Intent(this,LoginActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);	
		}
		// close_app is stored as true before the default back behaviour finishes this activity.
		iPlaceApplication.addBooleanInPreferences("close_app", true);
		super.onBackPressed();
	}
	
	private void backToLogin() {
		
		LogUtil.d(TAG, "backToLogin");
		// In session mode the session is closed and its token cleared; in NO_FB mode the NO_FB
		// preference is removed instead.
		if(!this.no_fb) {
			Session session = Session.getActiveSession();
			
			//logout dalla session
			if (session != null && session.isOpened()) {
			    session.closeAndClearTokenInformation();
			}
		}
		else {
			iPlaceApplication.removeFromPreferences("NO_FB");
		}
		
		//rimuovo il myUser
		iPlaceApplication.removeMyUser();
		
		// CLEAR_TOP drops any activities above an existing LoginActivity, and finish removes this
		// one.
		Intent i = new Intent(this,LoginActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		
		this.finish();
	}

	public UiLifecycleHelper getUiHelper() {
		return uiHelper;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// The active session is saved whether or not NO_FB is set; the helper's state is saved
		// only when the helper exists.
		this.onSaveInstanceStateFB(outState);
		if (!no_fb && uiHelper != null)
			uiHelper.onSaveInstanceState(outState);
		
	}

	@Override
	protected void onResume() {

		// isRunning is true from onResume until onStop or onDestroy, and onBackPressed does
		// nothing while it is false.
		this.isRunning = true;
		super.onResume();
		ShareUtil.isCalled = false;
		if (!no_fb && uiHelper != null)
			uiHelper.onResume();

	}

	@Override
	public void onPause() {

		super.onPause();
		if (!no_fb && uiHelper != null)
			uiHelper.onPause();

	}

	@Override
	protected void onStop() {
		this.isRunning = false;
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		
		this.isRunning = false;
		super.onDestroy();
		if (!no_fb && uiHelper != null)
			uiHelper.onDestroy();

	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result goes to the active session first, then to the helper when it exists.
		this.onActivityResultFB(requestCode, resultCode, data);
		if (!no_fb && uiHelper != null)
			uiHelper.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 64207 && shareUtil != null) {
			shareUtil.hideProgressBar();
		}
	}

	/**
	 * Hands out the next ticket by incrementing queue, so the latest caller holds the highest
	 * number; once queue is above 999 it returns 0 and stops counting. Example: with queue at 4 it
	 * returns 5.
	 */
	public int takeANumber() {
		
		LogUtil.e(TAG, "preso il numero: " + (queue+1));
		
		if (queue > 999) {
			return 0;
		} else {
			
			queue = queue + 1;
		
			return (queue);
		}
	}

	/**
	 * True only for the last ticket handed out: after takeANumber has returned 5 and then 6,
	 * isMyTurn(5) is false and isMyTurn(6) is true.
	 */
	public boolean isMyTurn(int number) {
		
		LogUtil.e(TAG, "il turno di " + queue + " e il mio numero e': " + number);
		
		if (queue == number) {

			return true;
		} else
			return false;
	}

	/**
	 * Displays a message when no_fb is true and user want a fb function
	 */
	public void showCheckNoFbMessage() {
		
		// Posted to the UI thread, so background work can call this method to show the toast.
		FirstActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), getString(R.string.no_fb_toast_message), Toast.LENGTH_LONG).show();
			}
		});
	}
	
	protected void onCreateFB(Bundle savedInstanceState) {
		// Adds access tokens to the SDK's logging output.
		Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
		Session session = Session.getActiveSession();
	    // An existing active session is kept; otherwise one is restored from the saved state when
	    // there is any, and a new Session is made only if that gives none.
	    if (session == null) {
	        if (savedInstanceState != null) {
	            session = Session.restoreSession(this, null, null, savedInstanceState);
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

	protected void onActivityResultFB(int requestCode, int resultCode,
			Intent data) {
		
		Session session = Session.getActiveSession();
	    if (session != null) {
	        session.onActivityResult(this, requestCode, resultCode, data);
	    }
	}

}
