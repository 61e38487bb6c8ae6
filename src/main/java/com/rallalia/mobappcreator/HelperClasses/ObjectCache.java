package com.rallalia.mobappcreator.HelperClasses;

import android.content.Context;
import android.util.Log;

import com.rallalia.mobappcreator.MainConfig;

/**
 * In-memory objects kept by the application between screens.
 */
public class ObjectCache {

	// Drops the config of a previously loaded app, so the launch screen starts from a clean state.
	public void clearObjectCache(Context c, MainConfig appState) {
		Log.d("MobAppCreator", "ObjectCache - clearObjectCache");
		appState.setWs(null);
	}
}
