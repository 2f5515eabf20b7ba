/*
 * Checks how ParamsUtil builds a request. The code pair comes first, then the stored user's
 * idUtente, trimmed, then the added pairs in the order given. The result appears both as a URL
 * query and as a form body with the same text.
 */
package com.syvador.util;

import static org.junit.Assert.assertEquals;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

import com.syvador.AppTest;
import com.syvador.iPlaceApplication;
import com.syvador.bean.User;

public class ParamsUtilTest extends AppTest {

	private static final String URL = "http://127.0.0.1/getComment_JSON.asp";

	@Test
	public void everyRequestStartsWithTheCodeThenTheStoredUsersTrimmedId() {
		// No user is stored yet, so only the code goes in.
		assertEquals(URL + "?code=secret", new ParamsUtil(URL).getUrlWithParams());
		User u = new User();
		u.setUserID("100000000000010");
		u.setIdUtente(" 5010 ");
		iPlaceApplication.saveMyUser(u);
		assertEquals(URL + "?code=secret&idUtente=5010", new ParamsUtil(URL).getUrlWithParams());
		// a stored user without an idUtente sends none
		u.setIdUtente(null);
		iPlaceApplication.saveMyUser(u);
		assertEquals(URL + "?code=secret", new ParamsUtil(URL).getUrlWithParams());
	}

	@Test
	public void nullsAreSkippedAndPairsAreFormEncodedInOrder() {
		ParamsUtil pu = new ParamsUtil(URL);
		// A null key or a null value drops the pair, and an empty string is kept as "idFoto=".
		// Booleans and longs are written as text, and setPagination() with no argument appends
		// size=20.
		pu.addParam("idConv", null);
		pu.addParam(null, "x");
		pu.addParam("luogo", "Café Brera");
		pu.addParam("action", true);
		pu.addParam("idSerata", 503L);
		pu.addParam("idFoto", "");
		pu.setPagination();
		assertEquals(URL + "?code=secret&luogo=Caf%C3%A9+Brera&action=true&idSerata=503&idFoto=&size=20", pu.getUrlWithParams());
		pu = new ParamsUtil(URL);
		pu.setPagination(10);
		assertEquals(URL + "?code=secret&size=10", pu.getUrlWithParams());
	}

	@Test
	public void postBodyCarriesTheSamePairsAsTheQuery() throws Exception {
		ParamsUtil pu = new ParamsUtil(URL);
		pu.addParam("idFoto", "2");
		// free text is URL-encoded by the client first, then form-encoded again
		pu.addParam("testo", JSONUtil.encodeUTF8("Bella foto è"));
		UrlEncodedFormEntity body = pu.getUrlEncodedFormEntity();
		String query = pu.getUrlWithParams();
		// Worked example: encodeUTF8 gives "Bella+foto+%C3%A8", and form encoding then turns each
		// + into %2B and each % into %25.
		assertEquals("code=secret&idFoto=2&testo=Bella%2Bfoto%2B%25C3%25A8", EntityUtils.toString(body));
		// The body is exactly the query after the question mark.
		assertEquals(query.substring(query.indexOf('?') + 1), EntityUtils.toString(body));
		assertEquals("application/x-www-form-urlencoded; charset=UTF-8", body.getContentType().getValue());
	}
}
