package com.rallalia.mobappcreator;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the "html_url" extra; links followed on it stay in this view.
 */
public class WebBrowserView extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("html_url");
		Log.d("MobAppCreator", "WebBrowserView - onCreate - html_url: " + url);

		WebView wv = new WebView(this);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient());
		setContentView(wv);
		if (url != null)
			wv.loadUrl(url);
	}
}
