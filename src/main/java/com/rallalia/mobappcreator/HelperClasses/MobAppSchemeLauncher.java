/*
 * Routes an incoming URI to a screen and then closes itself without showing any UI. The URI host
 * picks the target: opensection starts ModuleLauncher with the section's position from the app
 * config, opencontent starts ContentLauncher with the content ID, and navigate.push starts
 * WebBrowserView with the page URL; any other host starts nothing.
 */
package com.rallalia.mobappcreator.HelperClasses;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.rallalia.mobappcreator.ContentLauncher;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.Utils;
import com.rallalia.mobappcreator.WebBrowserView;

public class MobAppSchemeLauncher extends Activity  {
    private MainConfig appState;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded first because the section lookup and the menu-type check below both read it.
        appState = Utils.getAppConfig(this);

        Uri url = getIntent().getData();

        Intent launchIntent = null;

        Log.d("MobAppCreator", "MobAppSchemeLauncher - performUrlAction - URL: " + url);

        if (url.getHost().equals("opensection")) {
            String sectionID = url.getQueryParameter("sectionID");

            Log.d("MobAppCreator", "MobAppSchemeLauncher - opensection - sectionID ["+sectionID+"]");

            launchIntent = new Intent(this, ModuleLauncher.class);
            // ModuleLauncher gets the section's position as looked up in the config, not the raw
            // ID taken from the URI.
            launchIntent.putExtra("section_pos", appState.getSectionPos(sectionID));
        }
        else if (url.getHost().equals("opencontent")) {
            String contentID = url.getQueryParameter("contentID");

            Log.d("MobAppCreator", "MobAppSchemeLauncher - opencontent - contentID ["+contentID+"]");

            launchIntent = new Intent(this, ContentLauncher.class);
            launchIntent.putExtra("contentID", contentID);
        }
        else if (url.getHost().equals("navigate.push")) {
            String page = url.getQueryParameter("page");

            Log.d("MobAppCreator", "MobAppSchemeLauncher - navigate.push - page ["+page+"]");

            launchIntent = new Intent(this, WebBrowserView.class);

            Bundle b = new Bundle();

            // The page URL travels under the html_url key in an extras Bundle.
            b.putString("html_url", page);

            launchIntent.putExtras(b);
        }
        else {
            Log.d("MobAppCreator", "MobAppSchemeLauncher - function not available");
        }

        // Still null when the host matched no branch; then nothing starts, but the activity still
        // finishes.
        if (launchIntent != null) {
            // For menu types 0, 4 and 24, FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of
            // the target forward by removing the activities above it, and the transition animation
            // is turned off.
            if (appState.getWs().getConfig().getMenuType().equals("0") ||
                    appState.getWs().getConfig().getMenuType().equals("4") ||
                    appState.getWs().getConfig().getMenuType().equals("24")) {

                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(launchIntent);
                overridePendingTransition(0, 0);
            } else {
                startActivity(launchIntent);
            }
        }

        finish();
    }
}
