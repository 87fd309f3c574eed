/*
 * Built once from the product object of an integration.json; the name, display name and grouped
 * params are not re-read afterwards.
 */
package com.calvodex.integrations;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A product as its integration.json describes it; params are grouped by their "Type", values decoded.
 */
public class Product {

	private String name;
	private String displayName;
	private HashMap<String, HashMap<String, String>> params = new HashMap<>();

	public Product(JSONObject productJSON) throws Exception {
		name = productJSON.getString("Name");
		// Without DisplayName the Name is used.
		displayName = productJSON.optString("DisplayName", name);
		JSONArray paramsJSONArray = productJSON.optJSONArray("params");
		for (int i = 0; paramsJSONArray != null && i < paramsJSONArray.length(); i++) {
			JSONObject param = paramsJSONArray.getJSONObject(i);
			String key = param.getString("Name");
			// A param without Type is grouped under the empty key; a repeated Name within one Type
			// keeps the last value.
			params.computeIfAbsent(param.optString("Type"), type -> new HashMap<>()).put(key, IntegrationUtil.decodeIfNeeded(key, param.getString("Value")));
		}
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Returns the live map, so changes made by callers show up in this Product.
	 */
	public HashMap<String, HashMap<String, String>> getParams() {
		return params;
	}
}
