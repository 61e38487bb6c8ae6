/*
 * Plays a YouTube video by loading its embed page into a full-screen WebView with JavaScript on;
 * the video ID comes from the launching intent's data URI.
 */
package com.rallalia.mobappcreator.YouTube;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Plays the video of a ytv://ID intent: its YouTube embed page in a WebView.
 */
public class OpenYouTubePlayerActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String videoID = getIntent().getData().getAuthority();
		Log.d("MobAppCreator", "OpenYouTubePlayerActivity - onCreate - video " + videoID);

		WebView wv = new WebView(this);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient());
		setContentView(wv);
		wv.loadUrl("https://www.youtube.com/embed/" + videoID);
	}
}
