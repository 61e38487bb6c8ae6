/*
 * Read-only data holder that Gson fills from the web service's "config" object by matching each
 * JSON key to the field of the same name; the screens then read the raw values through the
 * getters. The two nested static classes are filled the same way from sub-objects of that reply.
 * There is no setter or check, so a key missing from the reply leaves its field null, and callers
 * must cope with that.
 */
package com.rallalia.mobappcreator;

import java.util.ArrayList;

/**
 * The "config" object of the web service reply (Gson): app data, colours, images and menu layout.
 * Colours are hex RRGGBB without '#', opacities fractions from 0 to 1, sizes and positions
 * numbers as text.
 */
public class JSONConfig {

	/**
	 * Every scalar is kept as text, even numbers and flags, so callers parse or compare it
	 * themselves; TabMenu, for one, shows tab icons only when getShowMenuIcon() equals "1".
	 * Renaming a field changes the JSON key Gson looks for, so the old key would be ignored and
	 * the field would stay null.
	 */
	private String appID, userID, token, message, lastUpdate, imageRender, menuType, icon, background,
			backgroundColor, navigationBarColor, appNavBarAndroidImage, updateCheckerEnabled,
			menuFont, menuFontColor, menuFontSize, menuLabelsAlign, showMenuIcon, showMenuLabel,
			menuPositionX, menuPositionY, menuRowWidth, menuRowHeight, menuRowAnimated,
			menuRowOpacity, menuRowOddColor, menuRowEvenColor, menuRowBorderColor,
			menuRowBorderOpacity, menuHeaderImage, menuHeaderImagePositionX, menuHeaderImagePositionY,
			menuHeaderLink, menuFooterImage, menuFooterType, rowOddColor, rowEvenColor, rowOpacity,
			borderColor, borderOpacity, titleFont, titleFontColor, titleFontSize;
	/**
	 * Filled from the nested "homeGallery" object; null when the reply has none.
	 */
	private HomeGallery homeGallery;
	/**
	 * Filled from the nested "menuPageControl" object; null when the reply has none.
	 */
	private MenuPageControl menuPageControl;

	/**
	 * The getters return the stored value as it is, so a caller gets null for any absent key
	 * rather than a default.
	 */
	public String getAppID() { return appID; }
	public String getUserID() { return userID; }
	public String getToken() { return token; }
	public String getMessage() { return message; }
	public String getLastUpdate() { return lastUpdate; }
	public String getImageRender() { return imageRender; }
	public String getMenuType() { return menuType; }
	public String getIcon() { return icon; }
	public String getBackground() { return background; }
	public String getBackgroundColor() { return backgroundColor; }
	public String getNavigationBarColor() { return navigationBarColor; }
	public String getAppNavBarAndroidImage() { return appNavBarAndroidImage; }
	public String getUpdateCheckerEnabled() { return updateCheckerEnabled; }
	public String getMenuFont() { return menuFont; }
	public String getMenuFontColor() { return menuFontColor; }
	public String getMenuFontSize() { return menuFontSize; }
	public String getMenuLabelsAlign() { return menuLabelsAlign; }
	public String getShowMenuIcon() { return showMenuIcon; }
	public String getShowMenuLabel() { return showMenuLabel; }
	public String getMenuPositionX() { return menuPositionX; }
	public String getMenuPositionY() { return menuPositionY; }
	public String getMenuRowWidth() { return menuRowWidth; }
	public String getMenuRowHeight() { return menuRowHeight; }
	public String getMenuRowAnimated() { return menuRowAnimated; }
	public String getMenuRowOpacity() { return menuRowOpacity; }
	public String getMenuRowOddColor() { return menuRowOddColor; }
	public String getMenuRowEvenColor() { return menuRowEvenColor; }
	public String getMenuRowBorderColor() { return menuRowBorderColor; }
	public String getMenuRowBorderOpacity() { return menuRowBorderOpacity; }
	public String getMenuHeaderImage() { return menuHeaderImage; }
	public String getMenuHeaderImagePositionX() { return menuHeaderImagePositionX; }
	public String getMenuHeaderImagePositionY() { return menuHeaderImagePositionY; }
	public String getMenuHeaderLink() { return menuHeaderLink; }
	public String getMenuFooterImage() { return menuFooterImage; }
	public String getMenuFooterType() { return menuFooterType; }
	public String getRowOddColor() { return rowOddColor; }
	public String getRowEvenColor() { return rowEvenColor; }
	public String getRowOpacity() { return rowOpacity; }
	public String getBorderColor() { return borderColor; }
	public String getBorderOpacity() { return borderOpacity; }
	public String getTitleFont() { return titleFont; }
	public String getTitleFontColor() { return titleFontColor; }
	public String getTitleFontSize() { return titleFontSize; }
	public HomeGallery getHomeGallery() { return homeGallery; }
	public MenuPageControl getMenuPageControl() { return menuPageControl; }

	/**
	 * Home gallery of the grid and list menus: images (names appended to the image renderer URL)
	 * with their links at the same index; the iPhone5 lists are for big screens.
	 */
	public static class HomeGallery {
		/**
		 * Style, timing and position values arrive as text, like the top-level fields.
		 */
		private String style, transitionType, transitionTime, disableUserInteractive, androidImagePosition;
		/**
		 * Each list keeps the order of its JSON array, which is what pairs an image with the link
		 * at the same index; a list absent from the reply is null, not empty, so test it before
		 * iterating.
		 */
		private ArrayList<String> images, links, imagesiPhone5, linksiPhone5;

		public String getStyle() { return style; }
		public String getTransitionType() { return transitionType; }
		public String getTransitionTime() { return transitionTime; }
		public String getDisableUserInteractive() { return disableUserInteractive; }
		public String getAndroidImagePosition() { return androidImagePosition; }
		public ArrayList<String> getImages() { return images; }
		public ArrayList<String> getLinks() { return links; }
		public ArrayList<String> getImagesiPhone5() { return imagesiPhone5; }
		public ArrayList<String> getLinksiPhone5() { return linksiPhone5; }
	}

	// Colours of the grid menu's page indicator.
	public static class MenuPageControl {
		/**
		 * Same text form as the top-level colour and opacity fields.
		 */
		private String opacity, normal, selected;

		public String getOpacity() { return opacity; }
		public String getNormal() { return normal; }
		public String getSelected() { return selected; }
	}
}
