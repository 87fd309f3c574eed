/*
 * Shared names: HTTP method names, OAuth param names and the list of params kept encrypted.
 */
package com.calvodex.integrations;

import java.util.Arrays;
import java.util.List;

public class IntegrationConstants {

	/**
	 * toString gives the bare name, e.g. POST, which is passed as the method string to
	 * makeAPICall.
	 */
	public enum HttpRequestMethods { GET, POST, PUT }

	/** Each constant is the name of a product param. */
	public enum OAUTHConstants { oauth, access_token, access_token_secret, consumer_key, consumer_secret, signer, keystoretype, password, alias }

	/** The params that hold secrets, stored encrypted in integration.json. */
	public static final List<String> SCONSTANTS = Arrays.asList("consumer_secret", "access_token", "access_token_secret", "refresh_token", "Authorization", "passwordSF", "accesstokenSF");
}
