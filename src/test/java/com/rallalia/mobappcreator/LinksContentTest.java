package com.rallalia.mobappcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.rallalia.mobappcreator.GridMenu.GridMenuActivity;
import com.rallalia.mobappcreator.HelperClasses.MobAppSchemeLauncher;
import com.rallalia.mobappcreator.Maps.MapViewController;
import com.rallalia.mobappcreator.PluginModule.PluginVCActivity;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Web, video, content and outside links; then the content row styles and link errors. */
public class LinksContentTest extends AppTestBase {

	/**
	 * Path on the test server that the gallery image, the section header and the first content row
	 * are all expected to open, always prefixed with server.getBaseUrl().
	 */
	private static final String ABOUT = "/files/about.html";

	/**
	 * Treats the first child of the activity's content frame as a WebView and asks its shadow for
	 * the last loaded URL. It only fits screens whose root view is a WebView, such as the YouTube
	 * player and WebBrowserView; any other root throws ClassCastException.
	 */
	private static String loadedUrl(Activity a) {
		return shadowOf((WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
	}

	@Test
	public void headerGalleryAndSectionLinksOpenPagesAndVideos() throws Exception {
		// App 1400: a grid menu whose header links a video, a gallery image pushing a page, a section with a header link.
		GridMenuActivity grid = launch(login("demo@example.com", "1400"));
		// Running the posted main-looper work builds the grid's header, gallery and cells before
		// they are clicked.
		shadowOf(Looper.getMainLooper()).idle();

		grid.findViewById(R.id.menu_header_img).performClick();
		Intent video = next(grid, OpenYouTubePlayerActivity.class);
		assertEquals("ytv://abc123XYZ00", video.getDataString());
		assertEquals("https://www.youtube.com/embed/abc123XYZ00", loadedUrl(launch(video)));

		// The infinite pager's first page holds the shown image as its first child; clicking it
		// pushes WebBrowserView on the about page.
		ViewGroup gallery = (ViewGroup) grid.findViewById(R.id.infinite_viewpager);
		((ViewGroup) gallery.getChildAt(0)).getChildAt(0).performClick();
		Intent page = next(grid, WebBrowserView.class);
		assertEquals(server.getBaseUrl() + ABOUT, loadedUrl(launch(page)));

		tapCell(grid, "Welcome");
		// A cell tap starts ModuleLauncher, and launching that starts PluginVCActivity; each
		// launch/next pair follows one hop.
		PluginVCActivity section = launch(next(launch(next(grid, ModuleLauncher.class)), PluginVCActivity.class));
		section.findViewById(R.id.header_img).performClick();
		assertEquals(server.getBaseUrl() + ABOUT, next(section, WebBrowserView.class).getStringExtra("html_url"));
	}

	@Test
	public void contentLinkListsItemsAndOpensTheTappedOne() throws Exception {
		GridMenuActivity grid = launch(login("demo@example.com", "1400"));
		shadowOf(Looper.getMainLooper()).idle();
		tapCell(grid, "Welcome");
		PluginVCActivity section = launch(next(launch(next(grid, ModuleLauncher.class)), PluginVCActivity.class));

		// Its footer links mobileapp://opencontent?contentID=1.
		section.findViewById(R.id.footer_img).performClick();
		// The custom-scheme footer link goes through MobAppSchemeLauncher, which passes the
		// content ID on to ContentLauncher as the string extra "contentID".
		Intent content = next(launch(next(section, MobAppSchemeLauncher.class)), ContentLauncher.class);
		assertEquals("1", content.getStringExtra("contentID"));
		final ContentLauncher list = launch(content);
		final ListView lv = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
		// The list gets its adapter only after the content loads, so waitFor polls until it is
		// set.
		waitFor(() -> lv.getAdapter() != null);
		assertTrue(lv.getAdapter() instanceof CVCArrayAdapter);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("News", list.getSupportActionBar().getTitle());

		// Clicking with row 0's own view acts as a tap on the first item, whose link is the about
		// page.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		assertEquals(server.getBaseUrl() + ABOUT, next(list, WebBrowserView.class).getStringExtra("html_url"));
	}

	@Test
	public void outsideLinksOpenSectionContentAndPageAfterARestart() throws Exception {
		login("demo@example.com", "1001");
		// The process is gone: only the stored "appConfig" remains.
		appState().setWs(null);

		// Launching the resolved link screen puts app 1001 back in app state from the stored
		// config. Section 103 sits at position 2 there and leads to the map screen titled "Map".
		Activity link = launch(resolve(new Intent(Intent.ACTION_VIEW, Uri.parse("mobileapp://opensection?sectionID=103"))));
		assertEquals("1001", appState().getWs().getConfig().getAppID());
		Intent module = next(link, ModuleLauncher.class);
		assertEquals(2, module.getIntExtra("section_pos", -1));
		assertEquals("Map", next(launch(module), MapViewController.class).getStringExtra("title"));

		link = launch(resolve(new Intent(Intent.ACTION_VIEW, Uri.parse("mobileapp://opencontent?contentID=1"))));
		assertEquals("1", next(link, ContentLauncher.class).getStringExtra("contentID"));

		// navigate.push passes its page parameter on unchanged as html_url. The link screen
		// finishes after handing off, so it does not stay in the back stack.
		link = launch(resolve(new Intent(Intent.ACTION_VIEW, Uri.parse("mobileapp://navigate.push?page=http://example.org/p"))));
		assertEquals("http://example.org/p", next(link, WebBrowserView.class).getStringExtra("html_url"));
		assertTrue(link.isFinishing());
	}

	@Test
	public void contentRowStyles() throws Exception {
		login("demo@example.com", "1400");
		Context a = RuntimeEnvironment.getApplication();
		// Each row is {label, image URL}. An empty URL leaves the logo hidden, and a label equal
		// to the view_all string gives the full-width row.
		ArrayList<String[]> rows = new ArrayList<String[]>();
		rows.add(new String[] { "Odd", server.getBaseUrl() + "/render/w56/7/1400/a.png" });
		rows.add(new String[] { "Even", "" });
		rows.add(new String[] { a.getString(R.string.view_all), "" });
		ViewGroup parent = new ListView(a);

		// The last two string arguments act as cell height and category style: "-1" with "1" gives
		// the classic rows checked first, while "40" with "2" gives image rows sized by
		// Utils.getRelativeHeight(appState(), 40, 1).
		CVCArrayAdapter classic = new CVCArrayAdapter(a, rows, false, "-1", "1");
		View odd = classic.getView(0, null, parent), even = classic.getView(1, null, parent), all = classic.getView(2, null, parent);
		// Row colours FFFFFF / F2F2F2 at opacity 0.5, border CCCCCC at 0.5: alpha 127.
		// (ColorDrawable.setAlpha scales the colour's own alpha, so 127 shows as 126.)
		assertEquals(0x7eFFFFFF, ((ColorDrawable) odd.getBackground()).getColor());
		assertEquals(0x7eF2F2F2, ((ColorDrawable) even.getBackground()).getColor());
		assertEquals(0x7fCCCCCC, ((ColorDrawable) odd.findViewById(R.id.border).getBackground()).getColor());
		assertEquals(Color.parseColor("#333333"), ((TextView) odd.findViewById(R.id.label)).getCurrentTextColor());
		// getTextSize returns pixels, so dividing by scaledDensity gives back the 16 sp setting;
		// 0.01 absorbs float rounding.
		assertEquals(16f, ((TextView) odd.findViewById(R.id.label)).getTextSize() / a.getResources().getDisplayMetrics().scaledDensity, 0.01);
		assertEquals(View.VISIBLE, odd.findViewById(R.id.logo).getVisibility());
		assertEquals(View.GONE, even.findViewById(R.id.logo).getVisibility());
		// The view-all row spans the display, centred, without an icon.
		assertEquals(appState().getDisplayWidth(), all.findViewById(R.id.label).getLayoutParams().width);
		assertEquals(View.GONE, all.findViewById(R.id.logo).getVisibility());

		// Category style 2: the image alone at full width and the cell height, no border.
		View image = new CVCArrayAdapter(a, rows, false, "40", "2").getView(0, null, parent);
		assertEquals(View.GONE, image.findViewById(R.id.border).getVisibility());
		assertEquals(Utils.getRelativeHeight(appState(), 40, 1), image.findViewById(R.id.bg).getLayoutParams().height);
		assertNull(image.getBackground());
	}

	@Test
	public void outsideLinkRules() throws Exception {
		login("demo@example.com", "1401");
		// An unknown host opens nothing.
		Activity link = launch(resolve(new Intent(Intent.ACTION_VIEW, Uri.parse("mobileapp://nosuchhost?x=1"))));
		// An unknown host starts no activity, yet the link screen still finishes instead of
		// staying open empty.
		assertNull(shadowOf(link).getNextStartedActivity());
		assertTrue(link.isFinishing());
		// A tab menu app (menuType 0) replaces the screens above the section.
		link = launch(resolve(new Intent(Intent.ACTION_VIEW, Uri.parse("mobileapp://opensection?sectionID=14103"))));
		Intent module = next(link, ModuleLauncher.class);
		assertEquals(2, module.getIntExtra("section_pos", -1));
		// The clear-top flag is tested as a bit in the flag mask, so other flags on the intent do
		// not matter.
		assertTrue((module.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// An unknown content: a toast, and the list closes.
		final ContentLauncher content = launch(new Intent(RuntimeEnvironment.getApplication(), ContentLauncher.class).putExtra("contentID", "99"));
		// The lookup of content 99 fails asynchronously, so the test waits for the screen to
		// finish before reading the latest toast.
		waitFor(() -> content.isFinishing());
		assertEquals(content.getString(R.string.content_not_found), ShadowToast.getTextOfLatestToast());
	}
}
