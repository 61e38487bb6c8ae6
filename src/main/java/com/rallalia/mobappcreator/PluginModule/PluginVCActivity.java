package com.rallalia.mobappcreator.PluginModule;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.AsyncEventRegister;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.HelperClasses.FileUtils;
import com.rallalia.mobappcreator.HelperClasses.NotificationsHelper;
import com.rallalia.mobappcreator.HelperClasses.SystemUiHelper.SystemUiHelper;
import com.rallalia.mobappcreator.HelperClasses.Unpacker;
import com.rallalia.mobappcreator.JSONConfig;
import com.rallalia.mobappcreator.JSONSections;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.QrScanner.QrScannerActivity;
import com.rallalia.mobappcreator.R;
import com.rallalia.mobappcreator.ResideMenu.IResideMenuCallback;
import com.rallalia.mobappcreator.ResideMenu.InitResideMenu;
import com.rallalia.mobappcreator.SideMenu.InitSideMenu;
import com.rallalia.mobappcreator.TabMenu.TabMenu;
import com.rallalia.mobappcreator.Utils;
import com.rallalia.mobappcreator.WebBrowserView;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.special.ResideMenu.ResideMenu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The IResideMenuCallback role matters because both the reside menu and the side drawer register
 * this activity with setMenuClickCallback, so either menu ends up in onSideNavigationItemClick.
 */
public class PluginVCActivity extends ActionBarActivity implements
		IResideMenuCallback {
	
	private WebView wv;
	/**
	 * Besides the ranges noted in onCreate, this value decides whether the title is shown, whether
	 * a side or reside menu is built (only for 0), and which exit animation onBackPressed plays.
	 */
	private int navigation_type;
	private String weburl;
	private String bundle_weburl;
	/**
	 * The absolute on-disk path of the local page with its query string removed; it stays empty
	 * for remote pages, which is what lets them skip the archive download.
	 */
	private String plugin_filename;
	/**
	 * The folder name is the section ID plus "_pluginvc" inside the private store directory; the
	 * archive is unpacked here, and right-button images are also resolved relative to it.
	 */
	private String pluginVC_dirname;
	/**
	 * Set to true only when plugin_filename names an existing file; onPostExecute refreshes it
	 * after a download, and both onCreate and initView read it to decide between loading and
	 * failing.
	 */
	boolean flag_file_exists;
	private PopupWindow popupWindow;
	/**
	 * Stays null until showFlyPlayer or startFlyPlayer looks the view up, so onResume and onPause
	 * check it before use.
	 */
	private FlyMediaPlayerView flmp;
	private int section_pos;
	private String real_section_id;
	/**
	 * The download dialog and the showloading command share this field; each showloading replaces
	 * the reference, so hideloading dismisses only the most recent dialog.
	 */
	private ProgressDialog progressDialog;
	private MainConfig appState;
	private JSONConfig config;
	private JSONSections section;
	private ActionBarDrawerToggle toggle;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private Drawable iconDraw;
	private Drawable backgroundDraw;
	private Drawable navbarDraw;
	private ResideMenu resideMenu;
	private String mCameraPhotoPath;
	/**
	 * Kept from onCreateOptionsMenu; while it is null, the menu helper methods silently do
	 * nothing, so a right-button command sent before the menu exists has no effect.
	 */
	private Menu menu;
	/**
	 * Only one of the two handlers is non-null at a time: getmedia creates this one and clears
	 * mUploadHandler, while the WebView file chooser does the reverse, so a FILE_SELECTED result
	 * reaches only the request that made it.
	 */
	private CameraHandler mCameraHandler;
	/**
	 * The longest edge, in pixels, of photos returned to the page by getmedia; setcameraresolution
	 * changes it, and a non-numeric value leaves the previous one.
	 */
	private int mMaxPhotoResolution = 640;
    /**
     * The openapp command matches these five prefixes against the lowercased scheme to pick one
     * package to probe for; any other scheme probes nothing.
     */
    private static final String FB_SCHEME = "fb://";
    private static final String TWITTER_SCHEME = "twitter://";
    private static final String WHATSAPP_SCHEME = "whatsapp://";
    private static final String INSTAGRAM_SCHEME = "instagram://";
    private static final String PINTEREST_SCHEME = "pinterest://";
    /**
     * This request code belongs to the Lollipop-and-later chooser in onShowFileChooser; it must
     * differ from the other codes used here: 2, 4 (FILE_SELECTED), 10 and 30.
     */
    public static final int INPUT_FILE_REQUEST_CODE = 1;
    private UploadHandler mUploadHandler;
    /**
     * Pending callback from onShowFileChooser; it must be answered exactly once, so
     * onActivityResult clears it after replying, and a new chooser request first answers any
     * leftover one with null.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
	
	// toggled from the page through the togglenavigationbar command
    SystemUiHelper uiHelper;
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Everything below reads from this shared app state, including the section list, config,
		// location, device data and media-player section.
		appState = Utils.getAppConfig(this);
		
		// The launching intent must carry extras; section_pos must be a valid index into the app's
		// section list, or the lookup below fails.
		Bundle b = getIntent().getExtras(); 
		section_pos = b.getInt("section_pos"); // 0 based
		bundle_weburl = b.getString("page");
		navigation_type = b.getInt("navigation_type",0); //can be 0 (normal), 1 (push), 2 (modal)
		Boolean startup_section = b.getBoolean("startup_section",false);

		// section_pos picks the section whose settings drive this screen; a pushed or modal page
		// reuses the same position, so it keeps the same plug-in directory.
		section = appState.getWs().getSections().get(section_pos);
		real_section_id = b.getString("real_section_id");
		config = appState.getWs().getConfig();
	    pluginVC_dirname=section.getSectionID()+"_pluginvc";
	    plugin_filename = "";
	    flag_file_exists = false;

	    uiHelper = new SystemUiHelper(this, 1,
                0);

	    // Check weburl -------------
	    if (bundle_weburl != null && !bundle_weburl.equals("")) { 
	        
	        if(FileUtils.isLocal(bundle_weburl)){
				plugin_filename = getDir("mobappcreator_store", Context.MODE_PRIVATE) + "/" + pluginVC_dirname + "/" + bundle_weburl;
	        	weburl = "file://" + plugin_filename;
	        } else {
	        	weburl = bundle_weburl;
	        }
	        
	    } else { // from section list
			// With no page extra, the section's initial URL is always treated as local and
			// resolved the same way.
			plugin_filename = getDir("mobappcreator_store", Context.MODE_PRIVATE) + "/" + pluginVC_dirname + "/" + section.getInitialURL();
        	weburl = "file://" + plugin_filename;
	    }
	    
	    // Only the disk path loses its query; weburl keeps it so the page can still read its
	    // parameters. For example, ".../detail.html?id=3" is checked on disk as ".../detail.html".
	    if (!plugin_filename.equals("")) {
				// strip the query string so the file can be looked up on disk
				if (plugin_filename.indexOf("?") > -1) {
					plugin_filename = plugin_filename.substring(0,
							plugin_filename.indexOf("?"));
				}

	    		File file = new File(plugin_filename);       
	    		if (file.exists()){
	    			flag_file_exists=true;
	    		}
		        Log.d("MobAppCreator", "PluginVC - onCreate - plugin file  [" + plugin_filename + "] exists [" + flag_file_exists + "]");
		    }	    

	    Log.d("MobAppCreator", "PluginVC - onCreate - web dir " + weburl);
	    
	    
	    //-----------------------------------------------------------------------
	    iconDraw = Utils.loadDrawableFromFile(
				getApplicationContext(),
				appState, Utils
						.makeImageURL(appState, config.getIcon(), 0, -1));
	    backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(),
				appState, section_pos);
	    // The config stores colours without the leading '#', so one is prepended before parsing;
	    // this colour fills the window behind the layout's own background drawable.
	    Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#"+config.getBackgroundColor()));
	    getWindow().setBackgroundDrawable(bgDrawColor);
	    
	    getSupportActionBar().setLogo(iconDraw);
	    
	    // When the section's hideNavBar value is "1", the action bar is hidden; the title, colour
	    // and logo are still set on it afterwards.
	    if(section.getHideNavBar().equals("1")){
	    	getSupportActionBar().hide();
	    }
	    
	    // Menu type "0" uses the tab layout, except for a startup section, which always gets the
	    // plain layout with no tabs.
	    if(config.getMenuType().equals("0") && !startup_section){
	    	setContentView(R.layout.webviewcontroller_tab);
	    	
			TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
			
			TabMenu tbm = new TabMenu(PluginVCActivity.this,appState,mTabHost);
			tbm.setupViews(section_pos);
			
	    } else {
	    	setContentView(R.layout.webviewcontroller);
	    	
	        // Side menus (type "4" drawer, type "24" reside menu) are built only for a top-level
	        // screen: not for a startup section and not for pages opened with push or modal
	        // navigation.
	        if((config.getMenuType().equals("4") || config.getMenuType().equals("24")) && !startup_section && navigation_type!=1 && navigation_type!=2){

	    		if(config.getMenuType().equals("24")){
		    			getSupportActionBar().setHomeAsUpIndicator(R.drawable.sidemenu_icon);
		    			InitResideMenu rsm=new InitResideMenu(PluginVCActivity.this,section_pos);
		    			resideMenu=rsm.getResideMenu();
		    			resideMenu.attachToActivity(PluginVCActivity.this);
		    			
		    			rsm.setupMenu(Utils.getMenuItems(appState));
		    			rsm.setMenuClickCallback(this);
		    			// Left swipes are turned off, so the reside menu opens from the left only
		    			// through the home button in onOptionsItemSelected.
		    			resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_LEFT);	    			
		    		} else {
					    	 
					    	 mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
					    	 mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
					    	 
					    	 InitSideMenu sm=new InitSideMenu(PluginVCActivity.this,mDrawerLayout,mDrawerList,section_pos);
					    	 sm.setupMenu(Utils.getMenuItems(appState));
					    	 sm.setMenuClickCallback(this);
					    	 
					    	 // The drawer toggle is kept for onPostCreate, which syncs its icon,
					    	 // and for onOptionsItemSelected, which lets it handle the home button
					    	 // first.
					    	 toggle = sm.getActionBarDrawerToggle();
					    	 
		    	}
		    }	        
	    }

	    
    	RelativeLayout main_view = (RelativeLayout) findViewById(R.id.main_view);
    	
		// setBackground exists only from API 16, so older devices use the deprecated setter with
		// the same drawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			main_view.setBackground(backgroundDraw);			
		} else {
			main_view.setBackgroundDrawable(backgroundDraw);
		}
	    
	    
	    // The cookie manager must exist before any page loads; onPageFinished and onPause call
	    // sync, and onResume stops the background sync started here.
	    CookieSyncManager.createInstance(this);
	    CookieSyncManager.getInstance().startSync();
	    
	    
	    String title = section.getName();
	    // When a real section ID is passed, the title comes from that section rather than from the
	    // one at section_pos, whose settings still drive the rest of this screen.
	    if(real_section_id!=null){
			title = appState.getWs().getSections().get(appState.getSectionPos(real_section_id)).getName();
	    }
	    
	    // An empty section colour yields just "#", which is the signal to fall back to the
	    // app-wide navigation bar colour; a section value of "FF0000" gives "#FF0000".
	    String navBarColor = "#"+section.getNavigationBarColor();
		if(navBarColor.equals("#")){
			navBarColor = "#"+config.getNavigationBarColor();
		}
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
	    
		// Only normal navigation shows the section title; pushed and modal pages start blank and
		// can set one with the settitle command.
		if(navigation_type==0){
			getSupportActionBar().setTitle(title); // SHOW_TITLE
		} else {
			getSupportActionBar().setTitle("");
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// A configured navigation bar image replaces the colour background set just above.
		if(!config.getAppNavBarAndroidImage().equals("")){
			navbarDraw = Utils.loadDrawableFromFile(
					getApplicationContext(),
					appState, Utils.makeImageURL(appState, config.getAppNavBarAndroidImage(), 1, -1));
			getSupportActionBar().setBackgroundDrawable(navbarDraw);
		}
		
		
	    wv = (WebView) findViewById(R.id.webview);
		   
	    // showFlyPlayer looks up a view inside the content layout, so it must run after
	    // setContentView.
	    showFlyPlayer();
	   
	    Resources r = getResources();
	    ImageView headerimg;
	    
	    if(section.getHeader()!= null && !section.getHeader().equals("")){
	    	headerimg = (ImageView) findViewById(R.id.header_img);
	    	// The header height is stored in dp as text and converted to pixels; for example, "50"
	    	// on a screen with density 2.0 gives 100 px. A non-numeric value makes parseFloat
	    	// throw.
	    	headerimg.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(section.getHeaderHeight()), r.getDisplayMetrics());
	    	UrlImageViewHelper.setUrlDrawable(headerimg, Utils.makeImageURL(appState, section.getHeader(), 1, section_pos), R.drawable.pixel);
	    	
	        if(section.getHeaderLink()!= null && !section.getHeaderLink().equals("")){
	        	headerimg.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				if(section.getHeaderLink().startsWith("youtube:")){
							// Initiate new intent with url at index 1
							String[] separated;
							separated = section.getHeaderLink().split(":");
							String url = "ytv://" + separated[1];
							// Open up the OpenYouTubePlayerActivity
							Intent lVideoIntent = new Intent(null, Uri.parse(url),PluginVCActivity.this, OpenYouTubePlayerActivity.class);
							startActivity(lVideoIntent);
	    					
	    				} else if(section.getHeaderLink().startsWith("mobileapp://")){
	    					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(section.getHeaderLink()));
	    				    try {
	    		    			// With tab or side-menu navigation (types 0, 4, 24), the target
	    		    			// replaces this screen: CLEAR_TOP, no transition and finish keep
	    		    			// screens from stacking. Other menu types push the target on top.
	    		    			if(config.getMenuType().equals("0") || config.getMenuType().equals("4") || config.getMenuType().equals("24")){
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		          			startActivity(intent);
	    		          			overridePendingTransition(0, 0);
					    			finish();

	    		    			} else {
		    				    	startActivity(intent);
	    		    			}
	    				    } catch (ActivityNotFoundException ex) {
	    				    	Log.d("MobAppCreator", "PluginVCActivity - onClick - Error: " + ex.toString());
	    				    }

	    				} else {
	    					// Any other link opens in the in-app browser, which receives it as
	    					// "html_url".
	    					Intent i = new Intent(PluginVCActivity.this, WebBrowserView.class);
							Bundle bundle = new Bundle();
							bundle.putString("html_url", section.getHeaderLink());   			        
							i.putExtras(bundle); 
							startActivity(i);    					
	    				}
	    			}
	    			});	  	
	        	
	        }
    	}	
	    // The footer follows the same rules as the header: height in dp, image through
	    // UrlImageViewHelper with a one-pixel placeholder, and the same three kinds of link.
	    if(section.getFooter()!= null && !section.getFooter().equals("")){

	        ImageView footerimg = (ImageView) findViewById(R.id.footer_img);
	    	footerimg.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(section.getFooterHeight()), r.getDisplayMetrics());
	    	UrlImageViewHelper.setUrlDrawable(footerimg, Utils.makeImageURL(appState, section.getFooter(), 1, section_pos), R.drawable.pixel);
	    	
	        if(section.getFooterLink()!= null && !section.getFooterLink().equals("")){

	        	footerimg.setOnClickListener(new View.OnClickListener() {
		    			@Override
		    			public void onClick(View v) {
		    				if(section.getFooterLink().startsWith("youtube:")){
						        // Initiate new intent with url at index 1
								String[] separated;
								separated = section.getFooterLink().split(":");
	
								String url = "ytv://" + separated[1];
								// Open up the OpenYouTubePlayerActivity
								Intent lVideoIntent = new Intent(null, Uri.parse(url),
										PluginVCActivity.this, OpenYouTubePlayerActivity.class);
								startActivity(lVideoIntent);
		    					
		    				} else if(section.getFooterLink().startsWith("mobileapp://")){
		    					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(section.getFooterLink()));
		    				    try {
                                    if(config.getMenuType().equals("0") || config.getMenuType().equals("4") || config.getMenuType().equals("24")){
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		          						startActivity(intent);
		          						overridePendingTransition(0, 0);
						    			finish();

		    		    			} else {
		    				    		startActivity(intent);
		    		    			}
		    				    } catch (ActivityNotFoundException ex) {
		    				    	Log.d("MobAppCreator", "PluginVCActivity - onClick - Error: " + ex.toString());
		    				    }
		    					
		    				} else {
		    					Intent i = new Intent(PluginVCActivity.this, WebBrowserView.class);
								Bundle bundle = new Bundle();
								bundle.putString("html_url", section.getFooterLink());   			        
								i.putExtras(bundle); 
								startActivity(i);    					
		    				}
		    			}
		    		});  	
	        	
	        }
    	}
	   	
	    // The archive is fetched when a local path was resolved but the file is missing, or when
	    // weburl is empty. Because plugin_filename is non-empty in the first part, that part
	    // reduces to !flag_file_exists, and remote pages (empty path) load directly. For example,
	    // a first launch with "index.html" absent downloads first.
	    if(!plugin_filename.equals("") && (plugin_filename.equals("") || !flag_file_exists) || weburl==null || weburl.equals("")){
	    	new retrieveFileTask(PluginVCActivity.this).execute();
	    } else {
	    	initView();
	    }
	    
	    // Register event on server regardless of the result of the web file
	    new AsyncEventRegister(PluginVCActivity.this, "sectionID", section.getSectionID()).execute();
	}


	/**
	 * Configures the WebView and loads weburl; it runs once, either straight from onCreate or from
	 * onPostExecute after a download, and by then flag_file_exists reflects the disk.
	 */
	private void initView() {

		// A plain client is installed first so links stay inside the WebView; in the failure
		// branch below it is the only client, so no bridge or injection is set up.
		wv.setWebViewClient(new WebViewClient());
 	    wv.getSettings().setSupportZoom(true);
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	    	wv.getSettings().setBuiltInZoomControls(true);
		 	wv.getSettings().setDisplayZoomControls(false);
    	}
	    
	    // When the section's scales-to-fit value is "1", the page gets overview mode and a wide
	    // viewport, so it is laid out at full width and zoomed out to fit.
	    if(section.getScalesPageToFit().equals("1")){
		      wv.getSettings().setLoadWithOverviewMode(true);
		      wv.getSettings().setUseWideViewPort(true);	    	
	    }
	    
	    wv.getSettings().setJavaScriptEnabled(true);
	    wv.getSettings().setDomStorageEnabled(true);
		wv.getSettings().setDatabaseEnabled(true);
		// The explicit database path applies only before KitKat; later WebViews choose their own
		// location.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
			wv.getSettings().setDatabasePath("/data/data/" + wv.getContext().getPackageName() + "/databases/");
		}
        // Pages loaded from file URLs may read other file URLs, but universal access from file
        // URLs stays off.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
        	wv.getSettings().setAllowFileAccessFromFileURLs(true);
        	wv.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        
    	// The same test as in onCreate: after a download, a page still missing from the unpacked
    	// archive lands here and only shows a toast.
    	if(!plugin_filename.equals("") && (plugin_filename.equals("") || !flag_file_exists) || weburl==null || weburl.equals("")){
    		// download has failed
		    Toast.makeText(PluginVCActivity.this, R.string.content_not_found, Toast.LENGTH_LONG).show();;
		    
    	} else {
    		
		    wv.setWebViewClient(new WebViewClient() {
		        // Injection runs only for local pages. It works in a fixed order: mbConfig,
		        // mbSection and mbDevice first, then each section script line, and mbDeviceReady
		        // last, so the page's ready handler sees every global. It runs again on every
		        // local page load.
		        public void onPageFinished(WebView view, String url) {
		        		CookieSyncManager.getInstance().sync();
		        		if(!weburl.equals("") && FileUtils.isLocal(url)){
					    	    String appconf_data = getSharedPreferences("mobappcreator_store", Context.MODE_PRIVATE)
								    .getString("appConfig", "");
			
		    				Log.d("MobAppCreator","PluginVC - urlLoading - appconfig data: " + appconf_data);
		    				
							JSONObject jObjectType = new JSONObject(); 
							
							try {
								jObjectType.put("version", appState.getOsVersion());
								jObjectType.put("appversion", appState.getAppVersion());
								jObjectType.put("platform","Android");
								jObjectType.put("model",appState.getDeviceInfo());
								jObjectType.put("language",Locale.getDefault().getLanguage());
					            jObjectType.put("UDID", appState.getUDID());	
								jObjectType.put("hash", appState.getHash());
				
								
					            // The stored appConfig string must be valid JSON with a config
					            // object and three section arrays; otherwise a JSONException skips
					            // the three mb globals, but the script lines and mbDeviceReady
					            // still run.
					            JSONObject jsonConfig = new JSONObject (appconf_data);
					            // The arrays are joined in the order sections, sections_startup,
					            // sections_off, and section_pos indexes the joined list; for
					            // example, with 3 normal and 1 startup section, position 3 is the
					            // startup one.
					            JSONArray jsonSections = concatArray(jsonConfig.getJSONArray("sections"),jsonConfig.getJSONArray("sections_startup"),jsonConfig.getJSONArray("sections_off") );
			
					            view.loadUrl("javascript:mbConfig="+jsonConfig.getJSONObject("config").toString());
					            
					            JSONObject jsonSection = (JSONObject) jsonSections.get(section_pos);
					            
								// real_sectionID is added only to the JSON given to the page; the
								// stored config is not changed.
								if(real_section_id!=null){
									jsonSection.put("real_sectionID", real_section_id);
									Log.d("MobAppCreator","PluginVC - urlLoading - real_section_id: " + real_section_id);
								} 
					            
					            view.loadUrl("javascript:mbSection="+jsonSection.toString());
					            view.loadUrl("javascript:mbDevice="+jObjectType.toString());
				
					            Log.d("MobAppCreator","PluginVC - urlLoading - section json: " + jsonSection.toString());
					            Log.d("MobAppCreator","PluginVC - urlLoading - device json: " + jObjectType.toString());
					            Log.d("MobAppCreator","PluginVC - urlLoading - config json: " + jsonConfig.getJSONObject("config").toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
				            // The section's script is split into lines, and each non-blank line
				            // runs as its own javascript: URL, so a single statement must not span
				            // lines.
				            Scanner scanner = new Scanner (section.getJsVariables());
					        while (scanner.hasNextLine()) {
					        	String line = scanner.nextLine();
					    	    Log.d("MobAppCreator","PluginVC - urlLoading - js load: " + line);
					    	    if(!line.equals("")){
					    	    	view.loadUrl("javascript:"+line);		
					    	    }
					        }
					        scanner.close();
					        view.loadUrl("javascript:mbDeviceReady()");
		            
		        		}
		        }
		    	
		    	public boolean shouldOverrideUrlLoading(WebView view, String url ) {
		    		Log.d("MobAppCreator", "PluginVC - urlLoading - url "+ url);
		    		
		        if (url.toLowerCase().startsWith("mobileapp://")) { 
		              //same as: mobileapp://settitle?title=Bienvenidos
		              Log.d("MobAppCreator","PluginVC - urlLoading - mobapp scheme detected!");
		              
	        		Uri uri = Uri.parse(url);
	        		Log.d("MobAppCreator","PluginVC - urlLoading - host "+uri.getHost());
	        		
	        		// getUrl is the page that triggered the navigation, not the command URL, so a
	        		// command link on a remote page is logged and dropped.
	        		if(!FileUtils.isLocal(view.getUrl())){
	        			// the bridge serves the plug-in's own pages only, not remote ones
	        			Log.d("MobAppCreator","PluginVC - urlLoading - not a plug-in page ["+view.getUrl()+"]");
	        		} else if(uri.getHost().equals("settitle")){
	                    String title = uri.getQueryParameter("title");
	        			Log.d("MobAppCreator","PluginVC - urlLoading - settitle - title ["+title+"]");
						getSupportActionBar().setTitle(title);
	        			
	        		} else if(uri.getHost().equals("share")){
	                    String text = uri.getQueryParameter("text");
	                    String link = uri.getQueryParameter("link");
	        			Log.d("MobAppCreator","PluginVC - urlLoading - share - text ["+text+"] link ["+link+"]");
                        // createShareIntent uses the text as title and subject and the link as the
                        // message body.
                        startActivity(createShareIntent(text,link));
	        			
	        		} else if(uri.getHost().equals("sms")){
	                    String to = uri.getQueryParameter("to");
	                    String body = uri.getQueryParameter("body");
	                    Log.d("MobAppCreator","PluginVC - urlLoading - sms - to ["+to+"] body ["+body+"]");

	                    // The number goes into the "sms:" URI and the message into the sms_body
	                    // extra; a missing "to" gives "sms:null".
	                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"+to));
	                    i.putExtra("sms_body", body);
                        startActivity(i);
	        			
	        		} else if(uri.getHost().equals("mail")){
	                    String to = uri.getQueryParameter("to");
	                    String subject = uri.getQueryParameter("subject");
	                    String body = uri.getQueryParameter("body");
	                    Log.d("MobAppCreator","PluginVC - urlLoading - mail - to ["+to+"] subject ["+subject+"] body ["+body+"]");

	                    // A single address is wrapped in a one-element array, as EXTRA_EMAIL
	                    // requires, and the chooser opens with an empty title.
	                    Intent i = new Intent(Intent.ACTION_SEND);
	                    i.setType("plain/text");
	                    i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {to});    
	                    i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);    
	                    i.putExtra(android.content.Intent.EXTRA_TEXT, body);
                        startActivity(Intent.createChooser(i, ""));  
	                    	                    
	        		} else if(uri.getHost().equals("tel")){
	                    String tel = uri.getQueryParameter("tel");
	        			Log.d("MobAppCreator","PluginVC - urlLoading - tel - tel ["+tel+"]");
	                    Intent i = new Intent(Intent.ACTION_CALL);
	                    i.setData(Uri.parse("tel:"+tel));
	                    startActivity(i);
	        			
	        		} else if(uri.getHost().equals("getpreference")){
	                    String key = uri.getQueryParameter("key");
	                   	Log.d("MobAppCreator","PluginVC - urlLoading - getpreference - key ["+key+"]");
	                   	
					    SharedPreferences prefs = getSharedPreferences("mobappcreator_store",Context.MODE_PRIVATE);
						String value = prefs.getString("mobileapp://"+key, null);
						
						if(value==null){
							view.loadUrl("javascript:mbDidFailGetPreference('"+jsQuote(key)+"','Key not set')");
						} else {
							view.loadUrl("javascript:mbDidSuccessGetPreference('"+jsQuote(key)+"','"+jsQuote(value)+"')");							
						}			           	
						
					} else if(uri.getHost().equals("setpreference")){
	                    String key = uri.getQueryParameter("key");
	                    String value = uri.getQueryParameter("value");
	                   	Log.d("MobAppCreator","PluginVC - urlLoading - setpreference - key ["+key+"] value ["+value+"]");
	                   	
					    SharedPreferences.Editor editor = getSharedPreferences("mobappcreator_store", Context.MODE_PRIVATE).edit();
					    editor.putString("mobileapp://"+key, value);

					    // commit writes synchronously and reports success, so the page gets
					    // exactly one success or failure callback.
					    boolean editor_result = editor.commit();
					    if (editor_result) {
							view.loadUrl("javascript:mbDidSuccessSetPreference('"+jsQuote(key)+"')");
					    } else {
							view.loadUrl("javascript:mbDidFailSetPreference('"+jsQuote(key)+"','Could not write to persistent storage')");
					    }
		            
		        	} else if(uri.getHost().equals("showloading")){
		        		Log.d("MobAppCreator", "PluginVC - urlLoading - showloading");
			            // The loading dialog cannot be cancelled by the user, so the page must
			            // send hideloading; on Lollipop and later its window background is made
			            // transparent.
			            progressDialog = new ProgressDialog(PluginVCActivity.this);
			            progressDialog.setCancelable(false);
			            progressDialog.setIndeterminate(false);
				        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			            	progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				        }
			            progressDialog.show();
			            // The custom layout is set after show(), so the dialog's own content,
			            // created on first show, does not replace it.
			            progressDialog.setContentView(R.layout.progress_dialog_style);
			        } else if(uri.getHost().equals("hideloading")){
		        		Log.d("MobAppCreator", "PluginVC - urlLoading - hideloading");
			            if(progressDialog!=null){
			            	progressDialog.dismiss();
			            } 
			        } else if(uri.getHost().equals("opensection")){
	                    String sectionID = uri.getQueryParameter("sectionID");
	                   	Log.d("MobAppCreator","PluginVC - urlLoading - opensection - sectionID ["+sectionID+"]");
	                   	// The target section opens on top of this screen, which stays on the back
	                   	// stack; compare closeloginmoduleandopensection, which also finishes.
	                   	Intent intent = new Intent(PluginVCActivity.this, ModuleLauncher.class);
	                   	intent.putExtra("section_pos", appState.getSectionPos(sectionID));
						startActivity(intent);
						
					} else if(uri.getHost().equals("showmessage")){
	                    String title = uri.getQueryParameter("title");	                    
	                    String message = uri.getQueryParameter("message");
                        Log.d("MobAppCreator","PluginVC - urlLoading - showmessage - title ["+title+"] message ["+message+"]");

                        pushMessageDialog pm = new pushMessageDialog();
	                    DialogFragment newFragment = pm.newInstance(title,message);
	                    newFragment.setCancelable(false);
	                    newFragment.show(getSupportFragmentManager(), "native_alert");
	                    
	        		}  else if(uri.getHost().equals("getlocation")){
		        		Log.d("MobAppCreator", "PluginVC - urlLoading - getlocation");
	        			// A position of exactly 0,0 is treated as not yet known and reported as a
	        			// failure.
	        			if(appState.getLat()==0 && appState.getLng()==0 ){
							view.loadUrl("javascript:mbDidFailGetLocation('Location not available')");
	        			}else{
							view.loadUrl("javascript:mbDidSuccessGetLocation('"+appState.getLat()+"','"+appState.getLng()+"')");
	        			}
	                    
				    } else if(uri.getHost().equals("openapp")){
				    	String scheme = uri.getQueryParameter("scheme");
	                    String default_url = uri.getQueryParameter("url");
	                    String default_package = "";
	        			Log.d("MobAppCreator","PluginVC - openapp - scheme ["+scheme+"] url ["+default_url+"]");
	        			if (scheme.toLowerCase().startsWith(FB_SCHEME)) {
	        				default_package = "com.facebook.katana";
	        			} else if (scheme.toLowerCase().startsWith(TWITTER_SCHEME)) {
	        				default_package = "com.twitter.android";
	        			} else if (scheme.toLowerCase().startsWith(WHATSAPP_SCHEME)) {
	        				default_package = "com.whatsapp";
	        			} else if (scheme.toLowerCase().startsWith(INSTAGRAM_SCHEME)) {
	        				default_package = "com.instagram.android";
	        			} else if (scheme.toLowerCase().startsWith(PINTEREST_SCHEME)) {
	        				default_package = "com.pinterest";
						}
	        			
	        			// The probe only runs when a known prefix matched; getPackageInfo throwing
	        			// NameNotFoundException leaves app_installed false.
	        			boolean app_installed = false;
	        			if(!default_package.equals("")){
		        	       PackageManager pm = getPackageManager();
		        	       try {
		        	           pm.getPackageInfo(default_package, PackageManager.GET_ACTIVITIES);
		        	           app_installed=true;
		        	       } catch (PackageManager.NameNotFoundException e) {
		        	           
		        	       }
	        			}
	        			
        	           	// The scheme URL is always tried first, in a new task; for an unknown
        	           	// scheme the second branch decides the fallback.
        	           	Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(scheme));
        	           	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        			// If the app is installed but does not handle the exact URL, its launch
	        			// intent opens the app without the deep link.
	        			if(app_installed){
     	            			Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(default_package);
 		    				    try {
 		    				    	startActivity(intent);
 		    				    } catch (ActivityNotFoundException ex) {
 		    				    	Log.d("MobAppCreator", "PluginVC - openapp - scheme not found [" + default_package + "] launch app only");
 		    				    	startActivity(LaunchIntent);
 		    				    }	        				
	        			} else {
 		    				try {
 		    					startActivity(intent);
 		    				} catch(ActivityNotFoundException e){
 		    					// no app installed to handle this, launch default url on a push view
 		    					Log.d("MobAppCreator", "PluginVC - openapp - activity not found ["+default_package+"] launch default action");
         	            		// With no handler at all, the fallback url opens as a pushed page
         	            		// of this section; a relative url resolves inside the plug-in
         	            		// folder and a remote one loads as given.
         	            		Intent i = new Intent(PluginVCActivity.this, PluginVCActivity.class);
         	       			    i.putExtra("section_pos", section_pos);
         	       			    i.putExtra("page", default_url);
         	       			    i.putExtra("navigation_type", 1); // navigate push
         	       			    startActivity(i);
         	       			    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out );

 		    				}
	        			}
					} else if(uri.getHost().equals("navigate.push")){
	                    String page = uri.getQueryParameter("page");
	        			Log.d("MobAppCreator","PluginVC - urlLoading - navigate.push - page ["+page+"]");
        	            // A pushed page is a new instance of this activity for the same section,
        	            // with the new page, navigation type 1 and a slide from the right;
        	            // onBackPressed reverses the slide.
        	            Intent i = new Intent(PluginVCActivity.this, PluginVCActivity.class);
        	            i.putExtra("section_pos", section_pos);
        	            i.putExtra("page", page);
        	            i.putExtra("navigation_type", 1); // navigate push
        	            startActivity(i);
        	            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out );
	        			
		    		} else if(uri.getHost().equals("navigate.modal")){
	                    String page = uri.getQueryParameter("page");
	        			Log.d("MobAppCreator","PluginVC - urlLoading - navigate.modal - page ["+page+"]");
        	            // Modal pages use type 2 and slide up; on back they slide down.
        	            Intent i = new Intent(PluginVCActivity.this, PluginVCActivity.class);
        	            i.putExtra("section_pos", section_pos);
        	            i.putExtra("page", page);
        	            i.putExtra("navigation_type", 2); // 2 means navigate modal
        	            startActivity(i);
        	            overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out );
	        			
	        		} else if(uri.getHost().equals("closestartupmodule")){
	        			Log.d("MobAppCreator","PluginVC - urlLoading - closeStartupModule");
						// The startup flow starts this screen for a result, so finishing with
						// RESULT_OK tells the caller the module is done.
						Intent returnIntent = new Intent();
	            	    setResult(Activity.RESULT_OK, returnIntent); 
                    	finish();
	        			
	        		} else if(uri.getHost().equals("closeloginmoduleandopensection")){
	                    String sectionID = uri.getQueryParameter("sectionID");
	                   	Log.d("MobAppCreator","PluginVC - urlLoading - closeloginmoduleandopensection - sectionID ["+sectionID+"]");
	                   	// Unlike opensection, this screen finishes after the target is launched,
	                   	// so back does not return to the login page.
	                   	Intent intent = new Intent(PluginVCActivity.this, ModuleLauncher.class);
	                   	intent.putExtra("section_pos", appState.getSectionPos(sectionID));
						startActivity(intent);
						finish();
						
	        		} else if(uri.getHost().equals("navigate.back")){
	        			Log.d("MobAppCreator","PluginVC - urlLoading - navigate.back - back");
			    		onBackPressed();
	        			
	        		} else if(uri.getHost().equals("authenticateFB")){
	                    String appId = uri.getQueryParameter("client_id");
	                    String redirect_uri = uri.getQueryParameter("redirect_uri");
	                    String permissions = uri.getQueryParameter("scope");
	        			Log.d("MobAppCreator","PluginVC - urlLoading - authenticateFB - appId ["+appId+"] redirect_uri ["+redirect_uri+"] permissions ["+permissions+"]");
	        			
	                 	// Request code 2 sends the result to the authenticateFB branch of
	                 	// onActivityResult, which reports mbDidSuccessAuthenticationFB or
	                 	// mbDidFailAuthenticationFB to the page.
	                 	Intent i = new Intent(PluginVCActivity.this, FBAuthenticationActivity.class);
	        		    Bundle bundle = new Bundle();	        		    
	        		    bundle.putInt("section_pos", section_pos);
	        		    bundle.putString("appId",appId);
	        		    bundle.putString("redirect_uri",redirect_uri);
	        		    bundle.putString("permissions",permissions);
	        		    i.putExtras(bundle); 
                		startActivityForResult(i,2); 
                		overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out );
	           		
	        		} else if(uri.getHost().equals("getmedia")){
                        String type = uri.getQueryParameter("type");
	                    String source = uri.getQueryParameter("source");
	        			Log.d("MobAppCreator","PluginVC - urlLoading - getmedia - type ["+type+"] source ["+source+"]");
	        			// getmedia answers with mbDidSuccessGetMedia carrying a Base64 JPEG; a new
	        			// CameraHandler is made per request so its stored camera path belongs only
	        			// to this request.
	        			mCameraHandler = new CameraHandler(new Controller());
	        			mUploadHandler = null; // only this request's handler gets the result
	        			
	        			// Mapping of the source: "library" or "all" becomes filesystem and "video"
	        			// becomes camcorder, while anything else, including an unknown word,
	        			// becomes camera. A null source throws here.
	        			if(source.equals("library") || source.equals("all")){
	        				source = "filesystem";
	        			} else if(source.equals("video")){
	        				source = "camcorder";
	        			} else {
	        				source = "camera";
	        			}
	        			
	        			if(type.equals("photo")){
	        				type = "image/*";
	        			} else if(type.equals("video")){
	        				type = "video/*";
	        			} else {
	        				type = "";
	        			}
	        			
	        			mCameraHandler.openFileChooser(type,source);
	        		} else if(uri.getHost().equals("setcameraresolution")){
                        // A non-numeric value is ignored and the old limit is kept; zero or
                        // negative values are accepted as given.
                        String resolution = uri.getQueryParameter("resolution");                    
	        			Log.d("MobAppCreator","PluginVC - urlLoading - setcameraresolution - resolution ["+resolution+"]");
				        try {
				            mMaxPhotoResolution = Integer.parseInt(resolution);
				        } catch(NumberFormatException nfe) {}
	        			
				    } else if(uri.getHost().equals("addrightbuttonimage")){
	                    String imgSrc = uri.getQueryParameter("imgSrc");         
	                    Log.d("MobAppCreator","PluginVC - urlLoading - addrightbuttonimage - imgSrc ["+imgSrc+"]");
	                    // The right button starts disabled in onCreateOptionsMenu; it is enabled
	                    // here, and its icon is read from the plug-in folder, so imgSrc is
	                    // relative to it.
	                    showMenuOption(0);
	                    setMenuOptionIcon(0,getDir("mobappcreator_store", Context.MODE_PRIVATE) + "/" + pluginVC_dirname + "/" + imgSrc);
			             
		        	} else if(uri.getHost().equals("addrightbuttontext")){
	                    String title = uri.getQueryParameter("title");
	                    Log.d("MobAppCreator","PluginVC - urlLoading - addrightbuttontext - title ["+title+"]");
	                    showMenuOption(0);
	                    setMenuOptionTitle(0,title);
	                    
				    } else if(uri.getHost().equals("getqr")){
	        			Log.d("MobAppCreator","PluginVC - urlLoading - getqr - ");
				    	Intent intent = new Intent(PluginVCActivity.this, QrScannerActivity.class);
		      		    // Request code 10 routes the scan result to the QR branch of
		      		    // onActivityResult.
		      		    startActivityForResult(intent,10);
	                    
	        		} else {
	        			Log.d("MobAppCreator","PluginVC - urlLoading - not recognized host ["+uri.getHost()+"]");
	        		}
	        		
		          return true;
		          
		          
		        } else {
			        Log.d("MobAppCreator","PluginVC - urlLoading - not MobApp url");
			        // The bridge is removed before the page changes, so a remote page never
			        // inherits MbAndroid from a local one.
			        if(!FileUtils.isLocal(url)){
			        	view.removeJavascriptInterface("MbAndroid"); // a remote page gets no bridge
			        }
		        	view.loadUrl(url);
		        	
					// Local pages get a transparent (before API 16) or near-transparent background
					// so the section background shows through, while remote pages get solid white.
					if(url.startsWith("file://")){
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							wv.setBackgroundColor(Color.TRANSPARENT);
						} else {
							wv.setBackgroundColor(Color.argb(1, 0, 0, 0));
						}
					} else {
						wv.setBackgroundColor(Color.WHITE);
					}
								    	
		          return true;
		        }
		    }
		});
		    
		// Downloads started by the page do not navigate the WebView; they go to the system viewer
		// or to DownloadManager.
		wv.setDownloadListener(new DownloadListener() {
		         
    		public void onDownloadStart(String url, String userAgent, 
                String contentDisposition, String mimetype, 
                long contentLength) {

    			// Before Gingerbread there is no DownloadManager, so the URL is handed to whatever
    			// app views that MIME type.
    			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setType(mimetype);
					intent.setData(Uri.parse(url));
    				startActivity(intent);

    			} else {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    }

                    // The file name is guessed from the URL and Content-Disposition, and the MIME
                    // type is then taken from that name's extension instead of the server's value.
                    // For example, "report.pdf" gives application/pdf; an unknown extension gives
                    // null.
                    String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    String fileMimeType = getMimeType(fileName);
                    request.setMimeType(fileMimeType);

                    // The file is saved under the shared Downloads folder with the guessed name,
                    // and a notification shows when it completes.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    dm.enqueue(request);

    			}
			}
		});   
		
		wv.setWebChromeClient(new WebChromeClient() {
			
			  // Page console output goes to the log with its source and line; returning true stops
			  // the WebView from logging it again.
			  public boolean onConsoleMessage(ConsoleMessage cm) {
				    Log.d("MobAppCreator",cm.message() + " -- From line "
				                         + cm.lineNumber() + " of "
				                         + cm.sourceId() );
				    return true;
				  }
            
	    	// These overloads are not WebChromeClient overrides; WebView before Lollipop looks
	    	// them up by name. The shorter forms chain down to the three-argument one with an
	    	// empty accept type and "filesystem" capture.
	    	public void openFileChooser( ValueCallback<Uri> uploadMsg ) { openFileChooser( uploadMsg,"" ); }
	        
	    	public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType ) {
	        	openFileChooser( uploadMsg,"","filesystem" );
	    	}
	        
	        // A new UploadHandler per request, with mCameraHandler cleared, makes sure the
	        // FILE_SELECTED result reaches only this request.
	        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
	        	mUploadHandler = new UploadHandler(new Controller());
	        	mCameraHandler = null; // only this request's handler gets the result
	        	mUploadHandler.openFileChooser(uploadMsg, acceptType, capture);
	    	}
	        
			// On Lollipop and later, this opens a chooser offering an image picker plus, when a
			// camera app exists and a temp file can be made, a camera capture. The answer arrives
			// under INPUT_FILE_REQUEST_CODE.
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
	                FileChooserParams fileChooserParams){
	            // WebView expects every callback to be answered, so a leftover one is cancelled
	            // with null before being replaced.
	            if(mFilePathCallback != null) {
	                mFilePathCallback.onReceiveValue(null);
	            }
	            mFilePathCallback = filePathCallback;

	            // Capture is offered only when some app can handle ACTION_IMAGE_CAPTURE; otherwise
	            // the chooser lists just the picker.
	            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
	                // Create the File where the photo should go
	                File photoFile = null;
	                try {
	                    photoFile = createImageFile();
	                    takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
	                } catch (IOException ex) {
	                    // Error occurred while creating the File
	                	Log.d("MobAppCreator","WebViewController - onShowFileChooser - Unable to create Image File", ex);
	                }

	                // Continue only if the File was successfully created
	                if (photoFile != null) {
	                    // The "file:" prefix makes Uri.parse in onActivityResult yield a file URI
	                    // when the camera returns no data intent.
	                    mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
	                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
	                            Uri.fromFile(photoFile));
	                } else {
	                    takePictureIntent = null;
	                }
	            }

	            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
	            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
	            contentSelectionIntent.setType("image/*");

	            Intent[] intentArray;
	            if(takePictureIntent != null) {
	                intentArray = new Intent[]{takePictureIntent};
	            } else {
	                intentArray = new Intent[0];
	            }

	            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
	            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
	            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
	            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

	            // Returning true tells WebView that mFilePathCallback will be answered later.
	            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

	            return true;
	        }
			
            });
		    
		// The interface is added only when the first page is local; later remote navigations
		// remove it in shouldOverrideUrlLoading.
		if(FileUtils.isLocal(weburl)){ // the bridge serves the plug-in's own pages only
			wv.addJavascriptInterface(new MbJavaScriptInterface(), "MbAndroid");
		}

		wv.loadUrl(weburl);
		
    	} 

		if(weburl.startsWith("file://")){
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				wv.setBackgroundColor(Color.TRANSPARENT);
			} else {
				wv.setBackgroundColor(Color.argb(1, 0, 0, 0));
			}
		}
    }
    
    /**
     * Looks the MIME type up by file extension; it returns null when there is no extension or the
     * system does not know it. For example, "a.png" gives image/png.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }
    
	/**
	 * Dispatches by request code. 4 goes to the media handlers, 2 and 30 go to the authentication
	 * callbacks, 10 goes to the QR callback, and 1 goes to the Lollipop chooser callback. Any
	 * other code goes to the superclass.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d("MobAppCreator","PluginVC - onActivityResult - reqcode ["+requestCode+"] resultCode ["+resultCode+"]");
		// Both handlers are offered the result, but at most one is non-null, since each new
		// request clears the other.
		if (requestCode == Controller.FILE_SELECTED) {
	        // Chose a file from the file picker.
	        if (mUploadHandler != null) {
	            mUploadHandler.onResult(resultCode, intent);
	        }
	        if (mCameraHandler != null) {
	            mCameraHandler.onResult(resultCode, intent);
	        }
	    } else if(requestCode == 2){
			// A successful result is assumed to carry an intent; on failure only a non-empty
			// error_desc is reported, so a plain cancel with no intent tells the page nothing.
			if (resultCode == RESULT_OK) {
				String appToken = intent.getStringExtra("appToken");
				if(appToken!=null && !appToken.equals("")){
					wv.loadUrl("javascript:mbDidSuccessAuthenticationFB('"+appToken+"')");
				}
			} else {
				if (intent!=null){
					String error_desc = intent.getStringExtra("error_desc");
					if(error_desc!=null && !error_desc.equals("")){
						wv.loadUrl("javascript:mbDidFailAuthenticationFB('"+error_desc+"')");
					}
				}
			}
	    } else if(requestCode == 30){
			if (resultCode == RESULT_OK) {
				String appToken = intent.getStringExtra("appToken");
				if(appToken!=null && !appToken.equals("")){
					wv.loadUrl("javascript:mbDidSuccessOAuth('"+appToken+"')");
				}
			} else {
				if (intent!=null){
					String error_desc = intent.getStringExtra("error_desc");
					if(error_desc!=null && !error_desc.equals("")){
						wv.loadUrl("javascript:mbDidFailOAuth('"+error_desc+"')");
					}
				}
			}
	    } else if(requestCode == 10){
			if (resultCode == RESULT_OK) {
				// The scanned text is Base64-encoded with NO_WRAP, so it cannot break the
				// single-quoted JavaScript string; for example, "hi" is sent as "aGk=". The page
				// must decode it.
				String data = intent.getStringExtra("data");
				String codeType = intent.getStringExtra("codeType");
				if(data!=null && !data.equals("")){
					String base64EncodedData = null;
					try {
						// If UTF-8 were unavailable, the page would receive the string "null".
						base64EncodedData = Base64.encodeToString(data.getBytes("UTF-8"), Base64.NO_WRAP);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
						wv.loadUrl("javascript:mbDidSuccessGetQR('"+base64EncodedData+"','"+codeType+"')");
				}
			} else {
				if (intent!=null){
					String error_desc = intent.getStringExtra("error_desc");
					if(error_desc!=null && !error_desc.equals("")){
						wv.loadUrl("javascript:mbDidFailGetQR('"+error_desc+"')");
					}
				}
			}
	   } else if (requestCode == INPUT_FILE_REQUEST_CODE && mFilePathCallback != null) {
           // results stays null for a cancel, which WebView treats as "no file chosen".
           Uri[] results = null;

           // Check that the response is a good one
           if (resultCode == Activity.RESULT_OK) {
               // The camera writes to EXTRA_OUTPUT and may return no intent, so the saved photo
               // path stands in for the result.
               if (intent == null) {
                   // If there is not data, then we may have taken a photo
                   if (mCameraPhotoPath != null) {
                       results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                   }
               } else {
                   String dataString = intent.getDataString();
                   if (dataString != null) {
                       results = new Uri[]{Uri.parse(dataString)};
                   }
               }
           }

           // The callback is answered and then cleared, so the next onShowFileChooser does not
           // cancel it again.
           mFilePathCallback.onReceiveValue(results);
           mFilePathCallback = null;
       } else {
    	    super.onActivityResult(requestCode, resultCode, intent);
        }
    }
	
	 /**
	  * Hands the inner handlers this activity; FILE_SELECTED (4) is the request code all handler
	  * launches use, which onActivityResult matches.
	  */
	 public class Controller {
	        public static final int FILE_SELECTED = 4;

	        public Activity getActivity() {
	            return PluginVCActivity.this;
	        }
	    }
	 
	    /**
	     * Serves the pre-Lollipop WebView file chooser: it picks an intent from the accept type
	     * and capture hint, then returns a single Uri, or null, to the WebView's callback.
	     */
	    private class UploadHandler {
	        /*
	         * The Object used to inform the WebView of the file to upload.
	         */
	        private ValueCallback<Uri> mUploadMessage;
	        private String mCameraFilePath;
	        private boolean mHandled;
	        private boolean mCaughtActivityNotFoundException;
	        private Controller mController;

	        public UploadHandler(Controller controller) {
	            mController = controller;
	        }

	        String getFilePath() {
	            return mCameraFilePath;
	        }

	        boolean handled() {
	            return mHandled;
	        }

	        public void onResult(int resultCode, Intent intent) {
	            // After a launch failed and the default chooser was started instead, the first
	            // cancel is swallowed, and only that one because the flag is reset.
	            if (resultCode == Activity.RESULT_CANCELED && mCaughtActivityNotFoundException) {
	                // Couldn't resolve an activity, we are going to try again so skip
	                // this result.
	                mCaughtActivityNotFoundException = false;
	                return;
	            }
	            // A data URI counts only on RESULT_OK with an intent; a cancel yields null, which
	            // still answers the WebView.
	            Uri result = (intent == null || resultCode != Activity.RESULT_OK)
	                    ? null : intent.getData();
	            // As we ask the camera to save the result of the user taking
	            // a picture, the camera application does not return anything other
	            // than RESULT_OK. So we need to check whether the file we expected
	            // was written to disk in the in the case that we
	            // did not get an intent returned but did get a RESULT_OK. If it was,
	            // we assume that this result has came back from the camera.
	            if (result == null && intent == null && resultCode == Activity.RESULT_OK) {
	                // mCameraFilePath is the file named in the last camera intent; if the camera
	                // wrote it, it becomes the result and the media scanner is told about it.
	                File cameraFile = new File(mCameraFilePath);
	                if (cameraFile.exists()) {
	                    result = Uri.fromFile(cameraFile);
	                    // Broadcast to the media scanner that we have a new photo
	                    // so it will be added into the gallery for the user.
	                    mController.getActivity().sendBroadcast(
	                            new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
	                }
	            }
	            // Answering even with null lets the page's file input finish; since each request
	            // creates a new handler, the message is not reset afterwards.
	            mUploadMessage.onReceiveValue(result);
	            mHandled = true;
	            mCaughtActivityNotFoundException = false;
	        }

	        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
	        	String mediaSource = "filesystem";
	            if (mUploadMessage != null) {
	                // Already a file picker operation in progress.
	                return;
	            }

	            mUploadMessage = uploadMsg;
	            // Parse the accept type.
	            String params[] = acceptType.split(";");
	            String mimeType = params[0];
	            if (capture.length() > 0) {
	            	mediaSource = capture;
	            }
	            
	            if (capture.equals("filesystem")) {
	                for (String p : params) {
	                    String[] keyValue = p.split("=");
	                    if (keyValue.length == 2) {
	                        // Process key=value parameters.
	                        if ("capture".equals(keyValue[0])) {
	                        	mediaSource = keyValue[1];
	                        }
	                    }
	                }
	            }
	            // The path is cleared before any intent is built; each createCameraIntent call
	            // sets a fresh one, so a later result never reads a stale path.
	            mCameraFilePath = null;
	        
	            if (mimeType.equals("image/*")) {
	                    if (mediaSource.equals("camera")) {
	                        // Specified 'image/*' and requested the camera, so go ahead and launch the
	                        // camera directly.
	                        startActivity(createCameraIntent());
	                        return;
	                    }
	                    else {
	                        // Specified just 'image/*', capture=filesystem, or an invalid capture parameter.
	                        // In all these cases we show a traditional filepicker that includes
	                        // camera options.
	                        Intent chooser = createChooserIntent(createCameraIntent());
	                        chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("image/*"));
	                        startActivity(chooser);
	                        return;
	                    }
	            } else if (mimeType.equals("video/*")) {
	                    if (mediaSource.equals("camcorder")) {
	                        // Specified 'video/*' and requested the camcorder, so go ahead and launch the
	                        // camcorder directly.
	                        startActivity(createCamcorderIntent());
	                        return;
	                    } else {
	                        // Specified just 'video/*', capture=filesystem or an invalid capture parameter.
	                        // In all these cases we show an intent for the traditional file picker, filtered
	                        // to accept only video files.
	                        Intent chooser = createChooserIntent(createCamcorderIntent());
	                        chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("video/*"));
	                        startActivity(chooser);
	                        return;
	                    }
	            } else if (mimeType.equals("audio/*")) {
	                if (mediaSource.equals("microphone")) {
	                    // Specified 'audio/*' and requested microphone, so go ahead and launch the sound
	                    // recorder.
	                    startActivity(createSoundRecorderIntent());
	                    return;
	                } else {
	                    // Specified just 'audio/*',  capture=filesystem of an invalid capture parameter.
	                    // In all these cases we show a traditional filepicker filtered to accept only
	                    // audio files.
	                    Intent chooser = createChooserIntent(createSoundRecorderIntent());
	                    chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("audio/*"));
	                    startActivity(chooser);
	                    return;
	                }
	            }
	            
	            // No special handling based on the accept type was necessary, so trigger the default
	            // file upload chooser.
	            startActivity(createDefaultOpenableIntent());
	        }

	        /**
	         * Every launch uses FILE_SELECTED. If nothing handles the intent, the generic chooser
	         * is tried and the flag is set so onResult skips its cancel; if that fails too, only a
	         * toast is shown.
	         */
	        private void startActivity(Intent intent) {
	            try {
	                mController.getActivity().startActivityForResult(intent,
	                        Controller.FILE_SELECTED);
	            } catch (ActivityNotFoundException e) {
	                // No installed app was able to handle the intent that
	                // we sent, so fallback to the default file upload control.
	                try {
	                    mCaughtActivityNotFoundException = true;
	                    mController.getActivity().startActivityForResult(
	                            createDefaultOpenableIntent(), Controller.FILE_SELECTED);
	                } catch (ActivityNotFoundException e2) {
	                    // Nothing can return us a file, so file upload is effectively disabled.
	                    Toast.makeText(mController.getActivity(), "File upload disabled", Toast.LENGTH_LONG).show();
	                }
	            }
	        }

	        /**
	         * The generic chooser offers any openable file plus camera, camcorder and recorder;
	         * the camera intent inside also resets mCameraFilePath.
	         */
	        private Intent createDefaultOpenableIntent() {
	            // Create and return a chooser with the default OPENABLE
	            // actions including the camera, camcorder and sound
	            // recorder where available.
	            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
	            i.addCategory(Intent.CATEGORY_OPENABLE);
	            i.setType("*/*");
	            Intent chooser = createChooserIntent(createCameraIntent(), createCamcorderIntent(),
	                    createSoundRecorderIntent());
	            chooser.putExtra(Intent.EXTRA_INTENT, i);
	            return chooser;
	        }

	        private Intent createChooserIntent(Intent... intents) {
	            Intent chooser = new Intent(Intent.ACTION_CHOOSER);
	            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
	            chooser.putExtra(Intent.EXTRA_TITLE, mController.getActivity().getResources().getString(R.string.select_file));
	            return chooser;
	        }
	        
	        private Intent createOpenableIntent(String type) {
	            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
	            i.addCategory(Intent.CATEGORY_OPENABLE);
	            i.setType(type);
	            return i;
	        }
	        
	        /**
	         * Photos go to DCIM/browser-photos/<current millis>.jpg; mkdirs creates the folder if
	         * needed, and the millisecond name keeps captures apart.
	         */
	        private Intent createCameraIntent() {
	            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	            File externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
	            File cameraDataDir = new File(externalDataDir.getAbsolutePath() +
	                    File.separator + "browser-photos");
	            cameraDataDir.mkdirs();
	            mCameraFilePath = cameraDataDir.getAbsolutePath() + File.separator +
	                    System.currentTimeMillis() + ".jpg";
	            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraFilePath)));
	            return cameraIntent;
	        }

	        private Intent createCamcorderIntent() {
	            return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
	        }

	        private Intent createSoundRecorderIntent() {
	            return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
	        }
	    }
	    

	    /**
	     * Serves the getmedia command. It picks intents with the same rules as UploadHandler, but
	     * it returns the picked or captured image to the page as a scaled Base64 JPEG through
	     * mbDidSuccessGetMedia, not through a WebView callback.
	     */
	    private class CameraHandler {
	        private String mCameraFilePath;
	        private boolean mHandled;
	        private boolean mCaughtActivityNotFoundException;
	        private Controller mController;

	        public CameraHandler(Controller controller) {
	            mController = controller;
	        }

	        String getFilePath() {
	            return mCameraFilePath;
	        }

	        boolean handled() {
	            return mHandled;
	        }

	        public void onResult(int resultCode, Intent intent) {
	        	
	            if (resultCode == Activity.RESULT_CANCELED && mCaughtActivityNotFoundException) {
	                // Couldn't resolve an activity, we are going to try again so skip
	                // this result.
	                mCaughtActivityNotFoundException = false;
	                return;
	            }
	            Uri result = (intent == null || resultCode != Activity.RESULT_OK)
	                    ? null : intent.getData();
	            // As we ask the camera to save the result of the user taking
	            // a picture, the camera application does not return anything other
	            // than RESULT_OK. So we need to check whether the file we expected
	            // was written to disk in the in the case that we
	            // did not get an intent returned but did get a RESULT_OK. If it was,
	            // we assume that this result has came back from the camera.
	            if (result == null && ((intent == null) || (intent != null && Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)) && resultCode == Activity.RESULT_OK) {
	                // Reached on RESULT_OK with no data URI, either with no intent or, from
	                // Lollipop on, with an intent that has no data; in both cases the camera
	                // output file is checked.
	                File cameraFile = new File(mCameraFilePath);
	                if (cameraFile.exists()) {
	                    result = Uri.fromFile(cameraFile);
	                    // Broadcast to the media scanner that we have a new photo
	                    // so it will be added into the gallery for the user.
	                    mController.getActivity().sendBroadcast(
	                            new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
	                } else {
	                	Log.d("MobAppCreator","PluginVC - camerahandler - onresult - path [" + cameraFile + "]");
	                }
	            }

	            // The URI is turned into a path, decoded at most mMaxPhotoResolution on its
	            // longest edge, and sent as JPEG Base64. A cancel, a missing file or a non-image
	            // such as a video sends nothing to the page.
	            if( result!=null ) {
		        			String filepath = FileUtils.getPath(mController.getActivity(), result);    
		        			Bitmap bm = getScaledBitmapFromFile(filepath);
		        			if (bm == null) {
		        				return;
		        			}
					    	String base64EncodedFile = encodeTobase64(bm);    
					        Log.d("MobAppCreator","PluginVC - camerahandler - onresult - string size ["+base64EncodedFile.length()+"] path ["+filepath+"]");
							wv.loadUrl("javascript:mbDidSuccessGetMedia('"+base64EncodedFile+"','')");
				            mHandled = true;
				            mCaughtActivityNotFoundException = false;
	            }

	        }

	        /**
	         * Same routing as UploadHandler.openFileChooser, minus the pending-request guard,
	         * since no WebView callback is held. getmedia passes an empty type for anything that
	         * is not photo or video, which ends at the generic chooser.
	         */
	        public void openFileChooser(String acceptType, String capture) {
	        	String mediaSource = "filesystem";
	            String params[] = acceptType.split(";");
	            String mimeType = params[0];
	            if (capture.length() > 0) {
	            	mediaSource = capture;
	            }
	            
	            if (capture.equals("filesystem")) {
	                for (String p : params) {
	                    String[] keyValue = p.split("=");
	                    if (keyValue.length == 2) {
	                        // Process key=value parameters.
	                        if ("capture".equals(keyValue[0])) {
	                        	mediaSource = keyValue[1];
	                        }
	                    }
	                }
	            }
	            mCameraFilePath = null;
	        
	            if (mimeType.equals("image/*")) {
	                    if (mediaSource.equals("camera")) {
	                        // Specified 'image/*' and requested the camera, so go ahead and launch the
	                        // camera directly.
	                        startActivity(createCameraIntent());
	                        return;
	                    }
	                    else {
	                        // Specified just 'image/*', capture=filesystem, or an invalid capture parameter.
	                        // In all these cases we show a traditional filepicker that includes
	                        // camera options.
	                        Intent chooser = createChooserIntent(createCameraIntent());
	                        chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("image/*"));
	                        startActivity(chooser);
	                        return;
	                    }
	            } else if (mimeType.equals("video/*")) {
	                    if (mediaSource.equals("camcorder")) {
	                        // Specified 'video/*' and requested the camcorder, so go ahead and launch the
	                        // camcorder directly.
	                        startActivity(createCamcorderIntent());
	                        return;
	                    } else {
	                        // Specified just 'video/*', capture=filesystem or an invalid capture parameter.
	                        // In all these cases we show an intent for the traditional file picker, filtered
	                        // to accept only video files.
	                        Intent chooser = createChooserIntent(createCamcorderIntent());
	                        chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("video/*"));
	                        startActivity(chooser);
	                        return;
	                    }
	            } else if (mimeType.equals("audio/*")) {
	                if (mediaSource.equals("microphone")) {
	                    // Specified 'audio/*' and requested microphone, so go ahead and launch the sound
	                    // recorder.
	                    startActivity(createSoundRecorderIntent());
	                    return;
	                } else {
	                    // Specified just 'audio/*',  capture=filesystem of an invalid capture parameter.
	                    // In all these cases we show a traditional filepicker filtered to accept only
	                    // audio files.
	                    Intent chooser = createChooserIntent(createSoundRecorderIntent());
	                    chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("audio/*"));
	                    startActivity(chooser);
	                    return;
	                }
	            }
	            
	            // No special handling based on the accept type was necessary, so trigger the default
	            // file upload chooser.
	            startActivity(createDefaultOpenableIntent());
	        }

	        private void startActivity(Intent intent) {
	            try {
	                mController.getActivity().startActivityForResult(intent,
	                        Controller.FILE_SELECTED);
	            } catch (ActivityNotFoundException e) {
	                // No installed app was able to handle the intent that
	                // we sent, so fallback to the default file upload control.
	                try {
	                    mCaughtActivityNotFoundException = true;
	                    mController.getActivity().startActivityForResult(
	                            createDefaultOpenableIntent(), Controller.FILE_SELECTED);
	                } catch (ActivityNotFoundException e2) {
	                    // Nothing can return us a file, so file upload is effectively disabled.
	                    Toast.makeText(mController.getActivity(), "File upload disabled", Toast.LENGTH_LONG).show();
	                }
	            }
	        }

	        private Intent createDefaultOpenableIntent() {
	            // Create and return a chooser with the default OPENABLE
	            // actions including the camera, camcorder and sound
	            // recorder where available.
	            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
	            i.addCategory(Intent.CATEGORY_OPENABLE);
	            i.setType("*/*");
	            Intent chooser = createChooserIntent(createCameraIntent(), createCamcorderIntent(),
	                    createSoundRecorderIntent());
	            chooser.putExtra(Intent.EXTRA_INTENT, i);
	            return chooser;
	        }

	        private Intent createChooserIntent(Intent... intents) {
	            Intent chooser = new Intent(Intent.ACTION_CHOOSER);
	            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
	            chooser.putExtra(Intent.EXTRA_TITLE, mController.getActivity().getResources().getString(R.string.select_file));
	            return chooser;
	        }
	        
	        private Intent createOpenableIntent(String type) {
	            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
	            i.addCategory(Intent.CATEGORY_OPENABLE);
	            i.setType(type);
	            return i;
	        }
	        
	        private Intent createCameraIntent() {
	            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	            File externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
	            File cameraDataDir = new File(externalDataDir.getAbsolutePath() +
	                    File.separator + "browser-photos");
	            cameraDataDir.mkdirs();
	            mCameraFilePath = cameraDataDir.getAbsolutePath() + File.separator +
	                    System.currentTimeMillis() + ".jpg";
	            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraFilePath)));
	            // From Lollipop on, the output URI is also attached as clip data alongside
	            // EXTRA_OUTPUT.
	            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
		            final ClipData clipData = ClipData.newRawUri(null, Uri.fromFile(new File(mCameraFilePath)));
		            cameraIntent.setClipData(clipData);
	            }
	            return cameraIntent;
	        }

	        private Intent createCamcorderIntent() {
	            return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
	        }

	        private Intent createSoundRecorderIntent() {
	            return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
	        }
	        
	        /**
	         * JPEG at quality 80, encoded with NO_WRAP so there are no line breaks inside the
	         * single-quoted JavaScript string.
	         */
	        public String encodeTobase64(Bitmap image)
	        {
	            Bitmap immagex=image; 
	            ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            immagex.compress(Bitmap.CompressFormat.JPEG,80, baos);
	            String imageEncoded = Base64.encodeToString(baos.toByteArray(),Base64.NO_WRAP);
	            return imageEncoded;
	        }
	        
	        /**
	         * Finds the power-of-two sample size for decoding; note the height-then-width
	         * parameter order. For 4000x3000 with both limits at 640, the halves are 2000 and
	         * 1500: 1 gives 2000 and 1500, both over 640, so 2; then 1000 and 750 gives 4; then
	         * 500 fails, so it returns 4, decoding at 1000x750.
	         */
	        public int calculateInSampleSize(
	                BitmapFactory.Options options, int reqHeight, int reqWidth) {
	            // Raw height and width of image
	            final int height = options.outHeight;
	            final int width = options.outWidth;
	            int inSampleSize = 1;

	            if (height > reqHeight || width > reqWidth) {

	                final int halfHeight = height / 2;
	                final int halfWidth = width / 2;

	                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	                // height and width larger than the requested height and width.
	                while ((halfHeight / inSampleSize) > reqHeight
	                        && (halfWidth / inSampleSize) > reqWidth) {
	                    inSampleSize *= 2;
	                }
	            }

	            return inSampleSize;
	        }
	        
	        /**
	         * Decodes in two passes: the first reads only the size with inJustDecodeBounds, the
	         * second decodes pixels at the computed sample size, so a large photo is never loaded
	         * at full size.
	         */
	        public Bitmap decodeSampledBitmapFromFile(String imagefile) {

	            // First decode with inJustDecodeBounds=true to check dimensions
	            final BitmapFactory.Options options = new BitmapFactory.Options();
	            options.inJustDecodeBounds = true;
	            BitmapFactory.decodeFile(imagefile, options);

	            // Calculate inSampleSize, Raw height and width of image
	            int max_image_size=mMaxPhotoResolution;
	            // The same limit is passed for both sides, so the smaller side of the image
	            // decides when sampling stops.
	            options.inSampleSize = calculateInSampleSize(options, max_image_size, max_image_size);
		        Log.d("MobAppCreator","PluginVC - decodeSampledBitmapFromFile - calculated samplesize "+options.inSampleSize+" max image size "+mMaxPhotoResolution);
				        
	            // Decode bitmap with inSampleSize set
	            options.inJustDecodeBounds = false;
	            return BitmapFactory.decodeFile(imagefile, options);
	        }
	        
	        /**
	         * Sampling only gets near the limit, so the bitmap is then scaled exactly, keeping its
	         * aspect ratio. Continuing the example, 1000x750 has ratio 1.333 and becomes 640x480;
	         * a portrait 750x1000 becomes 480x640; a square image takes the else branch and
	         * becomes 640x640.
	         */
	        private Bitmap getScaledBitmapFromFile(String filePath) {
	        	Bitmap bm = decodeSampledBitmapFromFile(filePath);
	        	if (bm == null) { // not an image (a video) or a path that could not be resolved
	        		return null;
	        	}
	
	        	// Getting original image dimensions
	        	int bmOriginalWidth = bm.getWidth();
	        	int bmOriginalHeight = bm.getHeight();
	
	        	if (bmOriginalWidth > mMaxPhotoResolution 
	        			|| bmOriginalHeight > mMaxPhotoResolution)
	        	{
	        		Log.d("MobAppCreator","PluginVC - getScaledBitmap - original width " + bmOriginalWidth + " original height " + bmOriginalHeight);
	
	        		// Calculating new image dimensions while keeping aspect ratio
	        		double originalWidthToHeightRatio = 1.0 * bmOriginalWidth / bmOriginalHeight;
	
	        		int newHeight, newWidth;
	        		if (originalWidthToHeightRatio > 1)
	        		{
	        			newWidth = mMaxPhotoResolution;
	        			newHeight = (int) (mMaxPhotoResolution / originalWidthToHeightRatio);
	        		}
	        		else
	        		{
	        			newHeight = mMaxPhotoResolution;
	        			newWidth = (int) (mMaxPhotoResolution * originalWidthToHeightRatio);
	        		}
	
	        		Log.d("MobAppCreator","PluginVC - getScaledBitmap - new width " + newWidth + " new height " + newHeight);
	
	        		// Scaling bitmap to calculated image dimensions
	        		bm = Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
	        	}
	
	        	return bm;
	        }
	    }


	/**
	 * Creates an empty file in the public Pictures folder named "JPEG_", then a timestamp, then
	 * random digits from createTempFile, ending ".jpg". It throws IOException if the file cannot
	 * be created, which onShowFileChooser handles by dropping the camera option.
	 */
	private File createImageFile() throws IOException {
	      String timeStamp =
	              new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	      String imageFileName = "JPEG_" + timeStamp + "_";
	      File storageDir =
	              Environment.getExternalStoragePublicDirectory(
	                      Environment.DIRECTORY_PICTURES);
	      File imageFile = File.createTempFile(
	              imageFileName,  /* prefix */
	              ".jpg",         /* suffix */
	              storageDir      /* directory */
	      );
	      return imageFile;
	  }

	  
	  
	/**
	 * An open reside menu is closed first. Otherwise the activity finishes, any popup is
	 * dismissed, and push or modal pages override the exit transition with the reverse of their
	 * entry slide.
	 */
	@Override 
    public void onBackPressed() { 
    	if(config.getMenuType().equals("24") && resideMenu!=null && resideMenu.isOpened()){
    		resideMenu.closeMenu();
    	} else {
        	int in_anim=0;
        	int out_anim=0;
        	
        	if(navigation_type!=0){
        		if(navigation_type==1){
        			in_anim=R.anim.push_right_in;
        			out_anim=R.anim.push_right_out;
        		} else { //modal
        			in_anim=R.anim.push_down_in;
        			out_anim=R.anim.push_down_out;
        		}
        	}
    		// The transition override must follow the finish started here to apply to the exit;
    		// normal navigation keeps the default animation.
    		super.onBackPressed(); 

            if(popupWindow != null){
            	popupWindow.dismiss();
            }
        	
        	if(navigation_type!=0){
        		overridePendingTransition(in_anim, out_anim);
        	}
    	}
    	
    } 

	
	/**
	 * Always returns true. With drawer type "4", the toggle gets the first chance at every item;
	 * the home button then opens the reside menu for type "24" or acts as back, and item 0 tells
	 * the page through mbTapRightButton.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
	    if (config.getMenuType().equals("4") && toggle!=null && toggle.onOptionsItemSelected(item)) {
	    	// handled by the drawer toggle
	    } else {

	    	if (item.getItemId() == android.R.id.home) {
				
	    		if(config.getMenuType().equals("24") && resideMenu!=null){
			    	resideMenu.openMenu(ResideMenu.DIRECTION_LEFT);
	    		} else {
	    			onBackPressed();
	    		}
    			
			} else if (item.getItemId() == 0) {
				wv.loadUrl("javascript:mbTapRightButton()");
			}
        
		}
		return true;
	}

	
	/**
	 * Adds a single action item, id 0, with an empty title, shown as an action and disabled until
	 * the page asks for a right button; the findItem check stops a second id-0 item from being
	 * added.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		this.menu = menu;
		
		if(menu.findItem(0)==null){
			MenuItem item0 = menu.add(0, 0, 0, "").setEnabled(false); 
			MenuItemCompat.setShowAsAction(item0, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
	        Log.d("MobAppCreator","PluginVC - addMenuOption - menu option 0 added");
		}	        

        
		return true;
	}
	
	
	/**
	 * Needs onCreateOptionsMenu to have run first; before that the title is dropped.
	 */
	private void setMenuOptionTitle(int id, String title){
        
		if(menu!=null){
    		MenuItem item = menu.findItem(id);
    		item.setTitle(title);
		} 
        
	}
	
	/**
	 * The icon is decoded in two passes using the activity's calculateInSampleSize, with both
	 * limits set to a relative height for 24 from Utils; a missing file gives a drawable with no
	 * bitmap.
	 */
	private void setMenuOptionIcon(int id, String iconFile){
        
		if(menu!=null){
            int icon_size=Utils.getRelativeHeight(appState,24);
            
    		BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        BitmapFactory.decodeFile(iconFile, options);

	        options.inSampleSize = calculateInSampleSize(options, icon_size, icon_size);
	    	options.inJustDecodeBounds = false;
	        
        	Drawable d = new BitmapDrawable(getResources(), BitmapFactory.decodeFile(iconFile,options));;
            
    		MenuItem item = menu.findItem(id);
    		item.setIcon(d);		
		}
        
	}
	
	private void hideMenuOption(int id){
		if(menu!=null){
    		MenuItem item = menu.findItem(id);
    		item.setVisible(false);
		}
	}
	
	
	/**
	 * Enables item 0; its visibility is left as it was, so a right button hidden with
	 * hideMenuOption stays hidden.
	 */
	private void showMenuOption(int id){
        
		if(menu!=null){
    		MenuItem item = menu.findItem(id);
    		item.setEnabled(true);
		} 
        
	}
	
	/**
	 * The drawer toggle icon must match the drawer state after restore, so it is synced once the
	 * activity is fully created.
	 */
	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        
	    if (config.getMenuType().equals("4") && toggle!=null) {
	    	toggle.syncState();
	    }
    
    }


	/**
	 * The page hears mbViewWillAppear on every resume. The config is fetched again only if the app
	 * state says it came back from the background; the transition timer started in onPause is then
	 * stopped, and the mini player is created or shown again.
	 */
	@Override
	protected void onResume() {
		super.onResume();     
		CookieSyncManager.getInstance().stopSync();
		wv.loadUrl("javascript:mbViewWillAppear()");
    	if (appState.wasInBackground){
    		new AsyncConfRetrieve(PluginVCActivity.this).execute(); 
    	}  
	   	appState.stopActivityTransitionTimer();
		if(flmp==null){
			showFlyPlayer();
		} else {
			flmp.showMinifiedPlayer();
		}
	}
	
	/**
	 * The cookies are flushed and the page is told mbViewWillDisappear. The transition timer
	 * starts here and is stopped by the next onResume of an app screen, and the player is hidden
	 * while away.
	 */
	@Override
	public void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().sync();
		wv.loadUrl("javascript:mbViewWillDisappear()");
    	appState.startActivityTransitionTimer();
    	
    	if(flmp!=null){
    		flmp.hidePlayer();
    	}
	}
	
	/**
	 * Same rule as CameraHandler.calculateInSampleSize, used here for menu icons. For a 256x256
	 * icon with limits of 48, the halves are 128: it goes to 2 (128>48), then to 4 (64>48), then
	 * 32 fails, so it returns 4 and the icon decodes at 64x64.
	 */
	public int calculateInSampleSize(
            BitmapFactory.Options options, int reqHeight, int reqWidth) {
    // Raw height and width of image
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    if (height > reqHeight || width > reqWidth) {

        final int halfHeight = height / 2;
        final int halfWidth = width / 2;

        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
        // height and width larger than the requested height and width.
        while ((halfHeight / inSampleSize) > reqHeight
                && (halfWidth / inSampleSize) > reqWidth) {
            inSampleSize *= 2;
        }
    }

    return inSampleSize;
}


	
	/**
	 * Downloads the section's archive, unpacks it into the plug-in folder and renames the
	 * download. A cancellable dialog shows the section's waiting message while it runs, and
	 * onPostExecute calls initView or shows a toast.
	 */
	private class retrieveFileTask extends AsyncTask<Void, Integer, Void> {

		/**
		 * Starts true and is cleared by any failing step; onPostExecute reads it on the UI thread.
		 */
		private boolean download_ok;
		private Context mContext;        

		public retrieveFileTask(Context context){    
			download_ok=true;      
			this.mContext = context;        
		}

		@Override
		protected void onPreExecute() {
			Log.d("MobAppCreator", "PluginVCActivity - retrieveFileTask - onPreExecute");
			progressDialog = new ProgressDialog(PluginVCActivity.this);
			progressDialog.setMessage(section.getWaitingMessage());
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);
			progressDialog.show();

		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}        

		@Override
		protected Void doInBackground(Void... theparams) {
			
				synchronized (this) {	
					URL url = null;
					InputStream is = null;            
					
					// The request carries the device UDID, the app hash and the section's zip file
					// name as query parameters.
					String file_url = "https://admin.builder.example/api/v3/" + "?m=getFile"
							+ "&user=" + appState.getUDID() + "&hash="
							+ appState.getHash() + "&file=" + section.getWebsiteZipFile();            
					                          
					File base_dir = mContext.getDir("mobappcreator_store", Context.MODE_PRIVATE);    
						
					try {
						url = new URL(file_url);
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
					}
	       
					// The local name is the URL's file part with '/', '.' and '=' turned into '_',
					// prefixed with the app ID and a dot. For example,
					// "/api/v3/?m=getFile&file=a.zip" gives "_api_v3_?m_getFile&file_a_zip".
					String filename = config.getAppID() + "."
							+ url.getFile().replace("/", "_").replace(".", "_").replace("=", "_");
					File file = new File(base_dir + "/" + filename);
					String final_filename = url.getFile().replace("/", "_")
							.replace(".", "_").replace("=", "_");
					File final_file = new File(base_dir + "/" + final_filename);
	
					// erase older files
					if (file.exists()) {
						// Leftovers from an earlier run are removed under both the prefixed and
						// the unprefixed name before the new download.
						file.delete();
					}
					if (final_file.exists()) {
						final_file.delete();
					}
	
					// Unpacking happens only when the download succeeded and a file exists under
					// the prefixed name; if none does, download_ok stays true and the rename step
					// decides.
					if (!Utils.downloadFile(mContext, config, file_url)) {
						download_ok = false;
					} else {
						String pluginVC_dirname = section.getSectionID() + "_pluginvc";
						
						if (file.exists()) {
							Unpacker unpacker = new Unpacker();                        
	
							try {
								is = new FileInputStream(base_dir + "/" + filename);
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
							
							File dir = new File(base_dir + "/" + pluginVC_dirname);
							
							// The old plug-in folder is removed first, so files dropped from a
							// newer archive do not remain.
							if(dir.exists()){
								Utils.deleteRecursive(dir);
			                }
							
							if (!unpacker.unzipPack(base_dir + "/" + pluginVC_dirname + "/", is)) {
								download_ok = false;
							} 
						}
					}
	
					// rename to final valid file
					if (download_ok) {
						// After the rename, the unpacked folder is what initView loads; a failed
						// rename marks the whole download as failed.
						if (!Utils.renameDownloadedFile(base_dir, config.getAppID(),
								file_url)) {
							download_ok = false;
						}
					}                            
					
				}    
			
			return null; 
		}

		/**
		 * The dialog is dismissed before any outcome is handled.
		 */
		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
			if (download_ok) {
				// The page file may exist only now, so the flag is refreshed before initView
				// repeats the same missing-file test.
				flag_file_exists = new File(plugin_filename).exists();
				initView();
			} else {
				// download or unpack failed
				Toast.makeText(PluginVCActivity.this, R.string.could_not_obtain_data, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	

	/**
	 * The view is looked up on first use; the player is then initialised, told to play, moved to
	 * the given song index and toggled.
	 */
	public void startFlyPlayer(int curSong) {

		if(flmp==null){
			flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
		}
		    
	    flmp.initPlayer();
	    flmp.setForcePlay(true);
	    flmp.setCurrentSongIndex(curSong);
	    flmp.togglePlayer();       
	
	}
	
	/**
	 * The mini player appears only if the section allows player controls ("0"), a media section
	 * was chosen (not -1), and no player view is held yet.
	 */
	public void showFlyPlayer() {
		
		if(section.getPlayerControlDisabled().equals("0") && appState.getMpSection()!=-1 && flmp==null){
		    flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
		    flmp.initPlayer();		    
		    flmp.showMinifiedPlayer();

		} 

	}
	
	
    /**
     * Both side menus report clicks here with the section position.
     */
    @Override
	public void onSideNavigationItemClick(int itemId) {
    	
		// A RadioVC section does not open a screen: it becomes the media section and starts
		// playing from song 0 while the user stays here.
		if(appState.getWs().getSections().get(itemId).getType().equals("RadioVC")){
			
			appState.setMpSection(itemId);
			startFlyPlayer(0);
			
		} else { 
	        // Any other section replaces this screen using CLEAR_TOP, no transition and finish.
	        Intent intent = new Intent(this, ModuleLauncher.class);
	   	    intent.putExtra("section_pos", itemId);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	   	    startActivity(intent);
	   	    overridePendingTransition(0, 0);
	        finish();
		} 
		
	}
	
	/**
	 * Exposed to local pages as MbAndroid. Its command set matches the URL routing and adds
	 * togglenavigationbar, clearcache, remotenotifications, oauth and createevent. WebView calls
	 * sendCmd on a background thread, so view work is posted with runOnUiThread, and values read
	 * before posting are captured as finals.
	 */
	class MbJavaScriptInterface {
	  @JavascriptInterface
	  public void sendCmd(String url) {
  			Log.d("MobAppCreator","PluginVC - JavaScriptInterface - url ["+url+"]");
	    	// No local-page check is needed here because the interface exists only while a local
	    	// page is loaded.
	    	if (url.toLowerCase().startsWith("mobileapp://")) {
                Log.d("MobAppCreator","PluginVC - sendCmd - mobapp scheme detected!");
                
                Uri uri = Uri.parse(url);
        		Log.d("MobAppCreator","PluginVC - sendCmd - host "+uri.getHost());

        		if(uri.getHost().equals("settitle")){
                    final String title = uri.getQueryParameter("title");
        			Log.d("MobAppCreator","PluginVC - sendCmd - settitle - title ["+title+"]");
        			// The title is changed on the UI thread, since the action bar may not be
        			// touched from the bridge thread.
        			runOnUiThread(new Runnable() {
	             		   @Override
	                  	   public void run() {
							getSupportActionBar().setTitle(title);
	                  	   }
	                });
        			
        		} else if(uri.getHost().equals("share")){
                    String text = uri.getQueryParameter("text");         
                    String link = uri.getQueryParameter("link");
        			Log.d("MobAppCreator","PluginVC - sendCmd - share - text ["+text+"] link ["+link+"]");
                    startActivity(createShareIntent(text,link));
                    
        		} else if(uri.getHost().equals("sms")){
                    String to = uri.getQueryParameter("to");         
                    String body = uri.getQueryParameter("body");
        			Log.d("MobAppCreator","PluginVC - sendCmd - sms - to ["+to+"] body ["+body+"]");

                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"+to));
                    i.putExtra("sms_body", body);
                    startActivity(i);
                    
        		} else if(uri.getHost().equals("mail")){
                    String to = uri.getQueryParameter("to");
                    String subject = uri.getQueryParameter("subject");
                    String body = uri.getQueryParameter("body");
        			Log.d("MobAppCreator","PluginVC - sendCmd - mail - to ["+to+"] subject ["+subject+"] body ["+body+"]");

                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("plain/text");
                    i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {to});    
                    i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);    
                    i.putExtra(android.content.Intent.EXTRA_TEXT, body);

                    startActivity(Intent.createChooser(i, ""));        
                    
        		} else if(uri.getHost().equals("tel")){
                    String tel = uri.getQueryParameter("tel");
        			Log.d("MobAppCreator","PluginVC - sendCmd - tel - tel ["+tel+"]");
                    Intent i = new Intent(Intent.ACTION_CALL);
                    i.setData(Uri.parse("tel:"+tel));
                    startActivity(i);
                    
        		} else if(uri.getHost().equals("getpreference")){
					// The preference is read on the bridge thread; only the callback into the
					// WebView is posted to the UI thread.
					final String key=uri.getQueryParameter("key");
                   	Log.d("MobAppCreator","PluginVC - sendCmd - getpreference - key ["+key+"]");
                   	
				    SharedPreferences prefs = getSharedPreferences("mobappcreator_store",Context.MODE_PRIVATE);
					final String value = prefs.getString("mobileapp://"+key, null);
					
        			runOnUiThread(new Runnable() {
	             		@Override
	                  	public void run() {
							if(value==null){
								wv.loadUrl("javascript:mbDidFailGetPreference('"+jsQuote(key)+"','Key not set')");
							} else {
								wv.loadUrl("javascript:mbDidSuccessGetPreference('"+jsQuote(key)+"','"+jsQuote(value)+"')");							
							}
        				}
	        		});
		           	
            } else if(uri.getHost().equals("setpreference")){
				final String key=uri.getQueryParameter("key");
                String value=uri.getQueryParameter("value");
                Log.d("MobAppCreator","PluginVC - sendCmd - setpreference - key ["+key+"] value ["+value+"]");
                	
				// commit blocks the bridge thread until the write finishes, and its result picks
				// the success or failure callback.
				SharedPreferences.Editor editor = getSharedPreferences("mobappcreator_store", Context.MODE_PRIVATE).edit();
                editor.putString("mobileapp://"+key, value);
                    
				final boolean editor_result = editor.commit();
                
			    runOnUiThread(new Runnable() {
	            	@Override
	                public void run() {
						if (editor_result) {
							wv.loadUrl("javascript:mbDidSuccessSetPreference('"+jsQuote(key)+"')");
					    } else {
							wv.loadUrl("javascript:mbDidFailSetPreference('"+jsQuote(key)+"','Could not write to persistent storage')");
					    }
			    	}
			    });
	          
            } else if(uri.getHost().equals("showloading")){
                Log.d("MobAppCreator","PluginVC - sendCmd - showloading");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
    	    	// Dialog creation runs on the UI thread; the same transparent, non-cancellable
    	    	// setup as the URL route is used.
    	    	progressDialog = new ProgressDialog(PluginVCActivity.this);
    	        progressDialog.setCancelable(false);
				progressDialog.setIndeterminate(false);
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		        }
		        progressDialog.show();
		        progressDialog.setContentView(R.layout.progress_dialog_style);
                    }
                });
  			    	
            } else if(uri.getHost().equals("hideloading")){
                Log.d("MobAppCreator","PluginVC - sendCmd - hideloading");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                if(progressDialog!=null){
                	progressDialog.dismiss();
                }
                    }
                });
			    	
            } else if(uri.getHost().equals("opensection")){
                String sectionID = uri.getQueryParameter("sectionID");
               	Log.d("MobAppCreator","PluginVC - sendCmd - opensection - sectionID ["+sectionID+"]");
               	Intent intent = new Intent(PluginVCActivity.this, ModuleLauncher.class);
               	intent.putExtra("section_pos", appState.getSectionPos(sectionID));
				startActivity(intent);
			   	
  		    } else if(uri.getHost().equals("showmessage")){
                String title = uri.getQueryParameter("title");
                String message = uri.getQueryParameter("message");
                Log.d("MobAppCreator","PluginVC - sendCmd - showmessage - title ["+title+"] message ["+message+"]");

                pushMessageDialog pm = new pushMessageDialog();
                DialogFragment newFragment = pm.newInstance(title,message);
                newFragment.setCancelable(false);
                newFragment.show(getSupportFragmentManager(), "native_alert");

            } else if(uri.getHost().equals("getlocation")){
                Log.d("MobAppCreator","PluginVC - sendCmd - getlocation");
                // The position is read once on the bridge thread, so the UI callback reports the
                // values as they were at call time.
                final double lat=appState.getLat();
    			final double lng=appState.getLng();
    			runOnUiThread(new Runnable() {
				      @Override
				      public void run() {
				        if(lat==0 && lng==0){
					       		wv.loadUrl("javascript:mbDidFailGetLocation('Location not available')");
				        }else{
					            wv.loadUrl("javascript:mbDidSuccessGetLocation('"+lat+"','"+lng+"')");
				        }
				      }
				    });
           	
            } else if(uri.getHost().equals("openapp")){
		    	final String scheme = uri.getQueryParameter("scheme");
			    final String default_url = uri.getQueryParameter("url");
			    String default_package = "";
			    
			    Log.d("MobAppCreator","PluginVC - sendCmd - openapp - scheme ["+scheme+"] url ["+default_url+"]");
			    if (scheme.toLowerCase().startsWith(FB_SCHEME)) {
			    	default_package = "com.facebook.katana";
			    } else if (scheme.toLowerCase().startsWith(TWITTER_SCHEME)) {
			    	default_package = "com.twitter.android";
			    } else if (scheme.toLowerCase().startsWith(WHATSAPP_SCHEME)) {
			    	default_package = "com.whatsapp";
			    } else if (scheme.toLowerCase().startsWith(INSTAGRAM_SCHEME)) {
			    	default_package = "com.instagram.android";
			    } else if (scheme.toLowerCase().startsWith(PINTEREST_SCHEME)) {
			    	default_package = "com.pinterest";
				}
			    // A final copy is kept so the package name can be used by code that needs
			    // effectively final values.
			    final String final_default_package = default_package;
			    
			   boolean app_installed = false;
 			   if(!final_default_package.equals("")){
				   PackageManager pm = getPackageManager();
				   try {
				    	   pm.getPackageInfo(final_default_package, PackageManager.GET_ACTIVITIES);
				    	   app_installed=true;
				   } catch (PackageManager.NameNotFoundException e) {
				    	           
				   }
 			   }
 	           	    
		       // The intent is final so it can be used from the inner code; it is started directly
		       // from the bridge thread.
		       final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(scheme));    
    	       intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    
		       if(app_installed){
 	            			Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(final_default_package);
						    try {
						    	startActivity(intent);
						    } catch (ActivityNotFoundException ex) {
						    	Log.d("MobAppCreator", "PluginVC - sendCmd - openapp - scheme not found [" + final_default_package + "] launch app only");
						    	startActivity(LaunchIntent);
						    }	        				
 			   } else {
						try {
							startActivity(intent);
						} catch(ActivityNotFoundException e){
							// no app installed to handle this, launch default url on a push view
									Log.d("MobAppCreator", "PluginVC - sendCmd - openapp - activity not found ["+final_default_package+"] launch default action");
		            	            // Only the fallback push is posted to the UI thread, since it
		            	            // also sets a transition animation.
		            	            runOnUiThread(new Runnable() {
		           			        	@Override
		           			       		public void run() {
		        	            		Intent i = new Intent(PluginVCActivity.this, PluginVCActivity.class);
		                    			i.putExtra("section_pos", section_pos);
		                    			i.putExtra("page", default_url);
		                    			i.putExtra("navigation_type", 1); // navigate push
		                    			startActivity(i);
		                    			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out );
		           			       		}
		           			      	});
 						}
			   }		    	
			} else if(uri.getHost().equals("navigate.push")){
		    	final String page = uri.getQueryParameter("page");
		    	Log.d("MobAppCreator","PluginVC - sendCmd - navigate.push - page ["+page+"]");
            	runOnUiThread(new Runnable() {
        			@Override
        		public void run() {
		            	Intent i = new Intent(PluginVCActivity.this, PluginVCActivity.class);
		            	i.putExtra("section_pos", section_pos);
		            	i.putExtra("page", page);
		            	i.putExtra("navigation_type", 1); // navigate push	                       			            	        
		            	startActivity(i);
		            	overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out );
        			}
            	});
				
            } else if(uri.getHost().equals("togglenavigationbar")){
                // Toggles the system bars through the helper made in onCreate, using the helper's
                // own idea of whether they are showing.
                Log.d("MobAppCreator","PluginVC - sendCmd - togglenavigationbar");
                runOnUiThread(new Runnable() {
                     @Override
                     public void run() {	   
                     	if(uiHelper.isShowing()){
                     		uiHelper.hide();
                     	} else {
                            uiHelper.show();			            		
                     	}
				    }
                });

            } else if(uri.getHost().equals("navigate.modal")){
		    	final String page = uri.getQueryParameter("page");
		    	Log.d("MobAppCreator","PluginVC - sendCmd - navigate.modal - page ["+page+"]");	    	
		    	runOnUiThread(new Runnable() {
		           			@Override
		           		public void run() {
						Intent i = new Intent(PluginVCActivity.this, PluginVCActivity.class);
					    i.putExtra("section_pos", section_pos);
					    i.putExtra("page", page);
					    i.putExtra("navigation_type", 2); // 2 means navigate modal
					    startActivity(i);
					    overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
		            }
		    	});
		    	
            } else if(uri.getHost().equals("closestartupmodule")){
                Log.d("MobAppCreator","PluginVC - sendCmd - closeStartupModule");	    	
		    	runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
	           			Intent returnIntent = new Intent();
		            	    setResult(Activity.RESULT_OK, returnIntent); 
	                    	finish();	   
	                }
				});	    	
            } else if(uri.getHost().equals("closeloginmoduleandopensection")){
                String sectionID = uri.getQueryParameter("sectionID");
               	Log.d("MobAppCreator","PluginVC - sendCmd - closeloginmoduleandopensection - sectionID ["+sectionID+"]");
               	Intent intent = new Intent(PluginVCActivity.this, ModuleLauncher.class);
            	intent.putExtra("section_pos", appState.getSectionPos(sectionID));
				startActivity(intent);
				finish();
				
            } else if(uri.getHost().equals("clearcache")){
      		   // Only a flag is stored here; nothing is deleted. The page hears
      		   // mbDidSuccessClearCache only if the write succeeds, and nothing at all otherwise.
      		   Log.d("MobAppCreator","PluginVC - sendCmd - clearcache");
      		   // force the app files to be downloaded again

      		   SharedPreferences prefs = getSharedPreferences("mobappcreator_store",Context.MODE_PRIVATE);
      		   SharedPreferences.Editor editor = prefs.edit();
      		   editor.putBoolean("forceAppFilesDownload",true);	    			
      		   
      		   boolean editor_result = editor.commit();
  			   if (editor_result) {
     			   runOnUiThread(new Runnable() {
     				   @Override
     				   public void run() {
     			   wv.loadUrl("javascript:mbDidSuccessClearCache()");
     				   }
     			   });
  			   }

                
            } else if(uri.getHost().equals("remotenotifications")){
      		   // From KitKat on, the notification setting is checked and reported either way;
      		   // earlier systems always report success.
      		   Log.d("MobAppCreator","PluginVC - sendCmd - remotenotifications");
    			runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                   if(NotificationsHelper.isNotificationEnabled(PluginVCActivity.this)){
                	   wv.loadUrl("javascript:mbDidSuccessRemoteNotifications()");
	           		} else {
	            	   wv.loadUrl("javascript:mbDidFailRemoteNotifications()");
	           		}
    			} else {
              	   wv.loadUrl("javascript:mbDidSuccessRemoteNotifications()");
    			}
    				}
    			});
		    	
            } else if(uri.getHost().equals("navigate.back")){
      		   Log.d("MobAppCreator","PluginVC - sendCmd - navigate.back - back");
      		   
      		   runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                	   onBackPressed();
                   }
      		   });    			   
		    	
            } else if(uri.getHost().equals("authenticateFB")){
	    		final String appId = uri.getQueryParameter("client_id");
		    	final String redirect_uri = uri.getQueryParameter("redirect_uri");
		    	final String permissions = uri.getQueryParameter("scope");
		    	Log.d("MobAppCreator","PluginVC - sendCmd - authenticateFB - appId ["+appId+"] redirect_uri ["+redirect_uri+"] permissions ["+permissions+"]");
            	
           		runOnUiThread(new Runnable() {
        		   @Override
             	   public void run() {
                  		   Intent i = new Intent(PluginVCActivity.this, FBAuthenticationActivity.class);
                  		   Bundle bundle = new Bundle();	        		    
                  		   bundle.putInt("section_pos", section_pos);
                  		   bundle.putString("appId",appId);
                  		   bundle.putString("redirect_uri",redirect_uri);
                  		   bundle.putString("permissions",permissions);
                  		   i.putExtras(bundle);        		    
                  		   startActivityForResult(i,2); 
                  		   overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out );
             	   }
           		});	
           		
            } else if(uri.getHost().equals("oauth")){
            	// All five parameters go to OAuthenticationActivity unchanged; request code 30
            	// sends the token or error to mbDidSuccessOAuth or mbDidFailOAuth.
            	final String method = uri.getQueryParameter("method");
		    	final String oauth_url = uri.getQueryParameter("url");
		    	final String post_body = uri.getQueryParameter("post_body");
		    	final String redirect_uri = uri.getQueryParameter("redirect_uri");
		    	final String token_name = uri.getQueryParameter("token_name");
		    	
		    	Log.d("MobAppCreator","PluginVC - sendCmd - oauth - method ["+method+"] redirect_uri ["+redirect_uri+"] oauth_url ["+oauth_url+"] post_body ["+post_body+"] token_name ["+token_name+"]");
            	
           		runOnUiThread(new Runnable() {
        		   @Override
             	   public void run() {
                  		   Intent i = new Intent(PluginVCActivity.this, OAuthenticationActivity.class);
                  		   Bundle bundle = new Bundle();	        		    
                  		   bundle.putInt("section_pos", section_pos);
                  		   bundle.putString("oauth_url",oauth_url);
                  		   bundle.putString("redirect_uri",redirect_uri);
                  		   bundle.putString("token_name",token_name);
                  		   bundle.putString("post_body",post_body);
                  		   bundle.putString("method", method);
                  		   
                  		   i.putExtras(bundle);        		    
                  		   startActivityForResult(i,30); 
                  		   overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out );
             	   }
           		});	
           		
            } else if(uri.getHost().equals("getmedia")){
                String type = uri.getQueryParameter("type");
                String source = uri.getQueryParameter("source");
			    Log.d("MobAppCreator","PluginVC - sendCmd - getmedia - type ["+type+"] source ["+source+"]");
			    
			    // Same mapping and single-handler rule as the URL form of getmedia; the intent is
			    // started directly from the bridge thread.
			    mCameraHandler = new CameraHandler(new Controller());
			    mUploadHandler = null; // only this request's handler gets the result
			    
    			if(source.equals("library") || source.equals("all")){
    				source = "filesystem";
    			} else if(source.equals("video")){
    				source = "camcorder";
    			} else {
    				source = "camera";
    			}
    			
    			if(type.equals("photo")){
    				type = "image/*";
    			} else if(type.equals("video")){
    				type = "video/*";
    			} else {
    				type = "";
    			}
    			
    			mCameraHandler.openFileChooser(type,source);
			    
    		} else if(uri.getHost().equals("setcameraresolution")){
                String resolution = uri.getQueryParameter("resolution");                    
    			Log.d("MobAppCreator","PluginVC - sendCmd - setcameraresolution - resolution ["+resolution+"]");
		        try {
		            mMaxPhotoResolution = Integer.parseInt(resolution);
		        } catch(NumberFormatException nfe) {}
    			
		    } else if(uri.getHost().equals("addrightbuttonimage")){
                final String imgSrc = uri.getQueryParameter("imgSrc"); 
                Log.d("MobAppCreator","PluginVC - sendCmd - addrightbuttonimage - imgSrc ["+imgSrc+"]");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

		                showMenuOption(0);
		                setMenuOptionIcon(0,getDir("mobappcreator_store", Context.MODE_PRIVATE) + "/" + pluginVC_dirname + "/" + imgSrc);
		           
                    }
                });
	             
        	} else if(uri.getHost().equals("addrightbuttontext")){
                final String title = uri.getQueryParameter("title");
                Log.d("MobAppCreator","PluginVC - sendCmd - addrightbuttontext - title ["+title+"]");	           
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
		                showMenuOption(0);
		                setMenuOptionTitle(0,title);
                    }
                });	                    
		    } else if(uri.getHost().equals("getqr")){
     		   Log.d("MobAppCreator","PluginVC - sendCmd - getqr - ");
		    	Intent intent = new Intent(PluginVCActivity.this, QrScannerActivity.class);
     		    startActivityForResult(intent,10);
         
		    } else if(uri.getHost().equals("createevent")){
               	// All four values may be missing; the title and address are passed as they are,
               	// even when null.
               	final String title = uri.getQueryParameter("title");
               	final String startDate = uri.getQueryParameter("startDate");
               	final String endDate = uri.getQueryParameter("endDate");
               	final String address = uri.getQueryParameter("address");
               	Log.d("MobAppCreator","PluginVC - sendCmd - createevent - title ["+title+"] startDate ["+startDate+"] endDate ["+endDate+"] address ["+address+"]");
		    	
    			// Dates must match two-digit month, day and four-digit year, then 12-hour time
    			// with an AM/PM marker, in US locale. A failure on the start date skips parsing
    			// the end date too, because both share one try.
    			SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US);
    			Date startParsedDate = null;
    			Date endParsedDate = null;
				// A date left out or in another format stays null: the calendar app fills in that time.
				try {
					if (startDate != null) startParsedDate = df.parse(startDate);
					if (endDate != null) endParsedDate = df.parse(endDate);
				} catch (ParseException e) {
					e.printStackTrace();
				}    				

    			// One Calendar is reused: its time is set from each parsed date and read back in
    			// milliseconds.
    			Calendar cal = Calendar.getInstance();
    			

    			// Opens the calendar's new-event editor prefilled through the beginTime, endTime,
    			// eventLocation and title extras; the user still confirms the event.
    			Intent intent = new Intent(Intent.ACTION_EDIT);
    			intent.setType("vnd.android.cursor.item/event");
    			if (startParsedDate != null) {
    				cal.setTime(startParsedDate);
    				intent.putExtra("beginTime", cal.getTimeInMillis());
    			}

    			if (endParsedDate != null) {
    				cal.setTime(endParsedDate);
    				intent.putExtra("endTime", cal.getTimeInMillis());
    			}
    			intent.putExtra("eventLocation",address);
    			intent.putExtra("title", title);
		    	startActivity(intent);
		    	
            } else {
            	Log.d("MobAppCreator","PluginVC - sendCmd - not recognized host ["+uri.getHost()+"]");
            }
            	
	    	} else {
	    		Log.d("MobAppCreator","PluginVC - sendCmd - mobapp scheme not detected!");
	    	}
	    }
	}
	
	
	/**
	 * The first argument is used as both title and subject, and the second as the body; share
	 * commands pass the text first and the link second.
	 */
	private Intent createShareIntent(String title, String html_data) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/html");
		intent.putExtra(Intent.EXTRA_TITLE, title);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, html_data);
		return intent;
	}
	
	/**
	 * The dialog is static and takes its text from fragment arguments, so the system can recreate
	 * it, for example after rotation; the OK button only closes it.
	 */
	public static class pushMessageDialog extends DialogFragment {

		/**
		 * Being static, this is called through an instance in the command handlers but uses
		 * nothing from that instance.
		 */
		private static pushMessageDialog newInstance(String title,String message) {
			pushMessageDialog frag = new pushMessageDialog();
			Bundle args = new Bundle();
			args.putString("message", message);
			args.putString("title", title);        
	        frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String message = getArguments().getString("message");
			String title = getArguments().getString("title");
			Dialog dialog = new AlertDialog.Builder(getActivity())
					.setIcon(R.drawable.icon).setTitle(title)
					.setMessage(message)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();

			return dialog;
		}

	}
    
    /**
     * Copies the elements of each array in argument order into one new array; for example, [a,b],
     * [c] and [] give [a,b,c].
     */
    private JSONArray concatArray(JSONArray... arrs)
            throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONArray arr : arrs) {
            for (int i = 0; i < arr.length(); i++) {
                result.put(arr.get(i));
            }
        }
        return result;
    }
    
    // a text put between single quotes in a javascript: call, its backslashes and quotes escaped
    private static String jsQuote(String text) {
        // Backslashes are escaped before quotes, so the backslash added in front of a quote is not
        // doubled. For example, it's becomes it\'s and a\b becomes a\\b; a null key becomes the
        // text "null".
        return String.valueOf(text).replace("\\", "\\\\").replace("'", "\\'");
    }
    

	
}
