package com.rallalia.mobappcreator;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.rallalia.mobappcreator.PluginModule.PluginVCActivity;

import org.junit.Test;

public class LaunchFlowTest extends AppTestBase {

	@Test
	public void previewerLoginLoadsTheApp() throws Exception {
		Intent first = login("demo@example.com", "1001");
		// App 1001 has a startup section with a new hash: it opens before the menu.
		assertEquals(PluginVCActivity.class.getName(), first.getComponent().getClassName());
		assertEquals("1001", appState().getWs().getConfig().getAppID());
		assertEquals("demo@example.com", prefs().getString("appEmail", ""));
	}
}
