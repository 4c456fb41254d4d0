package com.dalnonix.appszoomsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * The receiver of the install referrer broadcast: it stores the referrer and starts the SDK to report it.
 */
public class DalnoNixReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every other broadcast is ignored.
		if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
			String referrer = intent.getStringExtra("referrer");
			if (referrer != null) {
				// commit finishes the write before startFromReceiver runs. A broadcast without a
				// referrer still starts the SDK.
				PreferenceManager.getDefaultSharedPreferences(context).edit().putString("DalnoNixInstallReferrer", referrer).commit();
			}
			DalnoNix.startFromReceiver(context);
		}
	}
}
