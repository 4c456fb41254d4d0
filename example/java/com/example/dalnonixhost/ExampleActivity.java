package com.example.dalnonixhost;

import android.app.Activity;
import android.os.Bundle;

import com.dalnonix.appszoomsdk.DalnoNix;

/**
 * The example host app's activity: starts the SDK and shows an ad.
 */
public class ExampleActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK is started before the ad is asked for; showAd may run before any ad has been
		// fetched.
		DalnoNix.start(this);
		DalnoNix.showAd(this);
	}
}
