package com.rallalia.mobappcreator.TabMenu;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.TabHost;

import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.Maps.MapViewController;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.PluginModule.PluginVCActivity;
import com.rallalia.mobappcreator.Utils;

import java.util.ArrayList;

/**
 * Tab bar of the menu sections (menuType 0) in a section screen. The screen's own views stay
 * outside the tabs, so every tab content is empty. Choosing another tab opens that section through
 * ModuleLauncher in place of this screen; a "RadioVC" section plays in the mini player instead.
 */
public class TabMenu {

	private Activity mActivity;
	private MainConfig appState;
	private TabHost mTabHost;

	public TabMenu(Activity activity, MainConfig appState, TabHost tabHost) {
		this.mActivity = activity;
		this.appState = appState;
		this.mTabHost = tabHost;
	}

	public void setupViews(final int pos) {
		mTabHost.setup();
		ArrayList<String[]> items = Utils.getMenuItems(appState);
		for (int i = 0; i < items.size(); i++) {
			TabHost.TabSpec spec = mTabHost.newTabSpec(String.valueOf(i));
			if (appState.getWs().getConfig().getShowMenuIcon().equals("1")) {
				spec.setIndicator(items.get(i)[0], Utils.loadDrawableFromFile(mActivity, appState, Utils.makeImageURL(appState, items.get(i)[1], 0, i)));
			} else {
				spec.setIndicator(items.get(i)[0]);
			}
			mTabHost.addTab(spec.setContent(new TabHost.TabContentFactory() {
				public View createTabContent(String tag) {
					return new View(mActivity);
				}
			}));
		}
		mTabHost.setCurrentTab(pos);

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				int section = Integer.parseInt(tabId);
				Log.d("MobAppCreator", "TabMenu - onTabChanged - section " + section);
				if (section == pos) {
					return;
				}
				if (appState.getWs().getSections().get(section).getType().equals("RadioVC")) {
					appState.setMpSection(section);
					// Back to this screen's tab; that call ends at the return above
					mTabHost.setCurrentTab(pos);
					if (mActivity instanceof PluginVCActivity) {
						((PluginVCActivity) mActivity).startFlyPlayer(0);
					} else {
						((MapViewController) mActivity).startFlyPlayer(0);
					}
				} else {
					Intent intent = new Intent(mActivity, ModuleLauncher.class);
					intent.putExtra("section_pos", section);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mActivity.startActivity(intent);
					mActivity.overridePendingTransition(0, 0);
					mActivity.finish();
				}
			}
		});
	}
}
