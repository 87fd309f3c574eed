/*
 * Builds query strings and keeps a product's OAuth 2 access token current. refreshToken posts a
 * refresh_token grant through IntegrationUtil.makeAPICall. On a 200 reply it writes the new
 * Authorization, refresh_token and expires_at back through IntegrationUtil.updateProductParams.
 */
package com.calvodex.integrations;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HttpRequestResponseHandler {

	/** The library's callers pass null; nothing is kept from it. */
	public HttpRequestResponseHandler(Object context) {
	}

	/**
	 * Joins entries as name=value pairs with &, in the map's iteration order. With encode, both
	 * sides are form-encoded, so {q: "a b"} gives q=a+b. An empty map gives an empty string, and
	 * null keys or values appear as the text null.
	 */
	public String getQueryStringForGet(Map params, boolean encode) {
		StringBuilder query = new StringBuilder();
		for (Object entry : params.entrySet()) {
			String name = String.valueOf(((Map.Entry) entry).getKey());
			String value = String.valueOf(((Map.Entry) entry).getValue());
			if (query.length() > 0) {
				query.append("&");
			}
			query.append(encode ? URLEncoder.encode(name, StandardCharsets.UTF_8) : name).append("=").append(encode ? URLEncoder.encode(value, StandardCharsets.UTF_8) : value);
		}
		return query.toString();
	}

	/**
	 * Refreshes the product's OAuth 2 token unless expires_at (ms) is more than a minute ahead; the
	 * client is sent as HTTP Basic when encode is "true", else as form fields.
	 */
	public void refreshToken(String expires_at, String client_id, String client_secret, String refresh_token, String encode, String product, String bearer, String refreshURL) throws Exception {
		// A minute's margin: an expires_at 30000 ms ahead still refreshes, while one 120000 ms
		// ahead returns. A non-numeric value throws NumberFormatException.
		if (Long.parseLong(expires_at) > System.currentTimeMillis() + 60000L) {
			return;
		}
		HashMap paramMap = new HashMap();
		paramMap.put("grant_type", "refresh_token");
		paramMap.put("refresh_token", refresh_token);
		String auth = null;
		if ("true".equals(encode)) {
			auth = "Basic " + Base64.getEncoder().encodeToString((client_id + ":" + client_secret).getBytes());
		} else {
			paramMap.put("client_id", client_id);
			paramMap.put("client_secret", client_secret);
		}
		HashMap resp = IntegrationUtil.makeAPICall(refreshURL, IntegrationConstants.HttpRequestMethods.POST.toString(), paramMap, null, auth, null);
		if (!"200".equals(resp.get("StatusCode"))) {
			throw new Exception("Failed to refresh the " + product + " token. Response: " + resp.get("Response"));
		}
		JSONObject keys = new JSONObject((String) resp.get("Response"));
		HashMap<String, String> params = new HashMap<>();
		params.put("Authorization", bearer + " " + keys.getString("access_token"));
		params.put("refresh_token", keys.getString("refresh_token"));
		// expires_in is in seconds, so 1800 gives now + 1800000 ms; the reply's refresh_token
		// replaces the old one.
		params.put("expires_at", String.valueOf(System.currentTimeMillis() + keys.getLong("expires_in") * 1000L));
		IntegrationUtil.updateProductParams(product, params);
	}
}
