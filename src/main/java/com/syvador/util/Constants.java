/*
 * Holds the app-wide constants. The server base address and the graph and photo hosts can be
 * overridden through JVM system properties, and every server endpoint is built by appending a
 * script name to that base. Beside these sit shared string keys, numeric home-view codes, paging
 * and size limits, and a small immutable label holder. All values are static finals fixed at class
 * initialization, so a property set after the class first loads has no effect on any URL here.
 */
package com.syvador.util;

import java.util.Locale;

/**
 * COntiene le constant dell'applicazione
 * 
 * 
 */
public class Constants {
	
	/**
	 * The base comes from the "syvador.server" system property and falls back to the default. It
	 * must end with a slash because the endpoints below are appended directly to it.
	 */
	private static final String DOMAIN_URL = System.getProperty("syvador.server", "http://www.app-server.example/");
	/**
	 * This uses the same override-with-default pattern as the base URL, under the "syvador.graph"
	 * property.
	 */
	public static final String GRAPH_URL = System.getProperty("syvador.graph", "https://graph.facebook.com/");
	/**
	 * The two photo hosts are overridden independently through "syvador.photos.new" and
	 * "syvador.photos.old".
	 */
	public static final String PHOTOS_NEW_URL = System.getProperty("syvador.photos.new", "http://www.photos-new.example/");
	public static final String PHOTOS_OLD_URL = System.getProperty("syvador.photos.old", "http://www.photos-old.example/");
	
	// Tempo di attesa in ms prima di partire input ricerca luogo
	public static final int MILLISECONDS_TO_START_SEARCH = 500; 
	
	// Ore entro le quali mostrare il tempo trascorso da un post
	public static final int HOUR_VISIBLE_FOR_POST = 12; 
	
	/**
	 * These are shared string keys. Each value is its constant's name in lower case, except
	 * ID_CONV, whose value is "id_conversation".
	 */
	public static final String USER = "user";
	public static final String PLACE = "place";
	public static final String USERS = "users";
	public static final String PLACES = "places";
	public static final String NIGHT = "night";
	public static final String FOLLOWERS = "followers";
	public static final String FOLLOWED = "followed";
	public static final String PHOTO = "photo";
	public static final String ICON = "icon";
	public static final String PLACE_VISITERS = "place_visiters";
	public static final String PLACE_FOLLOWERS = "place_followers";
	public static final String USER_PHOTO = "user_photo";
	public static final String NUM_LIKES = "num_likes";
	public static final String NUM_TAGS = "num_tags";
	public static final String NUM_COMMENTS = "num_comments";
	public static final String DATE = "date";
	public static final String IMAGE_URI = "image_uri";
	public static final String ACTIONS = "actions";
	public static final String LOCATION = "location";
	public static final String NIGHT_FOR_PLACE = "night_for_place";
	public static final String FILTER = "filter";
	public static final String FROM_LOAD = "from_load";
	public static final String FROM_INVITE = "from_invite";
	public static final String USERNAME = "username";
	public static final String IS_MY_PROFILE = "is_my_profile";
	public static final String OPTIONS = "options";
	public static final String CLOSE_APP = "close_app";
	public static final String FROM_NOTIFY = "from_notify";
	public static final String FROM_PROFILE = "from_profile";
	public static final String ID_CONV = "id_conversation";
	public static final String FIRST_ACTIVITY = "first_activity";
	public static final String INDEX = "index";
	public static final String RATE_SHOWED = "rate_showed";
	public static final String GPLUS_SHOWED = "gplus_showed";
	public static final String FROM_MY_CITY = "from_my_city";
	public static final String FROM_GRID_HOME = "from_grid_home";
	
	// Tipi di visualizzazione della home
	public static class HOME_TYPE {
		/**
		 * The nested class only groups the home display codes 0 to 3. Its int FOLLOWERS is
		 * distinct from the outer String FOLLOWERS, so qualify it as HOME_TYPE.FOLLOWERS.
		 */
		public static final int GRID = 0;
		public static final int NORMAL = 1;
		public static final int FOLLOWING = 2;
		public static final int FOLLOWERS = 3;
	}
	
	public static final String URL_LOGIN = DOMAIN_URL + "login_JSON.asp";
	public static final String URL_GET_HOME = DOMAIN_URL + "getGalleryHome_JSON.asp";
	public static final String URL_GET_HOME_PHOTO = DOMAIN_URL + "getGalleryHomePhoto_JSON.asp";
	public static final String URL_GET_PLACES_PHOTO = DOMAIN_URL + "getGalleryPlacePhoto_JSON.asp";
	public static final String URL_GET_GALLERY_PLACES = DOMAIN_URL + "getGalleryPlace_JSON.asp";
	public static final String URL_GALLERY_PLACE_ALL = DOMAIN_URL + "getGalleryPlaceAllPhoto_JSON.asp";
	public static final String URL_GET_GALLERY_CAT = DOMAIN_URL + "getGalleryCat_JSON.asp";
	public static final String URL_FOTO = DOMAIN_URL + "getGalleryPhoto_JSON.asp";
	public static final String URL_GET_NUM_ACTION_PLACE = DOMAIN_URL + "getNumActionPlace_JSON.asp";
	public static final String URL_GET_GALLERY_USER = DOMAIN_URL + "getGalleryUser_JSON.asp";
	public static final String URL_GET_USER_PROFILE = DOMAIN_URL + "getUserProfile_JSON.asp";
	public static final String URL_GET_NUM_NOTIFY = DOMAIN_URL + "getNumNotify_JSON.asp";
	public static final String URL_GET_NOTIFY = DOMAIN_URL + "getNotify_JSON.asp";
	public static final String URL_GET_GALLERY_P_FILTER = DOMAIN_URL + "getGalleryPlaceFilter_JSON.asp";
	public static final String URL_SERATE = DOMAIN_URL + "getGallery_JSON.asp";
	public static final String URL_GET_CATEGORIES = DOMAIN_URL + "getCategories_JSON.asp";
	public static final String URL_SERATE_DATA_LUOGO = DOMAIN_URL + "getGalleryDataLuogo_JSON.asp";
	public static final String URL_SET_FOTO = DOMAIN_URL + "insertPhoto_JSON.asp";
	public static final String URL_GET_USERS_GRID = DOMAIN_URL + "getUSersGriglia_JSON.asp";
	public static final String URL_GET_USERS_CITY_GRID = DOMAIN_URL + "getUSersAllCityGriglia_JSON.asp";
	public static final String URL_GET_USERS_CITY = DOMAIN_URL + "getUSersAllCity_JSON.asp";
	public static final String URL_GET_USERS = DOMAIN_URL + "getUSers_JSON.asp";
	public static final String URL_GET_PLACE_DETAIL = DOMAIN_URL + "getDetailPlace_JSON.asp";
	public static final String URL_GET_USER_DETAIL = DOMAIN_URL + "getUserDetail_JSON.asp";
	public static final String URL_SET_FOLLOW_PLACE = DOMAIN_URL + "setFollowPlace_JSON.asp";
	public static final String URL_SET_NEW_FOLLOW_PLACE = DOMAIN_URL + "setFollowNewPlace_JSON.asp";
	public static final String URL_GET_FOLLOW_PLACE = DOMAIN_URL + "getFollowPlace_JSON.asp";
	public static final String URL_GET_FOLLOW_P_FILTER = DOMAIN_URL + "getFollowPlaceFilter_JSON.asp";
	public static final String URL_SET_FOLLOW_PROFILE = DOMAIN_URL + "setFollowProfile_JSON.asp";
	public static final String URL_GET_PROFILE_FOLLOWERS = DOMAIN_URL + "getFollowersOfProfile_JSON.asp";
	public static final String URL_GET_PLACE_FOLLOWED_BY_PROFILE = DOMAIN_URL + "getPlaceFollowedFromProfile_JSON.asp";
	public static final String URL_GET_PROFILE_FOLLOWED = DOMAIN_URL + "getProfileFollowedFromProfile_JSON.asp";
	public static final String URL_GET_COMMENTS = DOMAIN_URL + "getComment_JSON.asp";
	public static final String URL_SET_COMMENT = DOMAIN_URL + "setComment_JSON.asp";
	public static final String URL_GET_PLACE_USERS = DOMAIN_URL + "getPlaceUsers_JSON.asp";
	public static final String URL_GET_LIKE_USERS = DOMAIN_URL + "getLikeUsers_JSON.asp";
	public static final String URL_GET_USERS_OF_ACTION = DOMAIN_URL + "getUsersAction_JSON.asp";
	public static final String URL_SET_LIKE = DOMAIN_URL + "setLike_JSON.asp";
	public static final String URL_SET_TAG = DOMAIN_URL + "setTagFB_JSON.asp";
	public static final String URL_GET_TAG = DOMAIN_URL + "getTagFB_JSON.asp";
	public static final String URL_DELETE_TAG = DOMAIN_URL + "deleteTagFB_JSON.asp";
	public static final String URL_DELETE_COMMENT = DOMAIN_URL + "deleteCommento_JSON.asp";
	public static final String URL_CHECK_USERS = DOMAIN_URL + "checkUser_JSON.asp";
	public static final String URL_SET_ALERT = DOMAIN_URL + "setAlertPhoto_JSON.asp";
	public static final String URL_DELETE_PHOTO = DOMAIN_URL + "deletePhoto_JSON.asp";
	public static final String URL_GET_PHOTO_LIKE_USER = DOMAIN_URL + "getPhotoLikeUser_JSON.asp";
	public static final String URL_GET_DETAIL_PHOTO = DOMAIN_URL + "getDetailPhoto_JSON.asp";
	public static final String URL_GET_CONVERSATIONS = DOMAIN_URL + "getConversations_JSON.asp";
	public static final String URL_SET_MESSAGE = DOMAIN_URL + "insertMessage_JSON.asp";
	public static final String URL_GET_MESSAGE = DOMAIN_URL + "getMessage_JSON.asp";
	public static final String URL_CHECK_CONVERSATION = DOMAIN_URL + "checkConversation_JSON.asp";
	public static final String URL_GET_ACTIONS_PLACES = DOMAIN_URL + "getActionPlace_JSON.asp";
	public static final String URL_SET_ACTIONS = DOMAIN_URL + "setAction_JSON.asp";
	public static final String URL_DELETE_CONVERSATION = DOMAIN_URL + "deleteConversation_JSON.asp";
	public static final String URL_DELETE_MESSAGE = DOMAIN_URL + "deleteMessage_JSON.asp";
	public static final String URL_GET_BANNER = DOMAIN_URL + "getBanner_JSON.asp";
	public static final String URL_GET_MY_PHOTO = DOMAIN_URL + "getMyGalleryPhoto_JSON.asp";
	public static final String URL_GET_ACTIONS_OF_USER = DOMAIN_URL + "getActionOfUser_JSON.asp";
	public static final String URL_GET_HOME_FOLLOWERS = DOMAIN_URL + "getGalleryHomeFollowers_JSON.asp";
	public static final String URL_GET_HOME_FOLLOWING = DOMAIN_URL + "getGalleryHomeFollowing_JSON.asp";
	
	
	// Server configuration
	public static final Locale SERVER_LOCALE = Locale.ITALY;
	/**
	 * DateUtil.getDataFromServerTimezone parses server strings with SERVER_LOCALE in this zone,
	 * then reformats them in the device's default locale and zone. This id must stay a valid
	 * TimeZone id, because TimeZone.getTimeZone silently falls back to GMT for an unknown id.
	 */
	public static final String SERVER_TIMEZONE = "Europe/Rome";
	public static final String ENCODING = "UTF-8";
	
	// Number of photos for home page
	public static final int PHOTO_FOR_HOME = 10;
	
	// Number of photos for page
	public static final int PHOTO_FOR_PAGE = 20;

	// Number of people for invite
	public static final int MAX_PEOPLE_FOR_INVITE = 30;
	
	public static final int ATTEMPTS_NUM = 3;
	public static final int ATTEMPTS_TIME = 2000;
	
	public static final String NO_FB = "NO_FB";
	public static final int DEFAULT_DISTANCE = 50000;
	
	// Dimensione massima in pixel immagine da postare
	public static final int MAX_IMAGE_SIZE_1 = 800;
	/**
	 * This value is paired with MAX_IMAGE_SIZE_1 as the two pixel bounds for an image to post.
	 */
	public static final int MAX_IMAGE_SIZE_2 = 600;
	
	// Booleano debug mode
	public static final boolean DEBUG_MODE = false;
	
	// Cache sizing
	public static final int DISK_CACHE_SIZE = 50 * 1024 * 1024;	// 50 MiB
	/**
	 * Both cache sizes are in bytes: 5 × 1024 × 1024 = 5,242,880 here and 52,428,800 for the disk
	 * cache. Both fit in an int with plenty of room.
	 */
	public static final int MEMORY_CACHE_SIZE = 5 * 1024 * 1024; // 5 MiB

	public static final int FRIENDS_FB_FOR_PAGE = 30;

	// Item with position, text and icon
	public static class Item {
		/**
		 * All three fields are final, so an Item cannot change after construction.
		 */
		public final int position;
		public final String text;
		public final int icon;

		/**
		 * The icon is taken as an Integer and unboxed into the int field, so passing null throws a
		 * NullPointerException here.
		 */
		public Item(int position, String text, Integer icon) {
			this.position = position;
			this.text = text;
			this.icon = icon;
		}

		/**
		 * Returning the text lets any view that renders items through toString show the label. A
		 * null text makes this return null.
		 */
		public String toString() {
			return text;
		}
	}

}
