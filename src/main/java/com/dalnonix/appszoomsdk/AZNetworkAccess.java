package com.dalnonix.appszoomsdk;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The Class AZNetworkAccess: the SDK's requests to its server. Called on background threads.
 */
class AZNetworkAccess {

	/** The connect and read timeout in milliseconds. */
	private static final int TIMEOUT = 15000;

	/**
	 * Gets the JSON array answered by an url.
	 *
	 * @param url the url
	 * @param context the context
	 * @return the JSON array, or null when the request fails or the answer is no JSON array
	 */
	static JSONArray getJSONArrayfromURL(String url, Context context) {
		// A failed request gives null here before any parsing.
		String response = getStringfromUrl(url, context);
		if (response == null) {
			return null;
		}
		try {
			return new JSONArray(response);
		} catch (JSONException j) {
			DalnoNix.LogException(j);
			return null;
		}
	}

	/**
	 * Gets the body answered by an url.
	 *
	 * @param url the url
	 * @param context the context
	 * @return the body, or null when the request fails or answers an error status
	 */
	static String getStringfromUrl(String url, Context context) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Connecting and each read are limited to 15 s, so a silent server fails the call
			// instead of blocking the thread.
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			int status = connection.getResponseCode();
			// A status of 400 or above gives null. Anything lower has its body read.
			if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
				DalnoNix.Log("Error: server answered " + status, 3);
				return null;
			}
			return AZUtilities.readStream(connection.getInputStream()).toString("UTF-8");
		} catch (IOException e) {
			DalnoNix.LogException(e);
			return null;
		} finally {
			// Runs on every path, including the early return and an exception.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
