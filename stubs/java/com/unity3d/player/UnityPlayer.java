/*
 * Stand-in for Unity's player, which a Unity game's Android build provides. UnitySendMessage logs what it
 * is given instead of calling into the game, so a run can see the message arrive.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	/**
	 * Logs the message the game object would receive.
	 *
	 * @param gameObject the game object
	 * @param method the method on the game object
	 * @param message the message
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
