package com.rallalia.mobappcreator;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Application object holding the global state: the loaded app config, screen size, device data and
 * the flags shared by the screens.
 */
public class MainConfig extends Application {

	// false: the previewer (login or template). true: a published app.
	public static boolean FINAL_APP = false;

	// Time an activity switch may take before the app counts as gone to the background.
	private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

	public volatile boolean wasInBackground;
	private Timer mActivityTransitionTimer;
	private TimerTask mActivityTransitionTimerTask;

	private WSResponse ws;
	private int displayWidth;
	private int displayHeight;
	private boolean showSplash = true;
	private boolean forceAppFilesDownload = false;
	private int mpSection = -1;
	private volatile boolean retrievingConf = false;
	private String appVersion;
	private String osVersion;
	private String deviceInfo;
	private String udid;

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			appVersion = "";
		}
		osVersion = Build.VERSION.RELEASE;
		deviceInfo = Build.MANUFACTURER + " " + Build.MODEL;
		udid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		if (udid == null)
			udid = "";
		Log.d("MobAppCreator", "MainConfig - onCreate - version " + appVersion + " os " + osVersion + " device " + deviceInfo);
	}

	public WSResponse getWs() { return ws; }
	public void setWs(WSResponse ws) { this.ws = ws; }
	public int getDisplayWidth() { return displayWidth; }
	public void setDisplayWidth(int displayWidth) { this.displayWidth = displayWidth; }
	public int getDisplayHeight() { return displayHeight; }
	public void setDisplayHeight(int displayHeight) { this.displayHeight = displayHeight; }

	// Tall 16:9-like screens (e.g. 640x1136, 720x1280) get the big screen images.
	public boolean getIsBigScreen() { return displayWidth > 0 && (float) displayHeight / displayWidth >= 1.7f; }

	public boolean getShowSplash() { return showSplash; }
	public void setShowSplash(boolean showSplash) { this.showSplash = showSplash; }
	public boolean getForceAppFilesDownload() { return forceAppFilesDownload; }
	public void setForceAppFilesDownload(boolean forceAppFilesDownload) { this.forceAppFilesDownload = forceAppFilesDownload; }

	// Position of the section playing in the media player, -1 for none.
	public int getMpSection() { return mpSection; }
	public void setMpSection(int mpSection) { this.mpSection = mpSection; }

	public boolean getRetrievingConf() { return retrievingConf; }
	public void setRetrievingConf(boolean retrievingConf) { this.retrievingConf = retrievingConf; }

	public double getLat() {
		Location l = lastLocation();
		return l == null ? 0 : l.getLatitude();
	}

	public double getLng() {
		Location l = lastLocation();
		return l == null ? 0 : l.getLongitude();
	}

	// Last known location of any provider, or null without one (or without permission).
	private Location lastLocation() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime()))
					best = l;
			}
		} catch (SecurityException e) {
			Log.d("MobAppCreator", "MainConfig - lastLocation - no permission");
		}
		return best;
	}

	public String getAppVersion() { return appVersion; }
	public String getOsVersion() { return osVersion; }
	public String getDeviceInfo() { return deviceInfo; }

	// Device id sent as "user" to the web service.
	public String getUDID() { return udid; }

	// Hash naming this build of the app; the web service finds a final app by it.
	public String getHash() { return getString(R.string.app_hash); }

	// Position of a section in getSections() by its ID; 0 (the first section) when not found.
	public int getSectionPos(String sectionID) {
		for (int i = 0; i < ws.getSections().size(); i++) {
			if (ws.getSections().get(i).getSectionID().equals(sectionID))
				return i;
		}
		Log.d("MobAppCreator", "MainConfig - getSectionPos - sectionID not found " + sectionID);
		return 0;
	}

	// Called on every activity's onPause: without a resume in time the app is in the background.
	public void startActivityTransitionTimer() {
		mActivityTransitionTimer = new Timer();
		mActivityTransitionTimerTask = new TimerTask() {
			public void run() {
				wasInBackground = true;
			}
		};
		mActivityTransitionTimer.schedule(mActivityTransitionTimerTask, MAX_ACTIVITY_TRANSITION_TIME_MS);
	}

	// Called on every activity's onResume.
	public void stopActivityTransitionTimer() {
		if (mActivityTransitionTimerTask != null)
			mActivityTransitionTimerTask.cancel();
		if (mActivityTransitionTimer != null)
			mActivityTransitionTimer.cancel();
		wasInBackground = false;
	}
}
