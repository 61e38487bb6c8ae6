/*
 * Robolectric tests for the grid, list, tab, side-drawer and reside menus and for the update
 * check. Most tests log in, or read an app's JSON and rewrite config fields such as menuType,
 * menuFooterType, homeGallery, menuRowAnimated or menuHeaderImage. They then put the parsed
 * WSResponse into app state and build the menu screen with open() or controller(). The checks
 * cover page and row counts, colours, sizes, and which activity or service a tap starts. Posted
 * main-looper work is run with idle() before views are read, and tap(), find() and header() touch
 * or search the view tree by hand.
 */
package com.rallalia.mobappcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingLeftInAnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingRightInAnimationAdapter;
import com.rallalia.mobappcreator.Adapters.FlipAnimationAdapter;
import com.rallalia.mobappcreator.Adapters.MenuRowAdapter;
import com.rallalia.mobappcreator.GridMenu.GridMenuActivity;
import com.rallalia.mobappcreator.ListMenu.ListMenu;
import com.rallalia.mobappcreator.MediaPlayerSvc.MediaPlayerService;
import com.rallalia.mobappcreator.PluginModule.PluginVCActivity;
import com.special.ResideMenu.ResideMenu;
import com.thehayro.view.InfiniteViewPager;
import com.viewpagerindicator.CirclePageIndicator;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTabHost;

/** Menus and the update check on the stand-in apps 1201 (grid), 1207 (list), 1212 (tab), 1204 (side), 1224 (reside). */
public class MenusTest extends AppTestBase {

	@Test
	public void gridMenuOpensTappedSection() throws Exception {
		GridMenuActivity grid = launch(login("grid@example.com", "1201"));
		idle();
		ViewPager pager = (ViewPager) grid.findViewById(R.id.gridpager);
		// 7 sections at 6 a page (menuType 2): two pages, so the indicator takes the page control colours
		assertEquals(2, pager.getAdapter().getCount());
		// With more than one page, the indicator's fill is the page control colour at alpha cc.
		assertEquals(Color.parseColor("#cc3F51B5"), ((CirclePageIndicator) grid.findViewById(R.id.indicator)).getFillColor());
		pager.setCurrentItem(1, false);
		// Page 1 scrolls the footer canvas by one display width: with the "scroll" footer, the
		// footer moves one screen per page.
		assertEquals(appState().getDisplayWidth(), grid.findViewById(R.id.footer_canvas).getScrollX());
		pager.setCurrentItem(0, false);
		idle();
		grid.findViewById(R.id.menu_header_img).performClick();
		assertEquals("ytv://abc123XYZ00", shadowOf(grid).getNextStartedActivity().getDataString());
		tapCell(grid, "Welcome");
		Intent open = shadowOf(grid).getNextStartedActivity();
		assertEquals(0, open.getIntExtra("section_pos", -1));
		// Launching the ModuleLauncher intent must in turn start PluginVCActivity, which
		// waitForStarted returns.
		assertEquals(PluginVCActivity.class.getName(), waitForStarted(launch(open)).getComponent().getClassName());
		tapCell(grid, "Radio");
		// The radio cell starts MediaPlayerService with START_PLAY and the tone URL, and it also
		// shows the mini player in the grid.
		assertEquals(server.getBaseUrl() + "/media/tone440.wav", playStarted().getStringExtra("MediaUrl"));
		assertEquals(View.VISIBLE, grid.findViewById(R.id.fly_player_view).getVisibility());
	}

	@Test
	public void listMenuOpensTappedRow() throws Exception {
		ListMenu list = launch(login("list@example.com", "1207"));
		idle();
		ListView rows = list.getListView();
		assertTrue(rows.getAdapter() instanceof FlipAnimationAdapter);
		View first = rows.getChildAt(0), second = rows.getChildAt(1);
		assertEquals("Welcome", ((TextView) first.findViewById(R.id.label)).getText().toString());
		// odd and even rows in the configured colours at opacity 0.8
		assertEquals(Color.parseColor("#ccEEEEEE"), ((ColorDrawable) first.getBackground()).getColor());
		assertEquals(Color.parseColor("#ccDDDDDD"), ((ColorDrawable) second.getBackground()).getColor());
		// Row 0 opens section 0 through ModuleLauncher; row 1 is the radio, so it starts playback
		// instead.
		rows.performItemClick(first, 0, 0);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(ModuleLauncher.class.getName(), open.getComponent().getClassName());
		assertEquals(0, open.getIntExtra("section_pos", -1));
		rows.performItemClick(second, 1, 0);
		assertEquals(server.getBaseUrl() + "/media/tone440.wav", playStarted().getStringExtra("MediaUrl"));
	}

	@Test
	public void homeGalleryImageFollowsItsLink() throws Exception {
		ListMenu list = launch(login("list@example.com", "1207"));
		InfiniteViewPager gallery = (InfiniteViewPager) list.findViewById(R.id.infinite_viewpager);
		// The gallery opens a different kind of target per image: image 0 opens section 2, image 1
		// opens content 1, and image 2 opens the about page.
		tap(gallery);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(ModuleLauncher.class.getName(), open.getComponent().getClassName());
		assertEquals(2, open.getIntExtra("section_pos", -1));
		gallery.setCurrentIndicator(1);
		tap(gallery);
		open = shadowOf(list).getNextStartedActivity();
		assertEquals(ContentLauncher.class.getName(), open.getComponent().getClassName());
		assertEquals("1", open.getStringExtra("contentID"));
		gallery.setCurrentIndicator(2);
		tap(gallery);
		open = shadowOf(list).getNextStartedActivity();
		assertEquals(WebBrowserView.class.getName(), open.getComponent().getClassName());
		assertEquals(server.getBaseUrl() + "/files/about.html", open.getStringExtra("html_url"));
	}

	@Test
	public void tabMenuOpensChosenTab() throws Exception {
		// For a tab app, the login screen's started intent leads straight to the section screen at
		// position 0.
		PluginVCActivity first = launch(waitForStarted(launch(login("tabs@example.com", "1212"))));
		assertEquals(0, first.getIntent().getIntExtra("section_pos", -1));
		TabHost tabHost = (TabHost) first.findViewById(android.R.id.tabhost);
		ShadowTabHost tabs = shadowOf(tabHost);
		// Tabs are tagged with their section position as a string; no tag "3" exists here.
		assertEquals("News", shadowOf(tabs.getSpecByTag("2")).getIndicatorLabel());
		assertNull(tabs.getSpecByTag("3"));
		assertEquals(0, tabHost.getCurrentTab());
		// Choosing tab 2 does not swap content in place: it starts ModuleLauncher for position 2
		// and finishes the current screen.
		tabHost.setCurrentTab(2);
		Intent open = shadowOf(first).getNextStartedActivity();
		assertEquals(2, open.getIntExtra("section_pos", -1));
		assertTrue(first.isFinishing());
		Intent next = waitForStarted(launch(open));
		assertEquals(PluginVCActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("section_pos", -1));
	}

	@Test
	public void sideMenuRowOpensItsSection() throws Exception {
		PluginVCActivity first = launch(waitForStarted(launch(login("side@example.com", "1204"))));
		ListView rows = (ListView) first.findViewById(R.id.list_slidermenu);
		assertEquals(3, rows.getAdapter().getCount());
		// The closed drawer's toggle describes itself by the open string
		assertEquals("Open", find(first.getWindow().getDecorView(), Toolbar.class).getNavigationContentDescription());
		assertMenuRowOpens(first, rows);
	}

	@Test
	public void resideMenuRowOpensItsSection() throws Exception {
		PluginVCActivity first = launch(waitForStarted(launch(login("reside@example.com", "1224"))));
		// The home item opens the reside menu; after the row tap at the end the menu is closed
		// again.
		shadowOf(first).clickMenuItem(android.R.id.home);
		ResideMenu menu = find(first.getWindow().getDecorView(), ResideMenu.class);
		assertTrue(menu.isOpened());
		assertMenuRowOpens(first, menu.getMenuList());
		assertFalse(menu.isOpened());
	}

	@Test
	public void finalAppUpdateCheckReachesHelper() throws Exception {
		JsonObject app = app("1201");
		// The flag is stored as the string "1", the form the config JSON uses for it.
		app.getAsJsonObject("config").addProperty("updateCheckerEnabled", "1");
		// Stored config, with the lastUpdate the server has for this build's hash: it stays
		prefs().edit().putString("appConfig", app.toString()).commit();
		// The static FINAL_APP switch is set here and not reset in this method.
		MainConfig.FINAL_APP = true;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Advancing the main looper by four seconds runs any work due within that time, so
		// MainActivity has started its next screen before waitForStarted reads it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		launch(waitForStarted(main));
		String version = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionName;
		// The check passes only if a log line under the tag "MobAppCreator" matches the expected
		// text exactly, including the installed versionName.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobAppCreator"))
			if (item.msg.equals("Updated\nVersion downloadable: " + version))
				return;
		fail("no update check result");
	}

	@Test
	public void gridPagesRowsAndFooterFollowTheMenuType() throws Exception {
		login("grid@example.com", "1201");
		// {menuType, sections a page, rows}; 2 pages and 1 more section make 3 pages
		int[][] types = { { 1, 3, 1 }, { 2, 6, 2 }, { 3, 9, 3 }, { 5, 12, 4 }, { 8, 2, 1 }, { 9, 4, 2 }, { 10, 6, 3 },
				{ 11, 8, 4 }, { 12, 4, 1 }, { 13, 8, 2 }, { 14, 12, 3 }, { 15, 16, 4 }, { 16, 5, 1 }, { 17, 10, 2 },
				{ 18, 15, 3 }, { 19, 20, 4 }, { 20, 1, 1 }, { 21, 2, 2 }, { 22, 3, 3 }, { 23, 4, 4 } };
		int width = appState().getDisplayWidth();
		for (int[] t : types) {
			// Twice the sections per page plus one always gives three pages. For example, type 2
			// at 6 per page gets 13 sections: 6, 6 and 1.
			GridMenuActivity grid = grid(String.valueOf(t[0]), t[1] * 2 + 1, "scroll", null);
			ViewPager pager = (ViewPager) grid.findViewById(R.id.gridpager);
			assertEquals("pages of type " + t[0], 3, pager.getAdapter().getCount());
			// The pager container is (rows × 105 + 20) design pixels scaled from 320. For two rows
			// on a 720 px screen that is 230 × 720 / 320 = 517 after integer division.
			assertEquals((t[2] * 105 + 20) * width / 320, grid.findViewById(R.id.gridpager_container).getLayoutParams().height);
			ViewGroup page = (ViewGroup) pager.getChildAt(0);
			assertEquals("rows of type " + t[0], t[2], page.getChildCount());
			// Cells in the first row times rows must equal the sections per page; type 23 has 4
			// rows of 1 cell.
			assertEquals("cells of type " + t[0], t[1], t[2] * ((ViewGroup) page.getChildAt(0)).getChildCount());
		}
		// No sections still make one page, without indicator colours
		GridMenuActivity one = grid("2", 0, "scroll", null);
		assertEquals(1, ((ViewPager) one.findViewById(R.id.gridpager)).getAdapter().getCount());
		// One page only: the indicator does not take the page-control colour.
		assertTrue(Color.parseColor("#cc3F51B5") != ((CirclePageIndicator) one.findViewById(R.id.indicator)).getFillColor());
		// Footer 1280 px (design) = 2 screens: scroll follows the pages, parallax spreads 1 screen over 3 pages
		for (String footer : new String[] { "scroll", "parallax" }) {
			GridMenuActivity grid = grid("1", 7, footer, null);
			((ViewPager) grid.findViewById(R.id.gridpager)).setCurrentItem(1, false);
			// On a 320 px screen, page 1 scrolls the footer 320 px with "scroll" but 160 px with
			// "parallax".
			assertEquals(footer, footer.equals("scroll") ? width : width / 2, grid.findViewById(R.id.footer_canvas).getScrollX());
		}
	}

	@Test
	public void listRowsAndAnimationFollowTheConfig() throws Exception {
		login("list@example.com", "1207");
		// Indexed by the menuRowAnimated value 0 to 4, so that value picks the expected adapter
		// class.
		Class<?>[] adapters = { MenuRowAdapter.class, SwingLeftInAnimationAdapter.class, AlphaInAnimationAdapter.class,
				SwingRightInAnimationAdapter.class, FlipAnimationAdapter.class };
		// The space is the display height less 200 design pixels scaled to the screen width.
		int w = appState().getDisplayWidth(), space = appState().getDisplayHeight() - 200 * w / 320;
		for (int animated = 0; animated <= 4; animated++) {
			// Each pass has one more section than its animation value, so the list holds 1 to 5
			// rows.
			JsonObject app = app("1207", animated + 1);
			app.getAsJsonObject("config").addProperty("menuRowAnimated", String.valueOf(animated));
			ListView rows = open(ListMenu.class, app).getListView();
			assertEquals(adapters[animated], rows.getAdapter().getClass());
			// Rows of 40 + 2 (design): the list takes them all, or the space below menuPositionY less 25
			int height = 42 * (animated + 1) * w / 320;
			assertEquals(height < space ? height : space - 25 * w / 320, rows.getLayoutParams().height);
		}
	}

	@Test
	public void galleryTapMeansTheShownImage() throws Exception {
		login("grid@example.com", "1201");
		String[] targets = { ModuleLauncher.class.getName(), ContentLauncher.class.getName(), WebBrowserView.class.getName() };
		// Swipe pager: the current image, the last one too (its next indicator wraps to the first)
		GridMenuActivity grid = grid("2", 7, "scroll", "swipe");
		InfiniteViewPager pager = (InfiniteViewPager) grid.findViewById(R.id.infinite_viewpager);
		// Image 2 is tried before image 1, so both the last image and a middle one are covered.
		for (int image : new int[] { 2, 1 }) {
			pager.setCurrentIndicator(image);
			tap(pager);
			assertEquals(targets[image], shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
		}
		// Slideshow: the image the flipper shows. The first touch only hands over to the pager (gone until
		// then, so not laid out); a tap on it then opens the image.
		grid = grid("2", 7, "scroll", "slideshow");
		android.widget.ViewFlipper slide = (android.widget.ViewFlipper) grid.findViewById(R.id.slide);
		slide.setDisplayedChild(1);
		tap(slide);
		// The second tap goes to the pager that the first touch made visible.
		tap(grid.findViewById(R.id.infinite_viewpager));
		assertEquals(targets[1], shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void emptySideMenuStillOpens() throws Exception {
		// App 1204 (rows animated) with its sections off the menu: no rows, the drawer still slides open
		login("side@example.com", "1204");
		JsonObject app = app("1204");
		// The original sections move to another key and an empty array takes their place, so the
		// menu has no rows.
		app.add("sections_off", app.remove("sections"));
		app.add("sections", new JsonArray());
		appState().setWs(new Gson().fromJson(app, WSResponse.class));
		PluginVCActivity side = Robolectric.buildActivity(PluginVCActivity.class, new Intent().putExtra("section_pos", 0)).setup().get();
		idle();
		assertEquals(0, ((ListView) side.findViewById(R.id.list_slidermenu)).getCount());
		shadowOf(side).clickMenuItem(android.R.id.home);
		DrawerLayout drawer = (DrawerLayout) side.findViewById(R.id.drawer_layout);
		// Twenty steps of 50 ms advance the clock by one second, and computeScroll moves the
		// drawer's slide on at each step.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			drawer.computeScroll();
		}
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
	}

	@Test
	public void menuHeaderTakesTheScreenWidth() throws Exception {
		// A 640 x 160 header on a 720 px wide screen: fetched at 720 wide and shown at 720 x 180. The image
		// loader keeps the first test's screen (320) to shrink images by and its images: here neither.
		login("side@example.com", "1204");
		appState().setDisplayWidth(720);
		// Bitmap scaling is off so the header keeps its fetched size. The finally block turns it
		// back on for later tests even if an assert fails.
		UrlImageViewHelper.setUseBitmapScaling(false);
		try {
			for (String id : new String[] { "1201", "1207", "1204", "1224" }) {
				JsonObject app = app(id);
				app.getAsJsonObject("config").addProperty("menuHeaderImage", "/menu-header-640x160.png");
				app.getAsJsonObject("config").remove("homeGallery");
				appState().setWs(new Gson().fromJson(app, WSResponse.class));
				// App 1201 uses the grid menu and 1207 the list; the side and reside apps show
				// their menu on the section screen.
				Class<?> menu = id.equals("1201") ? GridMenuActivity.class : id.equals("1207") ? ListMenu.class : PluginVCActivity.class;
				assertHeader(controller(new Intent(RuntimeEnvironment.getApplication(), menu).putExtra("section_pos", 0)).get());
			}
		} finally {
			UrlImageViewHelper.setUseBitmapScaling(true);
		}
	}

	@Test
	public void miniPlayerShowsAgainWhenItsScreenResumes() throws Exception {
		// The radio playing in the grid (1201) and list (1207) menus, and in the sections opened after it (1400)
		ActivityController<GridMenuActivity> grid = controller(login("grid@example.com", "1201"));
		tapCell(grid.get(), "Radio");
		assertPlayerBack(grid);
		ActivityController<ListMenu> list = controller(login("list@example.com", "1207"));
		list.get().getListView().performItemClick(list.get().getListView().getChildAt(1), 1, 0);
		assertPlayerBack(list);
		GridMenuActivity menu = launch(login("demo@example.com", "1400"));
		idle();
		tapCell(menu, "Radio");
		for (String section : new String[] { "Welcome", "Map" }) {
			tapCell(menu, section);
			assertPlayerBack(controller(waitForStarted(launch(shadowOf(menu).getNextStartedActivity()))));
		}
	}

	// The mini player shown on the screen is shown again when the screen pauses and resumes.
	private void assertPlayerBack(ActivityController<?> screen) {
		// Posted work runs first so the player is shown before the pause and resume. The screen is
		// destroyed at the end, so each call leaves nothing running.
		idle();
		View player = screen.get().findViewById(R.id.fly_player_view);
		assertEquals(View.VISIBLE, player.getVisibility());
		screen.pause().resume();
		assertEquals(View.VISIBLE, player.getVisibility());
		screen.pause().stop().destroy();
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> ActivityController<T> controller(Intent i) throws Exception {
		// The class comes from the intent's component name. setup() runs create, start and resume
		// before idle runs the work they post.
		ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup();
		idle();
		return c;
	}

	// Waits for the menu's header (the one wide image short of a strip) and checks its size.
	private void assertHeader(Activity menu) throws Exception {
		final ImageView[] header = new ImageView[1];
		// The one-element array lets the lambda store the found view, since it cannot assign a
		// local variable.
		waitFor(() -> (header[0] = header(menu.getWindow().getDecorView())) != null);
		Bitmap b = ((BitmapDrawable) header[0].getDrawable()).getBitmap();
		assertEquals("720x180", b.getWidth() + "x" + b.getHeight());
	}

	private static ImageView header(View v) {
		if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
			Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
			// Only images wider than 2:1 and narrower than 8:1 count as the header. A 640 × 160 or
			// 720 × 180 image is 4:1 and qualifies.
			if (b.getWidth() > 2 * b.getHeight() && b.getWidth() < 8 * b.getHeight())
				return (ImageView) v;
		}
		// The search is depth-first and returns the first match; a view that is not a ViewGroup
		// ends the loop at once.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ImageView found = header(((ViewGroup) v).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	// Row 0 is the current section: the menu only closes. Row 2 opens its section in place of this screen.
	private void assertMenuRowOpens(Activity first, ListView rows) throws Exception {
		idle();
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		assertNull(shadowOf(first).getNextStartedActivity());
		// Row 2 starts ModuleLauncher at position 2 and finishes this screen, rather than stacking
		// on it.
		rows.performItemClick(rows.getChildAt(2), 2, 0);
		Intent open = shadowOf(first).getNextStartedActivity();
		assertEquals(ModuleLauncher.class.getName(), open.getComponent().getClassName());
		assertEquals(2, open.getIntExtra("section_pos", -1));
		assertTrue(first.isFinishing());
	}

	/** App 1201 with the menu type, n copies of its first section, the footer type and a gallery style (or none). */
	private GridMenuActivity grid(String menuType, int n, String footer, String gallery) throws Exception {
		JsonObject app = app("1201", n);
		JsonObject config = app.getAsJsonObject("config");
		config.addProperty("menuType", menuType);
		config.addProperty("menuFooterType", footer);
		if (gallery != null) {
			// The gallery config is copied from app 1207, and only its style is replaced.
			config.add("homeGallery", app("1207").getAsJsonObject("config").get("homeGallery"));
			config.getAsJsonObject("homeGallery").addProperty("style", gallery);
		}
		return open(GridMenuActivity.class, app);
	}

	/** The menu screen drawn from the app, as the launch screen leaves it. */
	private <T extends Activity> T open(Class<T> cls, JsonObject app) {
		WSResponse ws = new Gson().fromJson(app, WSResponse.class);
		ws.setSections(ws.getSections());
		appState().setWs(ws);
		T menu = Robolectric.buildActivity(cls).setup().get();
		idle();
		return menu;
	}

	/** The app with n copies of its first section. */
	private JsonObject app(String id, int n) throws Exception {
		JsonObject app = app(id);
		JsonArray sections = new JsonArray();
		for (int i = 0; i < n; i++)
			sections.add(app.getAsJsonArray("sections").get(0));
		app.add("sections", sections);
		return app;
	}

	private JsonObject app(String id) throws Exception {
		// The path is relative to the working directory. Every {server} placeholder is replaced
		// with the test server's base URL before parsing.
		String text = new String(Files.readAllBytes(Paths.get("stubs/builderserver/data/apps/" + id + ".json")), StandardCharsets.UTF_8);
		return JsonParser.parseString(text.replace("{server}", server.getBaseUrl())).getAsJsonObject();
	}

	/** A finger down and up at the middle of the view. */
	private void tap(View v) {
		idle();
		// The touch lands at the view's centre, with the down event at time 0 and the up event at
		// 50 ms.
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** The MediaPlayerService start asking to play, among the services started so far. */
	private Intent playStarted() {
		Intent i;
		// Started services are drained in order. Any that do not ask to play are consumed and
		// skipped, so an earlier START_PLAY is not found twice.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (i.getBooleanExtra(MediaPlayerService.START_PLAY, false))
				return i;
		fail("no START_PLAY");
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View root, Class<T> cls) {
		// The view tree is searched depth-first, returning the root itself if it already has the
		// class.
		if (cls.isInstance(root))
			return (T) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), cls);
				if (found != null)
					return found;
			}
		return null;
	}
}
