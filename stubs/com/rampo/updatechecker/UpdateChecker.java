/*
 * Stand-in for UpdateChecker of the UpdateChecker library (com.rampo.updatechecker), which asks the
 * app store for the newest published version and is not served. Its store is the installed package:
 * start() reads the installed versionName and reports it to the result as the current version.
 */
package com.rampo.updatechecker;

import android.app.Activity;
import android.content.pm.PackageManager;

public class UpdateChecker {

	private static Activity mActivity;
	private static UpdateCheckerResult mResult;

	public UpdateChecker(Activity activity, UpdateCheckerResult result) {
		mActivity = activity;
		mResult = result;
	}

	// A found update would be shown after this many checks found it; this store never finds one.
	public static void setSuccessfulChecksRequired(int checks) {
	}

	public static void start() {
		try {
			String version = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
			mResult.returnUpToDate(version);
		} catch (PackageManager.NameNotFoundException e) {
			mResult.returnAppUnpublished();
		}
	}
}
