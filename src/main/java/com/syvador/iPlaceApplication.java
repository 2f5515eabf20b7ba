/*
 * Provides process-wide setup and a static facade over the default SharedPreferences. onCreate
 * stores the application context in a static field, creates the GPS tracker, initializes Parse and
 * configures the shared ImageLoader. Every static helper reads ctx, so they work only after
 * onCreate has run. The logged-in user is kept as five string keys written by saveMyUser, rebuilt
 * by getMyUser and cleared by removeMyUser. The remaining helpers store and read single string,
 * boolean and int values, and they ignore null or blank names.
 */
package com.syvador;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syvador.bean.User;
import com.syvador.positionservice.GPSTracker;
import com.syvador.util.Constants;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.L;
import com.parse.Parse;

public class iPlaceApplication extends Application {

	/**
	 * Set once in onCreate. The static methods read it because they have no instance to take a
	 * context from.
	 */
	private static Context ctx;
	private static DisplayImageOptions options;
	private GPSTracker gps;

	/**
	 * Preference keys for the five stored user fields. saveMyUser, getMyUser and removeMyUser must
	 * all use the same set.
	 */
	private static final String USER_ID = "userID";
	private static final String ID_UTENTE = "id_utente";
	private static final String IMAGE_URL = "imageURL";
	private static final String NAME = "name";
	private static final String LOCATION = "location";
	
	private static final String PARSE_APP_ID = "YOUR_PARSE_APP_ID";
	private static final String PARSE_CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";

	public void onCreate() {
		super.onCreate();
		ctx = getApplicationContext();
		gps = new GPSTracker(getApplicationContext());

		// Parse is initialized here, before any activity can call into it.
		Parse.initialize(this, PARSE_APP_ID, PARSE_CLIENT_KEY);

		// Cache sizes come from Constants. denyCacheImageMultipleSizesInMemory keeps only one
		// decoded size per image in memory, disk files are named by an MD5 of the URI, and the
		// load_image2 options become the default for any display call that passes none.
		ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(getApplicationContext())
		.discCacheSize(Constants.DISK_CACHE_SIZE)
		.memoryCacheSize(Constants.MEMORY_CACHE_SIZE)
		.denyCacheImageMultipleSizesInMemory()
		.discCacheFileNameGenerator(new Md5FileNameGenerator())
		.defaultDisplayImageOptions(getOptions())
		.build();

		ImageLoader.getInstance().init(configuration);
		
		// Turns off the image loader library's own log output.
		L.disableLogging();


	}

	/**
	 * Builds the options lazily and stores them in a static field, so later calls reuse the same
	 * instance.
	 */
	private DisplayImageOptions getOptions(){
		if(options == null){
			options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.load_image2)
			.showImageForEmptyUri(R.drawable.load_image2)
			.showImageOnFail(R.drawable.load_image2)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.build();
		}
		return options;
	}

	public GPSTracker getGps(){
		return this.gps;
	}

	public static Context getContext(){
		return ctx;
	}

	/**
	 * A null user is ignored. Otherwise all five fields are written through one editor and
	 * committed synchronously, so a following getMyUser sees them.
	 */
	public static void saveMyUser(User user){
		if(user != null){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
			SharedPreferences.Editor editor = pref.edit();

			editor.putString(iPlaceApplication.USER_ID, user.getUserID());
			editor.putString(iPlaceApplication.ID_UTENTE, user.getIdUtente());
			editor.putString(iPlaceApplication.NAME, user.getName());
			editor.putString(iPlaceApplication.IMAGE_URL, user.getImageURL());
			editor.putString(iPlaceApplication.LOCATION, user.getLocation());

			editor.commit();
		}
	}

	public static User getMyUser(){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		User myUser = null;

		// The USER_ID key alone decides whether a user exists. The other four fields may still
		// come back null.
		if(pref.getString(iPlaceApplication.USER_ID, null) == null){
			myUser = null;
		}else{
			myUser = new User();
			myUser.setUserID(pref.getString(iPlaceApplication.USER_ID, null));
			myUser.setIdUtente(pref.getString(iPlaceApplication.ID_UTENTE, null));
			myUser.setName(pref.getString(iPlaceApplication.NAME, null));
			myUser.setImageURL(pref.getString(iPlaceApplication.IMAGE_URL, null));
			myUser.setLocation(pref.getString(iPlaceApplication.LOCATION, null));
		}
		return myUser;
	}

	public static void removeMyUser(){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = pref.edit();

		// Removes exactly the five keys saveMyUser writes. Other preferences are left in place.
		editor.remove(iPlaceApplication.USER_ID);
		editor.remove(iPlaceApplication.NAME);
		editor.remove(iPlaceApplication.ID_UTENTE);
		editor.remove(iPlaceApplication.IMAGE_URL);
		editor.remove(iPlaceApplication.LOCATION);

		editor.commit();

	}
	
	/**
	 * Null or blank names, such as "  ", are skipped without any write. The other helpers apply
	 * the same check.
	 */
	public static void addInPreferences(String name, String value){
		if(name != null && !name.trim().equals("")){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(name, value);
			editor.commit();
		}
	}
	
	/**
	 * Returns "" for a null or blank name but null for a valid name with no stored value, so
	 * callers can tell the two cases apart.
	 */
	public static String getValueFromPreferences(String name){
		if(name != null && !name.trim().equals("")){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
			return pref.getString(name, null);
		}
		return "";
	}
	
	public static void addBooleanInPreferences(String name, boolean value){
		if(name != null && !name.trim().equals("")){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean(name, value);
			editor.commit();
		}
	}
	
	/**
	 * A missing key and a blank name both yield false.
	 */
	public static boolean getBooleanFromPreferences(String name){
		boolean value = false;
		if(name != null && !name.trim().equals("")){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
			value = pref.getBoolean(name, false);
		}
		return value;
	}
	
	public static void addIntegerInPreferences(String name, int value){
		if(name != null && !name.trim().equals("")){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(name, value);
			editor.commit();
		}
	}
	
	/**
	 * A missing key and a blank name both yield 0.
	 */
	public static int getIntegerFromPreferences(String name){
		int value = 0;
		if(name != null && !name.trim().equals("")){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
			value = pref.getInt(name, 0);
		}
		return value;
	}
	
	public static void removeFromPreferences(String name){
		if(name != null && !name.trim().equals("")){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
			SharedPreferences.Editor editor = pref.edit();
			editor.remove(name);
			editor.commit();
		}
	}


}
