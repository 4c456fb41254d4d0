package com.dalnonix.appszoomsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class DalnoNix.
 */
public class DalnoNix {
	/** The single instance. */
	private static DalnoNix mDalnoNix = null;

	/** The app key. */
	static String appKey;

	/** Whether start has tracked app_open and fetched, so that a repeat start does neither. */
	static boolean isStarted;
	
	/** The jsonObject for default ad. */
	private JSONObject jsonObject;
	
	/** The a json object to contain tag's ads. */
	private JSONObject taggedJSONObjects;
	
	/** The image_loader. */
	private static AZImageLoader imageLoader;

	/** The enabled log. */
	private static boolean enabledLog;
	
	/** The enable testing. */
	private static boolean enableTesting;
	
	/** The preload images. */
	private static boolean preloadImages;

	/** The server the SDK calls, from the az_server resource. */
	private static String server;

	/** The onAdFetched listener. */
	private OnAdFetchedToShowListener mCallbacks;
	
	/** The background resource id. */
	private int backgroundResourceId = 0;
	
	/** The application context. */
	Context mContext;
	
	/** Use cache. */
	static boolean useCache = true;
	
	/** Listener notified when an ad has been fetched. */
	public interface OnAdFetchedListener {
		
		/**
		 * On ad fetched.
		 */
		void onAdFetched();
	}
	/** The interface for the AdFetchedToShow listener. */
	private interface OnAdFetchedToShowListener {
		
		/**
		 * On fetched finished.
		 */
		void onFetchedFinished();
	}
	
	/** The date format. */
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Constructor
	 */
	DalnoNix() {
	}
	
	/**
	 * Gets the single instance of DalnoNix.
	 *
	 * @return single instance of DalnoNix
	 */
	static DalnoNix getInstance() {
		if (mDalnoNix == null) {
			mDalnoNix = new DalnoNix();
		}
		return mDalnoNix;
	}

	/**
	 * Sets the context.
	 *
	 * @param context the new context
	 */
	private void setContext(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * Method to start SDK. Can be called from activity or application.
	 *
	 * @param context the context
	 */
	public static void start(Context context) {
		// Initialize the SDK
		if (mDalnoNix == null) {
			mDalnoNix = new DalnoNix();
		}
		mDalnoNix.setContext(context);
		
		// Set debugger output
		mDalnoNix.setDebuggerOutput(context);
		
		// Check sdk version
		Log("SDK Version: 30", 1);

		mDalnoNix.setTesting(context);
		mDalnoNix.setServer(context);
		mDalnoNix.setPreloadImages(context);
		mDalnoNix.setAppKey(context);
		boolean trackingOnly = mDalnoNix.setTrackingOnly(context);
		// Created before fetchAd starts its thread, which preloads the creatives through it.
		imageLoader = new AZImageLoader(context);

		// Tracking runs only on the first call with a key: a second start() skips tracking and
		// fetching and goes to the else branch. A key alone does not make a repeat call:
		// start(context, key) and the referrer receiver set it before the first start.
		if (appKey != null && !isStarted) {
			isStarted = true;
			checkReferrer(context);
			trackEvent(context, null, "app_open", null);
			if (!trackingOnly) {
				mDalnoNix.fetchAd();
			}
			mDalnoNix.trackSavedEvents(context);
		} else {
			Log("Error: appKey not defined!", 3);
		}
		if (!checkPermission(context, "android.permission.INTERNET")) {
			Log("Error: INTERNET permission denied", 3);
		}
		// The cache is switched off only when ads are fetched; in tracking-only mode the storage
		// permission is not required and useCache keeps its value.
		if (!checkPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") && !trackingOnly) {
			Log("Error: WRITE_EXTERNAL_STORAGE permission denied, unable to use cache", 3);
			useCache = false;
		}
	}

	/**
	 * Method to start SDK. Can be called from activity or application.
	 *
	 * @param context the context
	 * @param mAppKey the app key
	 */
	public static void start(Context context, String mAppKey) {
		String packageName = context.getPackageName();
    	// Only this package may override the key; clearing both cached ads makes the next fetch
    	// use the new key's ads.
    	if (packageName.equals("com.androidzoom.hellosdk")) {
    		if (mDalnoNix == null) {
    			mDalnoNix = new DalnoNix();
    		}
    		mDalnoNix.setAppKeyManually(mAppKey);
    		mDalnoNix.taggedJSONObjects = null;
    		mDalnoNix.jsonObject = null;
    	} else {
    		Log("Warning: method not available for your package. Calling \"start(context)\".", 2);
    	}
		// Always runs, so the manual key (if set above) is kept, because setAppKey only reads the
		// resource when appKey is null or empty.
		start(context);
	}

	/**
	 * Gets the open udid.
	 *
	 * @return the open udid
	 */
	static String getOpenUDID() {
		// Placeholder returned while the id service has not finished initialising.
		String openUDID = "ERROR";
		if (AZOpenUDID.isInitialized()) {
			openUDID = AZOpenUDID.getOpenUDID();
		}
		return openUDID;

	}

	/**
	 * Broadcast receiver for referrer.
	 *
	 * @param context the context
	 */
	static void startFromReceiver(Context context) {
		if (mDalnoNix == null) {
			mDalnoNix = new DalnoNix();
		}
		mDalnoNix.setContext(context);
		// Set debugger output
		mDalnoNix.setDebuggerOutput(context);
		
		mDalnoNix.setServer(context);
		mDalnoNix.setAppKey(context);

		if (appKey != null) {
			checkReferrer(context);
			mDalnoNix.trackSavedEvents(context);
		} else {
			Log("Error: appKey not defined!", 3);
		}
		if (!checkPermission(context, "android.permission.INTERNET")) {
			Log("Error: INTERNET permission denied", 3);
		}
	}

	/**
	 * Sets the ad background color using color resource.
	 *
	 * @param resColorName the resource representing the color to use as background
	 */
	public static void setAdBackground(String resColorName) {
		try {
			if (resColorName != null) {
				getInstance().backgroundResourceId = getInstance().mContext.getResources().getIdentifier(resColorName, "color", getInstance().mContext.getPackageName());
			} else {
				getInstance().backgroundResourceId = 0;
			}
		} catch (Resources.NotFoundException nfe) {
			getInstance().backgroundResourceId = 0;
			Log("Warn: wrong resource", 2);
		}
	}

	/**
	 * Gets the ad background.
	 *
	 * @return the ad background
	 */
	static int getAdBackground() {
		return getInstance().backgroundResourceId;
	}

	/**
	 * Method to cache the ad for next usage.
	 */
	void fetchAd() {
		fetchAd(null, null);
	}
	
	/**
	 * Method to cache the ad associated to the tag for next usage.
	 *
	 * @param tag the tag
	 */
	public static void fetchAd(String tag) {
		fetchAd(tag, null);
	}
	
	/**
	 * Method to cache the ad for next usage. The callbacks are
	 * notified once the ad is available.
	 *
	 * @param tag the tag
	 * @param callbacks the callbacks
	 */
	public static void fetchAd(String tag, final OnAdFetchedListener callbacks) {
		// Check if appKey exists
		if (appKey != null) {
			// Check for an internet connection
			if (isOnline(getInstance().mContext)) {
				Thread fetchAd = new Thread() {
					public void run() {
						String urlParams = getInstance().prepareAdData(tag);
						JSONArray jsonArray = AZNetworkAccess.getJSONArrayfromURL(urlParams, getInstance().mContext);
						if (jsonArray != null) {
							boolean adToShow = false;
							int jsonLength = jsonArray.length();
							for (int i = 0; i < jsonLength; i++) {
								try {
									// An ad qualifies when its package is not installed, or when
									// action is 2 regardless of install state; the first
									// qualifying entry wins and the loop stops.
									if (getInstance().isPackageExisted(jsonArray.getJSONObject(i).getString("pkg")) == false ||
											(jsonArray.getJSONObject(i).has("action") && jsonArray.getJSONObject(i).getInt("action") == 2)) {
										if (tag == null) {
											getInstance().jsonObject = jsonArray.getJSONObject(i);
											if (useCache && preloadImages) {
												if (callbacks != null) {
													preloadImages(jsonArray.getJSONObject(i), tag, callbacks);
													// With preloading on, the listener is told right
													// after the image requests are queued, not when the
													// images have loaded.
													callbacks.onAdFetched();
												} else {
													preloadImages(jsonArray.getJSONObject(i), tag, callbacks);
												}
											} else {
												if (callbacks != null) {
													callbacks.onAdFetched();
												} else {
													releasePendingShow();
												}
											}
										} else {
											if (getInstance().taggedJSONObjects == null) {
												getInstance().taggedJSONObjects = new JSONObject();
											}
											getInstance().taggedJSONObjects.put(tag, jsonArray.getJSONObject(i));
											if (useCache && preloadImages) {
												if (callbacks != null) {
													preloadImages(jsonArray.getJSONObject(i), tag, callbacks);
													callbacks.onAdFetched();
												} else {
													preloadImages(jsonArray.getJSONObject(i), tag, callbacks);
												}
											} else {
												if (callbacks != null) {
													callbacks.onAdFetched();
												} else {
													releasePendingShow();
												}
											}
										}
										adToShow = true;
										break;
									}
								} catch (JSONException j) {
									LogException(j);
								}
							}
							try {
								// Nothing qualified: the first entry is reported as
								// "all_ads_installed"; an empty array sends no event.
								if (!adToShow && jsonLength > 0) {
									trackEvent(getInstance().mContext, tag, "all_ads_installed", jsonArray.getJSONObject(0));
									releasePendingShow();
								}
								if (!adToShow && callbacks != null) {
									callbacks.onAdFetched();
								}
							} catch (JSONException j) {
								LogException(j);
							}
						} else {
							// A failed request clears only the untagged ad, even for a tagged
							// fetch, and wakes a pending showAd().
							getInstance().jsonObject = null;
							releasePendingShow();
						}
					}
				};
				// The old ad is dropped before the thread starts, so isAdAvailable() returns false
				// until the new response arrives.
				if (tag == null) {
					getInstance().jsonObject = null;
				} else {
					if (getInstance().taggedJSONObjects != null && getInstance().taggedJSONObjects.has(tag)) {
						getInstance().taggedJSONObjects.remove(tag);
					}
				}
				// Initiate the thread
				fetchAd.start();
			} else {
				Log("Error: no internet connection!", 3);
			}
		} else {
			Log("Error: appKey not defined!", 3);
			if (mDalnoNix == null) {
				Log.e("AZ - SDK", "Error: DalnoNix SDK not initialized");
			}
		}
	}

	/**
	 * Releases a pending showAd(). The listener is read once, as it clears itself when it runs.
	 */
	private static void releasePendingShow() {
		OnAdFetchedToShowListener pending = getInstance().mCallbacks;
		if (pending != null) {
			pending.onFetchedFinished();
		}
	}

	/**
	 * Check if there is an available ad.
	 *
	 * @return true if there is an ad available
	 */
	public static boolean isAdAvailable() {
		return isAdAvailable(null);
	}
	
	/**
	 * Check if there is an available ad for a particular tag.
	 *
	 * @param tag the tag
	 * @return true if there is an ad available for that tag
	 */
	public static boolean isAdAvailable(String tag) {
		boolean isAdAvailable = false;
		if (mDalnoNix == null) {
			Log.e("AZ - SDK", "Error: DalnoNix SDK not initialized");
		}
		if (tag == null) {
			if (getInstance().jsonObject != null) {
				isAdAvailable = true;
			}
		} else {
			if (getInstance().taggedJSONObjects != null) {
				isAdAvailable = getInstance().taggedJSONObjects.has(tag);
			}
		}
		return isAdAvailable;
	}

	/**
	 * Method to call in the onCreate implementation to display the current ad within the activity and
	 * receive tracking information about the ad display.
	 *
	 * @param activity the activity
	 */
	public static void showAd(final Activity activity) {
		if (mDalnoNix == null) {
			Log.e("AZ - SDK", "Error: DalnoNix SDK not initialized");
		}
		if (appKey != null) {
			// Check if an ad is available
			if (getInstance().jsonObject == null) {
				// No ad yet: showing is deferred until the fetch thread reports back; only one
				// pending listener is kept, so a later call replaces it.
				getInstance().mCallbacks = new OnAdFetchedToShowListener() {
					@Override
					public void onFetchedFinished() {
						// Runs on the fetch thread, not the UI thread.
						showAd(activity, null);
						getInstance().mCallbacks = null;
					}
				};
			} else {
				showAd(activity, null);
			}
		} else {
			Log("Error: appKey not defined!", 3);
		}
	}
	
	/**
	 * Method to call in the onCreate implementation to display the current ad associated to the tag within the activity and
	 * receive tracking information about the ad display.
	 *
	 * @param activity the activity
	 * @param tag the tag
	 */
	public static void showAd(final Activity activity, String tag) {
		if (mDalnoNix == null) {
			Log.e("AZ - SDK", "Error: DalnoNix SDK not initialized");
		}
		// Check if an ad is available
		if (tag == null && getInstance().jsonObject == null) {
			// A missing ad triggers a fetch but is not shown when it arrives from this path.
			Log("No ad available", 1);
			fetchAd(null, null);
		} else if (tag != null && getInstance().taggedJSONObjects == null) {
			Log("Warn: no ad for " + tag + " tag", 2);
			fetchAd(tag, null);
		} else if (tag != null && getInstance().taggedJSONObjects.has(tag) == false) {
			Log("Warn: no ad for " + tag + " tag", 2);
			fetchAd(tag, null);
		} else {
			// Check if appKey exists
			if (appKey != null) {
				// Close/exit ads are shown right away; the rest are posted to the activity's view
				if (tag != null && (tag.toLowerCase().contains("close") || tag.toLowerCase().contains("exit"))) {
					showAdRun(activity, tag);
				} else {
					// Posting to the decor view delays the launch until the window is attached,
					// which is needed when called from onCreate.
					activity.getWindow().getDecorView().getRootView().post(new Starter(activity, tag));
				}

			} else {
				Log("Error: appKey not defined!", 3);
			}
		}

	}
	
	private static class Starter implements Runnable {
		private Activity activity;
		private String tag;

		public Starter(Activity activity, String tag) {
			this.activity = activity;
			this.tag = tag;
		}

		public void run() {
			showAdRun(activity, tag);
		}
	}
	
	/**
	 * Show ad.
	 *
	 * @param activity the activity
	 * @param tag the tag
	 */
	private static void showAdRun(Activity activity, String tag) {
		// Prepare the Intent for server tracking and show the interstitial
		if (activity != null && !activity.isFinishing()) {
			try {
				if (isOnline(activity)) {
					try {
						Intent mIntent = new Intent(activity, DalnoNixInterstitialActivity.class);
						mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						if (tag == null && getInstance().jsonObject != null) {
							mIntent.putExtra("jsonObject", getInstance().jsonObject.toString());
						} else if (getInstance().taggedJSONObjects != null && getInstance().taggedJSONObjects.has(tag)) {
							mIntent.putExtra("jsonObject", getInstance().taggedJSONObjects.getJSONObject(tag).toString());
						} else {
							// No stored ad for this tag: return without showing and without
							// starting a new fetch.
							return;
						}
						mIntent.putExtra("tag", tag);
						activity.startActivity(mIntent);
						// Zero animations so the interstitial appears without a transition.
						activity.overridePendingTransition(0, 0);
						Log("Showing Ad", 1);
					} catch (JSONException j) {
						LogException(j);
					}
					// Shown ads are used up: a fresh one is fetched for the same tag, which clears
					// the current one first.
					fetchAd(tag, null);
				} else {
					Log("Error: no internet connection!", 3);
				}
			} catch (ActivityNotFoundException e) {
				Log("Error showing interstitial, have you declared the interstitial activity in your AndroidManifest.xml?", 3);
			}
		}
	}
	
	/**
	 * Track event.
	 *
	 * @param mContext the context
	 * @param tag the tag
	 * @param event the event
	 * @param jsonObject the json object
	 */
	static void trackEvent(Context mContext, String tag, String event, JSONObject jsonObject) {
		if (appKey != null) {
			final String urlParams = prepareData(tag, event, jsonObject);
			if (isOnline(mContext)) {
				Thread eventTracking = new Thread() {
					public void run() {
						String response = AZNetworkAccess.getStringfromUrl(urlParams, mContext);
						if (response == null) {
							// A failed send is stored and retried on a later start or referrer
							// broadcast.
							saveEvent(mContext, urlParams);
						}
					}
				};
				eventTracking.start();
			} else {
				saveEvent(mContext, urlParams);
				Log("Error: no internet connection!", 3);
			}
		} else {
			Log("Error: appKey not defined!", 3);
		}
	}

	/**
	 * Save event.
	 *
	 * @param mContext the context
	 * @param url the event url
	 */
	private static void saveEvent(Context mContext, String url) {
		try {
			AZEventDBAdapter eventDBAdapter = new AZEventDBAdapter(mContext);
			eventDBAdapter.open();
			eventDBAdapter.createEvent(url);
			eventDBAdapter.close();
		} catch (SQLiteException s) {
			LogException(s);
		}
	}

	/**
	 * Get the events saved in database.
	 *
	 * @param mContext the context
	 */
	private void trackSavedEvents(final Context mContext) {
		if (isOnline(mContext)) {
    		List<String> eventsList = null;
    		try {
    			AZEventDBAdapter eventDBAdapter = new AZEventDBAdapter(mContext);
    			eventDBAdapter.openRead();
    			eventsList = eventDBAdapter.getAllEvents();
    			eventDBAdapter.close();
    		} catch (SQLException s) {
    			LogException(s);
    		}
    		if (eventsList != null) {
    			trackEventsList(mContext, eventsList);
    		}
		}
	}

	/**
	 * Track events list.
	 *
	 * @param mContext the context
	 * @param eventsList the events list
	 */
	private static void trackEventsList(final Context mContext, final List<String> eventsList) {
		// Snapshot of the list size; saved events are sent in list order and stop at the first
		// failed request, so the ones after it are left for the next flush.
		int eventsCount = eventsList.size();
		if (eventsCount > 0) {
			Thread eventTracking = new Thread() {
				public void run() {
					try {
						for (int i = 0; i < eventsCount; i++) {
							String response = AZNetworkAccess.getStringfromUrl(eventsList.get(i), mContext);
							if (response == null) {
								break;
							}
							AZEventDBAdapter eventDBAdapter = new AZEventDBAdapter(mContext);
							eventDBAdapter.openWrite();
							// Deletes by row id i+1, so this relies on the stored event ids
							// running 1..n in the same order getAllEvents returns them; the stored
							// rows have to match that numbering for the right event to be removed.
							eventDBAdapter.deleteEvent(i+1);
							eventDBAdapter.close();
						}
						
					} catch (SQLException s) {
						LogException(s);
					}
				}
			};
			eventTracking.start();
		}
	}

	/**
	 * The prepare url.
	 * 
	 * @param event
	 *            the event
	 * @param jsonObject
	 *            the impression id
	 * @return the string containing the track url
	 */
	private static String prepareData(String tag, String event, JSONObject jsonObject) {
		String call = server;
		if (isTesting()) {
			call += "sdk_sandbox/";
		} else {
			call += "sdk/";
		}
		call += "eventTracking";
		String returnString = "";
		try {
			Uri.Builder uri = Uri.parse(call).buildUpon();
			uri.appendQueryParameter("app_key", appKey);
			uri.appendQueryParameter("sdk_v", "30");
			if (tag != null) {
				uri.appendQueryParameter("tag", tag);
			}
			uri.appendQueryParameter("event", event);
			// Unix seconds; the int cast keeps this valid until 2038.
			uri.appendQueryParameter("event_ts", "" + (int) (System.currentTimeMillis() / 1000));
			// Only one identifier is sent, in this order of preference: impr_id, then pkg, then
			// referrer.
			if (jsonObject != null) {
				if (jsonObject.has("impr_id")) {
					uri.appendQueryParameter("impr_id", jsonObject.getString("impr_id"));
				} else if (jsonObject.has("pkg")) {
					uri.appendQueryParameter("pkg", jsonObject.getString("pkg"));
				} else if (jsonObject.has("referrer")) {
					uri.appendQueryParameter("referrer", jsonObject.getString("referrer"));
				}
			}
			returnString = uri.build().toString();
		} catch (JSONException j) {
			LogException(j);
		}
		return returnString;
	}
	
	/**
	 * The prepare url.
	 *
	 * @param tag the tag
	 * @return the string containing the fetch url
	 */
	private String prepareAdData(String tag) {
		String call = server;
		if (isTesting()) {
			call += "sdk_sandbox/";
		} else {
			call += "sdk/";
		}
		call += "fetchAd";
		
		Uri.Builder uri = Uri.parse(call).buildUpon();
		uri.appendQueryParameter("app_key", appKey);
		uri.appendQueryParameter("sdk_v", "30");
		uri.appendQueryParameter("app_pkg", getInstance().mContext.getPackageName());
		if (tag != null) {
			uri.appendQueryParameter("tag", tag);
		}
		WindowManager wm = (WindowManager) getInstance().mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Raw display size in pixels, e.g. "720x1280" in portrait; it changes with orientation.
		int width = display.getWidth();
		int height = display.getHeight();
		uri.appendQueryParameter("screen", width + "x" + height);
		
		uri.appendQueryParameter("manufact", Build.MANUFACTURER);
		uri.appendQueryParameter("model", Build.MODEL);
		if (isTablet()) {
			uri.appendQueryParameter("istablet", "1");
		}
		if (isWifiConn(getInstance().mContext)) {
			uri.appendQueryParameter("iswifi", "1");
		}
		
		return uri.build().toString();
	}

	/**
	 * Gets the image loader.
	 *
	 * @return the image loader
	 */
	static AZImageLoader getImageLoader() {
		return imageLoader;
	}

	/**
	 * Sets the app key from the string resources.
	 *
	 * @param mContext the context
	 */
	private void setAppKey(Context mContext) {
		if (appKey == null || appKey.isEmpty()) {
			try {
				appKey = mContext.getResources().getString(mContext.getResources().getIdentifier("az_appkey", "string", mContext.getPackageName()));
				// Keys shorter than 16 characters are rejected and left null, so the SDK stays
				// uninitialised.
				if (appKey.length() < 16) {
					Log("Error: Wrong appKey!", 3);
					// Left null, the key is read from resources again on the next start().
					appKey = null;
				}
			} catch (NullPointerException n) {
				Log("Error: appKey not defined!", 3);
			} catch (Resources.NotFoundException n) {
				Log("Error: appKey not defined!", 3);
			}
		}
	}

	/**
	 * Sets the app key manually.
	 *
	 * @param mAppKey the app key
	 */
	private void setAppKeyManually(String mAppKey) {
		appKey = mAppKey;
	}

	/**
	 * Sets the debugger output by setting enabledLog to true or false.
	 *
	 * @param mContext the context
	 */
	private void setDebuggerOutput(Context mContext) {
		try {
			enabledLog = mContext.getResources().getBoolean(mContext.getResources().getIdentifier("az_debug", "bool", mContext.getPackageName()));
		} catch (NullPointerException n) {
			enabledLog = false;
		} catch (Resources.NotFoundException n) {
			enabledLog = false;
		}
	}

	/**
	 * Reads the tracking only mode from the az_onlytracking resource.
	 *
	 * @param mContext the context
	 * @return true, if only events are tracked and no ads fetched
	 */
	private boolean setTrackingOnly(Context mContext) {
		boolean trackingOnly = false;
		try {
			trackingOnly = mContext.getResources().getBoolean(mContext.getResources().getIdentifier("az_onlytracking", "bool", mContext.getPackageName()));
		} catch (NullPointerException n) {
		} catch (Resources.NotFoundException n) {
		}
		return trackingOnly;
	}

	/**
	 * Sets testing from the az_test resource.
	 *
	 * @param mContext the context
	 */
	private void setTesting(Context mContext) {
		try {
			enableTesting = mContext.getResources().getBoolean(mContext.getResources().getIdentifier("az_test", "bool", mContext.getPackageName()));
		} catch (NullPointerException n) {
			enableTesting = false;
		} catch (Resources.NotFoundException n) {
			enableTesting = false;
		}
	}

	/**
	 * Sets the server from the string resources, https://www.dalnonix.com/ when there is none.
	 *
	 * @param mContext the context
	 */
	private void setServer(Context mContext) {
		server = "https://www.dalnonix.com/";
		try {
			server = mContext.getResources().getString(mContext.getResources().getIdentifier("az_server", "string", mContext.getPackageName()));
		} catch (NullPointerException n) {
		} catch (Resources.NotFoundException n) {
		}
	}

	/**
	 * Sets the preload images.
	 *
	 * @param mContext the context
	 */
	private void setPreloadImages(Context mContext) {
		try {
			// A missing resource enables preloading; debug and test default to off instead.
			preloadImages = mContext.getResources().getBoolean(mContext.getResources().getIdentifier("az_preload_images", "bool", mContext.getPackageName()));
		} catch (NullPointerException n) {
			preloadImages = true;
		} catch (Resources.NotFoundException n) {
			preloadImages = true;
		}
	}

	/**
	 * Preload images in memory cache.
	 *
	 * @param jsonObject the jsonObject
	 * @param tag the tag
	 * @param callbacks the callbacks
	 */
	private static void preloadImages(final JSONObject jsonObject, final String tag, final OnAdFetchedListener callbacks) {
		try {
			if (jsonObject.has("img_vert")) {
				
				getImageLoader().DisplayImage(jsonObject.getJSONObject("img_vert").getString("url"), null, 
						new AZImageLoader.ImageLoaderCallbacks() {
							@Override
							public void onLoaded() {
								// A pending showAd() is released once the image the interstitial shows
								// in this orientation is cached.
								if (getInstance().mContext.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE
										|| !jsonObject.has("img_hori")) {
									releasePendingShow();
								}
							}
							@Override
							public void onImageError(String url) {
							}
				});
			}
			if (jsonObject.has("img_hori")) {
				getImageLoader().DisplayImage(jsonObject.getJSONObject("img_hori").getString("url"), null,
						new AZImageLoader.ImageLoaderCallbacks() {
							@Override
							public void onLoaded() {
								if (getInstance().mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
										|| !jsonObject.has("img_vert")) {
									releasePendingShow();
								}
							}
							@Override
							public void onImageError(String url) {
								try {
									// On an image error a pending showAd() is released only if the
									// failed URL is the one for the current orientation, so the ad
									// is shown without waiting for the other image.
									int orientation = getInstance().mContext.getResources().getConfiguration().orientation;
									if (orientation == Configuration.ORIENTATION_LANDSCAPE
											&& jsonObject.getJSONObject("img_hori").getString("url").equals(url)) {
										releasePendingShow();
									} else if (orientation == Configuration.ORIENTATION_PORTRAIT
											&& jsonObject.getJSONObject("img_vert").getString("url").equals(url)) {
										// img_vert is read here even if only img_hori exists; a
										// missing key lands in the JSONException handler.
										releasePendingShow();
									}
								} catch (JSONException j) {
									LogException(j);
								}
							}
				});
			}
		} catch (JSONException j) {
			LogException(j);
		} catch (NullPointerException n) {
			LogException(n);
		}
	}

	/**
	 * Checks if is testing.
	 *
	 * @return true, if is testing
	 */
	static boolean isTesting() {
		return enableTesting;
	}

	/**
	 * Check permission.
	 *
	 * @param mContext the context
	 * @param permission the permission
	 * @return true, if successful
	 */
	private static boolean checkPermission(Context mContext, String permission) {
		return mContext.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Log.
	 *
	 * @param message the message
	 * @param logLevel the log level
	 */
	static void Log(String message, int logLevel) {
		// Levels 0..3 map to verbose, debug, warn and error; other values are dropped. Nothing is
		// logged unless az_debug is true.
		if (enabledLog) {
			if (logLevel == 0) {
				Log.v("AZ - SDK", message);
			} else if (logLevel == 1) {
				Log.d("AZ - SDK", message);
			} else if (logLevel == 2) {
				Log.w("AZ - SDK", message);
			} else if (logLevel == 3) {
				Log.e("AZ - SDK", message);
			}
		}
	}

	/**
	 * Log exception.
	 *
	 * @param exception the exception
	 */
	static void LogException(Exception exception) {
		if (enabledLog) {
			exception.printStackTrace();
		}
	}

	/**
	 * Checks if the package is already installed.
	 *
	 * @param targetPackage the target package
	 * @return true if it exists
	 */
	private boolean isPackageExisted(String targetPackage) {
		PackageManager pm = mContext.getPackageManager();
		// Scans every installed application; it is only called from the fetch thread.
		List<ApplicationInfo> packages = pm.getInstalledApplications(0);

		for (ApplicationInfo packageInfo : packages) {
			if (packageInfo.packageName.equals(targetPackage))
				return true;
		}
		return false;
	}

	/**
	 * Check referrer.
	 *
	 * @param mContext the context
	 */
	static void checkReferrer(Context mContext) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		if (sharedPreferences.getString("DalnoNixInstallReferrer", null) != null) {
			try {
				trackEvent(mContext, null, "app_referrer", new JSONObject().put("referrer", sharedPreferences.getString("DalnoNixInstallReferrer", "")));
			} catch (JSONException e) {
				LogException(e);
			}
			Log("Tracking referrer", 1);
			// Removed after sending is queued, so each referrer is reported once; if sending fails
			// it is kept in the event store instead.
			sharedPreferences.edit().remove("DalnoNixInstallReferrer").commit();
		}
	}

	/**
	 * Check for a connection.
	 *
	 * @param mContext the context
	 * @return true, if is online
	 */
	private static boolean isOnline(Context mContext) {
		try {
			ConnectivityManager cm = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnectedOrConnecting()) {
				return true;
			}
			return false;
		} catch (SecurityException s) {
			Log("Error: ACCESS_NETWORK_STATE permission denied", 3);
			// Without the network-state permission the device is treated as online so requests are
			// still tried.
			return true;
		}
	}
	
	/**
	 * Check Wifi.
	 *
	 * @param mContext the context
	 * @return true, if wifi is connected
	 */
	private static boolean isWifiConn(Context mContext) {
		try {
			ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// getNetworkInfo returns null on devices without Wi-Fi.
			return mWifi != null && mWifi.isConnected();
		} catch (SecurityException s) {
			Log("Error: ACCESS_NETWORK_STATE permission denied", 3);
			return true;
		}
	}
	
	/**
	 * Check if it's a tablet.
	 *
	 * @return the boolean
	 */
	static boolean isTablet() {
		try {
			Context context = getInstance().mContext;
			// LARGE and XLARGE screen sizes both count as a tablet.
			return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		} catch (NullPointerException n) {
			LogException(n);
			return false;
		}
	}
	
	/**
	 * Check if classes exist.
	 *
	 * @param element the element
	 * @return the boolean
	 */
	static boolean itExists(String element) {
		boolean result = true;
		try {
			Class.forName(element);
		} catch( ClassNotFoundException e ) {
			result = false;
		}
		return result;
	}

	/**
	 * Detects the available Google Analytics API.
	 *
	 * @param mTracker the tracker
	 * @return 3 if the MapBuilder API is available, 2 if it is missing, 0 on other errors
	 */
	static int packageVersion(Tracker mTracker) {
		int version = 2;
		try {
			// Builds a throwaway hit only to find out whether MapBuilder can be loaded; the
			// tracker argument is not used.
			MapBuilder.createAppView().set("&cd", "Interstitial from ").build();
			version = 3;
		} catch (NoClassDefFoundError ignored) {
		} catch (Exception e) {
			// A NoClassDefFoundError leaves the value at 2; any other exception gives 0.
			version = 0;
		}
		return version;
	}

}
