package com.rallalia.mobappcreator.HelperClasses;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	// A page name without an http(s) scheme lives in the unpacked plug-in folder
	public static boolean isLocal(String url) {
		return url != null && !url.toLowerCase().startsWith("http://")
				&& !url.toLowerCase().startsWith("https://");
	}

	// Local file path of a picked uri; content uris are copied into the cache dir
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			File file = new File(context.getCacheDir(), "picked_media");
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[16384];
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
			return file.getAbsolutePath();
		} catch (IOException | RuntimeException e) {
			Log.d("MobAppCreator", "FileUtils - getPath - could not read " + uri + ": " + e.toString());
			return null;
		}
	}
}
