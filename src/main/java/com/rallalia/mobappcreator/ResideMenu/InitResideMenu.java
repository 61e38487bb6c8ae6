/*
 * Builds a ResideMenu side navigation from the app's JSON config. The constructor reads row size
 * and menu position, scales them to the screen and creates the menu; setupMenu must then be called
 * with the row list to attach the adapter, place and center the rows, add the optional header and
 * footer images and maybe start an update check. The header image loads asynchronously: a probe
 * load learns the source width, then a second load fills headerImage. A row click closes the menu
 * and passes the position to the callback set through setMenuClickCallback, unless it is the
 * section already shown.
 */
package com.rallalia.mobappcreator.ResideMenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.rallalia.mobappcreator.Adapters.MenuRowAdapter;
import com.rallalia.mobappcreator.HelperClasses.UpdateCheckerHelper;
import com.rallalia.mobappcreator.JSONConfig;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.R;
import com.rallalia.mobappcreator.Utils;
import com.rallalia.mobappcreator.WebBrowserView;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.rampo.updatechecker.UpdateChecker;
import com.special.ResideMenu.ResideMenu;

import java.util.ArrayList;

public class InitResideMenu {
	
	/**
	 * Index of the section currently on screen; clicks on this row only close the menu.
	 */
	private int section_pos;
	private int menuWidth;
	private int relativeYPos;
	private int relativeXPos;
	/**
	 * Scaled row height, used only to center the rows vertically in setupMenu.
	 */
	private int rowHeight;
	private JSONConfig config;
	private MainConfig appState;
	private ResideMenu resideMenu;
	private Context mContext;
	/**
	 * Null until setMenuClickCallback is called; until then row clicks only close the menu.
	 */
	private IResideMenuCallback callback;
	/**
	 * Created in setupMenu only when a header image is configured; its bitmap arrives later from
	 * the load callbacks.
	 */
	private ImageView headerImage;

	public InitResideMenu(Context c, int pos) {
		this.mContext = c;
		this.section_pos = pos;
		this.appState = Utils.getAppConfig(c);
		this.config = appState.getWs().getConfig();
		Drawable menuBackgroundDraw = Utils.loadBackgroundFromFile(c, appState, -1);
		// Integer.parseInt throws NumberFormatException if any of these config values is null or
		// not a whole number.
		rowHeight = Utils.getRelativeHeight(appState, Integer.parseInt(config.getMenuRowHeight()), 1);
		relativeYPos = Utils.getRelativeHeight(appState, Integer.parseInt(config.getMenuPositionY()), 1);
		relativeXPos = Utils.getRelativeWidth(appState, Integer.parseInt(config.getMenuPositionX()), 1);

		// Set up Side Navigation
		resideMenu = new ResideMenu(c);
		resideMenu.setScaleValue(0.5f);
		resideMenu.setSwipeDirectionDisable(1);
		resideMenu.setBackgroundByDrawable(menuBackgroundDraw);
		// Field initializers run before the constructor body, so menuListener and menuRowClick are
		// already set here.
		resideMenu.setMenuListener(menuListener);
		menuWidth = Utils.getRelativeWidth(appState, Integer.parseInt(config.getMenuRowWidth()), 1);
	}
	
	/**
	 * Each call adds new header and footer layouts to the menu frame.
	 */
	public void setupMenu(ArrayList<String[]> menu) { //The main menu list
		resideMenu.setMenuAdapter(new MenuRowAdapter(mContext, menu, section_pos));  
		resideMenu.setMenuWidth(menuWidth);
		resideMenu.setXPos(relativeXPos);
		resideMenu.setYPos(relativeYPos);

		//Set menu height based on the display height
		//Prevents menu buttons from appearing behind the system bar (KEYCODE_BACK, etc)
		if(Utils.hasNavBar(mContext)) {
			Log.d("MobAppCreator","InitResideMenu - setupMenu - Software buttons enabled");
			// Height left below the menu's top offset, so rows stay above the software buttons,
			// e.g. display 1920, Y offset 200, status bar 50 gives 1670.
			int menuHeight = appState.getDisplayHeight() - relativeYPos - Utils.getStatusBarHeight(mContext);
			Log.d("MobAppCreator","InitResideMenu - setupMenu - menu height: " + menuHeight);
			resideMenu.setMenuHeight(menuHeight);
		}
		// Center menu items vertically
		int top_margin = ((appState.getDisplayHeight()-Utils.getStatusBarHeight(mContext)) - ((menu.size() * rowHeight) + relativeYPos)) / 2;
		// When the rows do not fit, the margin is zero or negative and the configured Y offset
		// stays.
		if(top_margin > 0) {
			resideMenu.setYPos(top_margin);
		}		
		resideMenu.getMenuList().setOnItemClickListener(menuRowClick);   
				
		// Set the menu header image if it exists
		if(config.getMenuHeaderImage() != null && !config.getMenuHeaderImage().equals("") ) {
			// tempImage only probes the source width and is never added to a layout.
			ImageView tempImage = new ImageView(mContext);
			headerImage = new ImageView(mContext);  
			UrlImageViewHelper.setUrlDrawable(tempImage, Utils.makeImageURL(appState, config.getMenuHeaderImage(),1, -1, 5000), R.drawable.pixel, new UrlImageViewCallback() { 
					   @Override
					   public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
						if(loadedBitmap != null) {
							Log.d("MobAppCreator","InitResideMenu - setupMenu - menuHeaderImage URL " + url);
							int finalWidth = loadedBitmap.getWidth();
							
							// For a 640-wide image that must grow, the image is requested at the
							// target width and fitted to it, keeping the aspect ratio.
							if(finalWidth == 640 && Utils.getRelativeWidth(appState, finalWidth) > finalWidth) {
								UrlImageViewHelper.setUrlDrawable(headerImage, Utils.makeImageURL(appState, config.getMenuHeaderImage(), 1, -1, Utils.getRelativeWidth(appState, finalWidth)), R.drawable.pixel, new UrlImageViewCallback() { 
									   @Override
									   public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
										
										if(loadedBitmap != null) {
											int finalHeight = loadedBitmap.getHeight();
											int finalWidth = loadedBitmap.getWidth();
											// For example, 640x200 for a 720 wide target comes as
											// 720x225: a factor of 1, so its size stays.
											float scaleFactor = (float) Utils.getRelativeWidth(appState, 640) / finalWidth;
											int newHeight = (int) (finalHeight * scaleFactor);  // Keep the aspect ratio of image
				
											Log.d("MobAppCreator","InitResideMenu - setupMenu - menuHeaderImage scaled owidth " + finalWidth + " oheight " + finalHeight + " fwidth " + Utils.getRelativeWidth(appState, 640) + " fheight " + newHeight);						
											Bitmap bitmap = Bitmap.createScaledBitmap(loadedBitmap, Utils.getRelativeWidth(appState, 640), newHeight, true);
											if(bitmap != null) {
												headerImage.setImageBitmap(bitmap);								
											}
										} else {
											Log.d("MobAppCreator","InitResideMenu - setupMenu - menuHeaderImage could not load " + url);										
										}
									} 
								   });
							} else if(Utils.getRelativeWidth(appState, finalWidth) > finalWidth) {
								UrlImageViewHelper.setUrlDrawable(headerImage, Utils.makeImageURL(appState, config.getMenuHeaderImage(), 1, -1, 5000), R.drawable.pixel, new UrlImageViewCallback() { 
									   @Override
									   public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
										
										   if(loadedBitmap != null) { 
											   int finalHeight = loadedBitmap.getHeight();
											   int finalWidth = loadedBitmap.getWidth();							
											   float scaleFactor = (float) Utils.getRelativeWidth(appState, finalWidth) / finalWidth;
											   int newHeight = (int) (finalHeight * scaleFactor); 
											   Log.d("MobAppCreator","InitResideMenu - setupMenu - menuHeaderImage scaled owidth " + finalWidth + " oheight " + finalHeight + " fwidth " + Utils.getRelativeWidth(appState, finalWidth) + " fheight " + newHeight);						
											   Bitmap bitmap = Bitmap.createScaledBitmap(loadedBitmap, Utils.getRelativeWidth(appState, finalWidth), newHeight, true);
											   if(bitmap != null) {
												headerImage.setImageBitmap(bitmap);								
											   }
									   } else {
											Log.d("MobAppCreator","InitResideMenu - setupMenu - menuHeaderImage could not load " + url);
										}
									} 
								});
							} else {
								// Images that would not grow are requested at their relative width
								// and shown without manual scaling.
								UrlImageViewHelper.setUrlDrawable(headerImage, Utils.makeImageURL(appState, config.getMenuHeaderImage(), 1, -1, Utils.getRelativeWidth(appState, finalWidth)), R.drawable.pixel);						
							}
						    LinearLayout ll = new LinearLayout(mContext);  

						    // The header band spans the menu's X offset plus its width and is as
						    // tall as the Y offset, the space above where rows start.
						    FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(relativeXPos+menuWidth, 
						    															   relativeYPos);
						    parms.setMargins(Utils.getRelativeXPosition(appState, config.getMenuHeaderImagePositionX()), Utils.getRelativeYPosition(appState, config.getMenuHeaderImagePositionY()), 0, 0);
						    ll.setLayoutParams(parms);		
						    ll.addView(headerImage);	
						    headerImage.setScaleType(ImageView.ScaleType.FIT_START);
							// Inserted at child index 2 of the menu frame rather than appended at
							// the end.
							resideMenu.getMenuFrame().addView(ll, 2);  // Add header layout to the ResidMenu frame
						} else {						
							Log.d("MobAppCreator","InitResideMenu - setupMenu - menuHeaderImage could not load " + url);
						}
					} 
				   });
			
			
			// Add menu header image click listener
			if(config.getMenuHeaderLink() != null && !config.getMenuHeaderLink().equals("") ) {
				// The listener is attached at once, even though the header bitmap may not have
				// loaded yet.
				headerImage.setOnClickListener(new View.OnClickListener() {
					  @Override  
					  public void onClick(View v) {

						  if(config.getMenuHeaderLink().startsWith("youtube:")) {
								String[] separated = config.getMenuHeaderLink().split(":");
								String url = "ytv://" + separated[1];
								Log.d("MobAppCreator","InitResideMenu - setupMenu - youtube link " + url);
								Intent lVideoIntent = new Intent(null, Uri.parse(url), mContext, OpenYouTubePlayerActivity.class);
								mContext.startActivity(lVideoIntent); 
						  } else {
							    // Any other link opens in WebBrowserView, passed under the
							    // "html_url" key.
							    Intent i = new Intent(mContext, WebBrowserView.class);
								Bundle bundle = new Bundle();
								bundle.putString("html_url", config.getMenuHeaderLink());
								i.putExtras(bundle);
							   	mContext.startActivity(i);   // Show the link in the web browser view
						  }
					  }
				});
			}
		}
		
		
		
		// Set up the Menu Footer Image if it exists
		if(config.getMenuFooterImage() != null && !config.getMenuFooterImage().equals("") ) {
			ImageView footerImage = new ImageView(mContext);
			// Unlike the header, the footer loads synchronously; the cast below requires a
			// BitmapDrawable.
			Drawable footerDraw = Utils.loadDrawableFromFile(mContext, appState, Utils.makeImageURL(appState, config.getMenuFooterImage(), 1, -1, 5000)); 	
			int footerImageWidth = Utils.getRelativeWidth(appState, footerDraw.getIntrinsicWidth());           
					
			Bitmap bitmap = ((BitmapDrawable) footerDraw).getBitmap();	
			if(bitmap != null) {
				bitmap = Bitmap.createScaledBitmap(bitmap, footerImageWidth, Utils.getRelativeHeight(appState, footerDraw.getIntrinsicHeight()), true);
			}
									
			// If the scaled footer is taller than the display, only its bottom part is kept, e.g.
			// a scaled height of 2200 on a 1920 display is cropped from y = 280 for 1920 rows.
			if(bitmap != null && Utils.getRelativeHeight(appState, footerDraw.getIntrinsicHeight()) > appState.getDisplayHeight()) {
				Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() - appState.getDisplayHeight(), bitmap.getWidth(), appState.getDisplayHeight());
				if(croppedBitmap != null) {								          					  
					footerImage.setImageBitmap(croppedBitmap);
				}
				Log.d("MobAppCreator","InitResideMenu - setupMenu - footer bitmap width " + croppedBitmap.getWidth() + " height " + croppedBitmap.getHeight());			
			} else if(bitmap != null) {				
				footerImage.setImageBitmap(bitmap);  	
			}	    
			
			RelativeLayout rl =  new RelativeLayout(mContext); 
			RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);  
			// Pinned to the bottom of the frame and lifted by the navigation bar height when
			// software buttons are shown.
			parms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); 
			if(Utils.hasNavBar(mContext)) {
			    parms.setMargins(0, 0, 0, Utils.getNavBarHeight(mContext));
			}
			footerImage.setLayoutParams(parms);
			rl.addView(footerImage);		
			// Inserted at child index 1 of the menu frame.
			resideMenu.getMenuFrame().addView(rl, 1);
		}

		// Check for app updates
		if(MainConfig.FINAL_APP && config.getUpdateCheckerEnabled().equals("1")) {
			@SuppressWarnings("unused")
			UpdateChecker checker = new UpdateChecker((Activity) mContext, new UpdateCheckerHelper());
			UpdateChecker.setSuccessfulChecksRequired(7);
			UpdateChecker.start();	
		}
	}
	
	
	public ResideMenu getResideMenu() {
		return resideMenu;
	}
	
	public void setMenuClickCallback(IResideMenuCallback callback) {
		this.callback = callback;
	}
	
	/* 
	 * ------------
	 * LISTENERS
	 * ------------
	 */
	private AdapterView.OnItemClickListener menuRowClick =
			new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {					
					
					// The ignored-view list is cleared before closing the menu.
					resideMenu.clearIgnoredViewList();
					resideMenu.closeMenu();
					// Clicks on the current section, or made before a callback is set, do nothing
					// beyond closing the menu.
					if(position != section_pos && callback != null) {
						callback.onSideNavigationItemClick(position);
					}
				}
				
	};
	


	/**
	 * openMenu does nothing and closeMenu only logs.
	 */
	private ResideMenu.OnMenuListener menuListener = new ResideMenu.OnMenuListener() {
		@Override
		public void openMenu() {
		}
		
		@Override
		public void closeMenu() {
			Log.d("MobAppCreator","InitResideMenu - onMenuListener - menu closed");
		}
	};
}
