package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.rallalia.mobappcreator.Maps.MapViewController;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.PluginModule.PluginVCActivity;

import java.util.ArrayList;

/**
 * Opens the section at "section_pos" by its type and finishes; it has no UI. A section screen of a
 * tab, side or reside app (menuType 0, 4, 24) draws that menu itself.
 */
public class ModuleLauncher extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainConfig appState = Utils.getAppConfig(this);
		ArrayList<JSONSections> sections = appState.getWs().getSections();
		int section_pos = getIntent().getIntExtra("section_pos", 0);
		JSONSections section = sections.get(section_pos);
		String menuType = appState.getWs().getConfig().getMenuType();
		Log.d("MobAppCreator", "ModuleLauncher - onCreate - section " + section_pos + " type " + section.getType());

		if (section.getType().equals("RadioVC")) {
			// The radio plays in the mini player of the screen below, starting with its first item.
			appState.setMpSection(section_pos);
			if (section.getMedia() != null && section.getMedia().size() > 0)
				startService(FlyMediaPlayerView.playIntent(this, section.getMedia().get(0), 0));
			// Tab, side and reside apps have no menu screen: the first other menu section carries it.
			if (menuType.equals("0") || menuType.equals("4") || menuType.equals("24")) {
				for (int k = 0; k < appState.getWs().getMenuSectionsSize(); k++) {
					if (!sections.get(k).getType().equals("RadioVC")) {
						section_pos = k;
						section = sections.get(k);
						break;
					}
				}
			}
		}

		Intent i = null;
		if (section.getType().equals("PluginVC")) {
			i = new Intent(this, PluginVCActivity.class);
			i.putExtra("section_pos", section_pos);
		} else if (section.getType().equals("MapVC")) {
			// MapViewController reads the points as four parallel lists.
			ArrayList<String> titles = new ArrayList<String>(), addresses = new ArrayList<String>(),
					lats = new ArrayList<String>(), lngs = new ArrayList<String>();
			if (section.getPoints() != null) {
				for (JSONSections.MapPoint p : section.getPoints()) {
					titles.add(p.getTitle());
					addresses.add(p.getAddress());
					lats.add(p.getLat());
					lngs.add(p.getLng());
				}
			}
			Bundle bundle = new Bundle();
			bundle.putInt("section_pos", section_pos);
			bundle.putString("title", section.getName());
			bundle.putStringArrayList("map_data_title", titles);
			bundle.putStringArrayList("map_data_address", addresses);
			bundle.putStringArrayList("map_data_lat", lats);
			bundle.putStringArrayList("map_data_lng", lngs);
			i = new Intent(this, MapViewController.class);
			i.putExtras(bundle);
		} else if (!section.getType().equals("RadioVC")) {
			Log.d("MobAppCreator", "ModuleLauncher - onCreate - Type not available " + section.getType());
		}
		if (i != null) {
			startActivity(i);
			overridePendingTransition(0, 0);
		}
		finish();
	}
}
