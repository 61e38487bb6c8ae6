package com.rallalia.mobappcreator;

import java.util.ArrayList;

/**
 * One section of the app (Gson). type names its module (PluginVC, RadioVC, MapVC, LoginVC, ...).
 * Plug-in sections carry their page zip and initial page, radio sections their media list, map
 * sections their points. Flags are "0" or "1".
 */
public class JSONSections {

	private String sectionID, name, type, icon, background, startup_hash, initialURL, websiteZipFile,
			waitingMessage, jsVariables, hideNavBar, navigationBarColor, header, headerHeight,
			headerLink, footer, footerHeight, footerLink, scalesPageToFit, playerControlDisabled;
	private ArrayList<MediaItem> media;
	private ArrayList<MapPoint> points;

	public String getSectionID() { return sectionID; }
	public String getName() { return name; }
	public String getType() { return type; }
	public String getIcon() { return icon; }
	public String getBackground() { return background; }
	public String getStartup_hash() { return startup_hash; }
	public String getInitialURL() { return initialURL; }
	public String getWebsiteZipFile() { return websiteZipFile; }
	public String getWaitingMessage() { return waitingMessage; }
	public String getJsVariables() { return jsVariables; }
	public String getHideNavBar() { return hideNavBar; }
	public String getNavigationBarColor() { return navigationBarColor; }
	public String getHeader() { return header; }
	public String getHeaderHeight() { return headerHeight; }
	public String getHeaderLink() { return headerLink; }
	public String getFooter() { return footer; }
	public String getFooterHeight() { return footerHeight; }
	public String getFooterLink() { return footerLink; }
	public String getScalesPageToFit() { return scalesPageToFit; }
	public String getPlayerControlDisabled() { return playerControlDisabled; }
	public ArrayList<MediaItem> getMedia() { return media; }
	public ArrayList<MapPoint> getPoints() { return points; }

	// A stream of a radio section; useExoPlayer "1" plays it through MobExoPlayer.
	public static class MediaItem {
		private String title, text, icon, url, useExoPlayer, exoPlayerType;

		public String getTitle() { return title; }
		public String getText() { return text; }
		public String getIcon() { return icon; }
		public String getUrl() { return url; }
		public String getUseExoPlayer() { return useExoPlayer; }
		public String getExoPlayerType() { return exoPlayerType; }
	}

	// A map section's point; lat and lng are decimal degrees as text.
	public static class MapPoint {
		private String title, address, lat, lng;

		public String getTitle() { return title; }
		public String getAddress() { return address; }
		public String getLat() { return lat; }
		public String getLng() { return lng; }
	}
}
