package com.dalnonix.appszoomsdk;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * A bridge class to be called from Unity
 *
 */
public class DalnoNixUnityBridge extends UnityPlayerActivity {
    
	/**
	 * Initiates DalnoNix's monetization module 
	 * 
	 * @param mActivity - Current Unity activity
	 */
    public static void start(final UnityPlayerActivity mActivity) { 
    	// Runs on the UI thread and returns before DalnoNix.start completes.
    	mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DalnoNix.start(mActivity);
			}        		
    	});
    }
    
    /**
     * Fetches ads without a callback
     * 
     * @param mActivity - Current Unity activity
     * @param tag - Tag to fetch ads for
     */
    public static void fetchAd(final UnityPlayerActivity mActivity, final String tag) {
    	fetchAd(mActivity, tag, "", "");
    }
    
    /**
     * Fetches ads
     * 
     * @param mActivity - Current Unity activity
     * @param tag - Tag to fetch ads for
     * @param gameObject - The name of the game object to call from the callback, if empty, no callback will be issued
     * @param methodName - The method name on the given game object to call from the callback, if empty, no callback will be issued
     */
    public static void fetchAd(final UnityPlayerActivity mActivity, final String tag, final String gameObject, final String methodName) {
    	// Assumes tag, gameObject and methodName are non-null; isEmpty on a null would throw on
    	// the UI thread, not in the caller.
    	mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DalnoNix.OnAdFetchedListener onAdFetchedListener = null;
				// A listener is built only when both names are set; with either one empty, a null
				// listener is passed and no callback is made.
				if (!gameObject.isEmpty() && !methodName.isEmpty())
					onAdFetchedListener = new DalnoNix.OnAdFetchedListener() {
						@Override
						public void onAdFetched() {
							callbackToUnityMethod(gameObject, methodName);
						}
					};
				DalnoNix.fetchAd(tag, onAdFetchedListener);
			}        		
    	});
    }

    /**
     * Shows loaded ads for the given tag, or without a tag if it is empty
     * 
     * @param mActivity - Current Unity activity
     * @param tag - Tag to show ads for
     */
    public static void showAd(final UnityPlayerActivity mActivity, final String tag) {
    	mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An empty tag means showing without a tag, not showing for a tag named "".
				if (!tag.isEmpty())
					DalnoNix.showAd(mActivity, tag);
				else
					DalnoNix.showAd(mActivity);
			}
		});
    }
    
    /**
     * Returns whether ads were fetched and are available to show
     * 
     * @param mActivity - Current Unity activity
     * @param tag - Tag to check, or empty for any
     * @return Whether ads are available to show
     */
    public static boolean isAdAvailable(final UnityPlayerActivity mActivity, final String tag) {
    	// Unlike the other methods, this runs on the calling thread, so it can return the result
    	// straight away.
    	if (!tag.isEmpty())
    		return DalnoNix.isAdAvailable(tag);
    	else
    		return DalnoNix.isAdAvailable();        	
    }
    
    /**
     * Sends the fixed string "READY" to the named Unity object and method; the Unity side receives
     * no tag or other detail.
     */
    private static void callbackToUnityMethod(String gameObject, String methodName) {
		UnityPlayer.UnitySendMessage(gameObject, methodName, "READY");
    }
}
