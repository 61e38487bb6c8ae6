package com.rallalia.mobappcreator;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.gson.Gson;
import com.rallalia.mobappcreator.HelperClasses.WebService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Shared helpers: the app state, sizes relative to the design, image URLs and the app's image
 * files stored in the "mobappcreator_store" dir.
 */
public class Utils {

	public static MainConfig getAppConfig(Context c) {
		return getAppConfig(c, false);
	}

	/**
	 * The global state. If the process was restarted (no config in memory) the stored config and
	 * screen size are read back, except for the launch screen, which loads the config itself.
	 */
	public static MainConfig getAppConfig(Context c, boolean launcher) {
		MainConfig appState = (MainConfig) c.getApplicationContext();
		if (!launcher && appState.getWs() == null) {
			SharedPreferences prefs = c.getSharedPreferences("mobappcreator_store", Context.MODE_PRIVATE);
			String appConfig = prefs.getString("appConfig", "");
			if (!appConfig.equals("")) {
				Log.d("MobAppCreator", "Utils - getAppConfig - Restoring stored config");
				WSResponse ws = new Gson().fromJson(appConfig, WSResponse.class);
				ws.setSections(ws.getSections());
				appState.setWs(ws);
			}
			if (appState.getDisplayWidth() == 0) {
				appState.setDisplayWidth(prefs.getInt("displayWidth", 0));
				appState.setDisplayHeight(prefs.getInt("displayHeight", 0));
			}
		}
		return appState;
	}

	// Designs are made for a 640 px wide screen (320 pt with points set to 1); heights scale by the
	// same factor.
	public static int getRelativeWidth(MainConfig appState, int px) {
		return getRelativeWidth(appState, px, 0);
	}

	public static int getRelativeWidth(MainConfig appState, int px, int points) {
		return px * appState.getDisplayWidth() / (points == 1 ? 320 : 640);
	}

	public static int getRelativeHeight(MainConfig appState, int px) {
		return getRelativeWidth(appState, px, 0);
	}

	public static int getRelativeHeight(MainConfig appState, int px, int points) {
		return getRelativeWidth(appState, px, points);
	}

	// Positions from the config are in points.
	public static int getRelativeXPosition(MainConfig appState, String x) {
		return getRelativeWidth(appState, Integer.parseInt(x), 1);
	}

	public static int getRelativeYPosition(MainConfig appState, String y) {
		return getRelativeHeight(appState, Integer.parseInt(y), 1);
	}

	public static String makeImageURL(MainConfig appState, String image, int type, int sectionPos) {
		return makeImageURL(appState, image, type, sectionPos, defaultWidth(appState, type));
	}

	/**
	 * URL of an image from the image renderer at the given width (5000 asks for the original).
	 * The image name carries its own leading "/".
	 */
	public static String makeImageURL(MainConfig appState, String image, int type, int sectionPos, int width) {
		return imageURL(appState.getWs().getConfig(), image, width);
	}

	// Icons (type 0) are 114 px wide on the design, other images (type 1) take the full width.
	private static int defaultWidth(MainConfig appState, int type) {
		return type == 0 ? getRelativeWidth(appState, 114) : appState.getDisplayWidth();
	}

	private static String imageURL(JSONConfig config, String image, int width) {
		return config.getImageRender() + "w" + width + "/" + config.getUserID() + "/"
				+ config.getAppID() + image;
	}

	// Stored file name of a URL: its path and query with "/", "." and "=" made "_".
	private static String fileName(String url) {
		try {
			url = new URL(url).getFile();
		} catch (MalformedURLException e) {
		}
		return url.replace("/", "_").replace(".", "_").replace("=", "_");
	}

	// Saves the URL to the store dir as appID + "." + fileName(url) until it is renamed.
	public static boolean downloadFile(Context ctx, JSONConfig config, String url) {
		File file = new File(ctx.getDir("mobappcreator_store", Context.MODE_PRIVATE), config.getAppID() + "." + fileName(url));
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(WebService.serverURL(url)).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(60000);
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.d("MobAppCreator", "Utils - downloadFile - HTTP " + conn.getResponseCode() + " " + url);
					return false;
				}
				FileOutputStream out = new FileOutputStream(file);
				out.write(WebService.readAll(conn.getInputStream()));
				out.close();
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			Log.d("MobAppCreator", "Utils - downloadFile - Error " + e.toString() + " " + url);
			file.delete();
			return false;
		}
		Log.d("MobAppCreator", "Utils - downloadFile - Saved " + file.getName());
		return true;
	}

	// Gives a downloaded file its final name. True if the final file is there afterwards.
	public static boolean renameDownloadedFile(File dir, String appID, String url) {
		File file = new File(dir, appID + "." + fileName(url));
		File finalFile = new File(dir, fileName(url));
		if (!file.exists())
			return finalFile.exists();
		finalFile.delete();
		return file.renameTo(finalFile);
	}

	/**
	 * URLs of every image the screens read with loadDrawableFromFile and loadBackgroundFromFile:
	 * app icon, nav bar image, menu footer and background, and each section's icon and background.
	 * Built from the given reply, which may not be the one in appState yet.
	 */
	private static ArrayList<String> appFileURLs(MainConfig appState, WSResponse ws) {
		JSONConfig config = ws.getConfig();
		int iconWidth = defaultWidth(appState, 0), fullWidth = defaultWidth(appState, 1);
		ArrayList<String> urls = new ArrayList<String>();
		addImageURL(urls, config, config.getIcon(), iconWidth);
		addImageURL(urls, config, config.getAppNavBarAndroidImage(), fullWidth);
		addImageURL(urls, config, config.getMenuFooterImage(), 5000);
		addImageURL(urls, config, config.getBackground(), fullWidth);
		for (JSONSections section : ws.getSections()) {
			addImageURL(urls, config, section.getIcon(), iconWidth);
			addImageURL(urls, config, section.getBackground(), fullWidth);
		}
		return urls;
	}

	private static void addImageURL(ArrayList<String> urls, JSONConfig config, String image, int width) {
		if (image != null && !image.equals(""))
			urls.add(imageURL(config, image, width));
	}

	// Downloads the app's images; files already stored are kept unless a download is forced.
	public static boolean downloadAppFiles(Context ctx, MainConfig appState, WSResponse ws) {
		File dir = ctx.getDir("mobappcreator_store", Context.MODE_PRIVATE);
		boolean ok = true;
		for (String url : appFileURLs(appState, ws)) {
			if (appState.getForceAppFilesDownload() || !new File(dir, fileName(url)).exists())
				ok = downloadFile(ctx, ws.getConfig(), url) && ok;
		}
		return ok;
	}

	public static boolean renameDownloadedFiles(Context ctx, MainConfig appState, WSResponse ws) {
		File dir = ctx.getDir("mobappcreator_store", Context.MODE_PRIVATE);
		boolean ok = true;
		for (String url : appFileURLs(appState, ws))
			ok = renameDownloadedFile(dir, ws.getConfig().getAppID(), url) && ok;
		return ok;
	}

	// The stored image of a URL made by makeImageURL (an empty drawable when it is missing).
	public static Drawable loadDrawableFromFile(Context ctx, MainConfig appState, String url) {
		File file = new File(ctx.getDir("mobappcreator_store", Context.MODE_PRIVATE), fileName(url));
		if (!file.exists())
			Log.d("MobAppCreator", "Utils - loadDrawableFromFile - Missing " + file.getName());
		return new BitmapDrawable(ctx.getResources(), BitmapFactory.decodeFile(file.getPath()));
	}

	// The stored icon of an image name from the config.
	public static Drawable loadImageFromFile(Context ctx, MainConfig appState, String image) {
		return loadDrawableFromFile(ctx, appState, makeImageURL(appState, image, 0, -1));
	}

	// Background of the section at sectionPos (-1: the app's), or null without one.
	public static Drawable loadBackgroundFromFile(Context ctx, MainConfig appState, int sectionPos) {
		String image = appState.getWs().getConfig().getBackground();
		if (sectionPos != -1) {
			String sectionImage = appState.getWs().getSections().get(sectionPos).getBackground();
			if (sectionImage != null && !sectionImage.equals(""))
				image = sectionImage;
		}
		if (image == null || image.equals(""))
			return null;
		return loadDrawableFromFile(ctx, appState, makeImageURL(appState, image, 1, sectionPos));
	}

	public static void deleteRecursive(File file) {
		if (file.isDirectory()) {
			for (File child : file.listFiles())
				deleteRecursive(child);
		}
		file.delete();
	}

	// {name, icon} of each menu section, in menu order.
	public static ArrayList<String[]> getMenuItems(MainConfig appState) {
		ArrayList<String[]> items = new ArrayList<String[]>();
		for (int i = 0; i < appState.getWs().getMenuSectionsSize(); i++) {
			JSONSections section = appState.getWs().getSections().get(i);
			items.add(new String[] { section.getName(), section.getIcon() });
		}
		return items;
	}

	// True when the device draws software navigation buttons.
	public static boolean hasNavBar(Context c) {
		Resources res = c.getResources();
		int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
		return id > 0 && res.getBoolean(id);
	}

	public static int getStatusBarHeight(Context c) {
		return androidDimen(c, "status_bar_height");
	}

	public static int getNavBarHeight(Context c) {
		return androidDimen(c, "navigation_bar_height");
	}

	private static int androidDimen(Context c, String name) {
		int id = c.getResources().getIdentifier(name, "dimen", "android");
		return id > 0 ? c.getResources().getDimensionPixelSize(id) : 0;
	}
}
