/*
 * Collects request parameters for one endpoint URL. It renders them either as a UTF-8 query string
 * appended to the URL or as a form-encoded body. The constructor seeds each instance with a fixed
 * code parameter and, when a logged-in user has an id, that trimmed idUtente; callers then add
 * more with addParam. The constants are the parameter names the server expects.
 */
package com.syvador.util;

import com.syvador.iPlaceApplication;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class ParamsUtil {
	private static final String TAG = ParamsUtil.class.getName();

	public static final String IDS_UTENTI_FB = "idUtentiFB";
	public static final String NAMES_UTENTI_FB = "nameUtentiFB";
	public static final String EMAIL_FB = "email";
	public static final String LOCALE = "locale";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String STREET = "street";
	public static final String CITY = "city";
	public static final String DISPLAY_NAME_FB = "displayNameFB";
	public static final String ID_UTENTE_FB = "idUtenteFB";
	public static final String LOCATION = "location";
	public static final String PATH_PHOTO_FB = "pathPhotoFB";
	public static final String DATA = "data";
	public static final String ORA = "ora";

	public static final String ID_DEST_FB = "idDestFB";
	public static final String ID_SERATA = "idSerata";
	public static final String MESSAGE = "msg";

	public static final String ID_CONV = "idConv";
	public static final String ID_MESSAGE = "idMessaggio";
	public static final String USERNAME = "username";
	public static final String COMMENT = "testo";

	public static final String ID_LUOGO_FB = "idLuogoFB";
	public static final String ID_LUOGO = "idLuogo";
	public static final String LUOGO_FB = "descLuogoFB";
	public static final String CATEGORIA = "idCategoriaFB";

	public static final String ID_NOTIFICA = "idNotifica";
	public static final String LAST_NOTIFICA = "lastNotificaRead";
	public static final String ID_FOTO = "idFoto";

	public static final String PHOTO_OWNER_TAG = "photoOwnerTag";
	public static final String USERNAME_OWNER_TAG = "usernameOwnerTag";
	public static final String ID_OWNER_TAG = "idOwnerTag";

	public static final String PAG_FROM = "fm";
	public static final String PAG_TO = "too";

	public static final String ID_PHOTOGALLERY = "idPhotogallery";

	public static final String PERCORSO_FOTO = "percorsoFoto";
	public static final String COMMENTO = "commento";
	public static final String DATA_PHOTOGALLERY = "dataPhotogallery";
	public static final String LOCAL_NAME = "luogo";
	public static final String SIZE = "size";

	public static final String FLAG = "action";

	public static final String ID_ACTION = "idAction";

	/**
	 * The list keeps insertion order and allows duplicate keys, so adding a key twice sends both
	 * pairs.
	 */
	private List<NameValuePair> params;
	private String url;

	public ParamsUtil(String url) {
		this.url = url;
		this.params = new ArrayList<NameValuePair>();

		addParam("code", "secret");

		// With no logged-in user, or a user without an id, the request carries only the code
		// parameter.
		if (iPlaceApplication.getMyUser() != null) {
			String idUtente = iPlaceApplication.getMyUser().getIdUtente();
			if (idUtente != null) {
				addParam("idUtente", idUtente.trim());
			}
		}

	}

	/**
	 * Values are percent-encoded as UTF-8 and joined with & in insertion order. The ? is always
	 * appended, so the url must not already contain a query.
	 */
	public String getUrlWithParams() {
		String urlParams = URLEncodedUtils.format(params, HTTP.UTF_8);
		return url + "?" + urlParams;
	}

	/**
	 * Returns null if the UTF-8 encoding is rejected; the error is only logged.
	 */
	public UrlEncodedFormEntity getUrlEncodedFormEntity() {
		UrlEncodedFormEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
		} catch (UnsupportedEncodingException e) {
			LogUtil.e(TAG, e.getMessage());
		}
		return entity;
	}

	/**
	 * A null key or value is skipped silently. Other values go through String.valueOf, so an int
	 * 20 becomes "20".
	 */
	public void addParam(String key, Object value) {
		if (key != null && value != null) {
			try {
				params.add(new BasicNameValuePair(key, String.valueOf(value)));
			} catch (Exception ex) {
				LogUtil.e(TAG, ex.getMessage());
			}
		}
	}

	/**
	 * The default page size is 20. Each call adds another size pair instead of replacing the
	 * previous one.
	 */
	public void setPagination() {
		setPagination(20);
	}

	public void setPagination(int size) {
		addParam(SIZE, size);
	}
}
