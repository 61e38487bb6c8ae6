/*
 * Shows a map of places handed in by the launching intent as four parallel string lists (title,
 * address, latitude, longitude), plus a section position and a title. onCreate styles the action
 * bar from the section and app settings, picks a tabbed or plain layout by menu type, then builds
 * the map and the floating media player. setUpMap adds one marker per parsable coordinate pair and
 * points the camera at them. The player view is found lazily into flmp and shared by
 * showFlyPlayer, startFlyPlayer, onResume and onPause. onPause starts the app's transition timer
 * and onResume stops it, fetching the config again when the app was in the background.
 */
package com.rallalia.mobappcreator.Maps;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.TabHost;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.JSONConfig;
import com.rallalia.mobappcreator.JSONSections;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.R;
import com.rallalia.mobappcreator.TabMenu.TabMenu;
import com.rallalia.mobappcreator.Utils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class MapViewController extends ActionBarActivity {

	private String title;
	private int section_pos;
	private FlyMediaPlayerView flmp;
	private JSONSections section;
	private JSONConfig config;
	private MainConfig appState;
	private Drawable iconDraw;
	private Drawable navbarDraw;
	/**
	 * Read together by index in setUpMap; map_data_lng sets the row count, so the other three
	 * lists must be at least as long.
	 */
	private ArrayList<String> map_data_title;
	private ArrayList<String> map_data_address;
	private ArrayList<String> map_data_lat;
	private ArrayList<String> map_data_lng;

	/**
	 * Stays null until the map fragment returns a map, which is what setUpMapIfNeeded checks.
	 */
	private GoogleMap mMap;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle b = getIntent().getExtras();
		this.section_pos = b.getInt("section_pos");
		this.title = b.getString("title");
		this.map_data_lng=b.getStringArrayList("map_data_lng");
		this.map_data_lat=b.getStringArrayList("map_data_lat");
		this.map_data_address=b.getStringArrayList("map_data_address");
		this.map_data_title=b.getStringArrayList("map_data_title");

		appState = Utils.getAppConfig(MapViewController.this);
		config = appState.getWs().getConfig();
		// section_pos is an index into the app's section list, so it must be in range.
		section = appState.getWs().getSections().get(this.section_pos);

		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, config.getIcon(), 0, -1));
		// An empty section color yields just "#", which triggers the app-wide fallback; for
		// example, section "" and app "ff0000" give "#ff0000".
		String nbc = "#" + section.getNavigationBarColor();
		if(nbc.equals("#")){
			nbc = "#" + config.getNavigationBarColor();
		}

		getSupportActionBar().setLogo(iconDraw);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(nbc)));
		getSupportActionBar().setTitle(title);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Runs after the color background, so a configured image replaces it.
		if (!config.getAppNavBarAndroidImage().equals("")) {
			navbarDraw = Utils.loadDrawableFromFile(getApplicationContext(),
					appState, Utils.makeImageURL(appState, config.getAppNavBarAndroidImage(), 1, -1));
			getSupportActionBar().setBackgroundDrawable(navbarDraw);
		}
		
		// Menu type "0" needs the tab layout's TabHost, and TabMenu receives the current section
		// position.
		if (this.config.getMenuType().equals("0")) {
			setContentView(R.layout.map_v2_view_tab);
			TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
			TabMenu tbm = new TabMenu(this, appState, mTabHost);
			tbm.setupViews(section_pos);
		} else {
			setContentView(R.layout.map_v2_view);
		}

		// Must follow setContentView, since the map fragment R.id.map lives in the inflated
		// layout.
		setUpMapIfNeeded();
		showFlyPlayer();
	}


	private void setUpMapIfNeeded() {
		// If getMap returns null, mMap stays null, no markers are added, and the next call tries
		// again.
		if (mMap == null) {
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			if (mMap != null) {
				setUpMap();
			}
		}
	}

	private void setUpMap() {
		// These keep the last valid point, which is where the camera goes when exactly one
		// location is found.
		Double mLat=0.0;
		Double mLong=0.0;
		int locations=0;
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		// Index i picks the same row from all four lists.
		for(int i=0;i<map_data_lng.size();i++){
			// A row with a null coordinate or a coordinate that does not parse is skipped and adds
			// no marker and no bounds.
			if(map_data_lat.get(i)!=null && map_data_lng.get(i)!=null){
				try{
					// The latitude is kept only once the longitude parses too.
					double lat = Double.parseDouble(map_data_lat.get(i));
					mLong = Double.parseDouble(map_data_lng.get(i));
					mLat = lat;
					Marker m = mMap
							.addMarker(new MarkerOptions().position(
									new LatLng(mLat, mLong))
							.title(this.map_data_title.get(i))
							.snippet(this.map_data_address.get(i)));
					// The bounds grow only from markers that were actually added.
					builder.include(m.getPosition());
					locations++;
				}catch(NumberFormatException e){
				}
			}
		}
		mMap.setIndoorEnabled(true);
		mMap.setMyLocationEnabled(true);
		// With no valid point the camera is left as it is.
		if(locations!=0){
			if(locations==1){
				// One point: jump to it, then animate to zoom level 14 over 1500 ms.
				mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(mLat, mLong)));
				mMap.animateCamera(CameraUpdateFactory.zoomTo(14), 1500, null);
			}else{
				LatLngBounds bounds = builder.build();
				// Pixels kept between the bounds and the map edges.
				int padding = 10; 
				final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
				// Fit the bounds once the map has been laid out, then stop listening
				mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
					@Override
					public void onCameraChange(CameraPosition cameraPosition) {
						mMap.animateCamera(cu);
						// Without clearing the listener, every later camera change, including this
						// animation's own, would fit the bounds again.
						mMap.setOnCameraChangeListener(null);
					}
				});
			}
		}
	}

	/**
	 * Finds the player view if not yet held, then forces playback of song index curSong.
	 */
	public void startFlyPlayer(int curSong) {
		if (this.flmp == null) {
			this.flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
		}
		this.flmp.initPlayer();
		this.flmp.setForcePlay(true);
		this.flmp.setCurrentSongIndex(curSong);
		this.flmp.togglePlayer();
	}

	public void showFlyPlayer() {
		// -1 means no media player section is configured; an already-held player is handled by
		// onResume instead.
		if (appState.getMpSection() != -1 && this.flmp == null) {
			this.flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
			this.flmp.initPlayer();
			this.flmp.showMinifiedPlayer();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow acts as Back; true is returned for every item.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After a return from the background the configuration is fetched again asynchronously.
		if (appState.wasInBackground) {
			new AsyncConfRetrieve(this).execute();
		}
		// Pairs with the timer that onPause starts.
		appState.stopActivityTransitionTimer();
		if (this.flmp == null) {
			showFlyPlayer();
		} else {
			this.flmp.showMinifiedPlayer();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		appState.startActivityTransitionTimer();
		if (this.flmp != null) {
			this.flmp.hidePlayer();
		}
	}
}
