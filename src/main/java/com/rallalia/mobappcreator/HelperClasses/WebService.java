package com.rallalia.mobappcreator.HelperClasses;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * GET calls to the builder web service. The JVM system property mobappcreator.server (e.g.
 * http://127.0.0.1:8080), when set, replaces scheme, host and port of every builder URL.
 */
public class WebService {

	private String baseURL;

	public WebService(String baseURL) {
		this.baseURL = baseURL;
	}

	// Calls baseURL + method with the params URL-encoded. Returns the body, or null on any failure.
	public String webGet(String method, Map<String, String> params) {
		StringBuilder url = new StringBuilder(serverURL(baseURL + method));
		String sep = url.indexOf("?") > -1 ? "&" : "?";
		try {
			for (Map.Entry<String, String> param : params.entrySet()) {
				url.append(sep).append(URLEncoder.encode(param.getKey(), "UTF-8")).append("=")
						.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
				sep = "&";
			}
			Log.d("MobAppCreator", "WebService - webGet - " + url);
			HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.d("MobAppCreator", "WebService - webGet - HTTP " + conn.getResponseCode());
					return null;
				}
				return new String(readAll(conn.getInputStream()), "UTF-8");
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			Log.d("MobAppCreator", "WebService - webGet - Error " + e.toString());
			return null;
		}
	}

	// The URL with scheme, host and port taken from mobappcreator.server when it is set.
	public static String serverURL(String url) {
		String server = System.getProperty("mobappcreator.server");
		if (server == null || server.equals(""))
			return url;
		try {
			return server.replaceAll("/+$", "") + new URL(url).getFile();
		} catch (MalformedURLException e) {
			return url;
		}
	}

	public static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = is.read(buffer)) != -1)
			out.write(buffer, 0, n);
		is.close();
		return out.toByteArray();
	}
}
