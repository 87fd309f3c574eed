/*
 * Static helpers for the Salesforce integration, built on the parameter store and HTTP calls
 * inherited from IntegrationUtil. accessTokenGeneratorSalesForce logs in with stored credentials
 * and saves the Authorization header and the query endpoint URL. getSalesForceOrgName then reads
 * the Account data source URL and that header to fetch the organization name. constructQuery turns
 * a field mapping into a SOQL query and stores it as the module's q parameter.
 */
package com.calvodex.integrations;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SalesForceIntegrationUtil extends IntegrationUtil {

	/**
	 * Created eagerly when the class loads, so getInstance returns the same object every time.
	 */
	private static SalesForceIntegrationUtil integUtil = new SalesForceIntegrationUtil();
	private static Logger logger = Logger.getLogger(SalesForceIntegrationUtil.class.getName());

	public static SalesForceIntegrationUtil getInstance() {
		return integUtil;
	}

	/**
	 * Returns null when any step fails, including a missing URL or token, a reply that is not
	 * JSON, or an empty records array, because every exception is caught and printed.
	 */
	public static String getSalesForceOrgName() {
		String orgName = null;
		logger.fine("Retreiving SalesForce orgname");
		try {
			String url = getDataSourceParam("SalesForceCRM", "Account", "URL");
			url = url + "?q=SELECT+Name+FROM+Organization";
			String response = (String) IntegrationUtil.makeAPICall(url, IntegrationConstants.HttpRequestMethods.GET.toString(), null, null,
					getParam("SalesForceCRM", "Authorization"), "application/json").get("Response");
			JSONObject respJSON = new JSONObject(response);
			JSONArray orgInfo = (JSONArray) respJSON.get("records");

			// Only the first record is read.
			JSONObject org = (JSONObject) orgInfo.get(0);
			orgName = org.getString("Name");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return orgName;
	}

	public static void accessTokenGeneratorSalesForce() throws Exception {
		logger.info("inside to generate Authorization for is SalesForce.");
		String username = getParam("SalesForceCRM", "usernameSF");
		String password = getParam("SalesForceCRM", "passwordSF");
		String clientId = getParam("SalesForceCRM", "consumer_key");
		String clientSecret = getParam("SalesForceCRM", "consumer_secret");
		// This value is sent joined directly onto the password as one password field in the
		// request below.
		String userSecret = getParam("SalesForceCRM", "accesstokenSF");
		String environment = "https://login.salesforce.com";
		String tokenUrl = environment + "/services/oauth2/token";
		String content = "grant_type=password&client_id=" + clientId + "&client_secret=" + clientSecret + "&username=" + username + "&password=" + password
				+ userSecret;
		tokenUrl = tokenUrl + "?" + content;

		HttpURLConnection urlConnection = getHttpURLConnection("POST", tokenUrl, "application/json");
		urlConnection.connect();
		String response = getResponseBodyAsString(urlConnection);
		// A reply without the access_token text counts as a failed login before any JSON parsing,
		// so an error reply surfaces as this exception rather than as a JSONException.
		if (response.indexOf("access_token") == -1) {
			throw new Exception("Do check the SalesForce Integeration config, Failed to generate accessToken ");
		}
		JSONObject authResponse = new JSONObject(response);
		String accessToken = authResponse.getString("access_token");
		// Stored with the OAuth prefix so it can be passed straight in as the Authorization
		// header, as getSalesForceOrgName does.
		accessToken = "OAuth " + accessToken;
		String instanceUrl = authResponse.getString("instance_url");
		instanceUrl = instanceUrl + "/services/data/v42.0/query";
		saveParam("SalesForceCRM", "Authorization", accessToken);
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("URL", instanceUrl);
		// Saves the instance query URL as the URL data source parameter, with a null module.
		updateDataSourceParam("SalesForceCRM", null, param);

		logger.info("Authorization for is SalesForce success.");
	}

	/**
	 * Property values, not keys, become field names: a=Name, b=Phone, c=Name give Name,Phone, in
	 * whatever order stringPropertyNames yields. The built query replaces the module's q
	 * parameter.
	 */
	public static void constructQuery(Properties properties, String module) throws Exception {
		String queryContent = "";
		for (String key : properties.stringPropertyNames()) {
			String value = properties.getProperty(key);
			// skip fields that are already part of the query
			if (!Arrays.asList(queryContent.split(",")).contains(value)) {
				if (queryContent.isEmpty()) {
					queryContent = value;
				}
				else {
					queryContent = queryContent + "," + value;
				}
			}
		}
		String query = generateQuery(queryContent, module);
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("q", query);
		updateDataSourceParam("SalesForceCRM", module, param);
	}

	private static String generateQuery(String queryContent, String module) {
		String query = null;
		// Account queries fetch only top-level accounts, ordered by Name and then Id. Every other
		// module name, not just Contact, queries Contact. $lastSyncTime stays in the query as
		// literal text.
		if ("Account".equals(module)) {
			query = "Select " + queryContent
					+ " , Id FROM Account WHERE Parent.Name = null and LastModifiedDate > $lastSyncTime ORDER BY Name ASC NULLS FIRST, Id ASC NULLS FIRST";
		}
		else {
			query = "Select " + queryContent + " , Id FROM Contact WHERE LastModifiedDate > $lastSyncTime ";
		}
		return query;
	}
}
