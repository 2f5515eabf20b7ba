package com.syvador.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.Session;
import com.syvador.bean.Action;
import com.syvador.bean.Comment;
import com.syvador.bean.Local;
import com.syvador.bean.Message;
import com.syvador.bean.Night;
import com.syvador.bean.Notification;
import com.syvador.bean.Photo;
import com.syvador.bean.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Static-only wrapper over JSONUtil. The -1 paging ids become empty strings, and most list methods
 * turn a null result into an empty list. Methods that take a User call getUserID on it, so it must
 * not be null.
 */
@SuppressLint("SimpleDateFormat")
public abstract class ConnectionUtil {

	/**
	 * The log tag is the fully qualified class name.
	 */
	private final static String TAG = ConnectionUtil.class.getName();

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as online. No active network gives false.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * @param user_id
	 * @return
	 */
	public static String getImageProfileFacebook(String user_id) {
		return Constants.GRAPH_URL + user_id + "/picture";
	}

	/**
	 * @param user_id
	 * @return
	 */
	public static String getImageProfileLittleSquareFacebook(String user_id) {
		return Constants.GRAPH_URL + user_id + "/picture?width=100&height=100";
	}

	/**
	 * @param user_id
	 * @return
	 */
	public static String getImageProfileSquareFacebook(String user_id) {
		return Constants.GRAPH_URL + user_id + "/picture?width=200&height=200";
	}

	/**
	 * @param user_id
	 * @param size larghezza e altezza dell'immagine
	 * @return
	 */
	public static String getImageProfileSquareFacebook(String user_id,int size) {
		// size is used for both width and height, so 150 gives "?width=150&height=150". user_id is
		// inserted as is, without encoding.
		return Constants.GRAPH_URL + user_id + "/picture?width="+size+"&height="+size;
	}

	/**
	 * Sceglie il server delle foto in base all'id della serata
	 * 
	 * @param idSerata
	 * @return
	 */
	public static String getPathPhoto(Long idSerata) {
		// Ids above 404 use the newer host. A null id, or anything up to 404, uses the older one.
		String path;
		if (idSerata != null && idSerata > 404L) {
			path = Constants.PHOTOS_NEW_URL;
		} else {
			path = Constants.PHOTOS_OLD_URL;
		}
		return path;
	}

	/**
	 * @param urlImage
	 * @param idSerata
	 * @return
	 */
	public static String getUrlImageDetail(String urlImage, long idSerata) {
		// Ids of 485 or less get no suffix, so "...s.jpg" becomes "....jpg". Larger ids get "d".
		String imageToLoad = "d";
		if (idSerata <= 485L)
			imageToLoad = "";
		return getUrlImage(urlImage, imageToLoad);
	}

	/**
	 * @param urlImage
	 * @param idSerata
	 * @param width
	 * @return
	 */
	public static String getUrlImageHome(String urlImage, long idSerata, int width) {
		// Width picks the size first: 480 or less gives "h300", otherwise "h600". The id check
		// runs after it, so ids of 485 or less always get "" whatever the width. For example,
		// width 720 and id 500 give "h600", while width 720 and id 400 give "".
		String imageToLoad = "h600";
		if (width <= 480)
			imageToLoad = "h300";
		if (idSerata <= 485L)
			imageToLoad = "";
		return getUrlImage(urlImage, imageToLoad);
	}

	/**
	 * Rewrites a thumbnail URL by replacing the "s" before the extension with imageToLoad. For
	 * example, ".../abc123s.jpg" becomes ".../abc123d.jpg" with "d" and ".../abc123.jpg" with "".
	 * A null URL is returned unchanged.
	 */
	private static String getUrlImage(String urlImage, String imageToLoad) {
		if(urlImage!=null){
			// The whole URL is lowercased first, so the patterns match whatever case the server
			// used, and the returned URL is always lowercase.
			urlImage = urlImage.toLowerCase(Locale.getDefault());
			urlImage = urlImage.replaceAll("s\\.jpg$", imageToLoad + ".jpg");
			urlImage = urlImage.replaceAll("s\\.gif$", imageToLoad + ".gif");
			urlImage = urlImage.replaceAll("s\\.png$", imageToLoad + ".png");
		}

		return urlImage;
	}

	/**
	 * Ritorna il numero di versione 
	 * 
	 * @param context
	 * @return
	 */
	public static int getVersionCode(Context context) {
		// Any failure in the package lookup is logged and gives 0.
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			return pi.versionCode;
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
		}
		return 0;
	}

	/**
	 * Ritorna la versione dell'app 
	 * 
	 * @param context
	 * @return
	 */
	public static String getVersionName(Context context) {
		// Any failure in the package lookup is logged and gives "".
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			return pi.versionName;
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
		}
		return "";
	}

	/**
	 * Effettua il login su iplace
	 * 
	 * @param myUser bean con i dati di autenticazione
	 * @return User bean con i dati utente
	 */
	public static User login(User myUser){
		return JSONUtil.login(myUser);
	}

	/**
	 * Reperisce la lista delle serate
	 * 
	 * @param lastIdSerata se {@code -1} viene caricata la prima pagina 
	 * @param filtro
	 * @param filtro2
	 * @return List<Night> elenco delle serate
	 */
	public static List<Night> getNights(long lastIdSerata, String filtro, String filtro2,boolean useLocation){
		// Null filters are sent as empty strings.
		if(filtro==null){
			filtro="";
		}
		if(filtro2==null){
			filtro2="";
		}
		// -1 means the first page and is sent as an empty id. Any other value is sent as its
		// decimal text, which per the paging rule is the id of the last item of the previous page.
		String last_id_serata = "";
		if(lastIdSerata!=-1)
			last_id_serata = String.valueOf(lastIdSerata);

		// Unlike most list methods here, no empty-list fallback is applied; the caller gets
		// JSONUtil's result as is.
		return JSONUtil.getNights(last_id_serata,filtro,filtro2,useLocation);
	}

	/**
	 * Reperisce la lista delle serate di un singolo locale
	 * 
	 * @param local_name
	 * @param data
	 * @param lastNightid -1 per la prima pagina
	 * @return List<Night> elenco delle serate
	 */
	public static List<Night> getNightsFromLocal(String local_name, String data,long lastNightid){
		String last_id_night = "";
		if(lastNightid!=-1)
			last_id_night = String.valueOf(lastNightid);
		
		List<Night> nights_list=JSONUtil.getNightsFromLocal(local_name, data, last_id_night);
		if(nights_list==null){
			nights_list=new ArrayList<Night>();
		}
		return nights_list;
	}

	/**
	 * Reperisce la lista dei locali
	 * 
	 * @param myUser
	 * @param lastLocalId -1 per la prima pagina
	 * @return List<Local> elenco dei locali
	 */
	public static List<Local> getLocals(User myUser, long lastLocalId){
		String last_id_local = "";
		if(lastLocalId!=-1)
			last_id_local = String.valueOf(lastLocalId);

		List<Local> locals=JSONUtil.getLocals(myUser.getUserID(),last_id_local);
		if(locals==null){
			locals=new ArrayList<Local>();
		}
		return locals;
	}

	/**
	 * Reperisce la lista dei locali filtrata per nome
	 * 
	 * @param myUser
	 * @param local_name
	 * @param lastLocalId -1 per la prima pagina
	 * @return List<Local> elenco dei locali filtrati
	 */
	public static List<Local> getLocalsFiltered(User myUser, String local_name, long lastLocalId){
		String last_id_local = "";
		if(lastLocalId!=-1)
			last_id_local = String.valueOf(lastLocalId);

		List<Local> localsFiltered=JSONUtil.getGalleryPlaceFiltered(local_name,myUser.getUserID(),last_id_local);
		if(localsFiltered==null){
			localsFiltered=new ArrayList<Local>();
		}
		return localsFiltered;
	}

	/**
	 * Reperisce la lista delle foto di una serata
	 * 
	 * @param id_serata
	 * @param lastIdPhoto
	 * @return List<Photo> elenco delle foto di una serata
	 */
	public static List<Photo> getPhoto(long id_serata, long lastIdPhoto){

		String last_id_photo = "";
		if(lastIdPhoto!=-1)
			last_id_photo = String.valueOf(lastIdPhoto);

		List<Photo> photo_list=JSONUtil.getPhoto(id_serata,last_id_photo);
		if(photo_list==null){
			photo_list=new ArrayList<Photo>();
		}
		return photo_list;

	}

	/**
	 * Reperisce la lista di tutte le foto di un utente
	 * 
	 * @param user_id
	 * @param lastPhotoId
	 * @return List<Photo> elenco di foto di un utente
	 */
	public static List<Photo> getUserPhoto(String user_id,long lastPhotoId){

		String last_id_photo = "";
		if(lastPhotoId!=-1)
			last_id_photo = String.valueOf(lastPhotoId);

		// JSONUtil's result is returned as is, without an empty-list fallback.
		return JSONUtil.getMyPhoto(user_id,last_id_photo);

	}

	/**
	 * Reperisce la lista dei commenti di una foto
	 * 
	 * @param id_foto
	 * @param lastCommentId (oppure -1 se si vuole la prima pagina)
	 * @return List<Comment> lista dei commenti di una foto
	 */
	public static List<Comment> getComments(long id_foto, long lastCommentId){
		LogUtil.d(TAG,"Id foto: " + id_foto);
		String last_id_comment = "";
		if(lastCommentId!=-1)
			last_id_comment = String.valueOf(lastCommentId);

		List<Comment> comment_list=JSONUtil.getComments(id_foto,last_id_comment);
		if(comment_list==null){
			comment_list=new ArrayList<Comment>();
		}
		return comment_list;

	}

	/**
	 * Scrive un commento su una foto
	 * 
	 * @param cD bean contenente il commento
	 * @return sempre true
	 */
	public static boolean setComment(Comment cD){

		LogUtil.d(TAG,"Id foto: " + cD.getPhotoId());
		LogUtil.d(TAG,"Id user: " + cD.getUserId());
		LogUtil.d(TAG,"commento: " + cD.getComment());

		JSONUtil.setComment(cD);

		// Always true; the outcome of JSONUtil.setComment is not read.
		return true;
	}

	/**
	 * Inserisce una foto
	 *  
	 * @param myUser bean con i dati utente
	 * @param bitmap foto
	 * @param id_serata
	 * @param place
	 * @param date data della foto
	 * @param ids_utenti_fb id degli utenti taggati (es: id_utente_fb1;id_utente_fb2;......)
	 * @param nomi_utenti_fb nomi degli utenti da taggare (es: nome_utente_fb1;nome_utente_fb1;.......)
	 * @param post
	 * @return String[] risposta divisa per ";" oppure null in caso di errore
	 */
	public static String[] insertPhoto(User myUser,Bitmap bitmap,String id_serata,Local place,String date,String ids_utenti_fb,String nomi_utenti_fb, String post){	

		LogUtil.d(TAG,"Id serata: " + id_serata);
		LogUtil.d(TAG,"post: " + post);
		// Null city and street are replaced with "" on the caller's Local itself, so the change
		// stays visible after the call.
		if(place!=null){
			if(place.getCity()==null){
				place.setCity("");
			}
			if(place.getStreet()==null){
				place.setStreet("");
			}
			LogUtil.d(TAG,"Id luogo: " + place.getIdLuogoFB());
			LogUtil.d(TAG,"Nome luogo: " + place.getName());
			LogUtil.d(TAG,"Nome citta: " + place.getCity());
			LogUtil.d(TAG,"Nome strada: " + place.getStreet());
			LogUtil.d(TAG,"id Users taggati: " + ids_utenti_fb);
			LogUtil.d(TAG,"nomi Users taggati: " + nomi_utenti_fb);
			LogUtil.d(TAG,"latitudine: " + place.getLatitude());
			LogUtil.d(TAG,"longitudine: " + place.getLongitude());
		}


		// A blank or whitespace-only id is sent as null, the same as no id.
		if(id_serata!=null){
			if(id_serata.trim().equals("")){
				id_serata=null;
			}
		}

		// Any exception from the upload or the split leaves result null, including a null
		// response, which makes split throw. Callers read null as failure. String.split drops
		// trailing empty fields, so "a;b;;" gives two elements.
		String[] result = null;
		try {
			result = JSONUtil.insertPhoto(myUser,bitmap,place,id_serata,date,ids_utenti_fb,nomi_utenti_fb, post).split(";");
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
		}

		return result;
	}

	/** 
	 * Aggiunge o elimina un mi piace ad una foto
	 * 
	 * @param myUser
	 * @param id_foto id della foto
	 * @param is_already_like false se il mipiace non è ancora stato messo, oppure true altrimenti
	 * @return	true se l'operazione ha avuto successo false altrimenti
	 */
	public static boolean setLike(User myUser, String id_foto, boolean is_already_like){

		LogUtil.d(TAG,"Id foto: " + id_foto);
		LogUtil.d(TAG,"Like?: " + is_already_like);

		return JSONUtil.setLike(id_foto,myUser.getUserID(),is_already_like);

	}

	/**
	 * Reperisce la lista degli utenti a cui piace una foto
	 * 
	 * @param myUser
	 * @param id_foto
	 * @param lastIdUser
	 * @return List<User> lista di User
	 */
	public static List<User> getLikeUsers(User myUser, String id_foto,long lastIdUser){

		LogUtil.d(TAG,"Id foto: " + id_foto);

		String last_id_user = "";
		if(lastIdUser!=-1)
			last_id_user = String.valueOf(lastIdUser);

		List<User> users = JSONUtil.getLikeUsers(id_foto,myUser.getUserID(),last_id_user);
		if(users==null){
			users=new ArrayList<User>();
		}

		return users;
	}

	/**
	 * Reperisce i dettagli completi di una foto
	 * 
	 * @param myUser
	 * @param photo
	 * @return
	 */
	public static Photo getDetailPhoto(User myUser,Photo photo){

		String id_user=myUser.getUserID();

		// Both myUser and photo must be non-null, since their getters are called before the
		// request.
		LogUtil.d(TAG,"Id foto: " + photo.getIdFoto());
		LogUtil.d(TAG,"Id utente: " + id_user);

		return JSONUtil.getDetailPhoto(photo,id_user);

	}

	/**
	 *  Tagga degli utenti su una foto
	 * 
	 * @param id_foto id della foto
	 * @param ids_utenti_fb id degli utenti da taggare 
	 * @param nomi_utenti_fb nomi degli utenti da taggare
	 * @return
	 */
	public static boolean setTag(String id_foto, String ids_utenti_fb,String nomi_utenti_fb){	

		LogUtil.d(TAG,"Id foto: " + id_foto);
		LogUtil.d(TAG,"ids_utenti_fb foto: " + ids_utenti_fb);
		LogUtil.d(TAG,"Id nomi_utenti_fb: " + nomi_utenti_fb);

		return  JSONUtil.setTag(id_foto,ids_utenti_fb,nomi_utenti_fb);

	}

	/**
	 * Reperisce la lista degli utenti che sono stati taggati su una foto
	 * 
	 * @param myUser
	 * @param id_foto
	 * @param lastUserId
	 * @return List<User> lista degli utenti taggati
	 */
	public static List<User> getTag(User myUser, String id_foto, long lastUserId){
		LogUtil.d(TAG,"Id foto: " + id_foto);

		String last_id_user = "";
		if(lastUserId!=-1)
			last_id_user = String.valueOf(lastUserId);

		List<User> users=JSONUtil.getTag(myUser.getUserID(),id_foto,last_id_user);
		if(users==null){
			users=new ArrayList<User>();
		}

		return users;
	}

	/**
	 * Ritorna la lista dei locali seguiti da un utente
	 * 
	 * @param myUser
	 * @param lastLocalId indica quale locale si e' raggiunto durante il caricamento (si estraggono i locali futuri a questo id)
	 * @return List<Local> lista delle locals seguite da un utente
	 */
	public static List<Local> getFollowPlace (User myUser, long lastLocalId){

		String last_id_local = "";
		if(lastLocalId!=-1)
			last_id_local = String.valueOf(lastLocalId);

		List<Local> locals = JSONUtil.getFollowPlace(myUser.getUserID(),last_id_local);

		if(locals==null){
			locals=new ArrayList<Local>();
		}
		// Every item comes from the followed-places call, so the followed flag is set locally
		// rather than read from the response.
		for(Local localD:locals){
			localD.setFollowed(true);
		}

		return locals;
	}

	/**
	 * Ritorna la lista dei locali sottoforma di oggetti Local
	 * 
	 * @param myUser
	 * @param location
	 * @param searchText
	 * @param page occorre specificare la pagina da caricare
	 * @return
	 */
	public static List<Local> getFacebookPlaceList(User myUser,Location location, String searchText, int page){
		return getFacebookPlaceList(myUser, location, searchText, page, true);
	}

	/**
	 * Ritorna la lista dei locali sottoforma di oggetti Local
	 * 
	 * @param myUser bean con iD utente
	 * @param location
	 * @param searchText
	 * @param page occorre specificare la pagina da caricare
	 * @return null se non c'è una sessione facebook attiva
	 */
	public static List<Local> getFacebookPlaceList(User myUser,Location location,String searchText, int page, boolean reloadFollowed){
		LogUtil.d(TAG, "User id: " + myUser.getUserID());
		if(searchText==null)searchText="";
		// Pages are 1-based with a fixed size of 20, so page 1 starts at offset 0 and page 3 at
		// 40. Page 0 or less gives a negative offset.
		int iStart = (page -1) * 20;
		List<Local> localList = null;

		// Without an active Facebook session, or with a null access token, no request is made and
		// null is returned rather than an empty list. Callers must check for null.
		Session session=Session.getActiveSession();		
		if(session!=null){		
			String token=session.getAccessToken();
			if(token!=null){
				
				localList=JSONUtil.getFacebookPlaceList(myUser.getUserID(),token,location, searchText, iStart,reloadFollowed);
			}
		}

		return localList;
	}

	/**
	 * Segna come seguito un luogo
	 * 
	 * @param myUser
	 * @param myPlace 
	 * @param action [boolean] true = segui / false = rimuovi
	 * @return
	 */
	public static boolean setFollowPlace (User myUser,Local myPlace,boolean action){

		LogUtil.d(TAG, "id_serata: " + myPlace.getIdLuogoFB());
		LogUtil.d(TAG, "action: " + action);

		// The place id is sent as text. setNewFollowPlace below sends the whole Local instead.
		return JSONUtil.setFollowPlace(String.valueOf(myPlace.getIdLuogoFB()),myUser.getUserID(),action);
	}

	/**
	 * Segna come seguito un luogo
	 * 
	 * @param myUser
	 * @param myPlace 
	 * @param action [boolean] true = segui / false = rimuovi
	 * @return
	 */
	public static boolean setNewFollowPlace (User myUser,Local myPlace,boolean action){

		LogUtil.d(TAG, "id_serata: " + myPlace.getIdLuogoFB());
		LogUtil.d(TAG, "action: " + action);

		return  JSONUtil.setNewFollowPlace(myUser.getUserID(),myPlace,action);
		
	}

	/**
	 * Preleva le categorie di locali disponibili
	 * 
	 * @return lista di stringhe contenenti il nome della categoria
	 */
	public static List<String> getCategories(){

		List<String> categorie=JSONUtil.getCategories();
		if(categorie==null){
			categorie=new ArrayList<String>();
		}

		return categorie;

	}

	/**
	 * Reperisce la lista delle serate (con paginazione) appartenenti ad un determinata categoria
	 * 
	 * @param lastNightId 	-1 se si vuole scaricare la prima pagina, successivamente occorre sempre passare l'id dell'ultima serata della pagina appena scaricata
	 * @param category 		occorre passare il nome della categoria desiderata
	 * @return lista di serate
	 */
	public static List<Night> getNightsFromCategory(long lastNightId, String category){

		String id_serata = "";
		if(lastNightId!=-1)
			id_serata = String.valueOf(lastNightId);

		// JSONUtil's result is returned as is, without an empty-list fallback.
		return JSONUtil.getNightsCat(id_serata,category);

	}

	/**
	 * Reperisce la lista delle notifiche
	 * 
	 * @param myUser
	 * @return
	 */
	public static List<Notification> getNotify(User myUser,boolean useCache){
		LogUtil.d(TAG, "User id: " + myUser.getUserID());
		return JSONUtil.getNotify(myUser.getUserID(),useCache);
	}


	/**
	 * Ritorna la lista delle foto della home
	 * 
	 * @param myUser
	 * @param lastIdFoto
	 * @param homeType
	 * @return
	 */
	public static List<Photo> getGalleryHome(User myUser,long lastIdFoto, int homeType,boolean useCache,boolean forceReload){

		String last_id_foto = "";
		if(lastIdFoto!=-1)
			last_id_foto = String.valueOf(lastIdFoto);

		// JSONUtil's result is returned as is, without an empty-list fallback.
		return JSONUtil.getGalleryHome(myUser.getUserID(),last_id_foto,homeType,useCache,forceReload);

	}

	/**
	 * @param myUser
	 * @param id_foto [string] iD foto
	 * @return
	 */
	public static boolean deletePhoto(User myUser, String id_foto){

		LogUtil.d(TAG,"Id foto: " + id_foto);
		LogUtil.d(TAG,"Id utente: " + myUser.getUserID());

		return JSONUtil.deletePhoto(myUser.getUserID(),id_foto);

	}

	/**
	 *  Preleva il numero di notifiche
	 * @param myUser
	 * @return
	 */
	public static String[] getNumNotify(User myUser){

		return JSONUtil.getNumNotify(myUser.getUserID());

	}

	/**
	 * Permette di cancellare un tag
	 *
	 * @param tag_user_id [string] id dell'utente taggato
	 * @param photo_id [string] ID della foto
	 * @return sempre true
	 */
	public static boolean deleteTag(String tag_user_id,String photo_id){
		JSONUtil.deleteTag(tag_user_id, photo_id);
		// Always true, whatever the server answers.
		return true;

	}

	/**
	 * Ritorna la lista di utenti che seguono un luogo
	 * 
	 * @param myUser
	 * @param place_id [string] iD locale
	 * @param lastUserId 		-1 se si vuole caricare la prima pagina, successivamente occorre sempre passare l'id dell'ultimo utente della pagina appena scaricata
	 * @return
	 */
	public static List<User> getPlaceUsers(User myUser,String place_id,long lastUserId){

		String id_user=myUser.getUserID();

		LogUtil.d(TAG,"Id place: " + place_id);
		LogUtil.d(TAG,"Id utente: " + id_user);

		String last_id_user = "";
		if(lastUserId!=-1)
			last_id_user = String.valueOf(lastUserId);

		List<User> users = JSONUtil.getPlaceUsers(place_id,id_user,last_id_user);
		if(users==null){
			users=new ArrayList<User>();
		}

		return users;

	}

	/**
	 * Ritorna la lista dei locali seguiti da un profilo
	 * 
	 * @param myUser
	 * @param profile_user_id [string] id del profilo
	 * @param lastLocalId		-1 se si vuole caricare la prima pagina, successivamente occorre sempre passare l'id dell'ultimo locale della pagina appena scaricata
	 * @return
	 */
	public static List<Local> getPlaceFollowedByProfile(User myUser, String profile_user_id,long lastLocalId){
		String last_id_local = "";
		if(lastLocalId!=-1)
			last_id_local = String.valueOf(lastLocalId);

		List<Local> locals = JSONUtil.getPlaceFollowedByProfile(myUser.getUserID(),profile_user_id,last_id_local);
		if(locals==null){
			locals=new ArrayList<Local>();
		}

		return locals;
	}

	/**
	 * Ritorna il profilo di un utente
	 * 
	 * @param myUser utente che richiede i dati
	 * @param idProfiloFB [string] id del profilo
	 * @param useCache
	 * @return
	 */
	public static User getUserProfile(User myUser, String idProfiloFB, boolean useCache){
		return JSONUtil.getUserProfile(myUser.getUserID(),idProfiloFB,useCache);
	}

	/**
	 * Segui o smetti di seguire un utente
	 * 
	 * @param myUser
	 * @param profile_user_id [string] id del profilo da seguire
	 * @param action [boolean] true = segui / false = rimuovi
	 * @return
	 */
	public static boolean setFollowProfile(User myUser, String profile_user_id,boolean action){
		return JSONUtil.setFollowProfile(myUser.getUserID(), profile_user_id, action);
	}

	/**
	 * Ritorna la lista di utenti che seguono un utente
	 * 
	 * @param myUser
	 * @param profile_user_id [string] id del profilo
	 * @param lastUserId 	-1 se si vuole caricare la prima pagina, successivamente occorre sempre passare l'id dell'ultimo utente della pagina appena scaricata
	 */
	public static List<User> getProfileFollowers(User myUser, String profile_user_id,long lastUserId){

		String last_id_user = "";
		if(lastUserId!=-1)
			last_id_user = String.valueOf(lastUserId);

		List<User> users = JSONUtil.getProfileFollowers(myUser.getUserID(),profile_user_id,last_id_user);
		if(users==null){
			users=new ArrayList<User>();
		}

		return users;
	}

	/**
	 * Ritorna la lista di utenti seguiti da un profilo
	 * 
	 * @param myUser
	 * @param profile_user_id [string] id del profilo
	 * @param lastUserId 	-1 se si vuole caricare la prima pagina, successivamente occorre sempre passare l'id dell'ultimo utente della pagina appena scaricata
	 * @return
	 */
	public static List<User> getFollowedProfiles(User myUser, String profile_user_id,long lastUserId){

		String last_id_user = "";
		if(lastUserId!=-1)
			last_id_user = String.valueOf(lastUserId);

		List<User> users = JSONUtil.getFollowedProfiles(myUser.getUserID(),profile_user_id,last_id_user);
		if(users==null){
			users=new ArrayList<User>();
		}

		return users;
	}

	/**
	 * Permette di cancellare un commento
	 * 
	 * @param myUser
	 * @param comment_id [string] id del commento
	 * @param photo_id [string] id della foto
	 * @return
	 */
	public static boolean deleteComment(User myUser,String comment_id,String photo_id){
		return JSONUtil.deleteComment(myUser.getUserID(), comment_id, photo_id);
	}

	/**
	 * Ritorna i dettagli di un luogo
	 * 
	 * @param myUser
	 * @param locale il luogo da restituire
	 * @return Local locale
	 */
	public static Local getDetailPlace(User myUser,Local locale){
		return JSONUtil.getDetailPlace(myUser.getUserID(),locale);
	}

	/**
	 * metodo per l'invio di un nuovo messaggio
	 * @param myUser
	 * @param recipientId
	 * @param conversation_id "0" viene inviato come null
	 * @param messaggio 
	 * @return
	 */
	public static String setMessage(User myUser,String recipientId,String conversation_id,String messaggio){

		LogUtil.d(TAG, "User id: " + myUser.getUserID());
		String idConv=conversation_id;
		// "0" means no existing conversation and is sent as null. conversation_id must not be
		// null, since equals is called on it.
		if(conversation_id.equals("0"))idConv=null;

		return JSONUtil.setMessage(myUser.getUserID(),recipientId,idConv,messaggio);

	}

	/**
	 * metodo per l'eliminazione di un messaggio
	 * @param myUser
	 * @param messageId 
	 * @param conversation_id 
	 * @return
	 */
	public static String deleteMessage(User myUser,String messageId,String conversation_id){

		LogUtil.d(TAG, "User id: " + myUser.getUserID());

		return JSONUtil.deleteMessage(myUser.getUserID(),messageId,conversation_id);

	}

	/**
	 * metodo per il download di una lista di messaggi
	 * @param myUser
	 * @param conversation_id 
	 * @return lista vuota se conversation_id è null
	 */
	public static List<Message> getMessages(User myUser,String conversation_id){

		List<Message> messages_list = null;
		// A null conversation gives an empty list without any network call.
		if(conversation_id==null){
			messages_list = new ArrayList<Message>();
		}else{
			LogUtil.d(TAG, "User id: " + myUser.getUserID());
			messages_list = JSONUtil.getMessages(myUser.getUserID(),conversation_id);
		}

		return messages_list;

	}

	/**
	 * metodo per il download di una lista di conversazioni
	 * @param myUser
	 * @return
	 */
	public static List<Message> getConversations(User myUser,boolean useCache) {

		LogUtil.d(TAG, "User id: " + myUser.getUserID());
		// JSONUtil's result is returned as is, without an empty-list fallback.
		return JSONUtil.getConversations(myUser.getUserID(),useCache);

	}

	/**
	 * Eliminazione di una conversazione
	 * @param myUser
	 * @param conversation_id 
	 * @return
	 */
	public static boolean deleteConversation(User myUser,String conversation_id) {

		LogUtil.d(TAG, "User id: " + myUser.getUserID());

		return JSONUtil.deleteConversation(myUser.getUserID(),conversation_id);

	}

	/**
	 * Controllo di una conversazione
	 * 
	 * @param myUser
	 * @param conversation_id 
	 * @return  
	 */
	public static int checkConversation(User myUser,String conversation_id){

		LogUtil.d(TAG, "User id: " + myUser.getUserID());

		return JSONUtil.checkConversation(myUser.getUserID(),conversation_id);

	}

	/**
	 * Inserisce o toglie un azione nel daily plan
	 * 
	 * @param myUser
	 * @param myLocal
	 * @param ids_azioni id delle azioni, inviati separati da ";" (es:id_azione1;id_azione2;id_azione3...)
	 * @return sempre true
	 */
	public static boolean setActions(User myUser,Local myLocal,int[] ids_azioni){

		LogUtil.d(TAG, "User id: " + myUser.getUserID());

		String idAction="";
		// Joins the ids with ";", so {3, 7, 12} becomes "3;7;12". The last character is cut to
		// drop the trailing separator. A null or empty array sends "", and the length check keeps
		// substring from running on an empty string.
		if(ids_azioni!=null && ids_azioni.length > 0){
			for (int integer : ids_azioni) {
				idAction +=integer+";";
			}
			idAction = idAction.substring(0,idAction.length()-1);
		}


		JSONUtil.setActions(myUser.getUserID(),myLocal,idAction);

		// The return value does not depend on the server call; it is always true.
		return true;

	}

	/**
	 * Reperisce la lista degli utenti che nel proprio daily plan hanno un azione
	 * 
	 * @param myUser
	 * @param id_local
	 * @param id_azione
	 * @return
	 */
	public static List<User> getUsersOfAction(User myUser,String id_local,int id_azione, long lastIdUser){

		LogUtil.d(TAG, "User id: " + myUser.getUserID());

		List<User> users= JSONUtil.getUsersOfAction(myUser.getUserID(), id_local,id_azione);
		if(users==null){
			users=new ArrayList<User>();
		}

		return users;

	}

	/**
	 * Ritorna la lista di azioni di un utente
	 * 
	 * @param auth_user_id
	 * @return
	 */
	public static List<Action> getActionsOfUser(String auth_user_id){

		LogUtil.d(TAG, "User id: " + auth_user_id);

		List<Action> actions=JSONUtil.getActionsOfUser(auth_user_id);
		if(actions==null){
			actions=new ArrayList<Action>();
		}

		return actions;

	}


	/**
	 * Reperisce il numero di azioni di un luogo
	 * 
	 * @param myUser
	 * @param id_local
	 * @return
	 */
	public static List<Action> getNumActionPlace(User myUser,String id_local){

		LogUtil.d(TAG, "User id: " + myUser.getUserID());

		List<Action> actions = JSONUtil.getNumActionPlace(myUser.getUserID(),id_local);
		if(actions==null){
			actions=new ArrayList<Action>();
		}	

		return actions;

	}

	/**
	 * Restituisce la lista di luoghi in cui un utente ha un azione del daily plan
	 * 
	 * @param myUser
	 * @param id_profilo
	 * @param id_azione
	 * @param last_id_local
	 * @return
	 */
	public static List<Local> getActionPlaces(User myUser,String id_profilo, int id_azione, int last_id_local){

		LogUtil.d(TAG, "User id: " + myUser.getUserID());

		List<Local> luoghi =  JSONUtil.getActionPlaces(myUser.getUserID(), id_profilo, id_azione);
		if(luoghi==null){
			luoghi=new ArrayList<Local>();
		}

		return luoghi;

	}


	/**
	 * Segnala una foto
	 * 
	 * @param myUser
	 * @param motivazione
	 * @param idFoto
	 * @return
	 */
	public static boolean setAlertPhoto(User myUser, String motivazione,String idFoto) {

		LogUtil.d(TAG, "User id: " + myUser.getUserID());

		// setAlert takes the photo, comment and profile ids in that order. Each alert method sets
		// exactly one of them and passes null for the other two. Here the photo id goes in the
		// first of the three slots.
		return JSONUtil.setAlert(myUser.getUserID(),motivazione,idFoto,null,null);
	}

	/**
	 * Segnala un utente
	 * 
	 * @param myUser
	 * @param motivazione
	 * @param idUtente
	 * @return
	 */
	public static boolean setAlertProfile(User myUser, String motivazione,String idUtente) {

		LogUtil.d(TAG, "User id: " + myUser.getUserID());

		// The profile id goes in the last slot.
		return JSONUtil.setAlert(myUser.getUserID(),motivazione,null,null,idUtente);
	}

	/**
	 * Segnala un commento
	 * 
	 * @param myUser
	 * @param motivazione
	 * @param idCommento
	 * @return
	 */
	public static boolean setAlertComment(User myUser,String motivazione,String idCommento){

		LogUtil.d(TAG, "User id: " + myUser.getUserID());

		// The comment id goes in the middle slot.
		return JSONUtil.setAlert(myUser.getUserID(),motivazione,null,idCommento,null);
	}

	/**
	 *  Ritorna la lista dei locali seguiti filtrata
	 *
	 * @param myUser
	 * @param localFilter
	 * @param lastLocalId -1 se si vuole caricare la prima pagina, successivamente occorre sempre passare l'id dell'ultimo locale della pagina appena scaricata
	 * @return List<Local>
	 */
	public static List<Local> getFollowPlaceFilter(User myUser,String localFilter, long lastLocalId){

		String last_id_local = "";
		if(lastLocalId!=-1)
			last_id_local = String.valueOf(lastLocalId);

		List<Local> localsFiltered = JSONUtil.getFollowPlaceFiltered(localFilter,myUser.getUserID(),last_id_local);	
		if(localsFiltered==null){
			localsFiltered=new ArrayList<Local>();
		}

		return localsFiltered;
	}

	/**
	 * Ritorna la lista di tutte le foto di un luogo
	 * 
	 * @param myLocal
	 * @param lastIdFoto
	 * @return
	 */
	public static List<Photo> getGalleryPlaceAllPhoto(Local myLocal,Long lastIdFoto){

		String idFotoString;
		// lastIdFoto is unboxed for this comparison, so it must not be null. -1 requests the first
		// page.
		if(lastIdFoto==-1)
			idFotoString="";
		else
			idFotoString=String.valueOf(lastIdFoto);

		List<Photo> photo=JSONUtil.getGalleryPlaceAllPhoto(myLocal, idFotoString);
		if(photo==null){
			photo=new ArrayList<Photo>();
		}

		return photo;

	}

	/**
	 * Ritorna la lista di tutte le foto piaciute dall'utente
	 * 
	 * @param id_user
	 * @param idFoto
	 * @return
	 */
	public static List<Photo> getPhotoLikeUser(String id_user,Long idFoto){

		LogUtil.d(TAG, "User id: " + id_user);

		String idFotoString;
		// idFoto is unboxed here and must not be null. -1 requests the first page.
		if(idFoto==-1)
			idFotoString="";
		else
			idFotoString=String.valueOf(idFoto);

		List<Photo> photo= JSONUtil.getPhotoLikeUser(id_user, idFotoString);
		if(photo==null){
			photo=new ArrayList<Photo>();
		}

		return photo;

	}

	/**
	 * Restituisce la lista degli amici (via facebook)
	 * 
	 * @param searchText
	 * @param page
	 * @param sizePage
	 * @return List<User> come risultato, null se non c'è una sessione facebook attiva
	 */
	public static List<User> getFriendList(String searchText,int page, int sizePage){

		List<User> friendList = null;

		// Pages are 1-based, so page 2 with sizePage 25 starts at offset 25.
		int iStart = (page -1) * sizePage;

		// As in the place search, the result is null, not an empty list, when there is no Facebook
		// session or token.
		Session session=Session.getActiveSession();		
		if(session!=null){			

			String token=session.getAccessToken();

			if(token!=null){
				friendList=JSONUtil.getFriendsList(token,searchText,iStart,sizePage);
			}

		}


		return friendList;


	}

	/**
	 * Ritorna la lista degli utenti iscritti a iplace
	 * 
	 * @param myUser
	 * @param filter testo di ricerca
	 * @param lastUserId -1 se si vuole caricare la prima pagina, successivamente occorre sempre passare l'id dell'ultimo utente della pagina appena scaricata
	 * @return lista di User come risultato
	 */
	public static List<User> getQDNUserList(User myUser, String filter, long lastUserId,boolean useCache){

		String last_id_user = "";
		if(lastUserId!=-1)
			last_id_user = String.valueOf(lastUserId);

		// JSONUtil's result is returned as is, without an empty-list fallback.
		return JSONUtil.getQDNUserList(myUser.getUserID(), filter, last_id_user,useCache);
	}

	/**
	 * Ritorna la lista degli utenti iscritti a iplace appartenenti alla 
	 * città dell'utente
	 * 
	 * @param myUser
	 * @param filter testo di ricerca
	 * @param lastUserId -1 se si vuole caricare la prima pagina, successivamente occorre sempre passare l'id dell'ultimo utente della pagina appena scaricata
	 * @return lista di User come risultato
	 */
	public static List<User> getQDNMyCityUserList(User myUser, String filter, long lastUserId,boolean useCache){

		String last_id_user = "";
		if(lastUserId!=-1)
			last_id_user = String.valueOf(lastUserId);

		// JSONUtil's result is returned as is, without an empty-list fallback.
		return JSONUtil.getQDNUserMyCityList(myUser.getUserID(), filter, last_id_user,useCache);

	}

	/**
	 *  Permette di controllare se un utente è già iscritto in iplace
	 * 
	 * @param userId 
	 * @return
	 */
	public static boolean checkUser(String userId){
		return JSONUtil.checkUser(userId);
	}

	/**
	 * Metodo che permette di scaricare la lista delle serate di un singolo utente
	 * 
	 * @param id_user
	 * @return List<Night>
	 */
	public static List<Night> getGalleryUser(String id_user){
		List<Night> nights_list=JSONUtil.getGalleryUser(id_user);
		if(nights_list==null){
			nights_list=new ArrayList<Night>();
		}

		return nights_list;
	}


	/**
	 * Restituisce la preview del banner
	 * 
	 * @param myUser
	 * @return
	 */
	public static Notification getBanner(User myUser){
		LogUtil.d(TAG, "User id: " + myUser.getUserID());
		return JSONUtil.getBanner(myUser.getUserID());
	}

	/**
	 * Ritorna un utente cercato tramite id di facebook
	 * 
	 * @param myUser
	 * @param idProfiloFB	id del profilo da ritornare
	 * @return User utente restituito
	 */
	public static User getUserDetail(User myUser,String idProfiloFB){
		return JSONUtil.getUserDetail(myUser.getUserID(), idProfiloFB);
	}

}
