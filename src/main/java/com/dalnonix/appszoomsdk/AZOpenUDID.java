package com.dalnonix.appszoomsdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The Class AZOpenUDID: an id made once for the install and kept in the SDK's preferences.
 */
class AZOpenUDID {

	/** The preferences name. */
	private static final String PREFS_NAME = "dalnonix_openudid";

	/** The preferences key. */
	private static final String PREF_KEY = "openudid";

	/**
	 * Checks if the id can be had: the SDK has been started.
	 *
	 * @return true, if initialized
	 */
	static boolean isInitialized() {
		// getOpenUDID needs the SDK's context; this says whether there is one yet.
		return DalnoNix.getInstance().mContext != null;
	}

	/**
	 * Gets the id, made and kept on the first call.
	 *
	 * @return the open udid
	 */
	static synchronized String getOpenUDID() {
		// synchronized so that two first calls can't each make and store a different id.
		SharedPreferences preferences = DalnoNix.getInstance().mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String openUDID = preferences.getString(PREF_KEY, null);
		if (openUDID == null) {
			openUDID = UUID.randomUUID().toString();
			// commit finishes the write before returning, so the id is on disk before it is handed
			// out.
			preferences.edit().putString(PREF_KEY, openUDID).commit();
		}
		return openUDID;
	}
}
