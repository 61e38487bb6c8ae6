package com.rallalia.mobappcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UtilsRulesTest extends AppTestBase {

	@Test
	public void sizesAndPositionsScaleFromTheDesignWidth() {
		MainConfig app = appState();
		app.setDisplayWidth(720);
		app.setDisplayHeight(1280);
		// Pixels on a 640 px wide design, points on a 320 pt one; heights by the width's factor.
		assertEquals(128, Utils.getRelativeWidth(app, 114));
		assertEquals(135, Utils.getRelativeHeight(app, 120));
		assertEquals(90, Utils.getRelativeWidth(app, 40, 1));
		assertEquals(180, Utils.getRelativeHeight(app, 80, 1));
		// Positions from the config are points.
		assertEquals(90, Utils.getRelativeXPosition(app, "40"));
		assertEquals(450, Utils.getRelativeYPosition(app, "200"));
	}

	@Test
	public void downloadsAreStoredUnderTheAppIdUntilRenamed() {
		Context ctx = RuntimeEnvironment.getApplication();
		File dir = ctx.getDir("mobappcreator_store", 0);
		JSONConfig config = new Gson().fromJson("{\"appID\":\"1001\"}", JSONConfig.class);
		// A builder URL goes to the server named by mobappcreator.server; the stored name is the
		// one PluginVC's retrieveFileTask unpacks from.
		assertTrue(Utils.downloadFile(ctx, config, "http://admin.builder.example/api/v3/?m=getFile&file=demo.zip"));
		assertTrue(new File(dir, "1001._api_v3_?m_getFile&file_demo_zip").isFile());

		String icon = server.getBaseUrl() + "/render/w57/7/1001/icons/news.png";
		assertTrue(Utils.downloadFile(ctx, config, icon));
		assertTrue(Utils.renameDownloadedFile(dir, "1001", icon));
		assertTrue(new File(dir, "_render_w57_7_1001_icons_news_png").isFile());
		assertFalse(new File(dir, "1001._render_w57_7_1001_icons_news_png").exists());
		// Renaming again finds the final file in place.
		assertTrue(Utils.renameDownloadedFile(dir, "1001", icon));

		String missing = server.getBaseUrl() + "/files/missing.html";
		assertFalse(Utils.downloadFile(ctx, config, missing));
		assertFalse(new File(dir, "1001._files_missing_html").exists());
		assertFalse(Utils.renameDownloadedFile(dir, "1001", missing));
	}

	@Test
	public void configWithMenuSectionsAloneAndUnknownSectionIds() {
		// Every stand-in app has all three section lists: here the startup and off lists are missing.
		WSResponse menuOnly = new Gson().fromJson("{\"sections\":[{\"sectionID\":\"1\",\"type\":\"PluginVC\"}]}",
				WSResponse.class);
		assertEquals(1, menuOnly.getSections().size());
		assertEquals(1, menuOnly.getStartupSectionsSize());
		assertFalse(menuOnly.hasLoginModule());
		// An unknown section ID falls back to the first section.
		appState().setWs(menuOnly);
		assertEquals(0, appState().getSectionPos("99"));
	}
}
