package com.rallalia.mobappcreator.HelperClasses.SystemUiHelper;

import android.app.Activity;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Shows and hides the system bars and the action bar of an activity. level 0 dims the bars, 1 also
 * hides the status bar, 2 or more also hides the navigation bar; flags are further View system UI
 * flags set while hidden.
 */
public class SystemUiHelper {

	private final Activity mActivity;
	private final int mHideFlags;

	public SystemUiHelper(Activity activity, int level, int flags) {
		mActivity = activity;
		int hide = View.SYSTEM_UI_FLAG_LOW_PROFILE | flags;
		if (level >= 1) {
			hide |= View.SYSTEM_UI_FLAG_FULLSCREEN;
		}
		if (level >= 2) {
			hide |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		mHideFlags = hide;
	}

	public boolean isShowing() {
		ActionBar ab = getActionBar();
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
				|| (mActivity.getWindow().getDecorView().getSystemUiVisibility() & mHideFlags) == 0)
				&& (ab == null || ab.isShowing());
	}

	public void show() {
		setShowing(true);
	}

	public void hide() {
		setShowing(false);
	}

	private void setShowing(boolean showing) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mActivity.getWindow().getDecorView().setSystemUiVisibility(showing ? View.SYSTEM_UI_FLAG_VISIBLE : mHideFlags);
		}
		ActionBar ab = getActionBar();
		if (ab != null && showing) {
			ab.show();
		} else if (ab != null) {
			ab.hide();
		}
	}

	private ActionBar getActionBar() {
		return mActivity instanceof AppCompatActivity ? ((AppCompatActivity) mActivity).getSupportActionBar() : null;
	}
}
