package com.syvador.util;

import android.graphics.Bitmap;
import android.location.Location;
import android.text.Html;

import com.syvador.bean.Action;
import com.syvador.bean.Comment;
import com.syvador.bean.Local;
import com.syvador.bean.Message;
import com.syvador.bean.Night;
import com.syvador.bean.Notification;
import com.syvador.bean.Photo;
import com.syvador.bean.User;
import com.syvador.iPlaceApplication;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Class JSONUtil.
 * This class pilot all response that come from the server. 
 */
public abstract class JSONUtil {

	/** The Constant TAG. */
	private static final String TAG = JSONUtil.class.getName();
	
	/** This attribute saves the locals followed by the user.
	 * This list is necessary for the placepicker used to inform the user that a local has been already
	 * followed.*/
	private static List<Local> followLocals;


	/**
	 * Encode string in UTF-8 format.
	 * This method is useful when a string contains a strange character (like a char accent)
	 * that has to be insert into a query string. 
	 *
	 * @param input the string to encode
	 * @return the encoded string
	 */
	public static String encodeUTF8(String input) {
		String output = input;
		try {
			output = URLEncoder.encode(output, "UTF-8");
			String tmp = URLEncoder.encode("1 + 1 = 2", "UTF-8");
			LogUtil.i(TAG, "prova: " + tmp);
			LogUtil.i(TAG, "input utf8-encode: " + output);
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
		}
		return output;
	}
	
	
	/**
	 * Decode string in UTF-8 format.
	 * This method is useful when a response string from the server contain a strange character (like a char accent),
	 * this method is invoked to transform the string from the response of the server to a "readable" Java String. 
	 *
	 * @param input the string (in utf-8 format) to decode
	 * @return the decoded string
	 */
	public static String decodeUTF8(String input) {
		String output = input;
		try {
			output = URLDecoder.decode(output, "UTF-8");
			LogUtil.i(TAG, "output utf8-decode: " + output);
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
			try {
				// if the string contains a HTML code
				// example - if input is: &#039;
				// the output will be: '
				output = Html.fromHtml(output).toString();
				LogUtil.i(TAG, "output html-decode: " + output);
			} catch (Exception ee) {
				LogUtil.e(TAG, ee.getMessage(), ee);
			}
		}
		return output;
	}
	

	/**
	 * Convert inputStream to String.
	 *
	 * @param is the InputStream
	 * @return the corresponding String
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static String convertStreamToString(InputStream is)
			throws IOException {
		if (is != null) {
			StringBuilder sb = new StringBuilder();
			String line;

			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"));
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
			} finally {
				is.close();
			}
			return sb.toString();
		} else {
			return "";
		}
	}
	
	/**
	 * This method is used whenever we want to make a POST request to the server.
	 * It receives the URL to invoke and a UrlEncodedFormEntity that contains all the entities to be send to the server.
	 * 
	 * @param url The url to send
	 * @param encodedFormEntity the HTTP url encoded form entity (contains the POST parameters)
	 * @return the response (in a JSON format) from the server. 
	 */
	private static String postJSON(String url, UrlEncodedFormEntity encodedFormEntity) {
		 // strings to output the JSON file
	    String jsonOutput = null;
	    
		try {			
			// Creating HTTP client
			HttpClient httpclient = new DefaultHttpClient();
			// Creating HTTP Post
			HttpPost httppost = new HttpPost(url);
			
			httppost.setEntity(encodedFormEntity);

			// Making HTTP Request
	        HttpResponse response = httpclient.execute(httppost);
	        // writing response to HttpEntity
	        HttpEntity entity = response.getEntity();
	        
	      	if (entity != null) {
			        InputStream instream = entity.getContent();
			        jsonOutput = convertStreamToString(instream);
			        LogUtil.i("Read from server", jsonOutput);
	        }
	        
	        LogUtil.i(TAG, jsonOutput);
	        
	        
	    } catch (Exception e) {
	        LogUtil.e(TAG, e.getMessage());
	        jsonOutput = null;
	    }
		return jsonOutput;
	}

	/**
	 * This method is called whenever we want to make a simple GET request to the server. 
	 *
	 * @param url the url to send
	 * @return the corresponding string JSON response
	 */
	private static String getJSON(String url) {
		return getJSON(url, null, false, false, false);
	}

	/**
	 * Used when we want to make a simple GET and we want to specify if we want to use the cache.
	 *
	 * @param url the url to send
	 * @param cache true if you want to use cache, false otherwise
	 * @return the corresponding string JSON response
	 */
	private static String getJSON(String url, boolean cache) {
		return getJSON(url, null, cache, true, false);
	}

	
	/**
	 *	Used when we want to make a simple GET and we want to specify if we want to use the cache
	 *	and also if we want to add the url and it's response in cache.
	 * 
	 *
	 * @param url the url to send
	 * @param cache true if you want to use cache, false otherwise
	 * @param save true if you want to save into cache, false otherwise
	 * @return the corresponding JSON string
	 */
	private static String getJSON(String url, boolean cache, boolean save) {
		return getJSON(url, null, cache, save, false);
	}
	
	/**
	 *	Used when we want to make a simple GET and we want to specify if we want to use the cache
	 *	and also if we want to add the url and it's response in cache.
	 * If the call is made from home gallery, it must be specified setting the parameter fromHome equals to true.
	 * Also, if fromHome is equals to true, this method returns the "-1" string if the response is equal to the cached one. 
	 *
	 * @param url the url to send
	 * @param cache true if you want to use cache, false otherwise
	 * @param save the save true if you want to save into cache, false otherwise
	 * @param fromHome true only if this method is invoked by the home gallery method  
	 * @return the corresponding JSON string
	 */
	private static String getJSON(String url, boolean cache, boolean save, boolean fromHome) {
		return getJSON(url, null, cache, save, fromHome);
	}

	
	/**
	 * Used to makes a simple GET request to the server.
	 * If @param cache is true, the cached response is returned without contacting the server.
	 * 				 
	 * Otherwise the @param save attribute indicates whether to add the result to cache or not.
	 * The last attribute named @param fromHome is used only for the home gallery: it checks the new response against the cached one
	 * in order to verify whether to keep the cached data or to refresh the gallery. 
	 *
	 * @param url the url to send
	 * @param c the connectionFailed bean that represents the connection failed (that is, the last position of the network, the current position, attempts executed, etc.)
	 * @param cache tells whether we want to use the cache
	 * @param save tells if we want to add the elements to cache or not
	 * @param fromHome tells us if we invoked this method from home gallery (for some particular checks)
	 * @return the corresponding JSON string
	 */
	private static String getJSON(String url, ConnectionFailed c, boolean cache, boolean save, boolean fromHome) {
		if (c == null)
			c = new ConnectionFailed();
		
		// Hide the access token before logging the url
		String logUrl = url != null ? url.replaceAll("access_token=[^&]*", "access_token=***") : null;
		LogUtil.i(TAG, "url:" + logUrl);
		// First, check if it's present in application preferences
		String jsonInCache = iPlaceApplication.getValueFromPreferences(url);
		// Note that if @cache is false, we must to make real request to server
		if (!cache) {
				// Get the JSON trough the server request
				String tmpJSON = getJSONFromUrl(url, c);
				// and check if it's not null
				if (tmpJSON != null) {
					// If we want to save it (@var save in cache)
					if (save) {
						if (c.getAttempts() > 0) { // and if we have more attempts
							if (fromHome){
								// Check the result against on the one in cache
								if (jsonInCache != null && jsonInCache.equals(tmpJSON)){
									// and if they are equals, return -1
									return "-1";
								}
							}
							
							// in any case, add to cache the last retrieved
							iPlaceApplication.addInPreferences(url,
											tmpJSON);
						}
						
					}
				}
				
				// Without cache, the server response is always returned (even if null)
				jsonInCache = tmpJSON;
		}
		
		return jsonInCache;
	}


	/**
	 * This is the central part of the getJSON method. It's made up the part of
	 * the code needed to make the real request, checking the timeout of the
	 * connection. It's allows us to add more attempts so to increase the
	 * quality and safety of the connection.
	 * This method is recursive: in case of a failed
	 * connection, the method waits and calls itself with one attempt less.
	 *
	 * @param url the url to send
	 * @param c the connectionFaileld bea that represents the connection failed (that is, the last position of the network, the current position, attempts executed, etc.)
	 * @return the corresponding JSON string
	 */
	private static String getJSONFromUrl(String url, ConnectionFailed c){
		// Initialize
		String jsonResponse = null;

		try {
	        HttpParams httpParams = new BasicHttpParams();
			
			HttpClient httpclient = new DefaultHttpClient(httpParams);

			HttpGet httpget = new HttpGet(url);
			LogUtil.i(TAG, "send  task - start");
			
			
			// Create an handler that contains the response of the server at
			// the http request
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// Execute the request
			jsonResponse = httpclient.execute(httpget, responseHandler);

			LogUtil.i(TAG, jsonResponse);
		} catch (Exception e) {
			if ((e instanceof HttpHostConnectException)
					|| (e instanceof ConnectTimeoutException)) {
				LogUtil.e(TAG, "Timeout: Task " + c.getPosition()
						+ " - Tentativo: " + c.getAttempts());
				LogUtil.e(TAG, "LastPosition: " + c.getLastPosition());
				try {
					if (c.getAttempts() > 0) {
						Thread.sleep(Constants.ATTEMPTS_TIME);
						// Decrease the number of attempts
						c.decrease();
						return getJSONFromUrl(url, c);
					} else if (c.isLastPosition()) {
						jsonResponse = null;
					}

				} catch (Exception e2) {
					LogUtil.e(TAG, e2.getMessage(), e2);
				}
			} else {
				LogUtil.e(TAG, e.getMessage());
			}
			jsonResponse = null;
		}
		
		return jsonResponse;
	}

	
	/**
	 * Login to the server.
	 * This method builds and invokes a POST url request to the server and retrieve informations about the user. Moreover,
	 * it returns a user bean (but simply from the information we have passed to this method).
	 *
	 * @param user the bean used to build a POST request to call the server. 
	 * @return the user bean
	 */
	public static User login(User user) {
		
		if (user != null) {
			LogUtil.i(TAG, "idUtenteFB: " + user.getUserID());
			LogUtil.i(TAG, "displayNameFB: " + user.getName());
			LogUtil.i(TAG, "pathPhotoFB: " + user.getImageURL());
			LogUtil.i(TAG, "email: " + user.getEmail());
			LogUtil.i(TAG, "location: " + user.getLocation());
			LogUtil.i(TAG, "locationId: " + user.getLocationId());
			LogUtil.i(TAG, "state: " + user.getState());
			LogUtil.i(TAG, "language: " + user.getLang());

			ParamsUtil pu = new ParamsUtil(
					Constants.URL_LOGIN);
			
			// Add POST parameters
			pu.addParam("idUtenteFB", user.getUserID());
			pu.addParam("displayNameFB",
					encodeUTF8(user.getName()));
			pu.addParam("pathPhotoFB", user.getImageURL());
			pu.addParam("email", user.getEmail());
			pu.addParam("state", user.getState());
			pu.addParam("lang", user.getLang());
			pu.addParam("location", encodeUTF8(user.getLocation()));
			pu.addParam("idLocationFB", user.getLocationId());
			pu.addParam("device", "android");
			pu.addParam("type", "new");
			
			// Make the POST request
			String response = postJSON(pu.getUrlWithParams(), pu.getUrlEncodedFormEntity());

			LogUtil.i(TAG, "LOGIN RESPONSE: " + response);

			
			// If the login response is null, or is empty or is KO, then set null
			if (response == null || response.trim().equals("") || response.trim().equalsIgnoreCase("KO")) {
				user = null;
			}
			else { // else set its id in the bean
				user.setIdUtente(response.trim());
			}
		}
		
		return user;
	}
	
	
	/**
	 * Retrieve nights where a user has taken a photo in a specified local.
	 *
	 * @param local_name the local name
	 * @param local_id the local id
	 * @param last_id_night the last id night
	 * @return the nights from local
	 */
	public static List<Night> getNightsFromLocal(String local_name, String local_id, String last_id_night) {

		// Build the query url (with parameters given) to retrieve nights, using pagination
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_GET_PLACES_PHOTO);
		
		pu.addParam("luogo", encodeUTF8(local_name));
		pu.addParam("idLuogoFB", local_id);
		pu.setPagination();
		pu.addParam("idSerata", last_id_night);
		return getNightsGeneric(pu.getUrlWithParams(), false, false);
	}

	/**
	 * Retrieve nights (telling the date and the city). The location is not given, this method will retrieve all nights
	 * where a user has taken a photo after the date specified
	 *
	 * @param id_night the id night
	 * @param city the city
	 * @param date the date
	 * @param cache true will enable caching 
	 * @return the nights
	 */
	public static List<Night> getNights(String id_night, String city,
			String date, boolean cache) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_SERATE_DATA_LUOGO);
		
		pu.addParam("idSerata", id_night);
		pu.addParam("luogo", encodeUTF8(city));
		pu.addParam("data", date);
		pu.setPagination();
		// If idNight is empty, we are at the beginning of pagination, so we want to cache the request!
		boolean save = id_night.equals("");
		return getNightsGeneric(pu.getUrlWithParams(), cache, save);
	}

	/**
	 * Retrieve nights using the category filter.
	 *
	 * @param last_id_night the last id night used to paginate
	 * @param category_name the category name to filter against
	 * @return the nights
	 */
	public static List<Night> getNightsCat(String last_id_night,
			String category_name) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_GET_GALLERY_CAT);
		pu.addParam("idCategoriaFB", encodeUTF8(category_name));
		pu.addParam("idSerata", last_id_night);
		pu.setPagination();
		return getNightsGeneric(pu.getUrlWithParams(), false, false);
	}

	
	/**
	 * This method is used called by the getNight* methods ((getNightsFromLocal, getNights, getNightsCat, getGalleryUser)).
	 * It basically downloads the JSON response from the server (through the url @param url) and then
	 * parses it creating Night beans that it returns.
	 *
	 * @param url the url
	 * @param cache false if you want to make a real request to the server, true otherwise 
	 * @param save true if you want to save the response into the cache, false otherwise
	 * @return the nights of the response
	 */
	private static List<Night> getNightsGeneric(String url, boolean cache, boolean save) {
		String jsonStr = getJSON(url, cache, save);
		// Create a list that will contain the nights of the response
		List<Night> serate = new ArrayList<Night>();
		try {
			// Retrieve JSON Objects
			// String JSONString = "[{..}]";
			JSONArray jArray = new JSONArray(jsonStr);
			// String JSONString = "[{..},{..}]";
			for (int i = 0; i < jArray.length(); i++) {
				// String JSONString = "{..}";
				JSONObject jObject = jArray.getJSONObject(i);

				// Build the night bean
				Night s = new Night();
				s.setId(jObject.getLong("idSerata"));
				
				// Build the path photo
				String pathFoto = ConnectionUtil.getPathPhoto(s.getId());

				// Set the data
				s.setData(jObject.getString("data"));
				String locale = jObject.getString("locale");
				locale = decodeUTF8(locale);
				// Set the locale city
				s.setLocale(locale);
				// Set the number of photos
				s.setNumPhoto(jObject.getLong("numPhoto"));
				// Set the path photo, if present
				if (!jObject.isNull("percorsoFoto")) {
					s.setPercorsoFoto(pathFoto
							+ jObject.getString("percorsoFoto")
									.replaceAll(" ", "%20"));
				} else if (!jObject.isNull("percorso")) {
					s.setPercorsoFoto(pathFoto
							+ jObject.getString("percorso").replaceAll(
									" ", "%20"));
				}

				LogUtil.i(TAG, "**** ITEM ****");
				// Print data
				LogUtil.i(TAG, "idSerata: " + s.getId());
				LogUtil.i(TAG, "data: " + s.getData());
				LogUtil.i(TAG, "locale: " + s.getLocale());
				LogUtil.i(TAG, "numPhoto: " + s.getNumPhoto());
				LogUtil.i(TAG, "path: " + s.getPercorsoFoto());

				// Add to list
				serate.add(s);
			}
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
			serate = null;
		}
		return serate;
	}

	/**
	 * Retrieve the places followed by a given user id. This method is a simple wrapper for the getFollowPlace()
	 * with pagination enabled.
	 *
	 * @param user_id the user_id
	 * @param last_local_id the last_local_id (used to paginate)
	 * @return the follow place
	 */
	public static List<Local> getFollowPlace(String user_id, String last_local_id) {
		return getFollowPlace(user_id, last_local_id, true);
	}

	/**
	 * This method queries the server asking for locals followed by the user user_id.
	 * 
	 * If pagination is true, the last local id is sent together with the pagination parameters.
	 *
	 * @param user_id the user_id
	 * @param last_local_id the last_local_id (used to paginate)
	 * @param pagination true if we want to enable pagination, false otherwise
	 * @return the follow place
	 */
	public static List<Local> getFollowPlace(String user_id, String last_local_id, boolean pagination) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_GET_FOLLOW_PLACE);
		pu.addParam("idUtenteFB", user_id);
		
		if (pagination) {
			pu.addParam("idLuogo", last_local_id);
			pu.setPagination();
		}
		
		return getPlace(pu.getUrlWithParams(), false);
	}
	
	/**
	 * This method retrieve, given a JSON response from the server and parsing it,
	 * a list of locals. 
	 *
	 * @param user_id the user_id
	 * @param last_local_id the last_local_id
	 * @return the locals
	 */
	public static List<Local> getLocals(String user_id, String last_local_id) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_GET_GALLERY_PLACES);
		pu.addParam("idUtenteFB", user_id);
		pu.addParam("idLuogo", last_local_id);
		pu.setPagination();

		return getPlace(pu.getUrlWithParams(), true);
	}

	/**
	 * This method parse the JSON response that contains locals. 
	 * It makes a simple GET request to the server and then, given the response
	 * it parses it creating Local beans that must be returned as a list.
	 *
	 * @param url the url
	 * @param is_list_get_locals true if the "preferitoUt" value "2" marks a followed local, false if any non-empty value does
	 * @return locals found in the response
	 */
	private static List<Local> getPlace(String url, boolean is_list_get_locals) {
		// Execute the request
		String jsonStr = getJSON(url);
		
		// Initialize an empty list
		List<Local> list_local = new ArrayList<Local>();
		try {
			// Retrieve JSON Objects
			// String JSONString = "[{..}]";
			JSONArray jArray = new JSONArray(jsonStr);
			// String JSONString = "[{..},{..}]";
			for (int i = 0; i < jArray.length(); i++) {
				// String JSONString = "{..}";
				JSONObject jObject = jArray.getJSONObject(i);

				// Build a local bean
				Local l = new Local();

				// Build the local and check that all paramter are present before add inside it
				if (!jObject.isNull("idLuogo")) {
					try {
						l.setIdLuogo(jObject.getLong("idLuogo"));
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				} else {
					LogUtil.e(TAG, "idLuogo null");
				}
				
				if (!jObject.isNull("idLuogoFB")) {
					try {
						l.setIdLuogoFB(jObject.getLong("idLuogoFB"));
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				} else {
					LogUtil.e(TAG, "idLuogoFB null");
				}
				
				if (!jObject.isNull("locale")) {
					String locale = jObject.getString("locale");
					locale = decodeUTF8(locale);
					l.setName(locale);
				} else if (!jObject.isNull("luogo")) {
					String locale = jObject.getString("luogo");
					locale = decodeUTF8(locale);
					l.setName(locale);	
				}
				
				
				
				boolean flag_pref = false;
				if (!jObject.isNull("preferitoUt")) {
					String preferito = jObject.getString("preferitoUt");
					if (preferito != null) {
						if (is_list_get_locals) {
							if (preferito.equals("2"))
								flag_pref = true;
						}
						else {
							if (!preferito.trim().equals("") && !preferito.equals("null"))
								flag_pref = true;
						}
					}
				}
				l.setFollowed(flag_pref);

				
				
				flag_pref = false;
				if (!jObject.isNull("visitatoUt")) {
					String visitato = jObject.getString("visitatoUt");
					if (visitato != null && !visitato.trim().equals("") && !visitato.equals("null"))
						flag_pref = true;
				}
				l.setVisited(flag_pref);
								
				String var = "";
				if (!jObject.isNull("city")) {
					var = jObject.getString("city");
					if (var == null || var.trim().equals("null"))
						var = "";
				} 
				var = decodeUTF8(var);
				l.setCity(var);
			
				
			
				var = "";
				if (!jObject.isNull("street")) {
					var = jObject.getString("street");
					if (var == null || var.trim().equals("null"))
						var = "";
				} 
				var = decodeUTF8(var);
				l.setStreet(var);
			
				
				
				if (!jObject.isNull("idCategoriaFB")) {
					var = jObject.getString("idCategoriaFB");
					var = decodeUTF8(var);
					l.setCategory(var);
				}
				
				if (!jObject.isNull("numFollowers")) {
					l.setNumFollowers(jObject.getLong("numFollowers"));
				}

				if (!jObject.isNull("numPhoto")) {
					l.setNumPhoto(jObject.getLong("numPhoto"));
				}
				
				if (!jObject.isNull("numPhotogallery")) {
					l.setNumPhotogallery(jObject.getLong("numPhotogallery"));
				}
				
				if (!jObject.isNull("numPhotogallery")) {
					l.setNumPhotogallery(jObject.getLong("numPhotogallery"));
				}
				
				if (!jObject.isNull("numVisite")) {
					l.setNumVisite(jObject.getLong("numVisite"));
				}

				
				if (!jObject.isNull("latitude")) {
					l.setLatitude(jObject.getString("latitude"));
				}
				
				if (!jObject.isNull("longitude")) {
					l.setLongitude(jObject.getString("longitude"));
				}


				// END BUILDING LOCAL
				
				// Add to the list
				list_local.add(l);

				LogUtil.i(TAG, "**** ITEM ****");
				// Print local values
				LogUtil.i(TAG, "idLuogoFB: " + l.getIdLuogoFB());
				LogUtil.i(TAG, "idLuogoFB: " + l.getName());
				LogUtil.i(TAG, "preferitoUtente: " + l.isFollowed());
				LogUtil.i(TAG, "city: " + l.getCity());
				LogUtil.i(TAG, "street: " + l.getStreet());
				LogUtil.i(TAG, "idCategoriaFB: " + l.getCategory());
				LogUtil.i(TAG, "numFollowers: " + l.getNumFollowers());
				LogUtil.i(TAG, "numPhoto: " + l.getNumPhoto());
				LogUtil.i(TAG, "numPhotogallery: " + l.getNumPhotogallery());
				LogUtil.i(TAG, "latitude: " + l.getLatitude());
				LogUtil.i(TAG, "longitude: " + l.getLongitude());

			}
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
			list_local = null;
		}

		// Return the list of locals
		return list_local;
	}

	
	/**
	 * This method retrieve photos given inside a specified night (given its id).
	 * This method, as always, make a simple request to the server and then parses the received response. Each object
	 * contained in the response is a Photo: it's parses and then stored in a list.
	 * Return null if an error occurs
	 *
	 * @param id_serata the id of the specified night
	 * @param lastPhotoId the last photo id (to paginate)
	 * @return the list of photo retrieved
	 */
	public static List<Photo> getPhoto(Long id_serata, String lastPhotoId) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_FOTO);
		
		// Set parameters
		pu.addParam("idSerata", id_serata);
		pu.addParam("idFoto", lastPhotoId);
		
		// Use pagination
		pu.setPagination();
		
		String jsonStr = getJSON(pu.getUrlWithParams());
		
		// Initialize list of photos
		List<Photo> foto = new ArrayList<Photo>();
		try {
			// Retrieve JSON Objects
			// String JSONString = "[{..}]";
			JSONArray jArray = new JSONArray(jsonStr);
			// String JSONString = "[{..},{..}]";
			for (int i = 0; i < jArray.length(); i++) {
				// String JSONString = "{..}";
				JSONObject jObject = jArray.getJSONObject(i);

				Photo f = new Photo();
				
				f.setIdFoto(jObject.getString("idFoto"));
				f.setIdSerata(id_serata);
				// Create url of photo
				String path = ConnectionUtil.getPathPhoto(id_serata);
				f.setPercorso(path + jObject.getString("percorsoFoto")
						.replaceAll(" ", "%20"));
				f.setNumCommenti(jObject.getLong("numCommenti"));
				f.setNumLikes(jObject.getLong("numLikes"));
				f.setNumPhotos(jObject.getLong("numPhoto"));
				if (!jObject.isNull("idLuogoFB"))
					f.setIdLuogoFB(jObject.getString("idLuogoFB"));
				
				
				LogUtil.i(TAG, "**** ITEM ****");
				LogUtil.i(TAG, "idFoto: " + f.getIdFoto());
				LogUtil.i(TAG, "idserata: " + f.getIdSerata());
				LogUtil.i(TAG, "percorso: " + f.getPercorso());
				LogUtil.i(TAG, "numCommenti: " + f.getNumCommenti());
				foto.add(f);
			}
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
			foto = null;
		}
		return foto;
	}

	/**
	 * This method, given the user id, performs a simple GET message to the server
	 * and then parses the response message. Each object returned from the server is though as
	 * a Photo, and every one of them are parsed and then returned in a list.
	 * Return null in case of an error.
	 *
	 * @param id_user the user id
	 * @param lastPhotoId the last photo id (to paginate)
	 * @return the list of photo of the user id
	 */
	public static List<Photo> getMyPhoto(String id_user, String lastPhotoId) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_GET_MY_PHOTO);
		
		// Set parameters
		pu.addParam("idUtenteFB", id_user);
		pu.addParam("idFoto", lastPhotoId);
		
		// Use pagination
		pu.setPagination();
		
		String jsonStr = getJSON(pu.getUrlWithParams());
		
		// List of photo to be constructed and returned
		List<Photo> foto = new ArrayList<Photo>();
		try {
			// Retrieve JSON Objects
			// String JSONString = "[{..}]";
			JSONArray jArray = new JSONArray(jsonStr);
			// String JSONString = "[{..},{..}]";
			for (int i = 0; i < jArray.length(); i++) {
				// String JSONString = "{..}";
				JSONObject jObject = jArray.getJSONObject(i);

				Photo f = new Photo();
				f.setIdFoto(jObject.getString("idFoto"));
				f.setIdSerata(jObject.getLong("idSerata"));
				// Create the correct path
				String path = ConnectionUtil.getPathPhoto(f.getIdSerata());
				f.setPercorso(path + jObject.getString("percorsoFoto")
						.replaceAll(" ", "%20"));
				// Construct the bean photo
				f.setNumPhotos(jObject.getLong("numPhoto"));
				
				LogUtil.i(TAG, "**** ITEM ****");
				LogUtil.i(TAG, "idFoto: " + f.getIdFoto());
				LogUtil.i(TAG, "idserata: " + f.getIdSerata());
				LogUtil.i(TAG, "percorso: " + f.getPercorso());
				// Add the photo to the list
				foto.add(f);
			}
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
			foto = null;
		}
		return foto;
	}

	
	/**
	 * This method, given a specific photo id, performs a simple GET request and parses what is returned
	 * by the server. The list will be filled from objects inside the response: they will be analyzed
	 * and stored into Comment beans which will be stored in comments list. 
	 * Return null in case of an error.
	 * 
	 *
	 * @param id_foto the id of the photo
	 * @param lastCommentId the last comment id (not sent to the server)
	 * @return retrieved comments
	 */
	public static List<Comment> getComments(Long id_foto, String lastCommentId) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_GET_COMMENTS);
		
		// Set the parameter id_foto
		pu.addParam("idFoto", id_foto);
		
		String jsonStr = getJSON(pu.getUrlWithParams());
		
		// Initialize the list of comments
		List<Comment> comments = new ArrayList<Comment>();
		try {
			// Retrieve JSON Objects
			// String JSONString = "[{..}]";
			JSONArray jArray = new JSONArray(jsonStr);
			// String JSONString = "[{..},{..}]";
			for (int i = 0; i < jArray.length(); i++) {
				// String JSONString = "{..}";
				JSONObject jObject = jArray.getJSONObject(i);

				
				Comment cD = new Comment();
				// Construct comment object
				cD.setCommentId(jObject.getLong("idCommento"));
				String var = jObject.getString("username");
				var = decodeUTF8(var);
				cD.setCommentUser(var);
				var = jObject.getString("commento");
				var = decodeUTF8(var);
				cD.setComment(var);
				cD.setUserId(jObject.getLong("idUtenteFB"));
				cD.setData(jObject.getString("data"));
				cD.setOra(jObject.getString("ora"));
				
				try{
					String [] d = DateUtil.getDataFromServerTimezone(cD.getData(), "dd/MM/yyyy", cD.getOra(), "HH:mm:ss");
					cD.setData(d[0]);
					cD.setOra(d[1]);
				}catch(Exception e){
					
				}
				// Add to the list
				comments.add(cD);
				
				
			}
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
			comments = null;
		}
		return comments;
	}

	
	/**
	 * Store a comment into the server.
	 * This method builds a POST request and receives as parameter a Comment bean.
	 * From this bean, the photo id, the user id and the text are retrieved and then added as parameters to build the POST request.
	 * The response is only logged.
	 *
	 * @param cD the comment
	 */
	public static void setComment(Comment cD) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_SET_COMMENT);
		
		// The comment contains information needed for the build the request id:
		// photo id
		pu.addParam("idFoto", String.valueOf(cD.getPhotoId()));
		// user id
		pu.addParam("idUtenteFB", String.valueOf(cD.getUserId()));
		// comment
		String var = cD.getComment();
		var = encodeUTF8(var);
		pu.addParam("testo", var);
		
		String jsonStr = postJSON(pu.getUrlWithParams(),
				pu.getUrlEncodedFormEntity());

		LogUtil.i(TAG, "SET_COMMENT RESPONSE: " + jsonStr);
	}

	/**
	 * This method, given a specific photo id, makes a simple GET request.
	 * The is_already_like is a boolean parameter which indicates if the user has already liked the photo specified by photo id.
	 * 	
	 *
	 * @param id_foto the id_foto
	 * @param user_id the user_id
	 * @param is_already_like the is_already_like
	 * @return true if the response is not null and not "ko"
	 */
	public static boolean setLike(String id_foto, String user_id, boolean is_already_like) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_SET_LIKE);
		
		// Add parameters
		pu.addParam("idFoto", id_foto);
		pu.addParam("idUtenteFB", user_id);
		pu.addParam("action", is_already_like); // If the photo is already like or not
		
		String jsonStr = getJSON(pu.getUrlWithParams());

		
		LogUtil.i(TAG, "SET_LIKE RESPONSE: " + jsonStr);

		return jsonStr != null && !jsonStr.trim().equalsIgnoreCase("ko");
	}

	/**
	 * This method, given a specific photo and a specific user id (the user who is making the request),
	 * fills the photo with its details (comments, likes, tags, owner, place and whether the user likes it).
	 *
	 * @param photo a partial photo with its id (because we will fill it, not create a new object)
	 * @param id_user the id specific user
	 * @return the detail photo, or null on error or empty response
	 */
	public static Photo getDetailPhoto(Photo photo, String id_user) {

		ParamsUtil pu = new ParamsUtil(
				Constants.URL_GET_DETAIL_PHOTO);
		
		// Add specific request parameters
		pu.addParam("idFoto", photo.getIdFoto());
		pu.addParam("idUtenteFB", id_user);
		
		// Makes a request to the server and retrieve response
		String jsonStr = getJSON(pu.getUrlWithParams());
		// Check that response is not null nor empty
		if (jsonStr != null && !jsonStr.trim().equals("[]")) {
			try {
				// Retrieve JSON Objects
				// String JSONString = "[{..}]";
				JSONArray jArray = new JSONArray(jsonStr);

				LogUtil.i(TAG, "GET_DETAIL_PHOTO RESPONSE");
				if (jArray.length() > 0) {
					// String JSONString = "{..}";
					JSONObject jObject = jArray.getJSONObject(0);

					// Set some attributes of the photo bean
					String var = jObject.getString("numCommenti");
					Long numCommenti = var == null ? 0L : Long.valueOf(var);
					var = jObject.getString("numLikes");
					Long numLikes = var == null ? 0L : Long.valueOf(var);
					var = jObject.getString("numTags");
					Long numTags = var == null ? 0L : Long.valueOf(var);
					String data = jObject.getString("data");
					String orario = jObject.getString("orario");
					
					try{
						// Convert the server time/data into the local timezone
						String [] dateTime = DateUtil.getDataFromServerTimezone(data, "dd/MM/yyyy", orario, "HH:mm:ss");
						
						data = dateTime[0];
						orario = dateTime[1];						
					}catch(Exception e){}
					
					String idUtenteFB = jObject.getString("idUtenteFB");
					String username = jObject.getString("username");
					username = decodeUTF8(username);
					String pathPhotoFB = jObject.getString("pathPhotoFB");
					String idLuogoFB = jObject.getString("idLuogoFB");
					
					String locale = jObject.getString("luogo");
					locale = decodeUTF8(locale);
					
					// Now, update the local photo passed as parameter
					photo.setNumCommenti(numCommenti);
					photo.setNumLikes(numLikes);
					photo.setNumTags(numTags);
					photo.setDataInsFoto(data);
					photo.setOrario(orario);
					photo.setPathPhotoFB(pathPhotoFB);
					photo.setUsername(username);
					photo.setLocale(locale);
					photo.setIdUtenteFB(idUtenteFB);
					photo.setIdLuogoFB(idLuogoFB);
					photo.setDataPhotogallery(jObject.getString("dataPhotogallery"));					

					String likeFlag = jObject.getString("flagLike");
					boolean isLike = false;
					
					if (likeFlag != null && !likeFlag.trim().equals("") && !likeFlag.trim().equals("null"))
						isLike = true;
					
					photo.setLike(isLike);

					
				}
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage(), e);
				photo = null;
			}
		} else
			// No detail available
			photo = null;
		
		return photo;
	}
	
	/**
	 * This method, given the list of ids/names of users that we want to tag and the photo id,
	 * builds a simple GET request and returns a boolean that indicates if all was ok.
	 * 
	 * @param id_foto
	 *            the id_foto
	 * @param ids_user
	 *            the ids_user
	 * @param names_user
	 *            the names_user
	 * @return false if the response is null, true otherwise
	 */
	public static boolean setTag(String id_foto, String ids_user, String names_user) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_SET_TAG);
		
		pu.addParam("idFoto", id_foto);
		pu.addParam("idUtentiFB", ids_user);
		pu.addParam("nameUtentiFB", names_user);


		String jsonStr = getJSON(pu.getUrlWithParams());
		LogUtil.i(TAG, "setTag RESPONSE: " + jsonStr);

		return jsonStr != null;
	}
	
	
	/**
	 * This method, given a specific user id as parameter and a specific photo, returns the list of users "taggati" inside this photo.
	 * Every object of the response is mapped in a User object and then returned as a list. 
	 * If an error occurs, the null value is returned. 
	 *
	 * @param user_id the user_id id: used only for the response
	 * @param id_foto photo_id
	 * @param last_user_id the last user id (not sent to the server)
	 * @return the list of user "taggati" in the photo of the given id
	 */
	public static List<User> getTag(String user_id, String id_foto, String last_user_id) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_GET_TAG);
		
		// Set request parameters
		pu.addParam("idUtenteFB", user_id);
		pu.addParam("idFoto", id_foto);
		
		// No pagination
		
		// Start the real request
		String jsonStr = getJSON(pu.getUrlWithParams());
		
		// Initialize list of users
		List<User> friends = new ArrayList<User>();
		try {
			// Retrieve JSON Objects
			// String JSONString = "[{..}]";
			JSONArray jArray = new JSONArray(jsonStr);

			LogUtil.i(TAG, "getTag RESPONSE");
			// String JSONString = "[{..},{..}]";
			for (int i = 0; i < jArray.length(); i++) {
				// String JSONString = "{..}";
				JSONObject jObject = jArray.getJSONObject(i);

				User f = new User();
				// Create the user
				f.setUserID(jObject.getString("idUtenteFB"));
				String var = jObject.getString("username");
				var = decodeUTF8(var);
				f.setName(var);
				
				try{
					String usf = jObject.getString("numFollowers");
					Long numFollowers = usf == null ? 0L : Long.valueOf(usf);
					f.setNumFollowers(numFollowers);
				}catch(Exception e){
					
				}
				
				try{
					int userApp = jObject.getInt("userApp");
					if (userApp == 0)
						f.setNotQdnUser(true);
				}catch(Exception e){
					
				}
				
				boolean flag_pref = false;
				if (!jObject.isNull("preferitoUt")) {
					String preferito = jObject.getString("preferitoUt");
					if (preferito != null && !preferito.trim().equals("") && !preferito.equals("null"))
						flag_pref = true;
				}

				f.setFollowed(flag_pref);
				
				if (!jObject.isNull("pathPhotoFB")) {
					f.setImageURL(jObject.getString("pathPhotoFB"));
				}
				
				// Add to the list
				friends.add(f);

				LogUtil.i(TAG, "idUtenteFB: " + f.getUserID());
				LogUtil.i(TAG, "nameUtenteFB: " + f.getName());
			}
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
			friends = null;
		}
		return friends;
	}

	/**
	 * This method, given the local id and a specific user id, returns a boolean to inform if this method ends successfully.
	 * The third parameter represents the action: follow or unfollow the local. 
	 *
	 * @param id_luogo the id_luogo
	 * @param id_user the id_user
	 * @param action if the user is follow the location
	 * @return if it ends successfully
	 */
	public static boolean setFollowPlace(String id_luogo, String id_user, boolean action) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_SET_FOLLOW_PLACE);
		
		pu.addParam("idLuogoFB", id_luogo);
		pu.addParam("idUtenteFB", id_user);
		pu.addParam("action", action); // Set if we want the user_id to follow that local or not


		String jsonStr = getJSON(pu.getUrlWithParams());
		LogUtil.i(TAG, "setFollowPlace RESPONSE: " + jsonStr);

		return jsonStr != null && !jsonStr.trim().equals("KO");
	}

	
	/**
	 * This method, given the user bean and lots of other informations about the bitmap to insert and possibile locals,
	 * builds a multipart POST HTTP request and makes it to the server. The response is formatted in a HTML format, so this
	 * method must be able to remove all HTML formatting elements.
	 * 
	 *  This method takes also attributes concerning the local where the night is started.
	 *
	 * @param userBean the user_id bean
	 * @param bitmap the bitmap to send which contains the image
	 * @param place_local (remember, only if the id_serata is null!)
	 * @param id_serata the id_serata is the id of the night where the image must be inserted into: it's null if you are starting a night, not null otherwise 
	 * @param date the date (of the night)
	 * @param id_users the ids of the users that we want to insert as a tags
	 * @param name_users the names of the users that we want to insert as a tags
	 * @param post the photo post (that is, the comment)
	 * @return null if an error occurs, the response (in text format) otherwise
	 */
	public static String insertPhoto(User userBean, Bitmap bitmap, Local place_local, String id_serata,
			String date, String id_users, String name_users, String post) {
		try {
			String url = Constants.URL_SET_FOTO;
			
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost postRequest = new HttpPost(url);

			LogUtil.i(TAG, "id utente:" + userBean.getUserID());

			MultipartEntity reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			reqEntity.addPart("code", new StringBody("secret"));
			
			reqEntity.addPart("idUtente", new StringBody(userBean.getIdUtente()));
			reqEntity.addPart("idUtenteFB", new StringBody(userBean.getUserID()));

			// Now is time to concatenate some information about the local where
			// the photo will be uploaded
			// Note that these operations are performed only when id_serata is null
			String imageName = "_" + System.currentTimeMillis() + ".jpg";
			if (id_serata == null) {
				reqEntity.addPart("idLuogoFB", new StringBody(String.valueOf(place_local.getIdLuogoFB())));
				String desc = encodeUTF8(place_local.getName());
				LogUtil.i(TAG, "descLuogoFB:" + desc);
				reqEntity.addPart("descLuogoFB", new StringBody(desc));
				desc = encodeUTF8(place_local.getCity());
				LogUtil.i(TAG, "city:" + desc);
				reqEntity.addPart("city", new StringBody(desc));
				desc = encodeUTF8(place_local.getStreet());
				LogUtil.i(TAG, "street:" + desc);
				reqEntity.addPart("street", new StringBody(desc));
								
				desc = getCategory(String.valueOf(place_local.getIdLuogoFB()));
				if (desc == null || desc.trim().equals("")){
					desc = place_local.getCategory();
				}
				desc = encodeUTF8(desc);
				LogUtil.i(TAG, "category:" + desc);
				reqEntity.addPart("idCategoriaFB", new StringBody(desc));
				
				
				desc = place_local.getLatitude();
				if (desc == null)
					desc = "";
				reqEntity.addPart("latitude", new StringBody(desc));

				desc = place_local.getLongitude();
				if (desc == null)
					desc = "";
				reqEntity.addPart("longitude", new StringBody(desc));
				
				reqEntity.addPart("dataPhotogallery",
						new StringBody(date));
				reqEntity.addPart("idSerata", new StringBody(""));

				imageName = String.valueOf(place_local.getIdLuogoFB()).concat(
						imageName);
				
			} else {
				// Otherwise, just set them as an empty string
				reqEntity.addPart("idLuogoFB", new StringBody(""));
				reqEntity.addPart("descLuogoFB", new StringBody(""));
				reqEntity.addPart("city", new StringBody(""));
				reqEntity.addPart("street", new StringBody(""));
				reqEntity.addPart("idCategoriaFB", new StringBody(""));
				reqEntity.addPart("latitude", new StringBody(""));
				reqEntity.addPart("longitude", new StringBody(""));
				
				reqEntity.addPart("dataPhotogallery",
						new StringBody(date));
				reqEntity.addPart("idSerata", new StringBody(id_serata));

				imageName = id_serata.concat(imageName);
			}
			
			post =  encodeUTF8(post);
			reqEntity.addPart("post", new StringBody(post));

			reqEntity.addPart("idUtentiFB", new StringBody(id_users));
			reqEntity.addPart("nameUtentiFB", new StringBody(name_users));

			// Now, build the bitmap using it bytes (using JPEG codec)
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);
			byte[] data = bos.toByteArray();

			LogUtil.i(TAG, "imageName:" + imageName);
			
			ByteArrayBody image = new ByteArrayBody(data, "image/jpg", imageName);

			reqEntity.addPart("blob", image);
			postRequest.setEntity(reqEntity);

			HttpResponse response = httpClient.execute(postRequest);
			String responseString = Html.fromHtml(EntityUtils.toString(response.getEntity()).trim()).toString();

			LogUtil.i(TAG, "Response: " + responseString);

			return responseString;
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
		}

		return null;
	}

	/**
	 * This method returns the categories list from the server. If an error occurs return null.
	 *
	 * @return the list of categories
	 */
	public static List<String> getCategories() {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_GET_CATEGORIES);

		String jsonStr = getJSON(pu.getUrlWithParams());
		// Initialize the list of categories
		List<String> categories = new ArrayList<String>();
		try {
			// Retrieve JSON Objects
			// String JSONString = "[{..}]";
			JSONArray jArray = new JSONArray(jsonStr);

			LogUtil.i(TAG, "GET_CATEGORIES RESPONSE");
			// String JSONString = "[{..},{..}]";
			for (int i = 0; i < jArray.length(); i++) {
				// String JSONString = "{..}";
				JSONObject jObject = jArray.getJSONObject(i);
				String category = jObject.getString("idCategoriaFB");
				category = decodeUTF8(category);
				
				categories.add(category);
				
			}
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
			categories = null;
		}
		return categories;
	}

	
	/**
	 * This method, given a local name (as a filter), a user id and a last local id, builds a GET request and adds to the response
	 * the locals contained into  it.
	 * NOTE the pagination is enabled.
	 * 
	 * The difference between this method and getFacebookPlaceList method is that this method asks the server for a list of places.
	 *
	 * @param local_name (filter)
	 * @param user_id the user_id
	 * @param last_id_local the last id local (used for pagination)
	 * @return the list of locals
	 */
	public static List<Local> getGalleryPlaceFiltered(String local_name, String user_id, String last_id_local) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_GET_GALLERY_P_FILTER);
		
		// Set parameters
		pu.addParam("idUtenteFB", user_id);
		pu.addParam("luogo", encodeUTF8(local_name));
		pu.addParam("idLuogo", last_id_local);
		// With pagination
		pu.setPagination();

		return getPlace(pu.getUrlWithParams(), true);
	}

	
	/**
	 * This method, given a local name (as a filter), a user id and a last local id, retrieves the followed locals
	 * matching the filter, with pagination enabled.
	 *
	 * @param local_name the local name
	 * @param user_id the user id
	 * @param last_id_local the last id local
	 * @return the follow place filtered
	 */
	public static List<Local> getFollowPlaceFiltered(String local_name, String user_id, String last_id_local) {
		return getFollowPlaceFiltered(local_name, user_id, last_id_local, true);
	}
	
	
	/**
	 * This method, given a local name (as a filter), a user id and a last local id, builds a GET request and adds to the response
	 * the followed locals contained into it.
	 * 
	 * The difference between this method and getFacebookPlaceList method is that this method asks the server for a list of places.
	 *
	 * @param local_name the local name
	 * @param user_id the user id
	 * @param last_id_local the last id local
	 * @param pagination use pagination
	 * @return the follow place filtered
	 */
	public static List<Local> getFollowPlaceFiltered(String local_name, String user_id, String last_id_local, boolean pagination) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_GET_FOLLOW_P_FILTER);
		
		// Set parameters
		pu.addParam("idUtenteFB", user_id);
		pu.addParam("luogo", encodeUTF8(local_name));
		// With pagination
		if (pagination){
			pu.addParam("idLuogo", last_id_local);
			pu.setPagination();
		}
		
		return getPlace(pu.getUrlWithParams(), false);
	}
	

	/**
	 * This method, given the id of a photo and a user id, builds a simple GET request 
	 * which returns the list of users who liked the photo id specified.
	 * The response is converted to a list, and then its parsed.
	 *
	 * @param id_foto the id_foto
	 * @param idUtente the user_id id
	 * @param lastIdUser the last id user (not sent to the server)
	 * @return the like users
	 */
	public static List<User> getLikeUsers(String id_foto, String idUtente,
			String lastIdUser) {
		
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_GET_LIKE_USERS);
		
		// Add parameters
		pu.addParam("idFoto", id_foto);
		pu.addParam("idUtenteFB", idUtente);
		
		// Execute HTTP request
		String jsonStr = getJSON(pu.getUrlWithParams());
		
		// Initialize list of users
		List<User> users = new ArrayList<User>();
		try {
			// Retrieve JSON Objects
			// String JSONString = "[{..}]";
			JSONArray jArray = new JSONArray(jsonStr);
			// String JSONString = "[{..},{..}]";
			for (int i = 0; i < jArray.length(); i++) {
				// String JSONString = "{..}";
				JSONObject jObject = jArray.getJSONObject(i);

				User u = new User();
				u.setUserID(jObject.getString("idUtenteFB"));
				String var = jObject.getString("username");
				var = decodeUTF8(var);
				u.setName(var);
				u.setImageURL(jObject.getString("pathPhotoFB"));
				
				if (!jObject.isNull("numFollowers")) {
					try {
						u.setNumFollowers(jObject.getLong("numFollowers"));
					} catch(Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				
				boolean flag_pref = false;
				if (!jObject.isNull("preferitoUt")) {
					String preferito = jObject.getString("preferitoUt");
					if (preferito != null && !preferito.trim().equals("") && !preferito.equals("null"))
						flag_pref = true;
				}
				
				u.setFollowed(flag_pref);
				
				// Add to the list of users
				users.add(u);

				LogUtil.i(TAG, "**** ITEM ****");
				LogUtil.i(TAG, "idFoto: " + u.getUserID());
				LogUtil.i(TAG, "idserata: " + u.getName());

			}
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
			users = null;
		}
		return users;
	}

	
	/**
	 * This method, given a user id performs a simple GET request in order to retrieve its notifications
	 * (which are stored into a list of Notification beans).
	 *
	 * @param user_id the id_user (to get notifications)
	 * @param cache use or not the cache
	 * @return the list of notifications
	 */
	public static List<Notification> getNotify(String user_id, boolean cache) {
		
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_GET_NOTIFY);
		
		pu.addParam("idUtenteFB", user_id);

		// Execute HTTP request
		String jsonStr = getJSON(pu.getUrlWithParams(), cache);

		// Initialize list of notifications
		List<Notification> notifications = new ArrayList<Notification>();
		try {
			// Retrieve JSON Objects
			// String JSONString = "[{..}]";
			JSONArray jArray = new JSONArray(jsonStr);
			
			// String JSONString = "[{..},{..}]";
			for (int i = 0; i < jArray.length(); i++) {
				// String JSONString = "{..}";
				JSONObject jObject = jArray.getJSONObject(i);
	
				String pathFoto = ConnectionUtil.getPathPhoto(jObject.getLong("idPhotogallery"));

				Notification no = new Notification();
				no.setIdAction(jObject.getInt("idAction"));
				no.setIdFoto(jObject.getLong("idFoto"));
				no.setPercorsoFoto(pathFoto + jObject.getString("percorso"));
				no.setIdUtenteFB(jObject.getString("idUtenteFB"));
				String var = jObject.getString("username");
				var = decodeUTF8(var);
				no.setUsername(var);
				no.setPathPhotoFB(jObject.getString("pathPhotoFB"));
				no.setData(jObject.getString("data"));
				no.setOra(jObject.getString("ora"));
				
				try{
					String [] dataTime = DateUtil.getDataFromServerTimezone(no.getData(), "dd/MM/yyyy", no.getOra(), "HH:mm:ss");
					no.setData(dataTime[0]);
					no.setOra(dataTime[1]);
				}catch(Exception e){
					
				}
				
				
				var = jObject.getString("luogo");
				var = decodeUTF8(var);
				
				no.setLuogo(var);
				no.setDataPhotogallery(jObject.getString("dataPhotogallery"));
				no.setIdPhotogallery(jObject.getLong("idPhotogallery"));
				var = jObject.getString("commento");
				var = decodeUTF8(var);
				no.setCommento(var);
				no.setIdNotifica(jObject.getLong("idNotifica"));
				no.setLastIdNotifica(jObject.getLong("lastNotificaRead"));
				no.setIdOwnerTag(jObject.getString("idOwnerTag"));
				var = jObject.getString("usernameOwnerTag");
				var = decodeUTF8(var);
				no.setUsernameOwnerTag(var);
				no.setPhotoOwnerTag(jObject.getString("photoOwnerTag"));
				if (!jObject.isNull("commentiDel")) {
					try {			
						no.setCommentDel(jObject.getInt("commentiDel"));
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
	
				// Add to the list
				notifications.add(no);
			}	
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
			notifications = null;
		}
		return notifications;
	}

	
	/**
	 * Returns the photos displayed into the home gallery. 
	 * 
	 * If idFoto is empty (first page) the response is saved in cache. Unless forceReload is true,
	 * a response equal to the cached one is reported as a single Photo with id "-1".
	 *
	 * @param id_user the id_user
	 * @param idFoto the last id foto
	 * @param type Constants.HOME_TYPE.GRID, FOLLOWERS and FOLLOWING select three specific galleries, any other value the default home gallery
	 * @param cache use the cache flag
	 * @param forceReload the force reload flag
	 * @return the gallery home
	 */
	public static List<Photo> getGalleryHome(String id_user, String idFoto, int type, boolean cache, boolean forceReload) {
		ParamsUtil pu;
		if (type == Constants.HOME_TYPE.GRID){
			pu = new ParamsUtil(
					Constants.URL_GET_HOME_PHOTO);
		} else if (type == Constants.HOME_TYPE.FOLLOWERS) {
			pu = new ParamsUtil(Constants.URL_GET_HOME_FOLLOWERS);
		} else if (type == Constants.HOME_TYPE.FOLLOWING) {
			pu = new ParamsUtil(Constants.URL_GET_HOME_FOLLOWING);
		} else {
			pu = new ParamsUtil(
					Constants.URL_GET_HOME);	
		}

		// In any case, we must add to pu the user of the application
		pu.addParam("idUtenteFB", id_user);
		// And add also the last photo encountered
		pu.addParam("idFoto", idFoto);

		// Use pagination
		if (type == Constants.HOME_TYPE.GRID) {
			pu.setPagination(Constants.PHOTO_FOR_PAGE);
		} else {
			pu.setPagination(Constants.PHOTO_FOR_HOME);
		}
		
		// This flag indicates if we are saving the response in cache 
		boolean save = idFoto.equals("");
		
		// forceReload is true only when the user has tapped the button refresh:
		// in this case the response is not compared with the cached one
		String jsonStr = getJSON(pu.getUrlWithParams(), cache, save, !forceReload);
		
		
		// Initialize the list of photos to display in home 
		List<Photo> photos = new ArrayList<Photo>();
		// If the getJSON method returns -1, then add a Photo with the idFoto -1
		if (jsonStr != null && jsonStr.equalsIgnoreCase("-1")) {
			// Add -1 to simulate
			Photo ph = new Photo();
			ph.setIdFoto("-1");
			photos.add(ph);
		}
		else {
			try {
				// Retrieve JSON Objects
				// String JSONString = "[{..}]";
				JSONArray jArray = new JSONArray(jsonStr);
				// String JSONString = "[{..},{..}]";
				for (int i = 0; i < jArray.length(); i++) {
					// String JSONString = "{..}";
					JSONObject jObject = jArray.getJSONObject(i);
	
					Photo p = new Photo();
					
					// Set some values
					if (!jObject.isNull("idSerata"))
						p.setIdSerata(jObject.getLong("idSerata"));
					p.setIdFoto(jObject.getString("idFoto"));
					
					if (!jObject.isNull("dataPhotogallery"))
						p.setDataPhotogallery(jObject.getString("dataPhotogallery"));
					
						
					if (!jObject.isNull("dataInsFoto")) {
						String var = jObject.getString("dataInsFoto");
						if (var == null || var.equalsIgnoreCase("null"))
							var = "";
						p.setDataInsFoto(var);
					}
					
					if (!jObject.isNull("orario"))
						p.setOrario(jObject.getString("orario"));
					
					try{
						String [] d = DateUtil.getDataFromServerTimezone(p.getDataInsFoto(), "dd/MM/yyyy", p.getOrario(), "HH:mm:ss");
						p.setDataInsFoto(d[0]);
						p.setOrario(d[1]);
					}catch(Exception e){
						
					}
						

					
					if (!jObject.isNull("numCommenti"))
						p.setNumCommenti(jObject.getLong("numCommenti"));

					if (!jObject.isNull("locale")) {
						String locale = jObject.getString("locale");
						locale = decodeUTF8(locale);					
						p.setLocale(locale);
					}

						// Retrieve the current path
						String pathFoto = ConnectionUtil.getPathPhoto(p.getIdSerata());
					
						// Then set it
						p.setPercorso(pathFoto + jObject.getString(
								"percorso").replaceAll(" ", "%20"));

						if (!jObject.isNull("username")) {
							String username = jObject.getString("username");
							username = decodeUTF8(username);

							p.setUsername(username);
						}

						if (!jObject.isNull("numLikes")) {
							p.setNumLikes(jObject.getLong("numLikes"));
						}
						if (!jObject.isNull("numTags")) {
							p.setNumTags(jObject.getLong("numTags"));
						}
						
						if (!jObject.isNull("post")) {
							String post = jObject.getString("post");
							post = decodeUTF8(post);

							p.setPost(post);
						}
		
						if (!jObject.isNull("idUtenteFB")) {
							p.setIdUtenteFB(jObject.getString("idUtenteFB"));
						}
						
						if (!jObject.isNull("pathPhotoFB")) {
							p.setPathPhotoFB(jObject.getString("pathPhotoFB"));
						}
						
						if (!jObject.isNull("idLuogoFB")) {
							p.setIdLuogoFB(jObject.getString("idLuogoFB"));
						}
						
						if (!jObject.isNull("flagLike")){
							String flagLike = jObject.getString("flagLike");
							boolean isLike = false;
							
							// If flagLike is null or empty means that the user does not like it
							if (flagLike != null && !flagLike.trim().equals("") && !flagLike.trim().equals("null"))
								isLike = true;	
		
							// Set it in the bean
							p.setLike(isLike);
						}
		
					
					// Add to the list of photos
					photos.add(p);
				}
			} catch (Exception e) {
				LogUtil.e(TAG, e.getMessage(), e);
				photos = null;
			}
		}
		return photos;
	}

	/**
	 * This method, given a specific photo id and a specific user id, deletes a photo from
	 * the photogallery of the user_id; the implementation of this method uses the method named
	 * getJSON that retrieves the response from the server, that is, a string. 
	 * After this string has been retrieved, we check if it's equals to "ok": meaning that the delete operation
	 * has been succesfully done.
	 *
	 * @param id_user the id_user
	 * @param id_foto the id_foto
	 * @return the boolean to indicating that the operation is done
	 */
	public static boolean deletePhoto(String id_user, String id_foto) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_DELETE_PHOTO);
		
		pu.addParam("idUtenteFB", id_user);
		pu.addParam("idFoto", id_foto);

		// Make the real request
		String jsonStr = getJSON(pu.getUrlWithParams());
		LogUtil.i(TAG, "response deletePhoto: " + jsonStr);

		// Check the status of the operation
		boolean result = false;
		if (jsonStr != null)
			if (jsonStr.trim().equalsIgnoreCase("ok"))
				result = true;
		LogUtil.i(TAG, "result: " + result);
		return result;
	}

	
	/**
	 * This method, given a user id, retrieves the number of notifications associated to it.
	 * The response that comes back from the server is a string made of two integers
	 * separated by ";".
	 *  
	 * If the response has not exactly two integers, {"0", "0"} is returned.
	 * If the response is null or "null", null is returned.
	 *
	 * @param id_user the id_user
	 * @return the array that contains the two numbers of the response
	 */
	public static String[] getNumNotify(String id_user) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_GET_NUM_NOTIFY);
		
		// Add the parameter
		pu.addParam("idUtenteFB", id_user);

		// Real request
		String jsonStr = getJSON(pu.getUrlWithParams());
		// Log it
		LogUtil.i(TAG, "response getNumNotify: " + jsonStr);

		
		// Response check
		if (jsonStr == null || jsonStr.trim().equalsIgnoreCase("null"))
			return null;
		else {			
			String [] result = jsonStr.split(";");
			try{
				// Both elements must be integers
				if (result.length == 2) {
					Integer.parseInt(result[0]);
					Integer.parseInt(result[1]);
					return result;
				}
			}catch(Exception e){
			}
			return new String[] {"0", "0"};
		}

	}

	
	/**
	 * This method, given the photo id and a specific user id, removes the user_id tag from the photo of id photo_id
	 * executing a simple GET request.
	 *
	 * @param user_id (the tag/user that we want to remove)
	 * @param photo_id the photo_id
	 */
	public static void deleteTag(String user_id, String photo_id) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_DELETE_TAG);
		
		// Add the two parameters
		pu.addParam("idUtenteFB", user_id);
		pu.addParam("idFoto", photo_id);
			
		String jsonStr = getJSON(pu.getUrlWithParams());
		LogUtil.i(TAG, "response deleteTag: " + jsonStr);
	}

	
	/**
	 * This method, given the user id and the profile user id, retrieves a list of users that the
	 * profile_user_id follows. 
	 * To do this, a ParamsUtil object is built to retrieve the request parameters. They are two:
	 * user that makes the request and the profile to called into question.
	 * 
	 * For each item of the response, the JSONObject is analized trough its attributes. They are used
	 * to fill a User object and then added to the list which is returned.   
	 * If some error occurs, return the null value. 
	 *
	 * @param user_id (logged user)
	 * @param profile_user_id (the profile id that we want to analyze)
	 * @param lastUserId the last user id (not sent to the server)
	 * @return the list of users followed by the profile_user_id
	 */
	public static List<User> getFollowedProfiles(String user_id, String profile_user_id, String lastUserId) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_GET_PROFILE_FOLLOWED);
		
		// Set the two parameters 
		pu.addParam("idUtenteFB", user_id); // logged user
		pu.addParam("idProfileFB", profile_user_id);

		// Execute the real http request
		String jsonStr = getJSON(pu.getUrlWithParams());

		// Initialize an empty list to contains users 
		List<User> users = new ArrayList<User>();
		try {
			// Retrieve JSON Objects
			// String JSONString = "[{..}]";
			JSONArray jArray = new JSONArray(jsonStr);
			// String JSONString = "[{..},{..}]";
			for (int i = 0; i < jArray.length(); i++) {
				// String JSONString = "{..}";
				JSONObject jObject = jArray.getJSONObject(i);

				User user = new User();
				// Insert user informations only if they have a value
				if(!jObject.isNull("idUtenteFB"))
					user.setUserID(jObject.getString("idUtenteFB"));
				if(!jObject.isNull("numFollowers")){
					try {
						user.setNumFollowers(jObject.getLong("numFollowers"));
					} catch(Exception e){
						LogUtil.e(TAG, e.getMessage());
					}
				}
				if(!jObject.isNull("username")){	
					String username = jObject.getString("username");
					username = decodeUTF8(username);
					user.setName(username);
				}
				
				if(!jObject.isNull("pathPhotoFB"))
					user.setImageURL(jObject.getString("pathPhotoFB"));
				
				
				boolean flag_pref = false;
				if (!jObject.isNull("preferitoUt")) {
					String preferito = jObject.getString("preferitoUt");
					if (preferito != null && !preferito.trim().equals("") && !preferito.equals("null"))
						flag_pref = true;
				}
				
				user.setFollowed(flag_pref);

				// Insert user
				users.add(user);
			}
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
			
			users =  null;
		}
		return users;
	}

	/**
	 * This method, given the user id and the profile user id, retrieves a list of users that follow
	 * the profile_user_id. 
	 * To do this, a ParamsUtil object is built to retrieve the request parameters. They are two:
	 * user that makes the request and the profile to called into question.
	 * 
	 * For each item of the response, the JSONObject is analized trough its attributes. They are used
	 * to fill a User object and then added to the list which is returned.   
	 * If some error occurs, return the null value. 
	 *
	 * @param user_id (logged user)
	 * @param profile_user_id (the profile id that we want to analyze)
	 * @param lastUserId the last user id (not sent to the server)
	 * @return the list of users following the profile_user_id
	 */
	
	public static List<User> getProfileFollowers(String user_id, String profile_user_id, String lastUserId) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_GET_PROFILE_FOLLOWERS);
		
		// Set the two parameters 
		pu.addParam("idUtenteFB", user_id); // logged user
		pu.addParam("idProfileFB", profile_user_id);

		// Execute the real http request
		String jsonStr = getJSON(pu.getUrlWithParams());

		// Initialize an empty list to contains users 
		List<User> users = new ArrayList<User>();
		try {
			// Retrieve JSON Objects
			// String JSONString = "[{..}]";
			JSONArray jArray = new JSONArray(jsonStr);
			// String JSONString = "[{..},{..}]";
			for (int i = 0; i < jArray.length(); i++) {
				// String JSONString = "{..}";
				JSONObject jObject = jArray.getJSONObject(i);

				User user = new User();
				// Insert user informations only if they have a value
				if(!jObject.isNull("idUtenteFB"))
					user.setUserID(jObject.getString("idUtenteFB"));
				
				if(!jObject.isNull("username")) {
					String username = jObject.getString("username");
					username = decodeUTF8(username);
					user.setName(username);
				}
				
				if(!jObject.isNull("numFollowers")){
					try {
						user.setNumFollowers(jObject.getLong("numFollowers"));
					} catch(Exception e){
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				if(!jObject.isNull("pathPhotoFB"))
					user.setImageURL(jObject.getString("pathPhotoFB"));

				boolean flag_pref = false;
				if (!jObject.isNull("preferitoUt")) {
					String preferito = jObject.getString("preferitoUt");
					if (preferito != null && !preferito.trim().equals("") && !preferito.equals("null"))
						flag_pref = true;
				}

				user.setFollowed(flag_pref);
	
				
				// Insert user
				users.add(user);
			}
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
			
			users =  null;
		}
		return users;
	}
	
	
	/**
	 * This method, given the logged user id and the profile user id, builds a simple GET request
	 * to follow or unfollow the profile_user_id, depending on the action given as a param to this method.
	 * The response of the server is a string so a comparation with "KO" string is made: if equals the operation
	 * has been not done, and then the boolean result will be false, otherwise it will be true.   
	 *
	 * @param user_id (logged user)
	 * @param profile_user_id 
	 * @param action 
	 * @return true if the operation (follow, unfollow) has ben execute correctly, false otherwise
	 */
	public static boolean setFollowProfile(String user_id, String profile_user_id, boolean action) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_SET_FOLLOW_PROFILE);
		
		// Add the three parameters
		pu.addParam("idUtenteFB", user_id);
		pu.addParam("idProfileFB", profile_user_id);
		pu.addParam("action", action);
		
		// Execute the real request
		String jsonStr = getJSON(pu.getUrlWithParams());

		LogUtil.i(TAG, "response setFollowProfile: " + jsonStr);

		// Compare the result and return
		return jsonStr != null && !jsonStr.trim().equals("KO");
	}

	
	/**
	 * This method, given the user id and the profile user id, retrieves a list of locals 
	 * followed by the profile_user_id, with pagination enabled.
	 *
	 * @param user_id (logged user)
	 * @param profile_user_id 
	 * @param lastLocalId the last local id (used for pagination)
	 * @return the list of locals followed by the profile_user_id
	 */ 
	public static List<Local> getPlaceFollowedByProfile(String user_id, String profile_user_id, String lastLocalId) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_GET_PLACE_FOLLOWED_BY_PROFILE);
		
		// Set parameters
		pu.addParam("idUtenteFB", user_id);
		pu.addParam("idProfileFB", profile_user_id);
		
		pu.addParam("idLuogo", lastLocalId);
		// With pagination
		pu.setPagination();

		return getPlace(pu.getUrlWithParams(), false);
	}

	
	/**
	 * In the local view, this method returns a list of users that follow the place_id local.
	 * 
	 * The "preferitoUt" attribute is used to set if we are following the user or not: it must be
	 * non-null, non-empty and different from the "null" string, otherwise it means that the
	 * user is not followed.     
	 *
	 * @param place_id 
	 * @param idUtente 
	 * @param lastUserId (not sent to the server)
	 * @return the list of users that follow the local  
	 */
	public static List<User> getPlaceUsers(String place_id, String idUtente, String lastUserId) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_GET_PLACE_USERS);
		
		// Set attributes
		pu.addParam("idLuogoFB", place_id);
		pu.addParam("idUtenteFB", idUtente);

		String jsonStr = getJSON(pu.getUrlWithParams());

		// Initialize empty list
		List<User> users = new ArrayList<User>();
		try {
			// Retrieve JSON Objects
			// String JSONString = "[{..}]";
			JSONArray jArray = new JSONArray(jsonStr);
			// String JSONString = "[{..},{..}]";
			for (int i = 0; i < jArray.length(); i++) {
				// String JSONString = "{..}";
				JSONObject jObject = jArray.getJSONObject(i);

				User user = new User();
			
				// Add only values present
				if(!jObject.isNull("numFollowers")) {
					try {
						user.setNumFollowers(jObject.getLong("numFollowers"));
					} catch(Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
			
				if(!jObject.isNull("username")) {
					String var = jObject.getString("username");
					var = decodeUTF8(var);

					user.setName(var);
				}
				
				if(!jObject.isNull("pathPhotoFB"))
					user.setImageURL(jObject.getString("pathPhotoFB"));
				
				if(!jObject.isNull("idUtenteFB"))
					user.setUserID(jObject.getString("idUtenteFB"));

				
				boolean flag_pref = false;
				if (!jObject.isNull("preferitoUt")) {
					String preferito = jObject.getString("preferitoUt");
					if (preferito != null && !preferito.trim().equals("") && !preferito.equals("null"))
						flag_pref = true;
				}
				
				user.setFollowed(flag_pref);
				
				// Add it in list
				users.add(user);
			}
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
			
			users =  null;
		}
		return users;
	}


	/**
	 * Retrieve the information about a user (given it's id) and a logged user
	 * id.
	 *
	 * @param idUtenteFB the logged user id
	 * @param idProfiloFB the user id on which retrieve informations
	 * @param cache the cache
	 * @return the information about a user
	 */
	public static User getUserProfile(String idUtenteFB, String idProfiloFB, boolean cache) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_GET_USER_PROFILE);
		
		pu.addParam("idUtenteFB", idUtenteFB);
		pu.addParam("idProfiloFB", idProfiloFB);

		String jsonStr = getJSON(pu.getUrlWithParams(), cache, true);
		// Initialize empty user
		User user = new User();
		try {
			// Retrieve JSON Objects
			// String JSONString = "[{..}]";
			JSONArray jArray = new JSONArray(jsonStr);
			if (jArray.length() > 0) {
				
				// String JSONString = "{..}";
				JSONObject jObject = jArray.getJSONObject(0);

				
				if(!jObject.isNull("numPlaceFollow")){
					// NEW NUM. place follow
					try {
						user.setNumPlaceFollowed(jObject.getLong("numPlaceFollow"));
					}catch(Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				if(!jObject.isNull("numFollowers")) {
					// NEW NUM. followers
					try {
						user.setNumFollowers(jObject.getLong("numFollowers"));
					}catch(Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				if(!jObject.isNull("numPhoto")) {
					// NEW NUM. photo
					try {
						user.setNumPhoto(jObject.getLong("numPhoto"));
					}catch(Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				if(!jObject.isNull("numFollowing")) {
					// NEW NUM. following
					try {
						user.setNumFollowing(jObject.getLong("numFollowing"));
					}catch(Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
			
				if(!jObject.isNull("username")) {
					String var = jObject.getString("username");
					var = decodeUTF8(var);
					user.setName(var);
				}
				
				if(!jObject.isNull("pathPhotoFB"))
					user.setImageURL(jObject.getString("pathPhotoFB"));
				
				if(!jObject.isNull("citta")) {
					String var = jObject.getString("citta");
					var = decodeUTF8(var);
					
					user.setLocation(var);
				}
				
				
				boolean flag_pref = false;
				if (!jObject.isNull("seguitoFromUtLog")) {
					String var = jObject.getString("seguitoFromUtLog");
					// If the response is not null or empty, I follow the profile so it's true!
					if (var != null && !var.trim().equals(""))
						flag_pref = true;
				}
								
				// I am following the user (row selected in follow profile list)
				user.setFollowed(flag_pref);


				// Check if the profile user is follow me
				flag_pref = false;
				if (!jObject.isNull("segueUtLog")) {
					String var = jObject.getString("segueUtLog");
					if (var != null && !var.trim().equals(""))
						flag_pref = true;
				}
				
				// The user is following me
				user.setFollower(flag_pref);
				
				Long idConv = 0L;
				if (!jObject.isNull("idConversazione"))
					idConv = jObject.getLong("idConversazione");
				
				// Conversation with this user
				user.setIdConv(idConv);
			}

		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
			
			user =  null;
		}
		return user;
	}
	

	/**
	 * This method, given a user_id, a comment id and the photo id, builds a simple GET request to remove the comment 
	 * specified given also the photo id of that comment.
	 *
	 * @param idUtenteFB the user id
	 * @param idCommento the comment id
	 * @param idFoto the photo id
	 * @return true if all ends successfully, false otherwise
	 */
	public static boolean deleteComment(String idUtenteFB, String idCommento, String idFoto) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_DELETE_COMMENT);
		
		pu.addParam("idUtenteFB", idUtenteFB);
		pu.addParam("idCommento", idCommento);
		pu.addParam("idFoto", idFoto);

		String jsonStr = getJSON(pu.getUrlWithParams());

		LogUtil.i(TAG, "response deleteCommento: " + jsonStr);

		
		return jsonStr != null && !jsonStr.trim().equalsIgnoreCase("ko");
	}
	
	/**
	 * Gets the category associated with a place.
	 *
	 * @param place_id the place_id id of facebook place
	 * @return the category
	 */
	private static String getCategory(String place_id) {
		String jsonStr = getJSON(Constants.GRAPH_URL + place_id + "?locale=it_IT");

		String category = null;
		try {
			// Facebook object
		    JSONObject jsonObject = new JSONObject(jsonStr);
					
			// Category list array
			JSONArray category_list = jsonObject.getJSONArray("category_list");
			
			
			JSONObject object = category_list.getJSONObject(0);
			category = object.getString("name");
		
			
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
		}
		return category;
	}

	
	/**
	 * Sets the new follow place (in a proper list) from a specific user.
	 *
	 * @param user_id the user id
	 * @param local the local object that contains all the information about the local
	 * @param action the action
	 * @return true if the operation ends correctly, false otherwise
	 */
	public static boolean setNewFollowPlace(String user_id, Local local, boolean action) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_SET_NEW_FOLLOW_PLACE);
		
		pu.addParam("idLuogoFB", local.getIdLuogoFB());
		pu.addParam("idUtenteFB", user_id);
		pu.addParam("action", action);

		// Now get the category from facebook
		String category = getCategory(String.valueOf(local.getIdLuogoFB()));
		
		if (category == null || category.trim().equals(""))
			category = local.getCategory();

		pu.addParam("idCategoriaFB", encodeUTF8(category));
		
		String street = local.getStreet() == null ? "" : local.getStreet();
		
		pu.addParam("street", encodeUTF8(street));

		String city = local.getCity() == null ? "" : local.getCity();
		
		pu.addParam("city", encodeUTF8(city));

		pu.addParam("descLuogoFB", encodeUTF8(local.getName()));

		String latitude = local.getLatitude() == null ? "" : local.getLatitude();
		
		pu.addParam("latitude", latitude);

		String longitude = local.getLongitude() == null ? "" : local.getLongitude();
		
		pu.addParam("longitude", longitude);


		String jsonStr = getJSON(pu.getUrlWithParams());

		return jsonStr != null && !jsonStr.trim().equalsIgnoreCase("KO");
	}

	/**
	 * This method, given the user id and a specific local, retrieves from the server informations
	 * about the local specified as a parameter. 
	 * It's simply a wrapper for the getPlace method: the first local of the response is returned,
	 * or the given local if the response is null or empty.
	 *
	 * @param idUtenteFB the logged user id
	 * @param local the local from which we want to retrieve all informations
	 * @return the detail of a local given 
	 */
	public static Local getDetailPlace(String idUtenteFB, Local local) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_GET_PLACE_DETAIL);
		
		// Set parameter for the call
		pu.addParam("idUtenteFB", idUtenteFB);
		pu.addParam("idLuogoFB", local.getIdLuogoFB());
		
		// The request
		String url = pu.getUrlWithParams();
		List<Local> locals = getPlace(url, false);
		if (locals != null && !locals.isEmpty()){
			local = locals.get(0);
		}
		return local;
	}
	

	/**
	 * This method, given an id of the user_id creating and sending the message (idUtenteFB),
	 * the recipient of the message (idDestFB), the conversation id and the message contains in msg,
	 * executes a POST HTTP request and finally, returns a string with the response.
	 * Returns null in case of an error.
	 *
	 * @param idUtenteFB (the user)
	 * @param idDestFB  (the recipient)
	 * @param idConv (the conversation)
	 * @param msg (the text message)
	 * @return the response of the server
	 */
	public static String setMessage(String idUtenteFB, String idDestFB, String idConv, String msg) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_SET_MESSAGE);
		
		pu.addParam("idUtenteFB", idUtenteFB);
		pu.addParam("idDestFB", idDestFB);
		pu.addParam("idConv", idConv);
		msg = encodeUTF8(msg);
		pu.addParam("msg", msg);

		// Bring the response for the server
		return postJSON(pu.getUrlWithParams(), pu.getUrlEncodedFormEntity());
	}
	

	/**
	 * This method returns the list of message contained into a conversation. 
	 * The id of the user and the id the conversation are useful to know what conversation download from
	 * the server.
	 *
	 * @param idUtenteFB the logged user
	 * @param idConv the conversation id
	 * @return the list of messages
	 */
	public static List<Message> getMessages(String idUtenteFB, String idConv) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_GET_MESSAGE);
		
		pu.addParam("idUtenteFB", idUtenteFB);
		pu.addParam("idConv", idConv);

		return getMessagesGen(pu.getUrlWithParams(), true);
	}

	/**
	 * This method performs a GET HTTP request to the server and parses the response.
	 * For each item, the JSONObject is analized trough its attributes. They are used
	 * to fill a Message object. 
	 * Each attribute is set only if present in the response.
	 * 
	 * Return null in case of an error(s).
	 * 
	 *
	 * @param url the url
	 * @param cache not used: the request always goes to the server
	 * @return the list of message presents in the response 
	 */
	private static List<Message> getMessagesGen(String url, boolean cache) {
		// Initialize response
		String jsonStr = getJSON(url);
		
		// Initialize list of messages
		List<Message> messages = new ArrayList<Message>();
		try {
			// Retrieve JSON Objects
			// String JSONString = "[{..}]";
			JSONArray jArray = new JSONArray(jsonStr);
			// String JSONString = "[{..},{..}]";
			for (int i = 0; i < jArray.length(); i++) {
				// String JSONString = "{..}";
				JSONObject jObject = jArray.getJSONObject(i);

				Message message = new Message();
				// Table MESSAGE
				if (!jObject.isNull("idMessaggio")) {
					try {
						message.setMessageId(jObject.getLong("idMessaggio"));
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				if (!jObject.isNull("idUtenteFB_Mitt")) {
					try {
						message.setMessageUserID(jObject
								.getLong("idUtenteFB_Mitt"));
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				if (!jObject.isNull("pathPhotoFB_Mitt")) {
					try {
						message.setPathPhotoFB(jObject
								.getString("pathPhotoFB_Mitt"));
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				if (!jObject.isNull("mittente")) {
					try {
						String var = jObject.getString("mittente");
						var = decodeUTF8(var);
						
						message.setMessageUser(var);
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				if (!jObject.isNull("idUtenteFB_Dest")) {
					try {
						message.setMessageRecipientID(jObject
								.getLong("idUtenteFB_Dest"));
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				if (!jObject.isNull("pathPhotoFB_Dest")) {
					try {
						message.setRecipientPathPhotoFB(jObject
								.getString("pathPhotoFB_Dest"));
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				if (!jObject.isNull("destinatario")) {
					try {
						String var = jObject.getString("destinatario");
						var = decodeUTF8(var);
						
						message.setMessageRecipient(var);
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				if (!jObject.isNull("messaggio")) {
					try {		
						String var = jObject.getString("messaggio");
						var = decodeUTF8(var);
						
						message.setMessage(var);
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				if (!jObject.isNull("data")) {
					try {
						message.setData(jObject.getString("data"));
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				if (!jObject.isNull("ora")) {
					try {		
						message.setOra(jObject.getString("ora"));
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				try{
					String [] d = DateUtil.getDataFromServerTimezone(message.getData(), "dd/MM/yyyy", message.getOra(), "HH:mm:ss");
					message.setData(d[0]);
					message.setOra(d[1]);
				}catch(Exception e){
					
				}

				// Table VISLETTURE
				if (!jObject.isNull("stato")) {
					try {
						message.setStato(jObject.getBoolean("stato"));
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				if (!jObject.isNull("dataLettura")) {
					try {
						message.setDataVis(jObject.getString("dataLettura"));
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				if (!jObject.isNull("oraLettura")) {
					try {		
						message.setOraVis(jObject.getString("oraLettura"));
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				try{
					String [] d = DateUtil.getDataFromServerTimezone(message.getDataVis(), "dd/MM/yyyy HH:mm:ss", message.getOraVis(), "HH:mm:ss");
					message.setDataVis(d[0]);
					message.setOraVis(d[1]);
				}catch(Exception e){
					
				}
				
				
				messages.add(message);
			}
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
			messages =  null;
		}
		return messages;
	}

	
	/**
	 * This method, given the user id, execute a simple HTTP GET request 
	 * and with the JSON results builds a list of conversations.
	 * This means that this method returns (and fill) the conversation of the user specified by the first parameter.
	 * 
	 * For each item, the JSONObject is analized trough its attributes. They are used
	 * to fill a Message object that, at the last, is put inside a list and then returned. 
	 * Return null in case of an error!
	 * 
	 *
	 * @param idUtenteFB user
	 * @param cache true to use the cached response instead of the server
	 * @return the list of conversation
	 */
	public static List<Message> getConversations(String idUtenteFB, boolean cache) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_GET_CONVERSATIONS);
		
		pu.addParam("idUtenteFB", idUtenteFB);

		String jsonStr = getJSON(pu.getUrlWithParams(), cache);

		// Initialize list of conversations
		List<Message> messages = new ArrayList<Message>();
		try {
			// Retrieve JSON Objects
			// String JSONString = "[{..}]";
			JSONArray jArray = new JSONArray(jsonStr);
			// String JSONString = "[{..},{..}]";
			for (int i = 0; i < jArray.length(); i++) {
				// String JSONString = "{..}";
				JSONObject jObject = jArray.getJSONObject(i);

				Message message = new Message();
				if (!jObject.isNull("idConversazione")) {
					try {
						message.setConvID(jObject.getLong("idConversazione"));
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				if (!jObject.isNull("idUtenteFB")) {
					try {
						message.setMessageUserID(jObject.getLong("idUtenteFB"));
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				if (!jObject.isNull("pathPhotoFB")) {
					try {
						message.setPathPhotoFB(jObject.getString("pathPhotoFB"));
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				if (!jObject.isNull("username")) {
					try {
						String var = jObject.getString("username");
						var = decodeUTF8(var);
						
						message.setMessageUser(var);
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				if (!jObject.isNull("lastMsgMitt")) {
					try {
						String var = jObject.getString("lastMsgMitt");
						var = decodeUTF8(var);
						
						message.setMessage(var);
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				if (!jObject.isNull("data")) {
					try {
						message.setData(jObject.getString("data"));
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				if (!jObject.isNull("ora")) {
					try {		
						message.setOra(jObject.getString("ora"));
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				try{
					String [] d = DateUtil.getDataFromServerTimezone(message.getData(), "dd/MM/yyyy", message.getOra(), "HH:mm:ss");
					message.setData(d[0]);
					message.setOra(d[1]);
				}catch(Exception e){
					
				}
				
				if (!jObject.isNull("newMsg")) {
					try {		
						message.setNumNewMessages(jObject.getString("newMsg"));
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}

				messages.add(message);
			}
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
			messages =  null;
		}
		return messages;
	}
	
	
	/**
	 * This method, given an id of a message, an id of the logged used and the id
	 * of the conversation that contains that message, performs a delete operation to the server. 
	 *
	 * @param idUtenteFB the logged user
	 * @param idMessage the message to delete
	 * @param idConv the conversation id
	 * @return the response of the server
	 */
	public static String deleteMessage(String idUtenteFB, String idMessage, String idConv) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_DELETE_MESSAGE);
		
		pu.addParam("idMessaggio", idMessage);
		pu.addParam("idUtenteFB", idUtenteFB);
		pu.addParam("idConv", idConv);

		return getJSON(pu.getUrlWithParams());
	}


	/**
	 * This method, given the user id, the place id and an action id,
	 * retrieves the users who did that action in the place.
	 * 
	 * For each item of the response, the JSONObject is analyzed trough its attributes. They are used
	 * to instantiate a User object: it's added to the list returned by this method.  
	 * If some error occurs, return the null value. 
	 *
	 * @param idUtenteFB the logged user id
	 * @param idLuogoFB the local id
	 * @param idAction the action id
	 * @return the list of users who did the action specified by idAction
	 */
	public static List<User> getUsersOfAction(String idUtenteFB, String idLuogoFB, int idAction) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_GET_USERS_OF_ACTION);
		
		// Set the three parameters
		pu.addParam("idUtenteFB", idUtenteFB); // logged user
		pu.addParam("idLuogoFB", idLuogoFB); // place
		pu.addParam("idAzione", idAction); // the action

		// Execute the request
		String jsonStr = getJSON(pu.getUrlWithParams());

		// The list of user (to return)
		List<User> users = new ArrayList<User>();
		try {
			// Retrieve JSON Objects
			// String JSONString = "[{..}]";
			JSONArray jArray = new JSONArray(jsonStr);
			// String JSONString = "[{..},{..}]";
			for (int i = 0; i < jArray.length(); i++) {
				// String JSONString = "{..}";
				JSONObject jObject = jArray.getJSONObject(i);

				User user = new User();
				
				if (!jObject.isNull("idUtenteFB")) {
					try {
						user.setUserID(jObject.getString("idUtenteFB"));
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				if (!jObject.isNull("pathPhotoFB")) {
					try {
						user.setImageURL(jObject.getString("pathPhotoFB"));
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				if (!jObject.isNull("username")) {
					try {
						String var = jObject.getString("username");
						var = decodeUTF8(var);
						
						user.setName(var);
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				if (!jObject.isNull("numFollowers")) {
					try {
						user.setNumFollowers(jObject.getLong("numFollowers"));
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				boolean flag_pref = false;
				if (!jObject.isNull("preferitoUt")) {
					String preferito = jObject.getString("preferitoUt");
					if (preferito != null && !preferito.trim().equals("") && !preferito.equals("null"))
						flag_pref = true;
				}
				
				user.setFollowed(flag_pref);
				
				users.add(user);
			}
		} catch (Exception e) {
			users = null;
		}
		return users;
	}

	
	/**
	 * This method, given an id of a local, an id of the logged used and the id of an action,
	 * records the action of the user in that local, sending also the local details.
	 *
	 * @param idUtenteFB the logged user
	 * @param local the local
	 * @param idAction the action
	 * @return always true
	 */
	public static boolean setActions(String idUtenteFB, Local local, String idAction) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_SET_ACTIONS);

		// This operation requires a lot of fields!
		pu.addParam("idUtenteFB", idUtenteFB); // logged user
		pu.addParam("idLuogoFB", local.getIdLuogoFB()); // place
		pu.addParam("action", idAction); // action

		// Now get the category from facebook
		String category = getCategory(String.valueOf(local.getIdLuogoFB()));

		if (category == null || category.trim().equals(""))
			category = local.getCategory();
		
		
		pu.addParam("idCategoriaFB", encodeUTF8(category));

		
		String street = local.getStreet() == null ? "" : local.getStreet();
		
		pu.addParam("street", encodeUTF8(street));

		String city = local.getCity() == null ? "" : local.getCity();
		
		pu.addParam("city", encodeUTF8(city));

		pu.addParam("descLuogoFB", encodeUTF8(local.getName()));

		String latitude = local.getLatitude() == null ? "" : local.getLatitude();
		
		pu.addParam("latitude", latitude);

		String longitude = local.getLongitude() == null ? "" : local.getLongitude();
		
		pu.addParam("longitude", longitude);


		getJSON(pu.getUrlWithParams());

		// Return true
		return true;
	}
		

	/**
	 * This method, given the user id and the local id, retrieves a list of Action contained in the response of the server.
	 * The response object holds, for each action, how many times it has been done in the local ("azione1".."azione12"),
	 * and in "azioniUtenteLuogo" the ";"-separated ids of the actions done by the logged user: those are marked as checked.
	 * 
	 * 		[
	 *   		{
	 * 				"azione1": number, 
	 * 				"azioniUtenteLuogo": string, ...
	 * 			}
	 * 		]
	 *
	 * @param idUtenteFB the logged user id
	 * @param idLuogoFB the local id
	 * @return the list of 12 Action, one for each action.
	 */
	public static List<Action> getNumActionPlace(String idUtenteFB, String idLuogoFB) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_GET_NUM_ACTION_PLACE);

		pu.addParam("idUtenteFB", idUtenteFB);
		pu.addParam("idLuogoFB", idLuogoFB);

		String jsonStr = getJSON(pu.getUrlWithParams());

		List<Action> azioni = new ArrayList<Action>();
		try {
			// Retrieve JSON Objects
			// String JSONString = "[{..}]";
			JSONArray jArray = new JSONArray(jsonStr);
			
			// This is the snippet JSON object
			JSONObject jObject = jArray.getJSONObject(0);
			
			// First loop: create the 12 Action objects with their numbers
			for (int i = 1; i <= 12; i++){
				// Create action
				Action action = new Action();
				// Set its id
				action.setId(i);
				if (!jObject.isNull("azione" + i)) {
					try {
						action.setNumber(jObject.getInt("azione" + i));
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				// Insert object into list
				azioni.add(action);
			}
			

				// The second check is against "azioniUtenteLuogo", which
				// lists the actions the user did into that local
				if (!jObject.isNull("azioniUtenteLuogo")) {
					
					try {
						String var = jObject.getString("azioniUtenteLuogo");
						// Split the string that contains the actions done
						String[] temp = var.split(";");
						for (int j = 0; j < temp.length; j++) {
							// for each Action in the list!
							for (Action action : azioni) {
								try{
									// set the current element as
									// "already action done by the logged user"
									if (action.getId() == Integer.parseInt(temp[j]))
										action.setChecked(true);
								}catch(Exception e){}
							}
						}

					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
					
				}
			
		} catch (Exception e) {
			azioni = null;
		}
		return azioni;
	}

		
	/**
	 * This method, given an id of the user, returns a list containing the number of times
	 * each action has been done. Each JSONObject of the response is converted in an Action
	 * and inserted in the list.
	 *
	 * @param idUtenteFB the user
	 * @return the list of Action
	 */
	public static List<Action> getActionsOfUser(String idUtenteFB) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_GET_ACTIONS_OF_USER);

		pu.addParam("idUtenteFB", idUtenteFB);

		String jsonStr = getJSON(pu.getUrlWithParams());

		List<Action> azioni = new ArrayList<Action>();
		try {
			// Retrieve JSON Objects
			// String JSONString = "[{..}]";
			JSONArray jArray = new JSONArray(jsonStr);
			// String JSONString = "[{..},{..}]";
			for (int i = 0; i < jArray.length(); i++) {
				// String JSONString = "{..}";
				JSONObject jObject = jArray.getJSONObject(i);


				Action action = new Action();

				if (!jObject.isNull("idAzione")) {
					try {
						action.setId(jObject.getInt("idAzione"));
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				if (!jObject.isNull("numAzioni")) {
					try {
						action.setNumber(jObject.getInt("numAzioni"));
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				azioni.add(action);
			}

		} catch (Exception e) {
			azioni = null;
		}
		return azioni;
	}
	
	
	/**
	 * This method, given an id of the logged user, id of the user profile and the id action,
	 * retrieves a list of locals where the profile user did the specific action. 
	 * Each JSONObject of the response is converted in a Local object. 
	 * Returns null in case of an error.
	 *
	 * @param idUtenteFB the logged user id
	 * @param idProfileFB the profile user id
	 * @param idAzione the id action
	 * @return the list of locals (through the action specified)
	 */
	public static List<Local> getActionPlaces(String idUtenteFB, String idProfileFB, int idAzione) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_GET_ACTIONS_PLACES);
		
		// Set request parameters
		pu.addParam("idUtenteFB", idUtenteFB);
		pu.addParam("idProfileFB", idProfileFB);
		pu.addParam("idAzione", idAzione);
		

		// Build the HTTP GET request and retrieve the server response
		String jsonStr = getJSON(pu.getUrlWithParams());

		// Initialize list of locals
		List<Local> luoghi = new ArrayList<Local>();
		try {
			// Retrieve JSON Objects
			// String JSONString = "[{..}]";
			JSONArray jArray = new JSONArray(jsonStr);
			// String JSONString = "[{..},{..}]";
			
			for (int i = 0; i < jArray.length(); i++) {
				// String JSONString = "{..}";
				JSONObject jObject = jArray.getJSONObject(i);

				// Build a local snippet object:
				// only id, name, city, coordinates and follow flag are set
				Local luogo = new Local();
				
				if (!jObject.isNull("idLuogoFB")) {
					try {
						luogo.setIdLuogoFB(jObject.getLong("idLuogoFB"));
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				if (!jObject.isNull("luogo")) {
					try {
						luogo.setName(decodeUTF8(jObject.getString("luogo")));
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				
				
				if (!jObject.isNull("city")) {
					try {
						luogo.setCity(decodeUTF8(jObject.getString("city")));
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				boolean flag_pref = false;
				if (!jObject.isNull("preferitoUt")) {
					String preferito = jObject.getString("preferitoUt");
					if (preferito != null && !preferito.trim().equals("") && !preferito.equals("null"))
						flag_pref = true;
				}
				
				
				if (!jObject.isNull("latitude")) {
					luogo.setLatitude(jObject.getString("latitude"));
				}
				
				if (!jObject.isNull("longitude")) {
					luogo.setLongitude(jObject.getString("longitude"));
				}
				
				
				luogo.setFollowed(flag_pref);

				
				
				
				// Add to list
				luoghi.add(luogo);
			}
		} catch (Exception e) {
			luoghi = null;
		}
		return luoghi;
	}
	
	/**
	 * Deletes the conversation made between two users (mitt and dest)
	 *
	 * @param idUtenteFB the logged user id
	 * @param idConv the conversation id 
	 * @return always true
	 */
	public static boolean deleteConversation(String idUtenteFB, String idConv) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_DELETE_CONVERSATION);

		// Set parameters
		pu.addParam("idUtenteFB", idUtenteFB);
		pu.addParam("idConv", idConv);

		// And execute
		getJSON(pu.getUrlWithParams());

		return true;
	}
	
	
	/**
	 * Checks a conversation on the server.
	 *
	 * @param idUtenteFB the logged user id
	 * @param idConv the conversation id
	 * @return the integer returned by the server, -1 on error
	 */
	public static int checkConversation(String idUtenteFB, String idConv) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_CHECK_CONVERSATION);

		// Set parameters
		pu.addParam("idUtenteFB", idUtenteFB);
		pu.addParam("idConv", idConv);

		// And execute
		int flag = -1;
		try{
			flag = Integer.valueOf(getJSON(pu.getUrlWithParams()));	
		}catch(Exception e){
			LogUtil.e(TAG, e.getMessage());
		}
		return flag;	
	}
	
	
	/**
	 * This method sets an alert for a photo, comment or user. 
	 * The second parameter is a string that contains the message to send, while the third, the forth and
	 * the fifth one indicate the photo, comment or profile user associated with the alert:
	 * only the first non-null one is sent.
	 *
	 * @param idUtenteFB the logged user id, the one giving the alert
	 * @param msg the message (string format)
	 * @param idFoto the id foto
	 * @param idCommento the id commento
	 * @param idUtenteSeg the id utente seg (profile user id)
	 * @return always true
	 */
	public static boolean setAlert(String idUtenteFB, String msg, String idFoto, String idCommento, String idUtenteSeg) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_SET_ALERT);

		// Set parameters
		pu.addParam("idUtenteFB", idUtenteFB);
		msg = encodeUTF8(msg);
		pu.addParam("msg", msg);
		if (idFoto != null)
			pu.addParam("idFoto", idFoto);
		else if (idCommento != null)
			pu.addParam("idCommento", idCommento);
		else if (idUtenteSeg != null)
			pu.addParam("idUtenteSeg", idUtenteSeg);

		
		postJSON(pu.getUrlWithParams(), pu.getUrlEncodedFormEntity());

		return true;
	}
	
	

	/**
	 * Retrieve photo given the local (and a start place).
	 *
	 * @param local the local
	 * @param idFoto the id foto
	 * @return the list of photo
	 */
	public static List<Photo> getGalleryPlaceAllPhoto(Local local, String idFoto) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_GALLERY_PLACE_ALL);

		// Set parameters
		pu.addParam("idLuogoFB", local.getIdLuogoFB());
		pu.addParam("luogo", local.getName());
		pu.addParam("idFoto", idFoto);
		// Set flag pagination
		pu.setPagination();
		// and execute the request
		String jsonStr = getJSON(pu.getUrlWithParams());
		// Initialize result
		List<Photo> foto = new ArrayList<Photo>();
		try {
			// Retrieve JSON Objects
			// String JSONString = "[{..}]";
			JSONArray jArray = new JSONArray(jsonStr);
			// String JSONString = "[{..},{..}]";
			for (int i = 0; i < jArray.length(); i++) {
				// String JSONString = "{..}";
				JSONObject jObject = jArray.getJSONObject(i);

				Photo f = new Photo();
				f.setIdFoto(jObject.getString("idFoto"));
				Long idSerata = null;
				
				if (!jObject.isNull("idSerata")) {
					idSerata = jObject.getLong("idSerata");
					f.setIdSerata(idSerata);
				}
				
				// Get the correct path
				String path = ConnectionUtil.getPathPhoto(idSerata);
				f.setPercorso(path + jObject.getString("percorso").replaceAll(" ", "%20"));
				
				if (!jObject.isNull("numPhoto")) {
					f.setNumPhotos(jObject.getLong("numPhoto"));
				} else {
					f.setNumPhotos(local.getNumPhoto());
				}
				
				f.setLocale(local.getName());
				
				f.setDataPhotogallery(jObject.getString("dataPhotogallery"));
				
				
				foto.add(f);
				LogUtil.i(TAG, "**** ITEM ****");
				LogUtil.i(TAG, "idFoto: " + f.getIdFoto());
				LogUtil.i(TAG, "percorso: " + f.getPercorso());
		
			}
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
			foto = null;
		}
		return foto;
	}
	
	
	/**
	 * Retrieve the list of like made from a user: the elements are photos and when one is tapped
	 * we can see the photo to display.
	 *
	 * @param idUtenteFB the current user
	 * @param idFoto the last photo encountered
	 * @return the list of photo he likes
	 */
	public static List<Photo> getPhotoLikeUser(String idUtenteFB, String idFoto) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_GET_PHOTO_LIKE_USER);

		// Set parameters
		pu.addParam("idUtenteFB", idUtenteFB);
		pu.addParam("idFoto", idFoto);
		
		
		// Set flag pagination
		pu.setPagination();
		// and execute the request
		String jsonStr = getJSON(pu.getUrlWithParams());
		// Initialize result
		List<Photo> foto = new ArrayList<Photo>();
		try {
			// Retrieve JSON Objects
			// String JSONString = "[{..}]";
			JSONArray jArray = new JSONArray(jsonStr);
			// String JSONString = "[{..},{..}]";
			for (int i = 0; i < jArray.length(); i++) {
				// String JSONString = "{..}";
				JSONObject jObject = jArray.getJSONObject(i);

				Photo f = new Photo();
				f.setIdFoto(jObject.getString("idFoto"));
				Long idSerata = null;
				
				if (!jObject.isNull("idSerata")) {
					idSerata = jObject.getLong("idSerata");
					f.setIdSerata(idSerata);
				}
				// Get the correct path
				String path = ConnectionUtil.getPathPhoto(idSerata);
				
				// Get the total number of a place
				f.setNumPhotos(jObject.getLong("numPhoto"));				
				// name place
				
				String luogo = jObject.getString("luogo");
				luogo = decodeUTF8(luogo);
				f.setLocale(luogo);
				// date associated to the photo
				f.setDataPhotogallery(jObject.getString("dataPhotogallery"));
				
				// set complete path
				f.setPercorso(path + jObject.getString("percorsoFoto").replaceAll(" ", "%20"));
				
				
				foto.add(f);
				LogUtil.i(TAG, "**** ITEM ****");
				LogUtil.i(TAG, "idFoto: " + f.getIdFoto());
				LogUtil.i(TAG, "percorso: " + f.getPercorso());
		
			}
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
			foto = null;
		}
		return foto;
	}
	
	/**
	 * Gets the list of places from facebook, searching by name or around the given location.
	 * When page is 0 and reloadFollowed is true, the places followed by the user are reloaded, so that
	 * the returned places already followed are marked.
	 *
	 * @param user_id the user_id
	 * @param token the token
	 * @param location the location
	 * @param search the search
	 * @param page the page (if to used)
	 * @param reloadFollowed true to reload the followed places on the first page
	 * @return the facebook place list
	 */
	public static List<Local> getFacebookPlaceList(String user_id, String token,Location location, String search, int page, boolean reloadFollowed) {

		// first, get all my locals
		int size = 20;
		if (page == 0 && reloadFollowed) {
			if (!search.equals(""))
				followLocals = getFollowPlaceFiltered(search,
						user_id, "", false);
			else
				followLocals = getFollowPlace(
						user_id, "", false);
		}
		
		if (followLocals == null) {
			followLocals = new ArrayList<Local>();
		}
		
		String jsonStr = Constants.GRAPH_URL + "search?fields=id,name,location,category,category_list&type=place";
		
		jsonStr = jsonStr + "&format=json";
		
		jsonStr = jsonStr + "&access_token=" + token;
		
		jsonStr = jsonStr + "&limit=" + size;
	
		if (page > 0)
			jsonStr = jsonStr + "&offset="+ page;
		
		if (!search.equals("")) {
			String encoded_search = encodeUTF8(search);
			jsonStr = jsonStr + "&q=" + encoded_search;
		} else {
			// If the request does not have a search string, we will take places given the coordinates and the distance
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			jsonStr = jsonStr + "&center=" + latitude+ "," + longitude;
			jsonStr = jsonStr + "&distance=" + Constants.DEFAULT_DISTANCE;
		}
		
		jsonStr = getJSON(jsonStr);
		
		// Now parse the result
		List<Local> locals = new ArrayList<Local>();
		try {
			// Retrieve JSON Objects
			// String JSONString = "{..}";
			JSONObject jObj = new JSONObject(jsonStr);
			// String JSONString = "[{..},{..}]";
			JSONArray jArray = jObj.getJSONArray("data");

			for (int i = 0; i < jArray.length(); i++) {
				// String JSONString = "{..}";
				JSONObject jObject = jArray.getJSONObject(i);

				Local local = new Local();
				
				local.setIdLuogoFB(jObject.getLong("id"));
				
				
				if (followLocals.contains(local)) {
					local.setFollowed(true);
				}
				
				
				local.setName(jObject.getString("name"));
				
				if (!jObject.isNull("category"))
					local.setCategory(jObject.getString("category"));
				
				if (!jObject.isNull("category_list")) {
					// Category list array
					JSONArray categoryArray = jObject
							.getJSONArray("category_list");
					if (categoryArray != null && categoryArray.length() > 0) {
						JSONObject jObjectCat = categoryArray
								.getJSONObject(0);
						if (jObjectCat != null) {
							if (!jObjectCat.isNull("name"))
								local.setCategory(jObjectCat.getString("name"));
						}
					}
				}

				if (!jObject.isNull("location")) {
					JSONObject locationObj = jObject.getJSONObject("location");
					if(locationObj != null){
						if(!locationObj.isNull("city"))
							local.setCity(locationObj.getString("city"));
						if(!locationObj.isNull("street"))
							local.setStreet(locationObj.getString("street"));
						if(!locationObj.isNull("latitude") && !locationObj.isNull("longitude")){
							local.setLatitude(locationObj.getString("latitude"));
							local.setLongitude(locationObj.getString("longitude"));
						}
					}
				}

				locals.add(local);
			}

		} catch (Exception e) {
			locals = null;
		}

		return locals;
	}

	/**
	 * Gets the facebook friends list.
	 *
	 * @param token the token
	 * @param search the search
	 * @param index the index (used for pagination)
	 * @param size the page size
	 * @return the friends list
	 */
	public static List<User> getFriendsList(String token, String search, int index, int size) {
		
		String url = Constants.GRAPH_URL + "fql?";
		url += "access_token=" + token;
		url += "&q=SELECT%20uid,%20name%20FROM%20user%20WHERE%20uid%20IN%20(SELECT%20uid2%20FROM%20friend%20WHERE%20uid1%20=%20me())";

		if (!search.equals("")) {
			// Escape the search so that it stays inside the quoted FQL string
			String escaped = search.replace("\\", "\\\\").replace("'", "\\'");
			search = " AND strpos(lower(name),lower('" + escaped + "'))>=0";
			search = encodeUTF8(search);
			url += search;
		}
		
		url += "%20ORDER%20BY%20name%20LIMIT%20"+ index +"," + size;
		String jsonStr = getJSON(url);

		List<User> users = new ArrayList<User>();
		try {
			JSONObject jObj = new JSONObject(jsonStr);
			// String JSONString = "[{..},{..}]";
			JSONArray jArray = jObj.getJSONArray("data");

			if (jArray.isNull(0))
				return users;

			for (int i = 0; i < jArray.length(); i++) {
				// String JSONString = "{..}";
				JSONObject jObject = jArray.getJSONObject(i);

				User user = new User();

				user.setUserID(jObject.getString("uid"));
				user.setName(jObject.getString("name"));
				users.add(user);
			}

		} catch (Exception e) {
			users = null;
		}

		return users;
	}
	
	
	
	/**
	 * Gets the app user list (according to the search string)
	 *
	 * @param user_id the user id
	 * @param search the search
	 * @param last_user_id the last user id (pagination)
	 * @param grid flag to build the grid gallery (true) or false for the simpler
	 * @return the user list
	 */
	public static List<User> getQDNUserList(String user_id, String search, String last_user_id, boolean grid) {
		
		String url = Constants.URL_GET_USERS_CITY;
		
		if(grid)
			url = Constants.URL_GET_USERS_CITY_GRID;

		
		return getGenericQDNUserList(url, user_id, search, last_user_id);
	}

	
	
	/**
	 * Gets the app user list of my city (according to the search string)
	 *
	 * @param user_id the user id
	 * @param search the search
	 * @param last_user_id the last user id (pagination)
	 * @param grid flag to build the grid gallery (true) or false for the simpler
	 * @return the user list of my city
	 */
	public static List<User> getQDNUserMyCityList(String user_id, String search, String last_user_id, boolean grid) {
		
		String url = Constants.URL_GET_USERS;
		
		if(grid)
			url = Constants.URL_GET_USERS_GRID;
		
		return getGenericQDNUserList(url, user_id, search, last_user_id);
	}

	/**
	 * Gets the app user list from the given url (according to the search string)
	 *
	 * @param url the url
	 * @param user_id the user id
	 * @param search the search
	 * @param last_user_id the last user id, used for pagination
	 * @return the user list
	 */
	private static List<User> getGenericQDNUserList(String url, String user_id, String search, String last_user_id) {
		ParamsUtil pu = new ParamsUtil(url);
		
		// Set user id
		pu.addParam("idUtenteFB", user_id);
		// Set search string
		search = encodeUTF8(search);
		pu.addParam("username", search);
		// Set last user (for pagination)
		pu.addParam("idUtentePag", last_user_id);
		// Set pagination
		pu.setPagination();
		
		String jsonStr = getJSON(pu.getUrlWithParams());

		List<User> friends = new ArrayList<User>();
		try {
			// Retrieve JSON Objects
			// String JSONString = "[{..}]";
			JSONArray jArray = new JSONArray(jsonStr);

			LogUtil.i(TAG, "getTag RESPONSE");
			// String JSONString = "[{..},{..}]";
			for (int i = 0; i < jArray.length(); i++) {
				// String JSONString = "{..}";
				JSONObject jObject = jArray.getJSONObject(i);

				User f = new User();
				// Create the user
				f.setUserID(jObject.getString("idUtenteFB"));
				String var = jObject.getString("username");
				var = decodeUTF8(var);
				f.setName(var);
				
				try{
					String usf = jObject.getString("numFollowers");
					Long numFollowers = usf == null ? 0L : Long.valueOf(usf);
					f.setNumFollowers(numFollowers);
				}catch(Exception e){
					
				}
				
				boolean flag_pref = false;
				if (!jObject.isNull("preferitoUt")) {
					String preferito = jObject.getString("preferitoUt");
					if (preferito != null && !preferito.trim().equals("") && !preferito.equals("null"))
						flag_pref = true;
				}

				f.setFollowed(flag_pref);
				
				if (!jObject.isNull("pathPhotoFB")) {
					f.setImageURL(jObject.getString("pathPhotoFB"));
				}
				
				if (!jObject.isNull("idUtente")) {
					f.setIdUtente(jObject.getString("idUtente"));
				}
				
				// Add to the list
				friends.add(f);
			}
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
			friends = null;
		}
		
		return friends;
	}
	
	
	/**
	 * Checks the Facebook user against the server.
	 *
	 * @param user_id the user_id
	 * @return true if the server answers "true", false otherwise
	 */
	public static boolean checkUser(String user_id) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_CHECK_USERS);
		
		pu.addParam("idUtenteFB", user_id);

		String response = getJSON(pu.getUrlWithParams());
		LogUtil.i(TAG, "CHECK_USER RESPONSE: " + response);

		return (response != null && response.equalsIgnoreCase("true"));
	}

	
	/**
	 * Retrieve the nights of the gallery of a specific user.
	 *
	 * @param userId the user id
	 * @return the nights
	 */
	public static List<Night> getGalleryUser(String userId) {
		ParamsUtil pu = new ParamsUtil(Constants.URL_GET_GALLERY_USER);
		
		// Add parameter
		pu.addParam("idUtenteFB", userId);

		return getNightsGeneric(pu.getUrlWithParams(), false, false);
	}
	
	/**
	 * Retrieve the banner to show to the given user.
	 *
	 * @param user_id the user id
	 * @return the banner, or null on error
	 */
	public static Notification getBanner(String user_id) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_GET_BANNER);
		
		pu.addParam("idUtenteFB", user_id);

		String jsonStr = getJSON(pu.getUrlWithParams());
		// Initialize the banner
		Notification banner = new Notification();
		try {
			// Retrieve JSON Objects
			// String JSONString = "[{..}]";
			JSONArray jArray = new JSONArray(jsonStr);
		
			// String JSONString = "{..}";
			JSONObject jObject = jArray.getJSONObject(0);

				if (!jObject.isNull("Active")) {
					try {
						banner.setBannerActive(jObject.getBoolean("Active"));
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				if (!jObject.isNull("Img")) {
					try {
						banner.setPercorsoFoto(jObject.getString("Img"));
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				
				if (!jObject.isNull("Titolo")) {
					try {
						banner.setTitleBanner(jObject.getString("Titolo"));
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
			
				if (!jObject.isNull("Testo")) {
					try {
						banner.setDescBanner(jObject.getString("Testo"));
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}
				
				if (!jObject.isNull("Link")) {
					try {
						banner.setLinkBanner(jObject.getString("Link"));
					} catch (Exception e) {
						LogUtil.e(TAG, e.getMessage());
					}
				}

		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
			banner =  null;
		}
		return banner;
	}
	
	
	/**
	 * Retrieve the basic details of a user profile (name, photo, city and whether the logged user follows it).
	 *
	 * @param idUtenteFB the logged user id
	 * @param idProfiloFB the profile user id
	 * @return the user, or null on error
	 */
	public static User getUserDetail(String idUtenteFB, String idProfiloFB) {
		ParamsUtil pu = new ParamsUtil(
				Constants.URL_GET_USER_DETAIL);
		
		pu.addParam("idUtenteFB", idUtenteFB);
		pu.addParam("idProfiloFB", idProfiloFB);

		String jsonStr = getJSON(pu.getUrlWithParams(), false, false);
		// Initialize empty user
		User user = new User();
		try {
			// Retrieve JSON Objects
			// String JSONString = "[{..}]";
			JSONArray jArray = new JSONArray(jsonStr);
			if (jArray.length() > 0) {
				
				// String JSONString = "{..}";
				JSONObject jObject = jArray.getJSONObject(0);

			
				if(!jObject.isNull("username")) {
					String var = jObject.getString("username");
					var = decodeUTF8(var);
					user.setName(var);
				}
				
				if(!jObject.isNull("pathPhotoFB"))
					user.setImageURL(jObject.getString("pathPhotoFB"));
				
				if(!jObject.isNull("citta")) {
					String var = jObject.getString("citta");
					var = decodeUTF8(var);
					
					user.setLocation(var);
				}
				
				
				boolean flag_pref = false;
				if (!jObject.isNull("seguitoFromUtLog")) {
					String var = jObject.getString("seguitoFromUtLog");
					// If the response is not null or empty, I follow the profile so it's true!
					if (var != null && !var.trim().equals(""))
						flag_pref = true;
				}
				
				// I am following the user
				user.setFollowed(flag_pref);
			}

		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
			
			user =  null;
		}
		return user;
	}
}
