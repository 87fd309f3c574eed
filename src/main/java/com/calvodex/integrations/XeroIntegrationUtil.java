/*
 * Static helpers that connect the Xero integration through the OAuth authorization code flow,
 * using the parameter store and makeAPICall inherited from IntegrationUtil.
 * accessTokenGeneratorXero trades a grant code for tokens and stores the Authorization header,
 * refresh token, expiry time and refresh URL. getTenants must run after it, since it sends that
 * stored header to list connections and then saves the single tenant id.
 */
package com.calvodex.integrations;

import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import sun.misc.BASE64Encoder;

public class XeroIntegrationUtil extends IntegrationUtil {

	private static Logger logger = Logger.getLogger(XeroIntegrationUtil.class.getName());

	public static void accessTokenGeneratorXero(String grantCode) throws Exception {
		logger.info("inside to generate Authorization for Xero.");
		
		String clientId = getParam("Xero", "consumer_key");
		String clientSecret = getParam("Xero", "consumer_secret");
		String redirectURI = getParam("Xero", "redirect_uri");
		
		String tokenUrl = "https://identity.xero.com/connect/token";
		
		HashMap paramMap = new HashMap();
		paramMap.put("grant_type", "authorization_code");
		paramMap.put("code", grantCode);
		paramMap.put("redirect_uri", redirectURI);
		// Client id and secret are joined with a colon and Base64 encoded for HTTP Basic auth;
		// whitespace is stripped because this encoder splits long output into lines.
		String auth = "Basic " + new BASE64Encoder().encode(( clientId + ":" + clientSecret).getBytes()).replaceAll("\\s+", "");
		HashMap respMap = makeAPICall(tokenUrl, IntegrationConstants.HttpRequestMethods.POST.toString(), paramMap, null, auth, null);
		String resp = (String) respMap.get("Response");
		// StatusCode comes back as a string; a missing value makes parseInt throw before the check
		// runs.
		int statusCode = Integer.parseInt((String) respMap.get("StatusCode"));
		if(statusCode!=200)
			throw new Exception("Failed to generate Access Token. Response: " + resp);
		JSONObject authResponse = new JSONObject(resp);
		String accessToken = authResponse.getString("access_token");
		String refreshToken = authResponse.getString("refresh_token");
		Long expires_in = authResponse.getLong("expires_in");
		
		Object bearerObj = getParam("Xero","bearer");
		// An optional stored bearer parameter replaces the default Bearer scheme word.
		String bearer = (bearerObj == null) ? "Bearer" : bearerObj.toString();
		saveParam("Xero", "Authorization", bearer+" "+accessToken);
		saveParam("Xero", "refresh_token", refreshToken);
		// The expiry is an absolute time in epoch milliseconds: with expires_in 1800 at time T, it
		// is T + 1,800,000.
		saveParam("Xero", "expires_at", String.valueOf(System.currentTimeMillis() + expires_in * 1000L));
		saveParam("Xero", "refreshURL", "https://identity.xero.com/connect/token");
		
		logger.info("Authorization for Xero is success.");
	}
	public static void getTenants() throws Exception {
		logger.info("inside getTenants for Xero.");
		String Authorization = getParam("Xero", "Authorization");
		String tenantUrl = "https://api.xero.com/connections";
		String resp = (String) makeAPICall(tenantUrl, IntegrationConstants.HttpRequestMethods.GET.toString(), null, null, Authorization, null).get("Response");
		JSONArray respArray = new JSONArray(resp);
		// An empty connection list passes this check and then fails at getJSONObject(0) with a
		// JSONException.
		if(respArray.length()>1)
			throw new Exception("The application is connected to more than one organization. Please connect it to one organization and try again."+
								"You can disconnect by going to Connected apps (https://apps.xero.com/connectedapps) in your Xero settings.");
		JSONObject tenantResp = respArray.getJSONObject(0);
		String tenantId = tenantResp.getString("tenantId");
		saveParam("Xero", "Xero-tenant-id", tenantId);
	}

}
