/*
 * Shows the app's home menu as a list of the configured sections and builds the screen around it:
 * a background, an optional footer strip, an optional header image with a link, an optional image
 * gallery and a floating media player. onCreate does all of this in one pass, reading the JSON
 * config held in the MainConfig app state. Tapping a row either plays a radio section in the
 * floating player or opens ModuleLauncher at that row's position. The gallery pages images in an
 * infinite pager or flips them in a ViewFlipper, and hands touches from the flipper and the footer
 * to the pager. onResume replays the row entrance animation and restores the player, and onPause
 * and onResume start and stop the app state's transition timer.
 */
package com.rallalia.mobappcreator.ListMenu;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.rallalia.mobappcreator.Adapters.FlipAnimationAdapter;
import com.rallalia.mobappcreator.Adapters.MenuRowAdapter;
import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.ContentLauncher;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.GridMenu.ImageAdapter;
import com.rallalia.mobappcreator.HelperClasses.UpdateCheckerHelper;
import com.rallalia.mobappcreator.JSONConfig;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.R;
import com.rallalia.mobappcreator.Utils;
import com.rallalia.mobappcreator.WebBrowserView;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingLeftInAnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingRightInAnimationAdapter;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.rampo.updatechecker.UpdateChecker;
import com.thehayro.view.InfinitePagerAdapter;
import com.thehayro.view.InfiniteViewPager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class ListMenu extends ListActivity {
	/**
	 * Gallery image names picked in onCreate; on a big screen a non-empty iPhone5 list replaces
	 * the default list.
	 */
	private ArrayList<String> images;
	/**
	 * Links in the same order as images, read by position in performUrlAction; stays null when no
	 * gallery is set up, and then performUrlAction does nothing.
	 */
	private ArrayList<String> links;
	private InfiniteViewPager mImagePager;
	private ViewFlipper mSlide;
	private InfinitePagerAdapter mImageAdapter;
	/**
	 * Page index last selected in the pager, used to show the matching flipper child.
	 */
	private int actualPage;
	/**
	 * Animation resource ids for the flipper, set from the transition type and put back after each
	 * jump that clears them.
	 */
	private int inAnimation;
	private int outAnimation;
	private JSONConfig config;
	public ImageView headerImage;
	private Drawable menuBackgroundDraw;
	private Drawable footerDraw;
	private MainConfig appState;
	/**
	 * Only the wrapper that matches the row animation code is created, and onResume resets that
	 * same one, so both places must test the same codes.
	 */
	private SwingLeftInAnimationAdapter swingLeftInAnimationAdapter;
	private SwingRightInAnimationAdapter swingRightInAnimationAdapter;
	private AlphaInAnimationAdapter fadeInAnimationAdapter;
	private FlipAnimationAdapter flipAnimationAdapter;
	/**
	 * Found lazily by showFlyPlayer or startFlyPlayer; stays null until one of them needs it.
	 */
	private FlyMediaPlayerView flmp;
	private int footerImageWidth;
	private HorizontalScrollView footer;
    /**
     * True while the pager is showing in place of the flipper in slideshow mode; a touch on the
     * flipper sets it and the pager going idle clears it.
     */
    private boolean isPager;
        
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow(); //Get a Window object for the activity's window.
		// Window features must be requested before setContentView, which is called further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE); //Turn off the Title bar.    
		appState = Utils.getAppConfig(this); 
		config = appState.getWs().getConfig();
		
		menuBackgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, -1);
        // The config stores the color without the leading hash; Color.parseColor throws
        // IllegalArgumentException on a malformed value.
        Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#" + config.getBackgroundColor()));
        getWindow().setBackgroundDrawable(bgDrawColor);
                
		// Each row is a {name, icon} pair in section order, so a row position equals the section
		// index that the click listener uses.
		ArrayList <String[]> sectionItems = new ArrayList<String[]>();
		 int i=0;
		 for ( i=0; i<appState.getWs().getMenuSectionsSize(); i++ ) { 
		   String [] x = new String[2];
		   x[0] = appState.getWs().getSections().get(i).getName();
		   x[1] = appState.getWs().getSections().get(i).getIcon();
		   sectionItems.add(x);
		 } 

		// The layout is inflated only after the window settings and the row data are ready.
		setContentView(R.layout.list_menu_view);

		ImageView bg_img = (ImageView) findViewById(R.id.bg_img);
		bg_img.setImageDrawable(menuBackgroundDraw);
		bg_img.setVisibility(View.VISIBLE);
				
		showFlyPlayer();
		
		// Kept in a variable because the same offset also limits the list height further down.
		int relativeYPos = Utils.getRelativeYPosition(appState, config.getMenuPositionY());
		
		LinearLayout ll = (LinearLayout)findViewById(R.id.menu_space);
		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
		
		parms.setMargins(Utils.getRelativeXPosition(appState, config.getMenuPositionX()), relativeYPos, 0, 0);
		ll.setLayoutParams(parms);

		getListView().setDivider(null);
		BaseAdapter mAdapter = new MenuRowAdapter(this, sectionItems, -1);
		// Row animation codes: 1 swings rows in from the left, 2 fades them in, 3 swings them in
		// from the right, 4 flips them; any other value uses the plain adapter.
		if (config.getMenuRowAnimated().equals("1")) {
			swingLeftInAnimationAdapter = new SwingLeftInAnimationAdapter(mAdapter, 300, 700);
			swingLeftInAnimationAdapter.setAbsListView(getListView());
			getListView().setAdapter(swingLeftInAnimationAdapter);
		} else if (config.getMenuRowAnimated().equals("2")) {
			fadeInAnimationAdapter = new AlphaInAnimationAdapter(mAdapter);
			fadeInAnimationAdapter.setAbsListView(getListView());
			getListView().setAdapter(fadeInAnimationAdapter);			
		} else if (config.getMenuRowAnimated().equals("3")) {
			swingRightInAnimationAdapter = new SwingRightInAnimationAdapter(mAdapter, 300, 700);
			swingRightInAnimationAdapter.setAbsListView(getListView());
			getListView().setAdapter(swingRightInAnimationAdapter);			
		} else if (config.getMenuRowAnimated().equals("4")) {
			flipAnimationAdapter = new FlipAnimationAdapter(mAdapter);
			flipAnimationAdapter.setAbsListView(getListView());
			getListView().setAdapter(flipAnimationAdapter);
		} else {
			getListView().setAdapter(mAdapter);
		}
		getListView().setScrollingCacheEnabled(false);
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The position maps straight to a section; a RadioVC section stays on this screen,
				// is recorded as the media section and plays from song 0.
				if (appState.getWs().getSections().get(position).getType().equals("RadioVC")) {
					appState.setMpSection(position);
					startFlyPlayer(0);
				} else {
					Bundle bundle = new Bundle();
					bundle.putInt("section_pos", position);
					Intent i = new Intent(v.getContext(), ModuleLauncher.class);
					i.putExtras(bundle);
					startActivity(i);			
				}
			}
		});

		// Height left below the menu's top offset; for example, a display 800 high with the menu
		// at 200 leaves 600.
		int validDisplaySpace = appState.getDisplayHeight() - relativeYPos;
		ViewGroup.LayoutParams params = getListView().getLayoutParams();
		// Each row adds 2 units to the configured size before scaling, so 5 rows of 60 ask for 310
		// units of height.
		int menuWidth = (Utils.getRelativeWidth(appState, Integer.parseInt(config.getMenuRowWidth())+2, 1));
		int menuHeight = Utils.getRelativeHeight(appState, ((Integer.parseInt(config.getMenuRowHeight())+2)*sectionItems.size()), 1);
		Log.d("MobAppCreator", "ListMenu - onCreate - Menu height " + menuHeight + " menuWidht " + menuWidth + " displaySpace " + validDisplaySpace);
		// A menu that fits is sized exactly; a taller one fills the space left less 25 scaled
		// units and scrolls, for example 600 minus the relative height of 25.
		if (menuHeight < validDisplaySpace) {
			params.height = menuHeight;
		} else {
			params.height = validDisplaySpace - Utils.getRelativeHeight(appState, 25, 1);
		}
		params.width = menuWidth;
		getListView().setLayoutParams(params);
		getListView().requestLayout();
		getListView().setVerticalScrollBarEnabled(false);
		getListView().setHorizontalScrollBarEnabled(false);

		footer = (HorizontalScrollView)findViewById(R.id.footer_canvas);
		
		ImageView footerImage = (ImageView) findViewById(R.id.footer_img);
		// The footer is built only when a footer image name is set.
		if (config.getMenuFooterImage() != null && !config.getMenuFooterImage().equals("")) {	
			footerDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, config.getMenuFooterImage(), 1, -1, 5000));
			// The bitmap is rescaled to the relative width and height of the drawable's own size.
			footerImageWidth = Utils.getRelativeWidth(appState, footerDraw.getIntrinsicWidth());
			Bitmap bitmap = ((BitmapDrawable) footerDraw).getBitmap();
		    if (bitmap!=null) {
		    	bitmap = Bitmap.createScaledBitmap(bitmap, footerImageWidth, Utils.getRelativeHeight(appState, footerDraw.getIntrinsicHeight()), true);
		    }
		    // We may have to crop the footer.
		    if (bitmap != null && Utils.getRelativeHeight(appState, footerDraw.getIntrinsicHeight()) > appState.getDisplayHeight()) {
			    // Crops keep the bottom of the image: with a scaled height of 1000 and a display
			    // 800 high, rows 200 to 999 are kept.
			    Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() - appState.getDisplayHeight(), bitmap.getWidth(), appState.getDisplayHeight());
			    if (croppedBitmap != null) {
			    	footerImage.setImageBitmap(croppedBitmap);
			    } 
		    	Log.d("MobAppCreator", "ListMenu - onCreate - footer bitmap width " + croppedBitmap.getWidth() + " height " + croppedBitmap.getHeight());
		    } else if (bitmap != null){
	    		footerImage.setImageBitmap(bitmap);
		    }
		    // Touches on the footer go to the gallery, see OnTouchFooter.
		    footer.setOnTouchListener(new OnTouchFooter());
		} 
		
		// The header is fetched twice: first into an off-screen ImageView only to learn its source
		// width, then into headerImage at a size chosen from that width.
		if (config.getMenuHeaderImage() != null && !config.getMenuHeaderImage().equals("")) {
			ImageView tempImage = new ImageView(this);

			headerImage = (ImageView)findViewById(R.id.menu_header_img);

			UrlImageViewHelper.setUrlDrawable(
					tempImage,
					Utils.makeImageURL(appState, config.getMenuHeaderImage(), 1, -1, 5000),
					R.drawable.pixel,
					new UrlImageViewCallback() {
					    @Override
					    public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
							if (loadedBitmap != null) {
								Log.d("MobAppCreator", "ListMenu - onCreate - menuHeaderImage URL " + url);
								int finalWidth = loadedBitmap.getWidth();
								
							    // Three cases: a 640-wide source that the screen enlarges is
							    // fetched again at its relative width and scaled; any other source
							    // that would grow is fetched and scaled by its own ratio; a source
							    // that would not grow is loaded at its relative width with no
							    // rescale.
							    if (finalWidth == 640 && Utils.getRelativeWidth(appState, finalWidth) > finalWidth) {
								    UrlImageViewHelper.setUrlDrawable(
								    		headerImage,
								    		Utils.makeImageURL(appState, config.getMenuHeaderImage(), 1, -1, Utils.getRelativeWidth(appState, finalWidth)),
								    		R.drawable.pixel,
								    		new UrlImageViewCallback() {
								    		    @Override
								    		    public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
								    				if (loadedBitmap != null) {
								    					int finalHeight = loadedBitmap.getHeight();
								    					int finalWidth = loadedBitmap.getWidth();

														// The image comes at the relative width of the 640
														// source already; the ratio to that width keeps the
														// aspect. For example, 640x200 on a 720 wide screen
														// comes as 720x225, a ratio of 1.
														float scaleFactor = (float)Utils.getRelativeWidth(appState, 640)/finalWidth;

								    				    // The cast truncates, so a height of 112.5 becomes
								    				    // 112.
								    				    int newHeight = (int)(finalHeight * scaleFactor);

								    				    Log.d("MobAppCreator", "ListMenu - onCreate - menuHeaderImage scaled owidth " + finalWidth + " oheight " + finalHeight + " fwidth " + Utils.getRelativeWidth(appState, 640) + " fheight " + newHeight);
								    				    Bitmap bitmap = Bitmap.createScaledBitmap(loadedBitmap, Utils.getRelativeWidth(appState, 640), newHeight, true);
								    				    if (bitmap != null) {
								    				    	headerImage.setImageBitmap(bitmap);
								    				    }
								    				} else {
								    					Log.d("MobAppCreator", "ListMenu - onCreate - menuHeaderImage could not load " + url);
								    				}
								    		    }
								    		}
								    	);
							    } else if (Utils.getRelativeWidth(appState, finalWidth) > finalWidth) {
								    UrlImageViewHelper.setUrlDrawable(
								    		headerImage,
								    		Utils.makeImageURL(appState, config.getMenuHeaderImage(), 1, -1, 5000),
								    		R.drawable.pixel,
								    		new UrlImageViewCallback() {
								    		    @Override
								    		    public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
								    				if (loadedBitmap != null) {
								    					int finalHeight = loadedBitmap.getHeight();
								    					int finalWidth = loadedBitmap.getWidth();

														// For example, a 320x100 source whose relative width
														// is 360 gives 1.125 and is scaled to 360x112.
														float scaleFactor = (float)Utils.getRelativeWidth(appState, finalWidth)/finalWidth;

								    				    int newHeight = (int)(finalHeight * scaleFactor);

								    				    Log.d("MobAppCreator", "ListMenu - onCreate - menuHeaderImage scaled owidth " + finalWidth + " oheight " + finalHeight + " fwidth " + Utils.getRelativeWidth(appState, finalWidth) + " fheight " + newHeight);
								    				    Bitmap bitmap = Bitmap.createScaledBitmap(loadedBitmap, Utils.getRelativeWidth(appState, finalWidth), newHeight, true);
								    				    if (bitmap != null) {
								    				    	headerImage.setImageBitmap(bitmap);
								    				    }
								    				} else {
								    					Log.d("MobAppCreator", "ListMenu - onCreate - menuHeaderImage could not load " + url);
								    				}
								    		    }
								    		}
								    	);								
							    } else {									    
								    UrlImageViewHelper.setUrlDrawable(headerImage, Utils.makeImageURL(appState, config.getMenuHeaderImage(), 1, -1, Utils.getRelativeWidth(appState, finalWidth)), R.drawable.pixel);							        
							    }
								// The header position is set inside the first callback, so it
								// applies only after that load succeeds.
								LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
						                LinearLayout.LayoutParams.WRAP_CONTENT,
						                LinearLayout.LayoutParams.WRAP_CONTENT);
								
								parms.setMargins(Utils.getRelativeXPosition(appState, config.getMenuHeaderImagePositionX()), 
										Utils.getRelativeYPosition(appState, config.getMenuHeaderImagePositionY()), 0, 0);
								headerImage.setLayoutParams(parms);
							} else {
								Log.d("MobAppCreator", "ListMenu - onCreate - menuHeaderImage could not load " + url);
							}
					    }
					}
				);
			// The click listener is attached right away on the view found above and does not wait
			// for the image to load.
			if (config.getMenuHeaderLink() != null && !config.getMenuHeaderLink().equals("")) {
				headerImage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (config.getMenuHeaderLink().startsWith("youtube:")) {
							String[] separated = config.getMenuHeaderLink().split(":");
							String url = "ytv://" + separated[1];
							
							Log.d("MobAppCreator", "ListMenu - onCreate - youtube link " + url);
							Intent lVideoIntent = new Intent(null, Uri.parse(url), ListMenu.this, OpenYouTubePlayerActivity.class);
							startActivity(lVideoIntent);
						} else {					
							Intent i = new Intent(ListMenu.this, WebBrowserView.class);
							Bundle bundle = new Bundle();
							
							bundle.putString("html_url", config.getMenuHeaderLink());
							i.putExtras(bundle);
							
							startActivity(i);			
						}
					}
				});
			}
		}
					
		//Home Gallery.
		if (config.getHomeGallery() != null && 
			((config.getHomeGallery().getImages() != null && config.getHomeGallery().getImages().size() > 0) || 
			 (appState.getIsBigScreen() && config.getHomeGallery().getImagesiPhone5() != null && config.getHomeGallery().getImagesiPhone5().size() > 0))) {
			// Active when the default image list is non-empty, or on a big screen when the iPhone5
			// list is non-empty.
			Log.d("MobAppCreator", "ListMenu - onCreate - homeGallery active.");

            isPager = false;
			actualPage = 0;
			mImagePager = (InfiniteViewPager) findViewById(R.id.infinite_viewpager);
			
			mSlide = (ViewFlipper) findViewById(R.id.slide);

			if (config.getHomeGallery().getImages() != null && config.getHomeGallery().getImages().size() > 0) {
				images = config.getHomeGallery().getImages();
				links = config.getHomeGallery().getLinks();		
			} 
			
			if (appState.getIsBigScreen() && config.getHomeGallery().getImagesiPhone5() != null && config.getHomeGallery().getImagesiPhone5().size() > 0) {
				images = config.getHomeGallery().getImagesiPhone5();
				links = config.getHomeGallery().getLinksiPhone5();		
			}	
			
			// The flipper starts hidden, so the pager style shows only the pager.
			mSlide.setVisibility(View.GONE);

			mImageAdapter = new ImageAdapter(0, images, links, this);
			mImagePager.setAdapter(mImageAdapter);

			// A value of "1" turns off interaction, and the pager then swallows every touch.
			if (config.getHomeGallery().getDisableUserInteractive().equals("1"))
				mImagePager.setOnTouchListener(new OnTouch());

			// In slideshow mode the flipper runs on its own; the pager appears only while the user
			// swipes.
			if (config.getHomeGallery().getStyle().equals("slideshow")) {
				mSlide.setVisibility(View.VISIBLE);
				mImagePager.setVisibility(View.GONE);
				
	            mImagePager.setOnInfinitePageChangeListener(new InfiniteViewPager.OnInfinitePageChangeListener() {

	                @Override
	                public void onPageScrolled(Object indicator, float positionOffset, int positionOffsetPixels) {

	                }

	                @Override
	                public void onPageSelected(Object indicator) {
	                    // Animations are cleared so the flipper jumps to the selected page at
	                    // once, then put back for automatic flipping.
	                    actualPage = (Integer) indicator;

	                    mSlide.setOutAnimation(null);
	                    mSlide.setInAnimation(null);
	                    mSlide.setDisplayedChild(actualPage);
	                    mSlide.setInAnimation(ListMenu.this, inAnimation);
	                    mSlide.setOutAnimation(ListMenu.this, outAnimation);
	                }

	                @Override
	                public void onPageScrollStateChanged(int state) {
	                    // Once a swipe settles, the flipper comes back and resumes flipping if it
	                    // holds more than one image, and the pager hides until the next touch.
	                    if (state == InfiniteViewPager.SCROLL_STATE_IDLE) {
	                    	mSlide.setVisibility(View.VISIBLE);

	                        mSlide.setOutAnimation(null);
	                        mSlide.setInAnimation(null);

                            if (images.size() > 1) {	                    	
	                            mSlide.startFlipping();                        
                            }

	                        mSlide.setInAnimation(ListMenu.this, inAnimation);
	                        mSlide.setOutAnimation(ListMenu.this, outAnimation);

                            mImagePager.setVisibility(View.GONE);
                            isPager = false;
	                    }
	                }
	            });
	            
				if (!config.getHomeGallery().getDisableUserInteractive().equals("1"))
					mSlide.setOnTouchListener(new View.OnTouchListener() {					
						public boolean onTouch(View v, MotionEvent event) {
                            // The first touch of a swipe stops flipping, aligns the pager with the
                            // flipper's current child and swaps their visibility; every event, the
                            // first included, is then passed to the pager.
                            if (!isPager) {
                                isPager = true;
                                //We have to change view from slide to infinite pager.
                                if (images.size() > 1) {
                                    mSlide.stopFlipping();
                                }
                                mImagePager.setCurrentIndicator(mSlide.getDisplayedChild());
                                mImagePager.setVisibility(View.VISIBLE);
                                mSlide.setVisibility(View.INVISIBLE);
                            }

                            mImagePager.dispatchTouchEvent(event);
							return true;
						}
					});

				// Views are added in image order, so flipper child index, image index and pager
				// page all match. Each URL joins the render base, "w" plus the display width, the
				// user id, the app id and the image name.
				for (String imgName : images) {
					String imgURL = config.getImageRender() + "w" + appState.getDisplayWidth() +"/" + config.getUserID() + "/" + config.getAppID() + imgName;
					Log.d("MobAppCreator", "ListMenu - ViewFlipper - Image URL " + imgURL);
					ImageView iv = new ImageView(this);
					mSlide.addView(iv);
					UrlImageViewHelper.setUrlDrawable(iv, imgURL, R.drawable.pixel,
		                    new UrlImageViewCallback() {
		                        @Override
		                        public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
		                        	// The scale type comes from the gallery's Android image
		                        	// position: fit_xy, center_crop or, for anything else, center.
		                        	if (config.getHomeGallery().getAndroidImagePosition().equals("fit_xy"))
		                        		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		                        	else if (config.getHomeGallery().getAndroidImagePosition().equals("center_crop"))
		                        		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		                        	else
		                        		imageView.setScaleType(ImageView.ScaleType.CENTER);
		                        }
		                    });
				}
				
				// Fade is the default with 2000 ms; each move transition uses 500 ms.
				inAnimation = R.anim.fadein;
				outAnimation = R.anim.fadeout;
				int animationTime = 2000;
				String transitionType = config.getHomeGallery().getTransitionType();
				if (transitionType.equals("moveInFromTop")) {
					inAnimation = R.anim.push_down_in;
					outAnimation = R.anim.push_down_out;
					animationTime = 500;
				} else if (transitionType.equals("moveInFromBottom")) {
					inAnimation = R.anim.push_up_in;
					outAnimation = R.anim.push_up_out;
					animationTime = 500;
				}  else if (transitionType.equals("moveInFromRight")) {
					inAnimation = R.anim.push_left_in;
					outAnimation = R.anim.push_left_out;
					animationTime = 500;
				}  else if (transitionType.equals("moveInFromLeft")) {
					inAnimation = R.anim.push_right_in;
					outAnimation = R.anim.push_right_out;
					animationTime = 500;
				}  
				
				mSlide.setInAnimation(this, inAnimation);
				mSlide.setOutAnimation(this, outAnimation);
				// The interval includes the animation, so a transition time of "3" with fade gives
				// 5000 ms between flips.
				mSlide.setFlipInterval(Integer.parseInt(config.getHomeGallery().getTransitionTime()) * 1000 + animationTime);
				// A single image never flips.
				if (images.size() > 1)	
					mSlide.startFlipping();
			}
		}
		// The update check runs only in the final app build and only when enabled with "1".
		if (MainConfig.FINAL_APP) {
			if (appState.getWs().getConfig().getUpdateCheckerEnabled().equals("1")) {
				new UpdateChecker(this, new UpdateCheckerHelper());
				UpdateChecker.setSuccessfulChecksRequired(7);
				UpdateChecker.start();
			}
		}
	}
	
    /**
     * Builds the same row adapter as onCreate, typed as the animation library's ArrayAdapter.
     */
    protected ArrayAdapter<String[]> createListAdapter(ArrayList <String[]> sectionItems) {
        return new MenuRowAdapter(this, sectionItems, -1);
    }
	
	public void performUrlAction(int pos) {
		if (links != null) {
			String url = links.get(pos);
			if (!url.equals("")) {
				Log.d("MobAppCreator", "ListMenu - performUrlAction - Item URL: " + url);
				if (url.toLowerCase().startsWith("mobileapp://")) {
					Uri uri = Uri.parse(url);

					Log.d("MobAppCreator", "ListMenu - item - host " + uri.getHost());
					if (uri.getHost().equals("opensection")) {
						String sectionID = uri.getQueryParameter("sectionID");
						Log.d("MobAppCreator", "ListMenu - item - opensection - sectionID [" + sectionID + "]");
						Intent intent = new Intent(this, ModuleLauncher.class);
						// The section id from the link is turned into a list position by the app
						// state, since ModuleLauncher takes a position.
						intent.putExtra("section_pos", appState.getSectionPos(sectionID));
						startActivity(intent);
					} else if (uri.getHost().equals("opencontent")) {
						String contentID = uri.getQueryParameter("contentID");
						Log.d("MobAppCreator", "ListMenu - item - opencontent - contentID [" + contentID + "]");
						Intent intent = new Intent(this, ContentLauncher.class);
						intent.putExtra("contentID", contentID);
						startActivity(intent);
					} else if (uri.getHost().equals("navigate.push")) {
						String page = uri.getQueryParameter("page");
						Log.d("MobAppCreator", "ListMenu - item - navigate.push - page [" + page + "]");
						Intent intent = new Intent(this, WebBrowserView.class);
						Bundle bundle = new Bundle();
						
						bundle.putString("html_url", page);
						intent.putExtras(bundle);
						
						startActivity(intent);			
					}
				}
			} else {
				Log.d("MobAppCreator", "ListMenu - performUrlAction - empty url on index " + pos);
			}
		} 
	}
	
	/**
	 * Initialises the player again on every call, then forces playback from song curSong before
	 * toggling it.
	 */
	public void startFlyPlayer(int curSong) {
		if (flmp == null)
			flmp = (FlyMediaPlayerView)findViewById(R.id.fly_player_view);
		
		flmp.initPlayer();
	
		flmp.setForcePlay(true);
		flmp.setCurrentSongIndex(curSong);
		flmp.togglePlayer();
	}
    
    /**
     * Shows the minified player only when a media section has been set (not -1), and only when the
     * view is first looked up; after that, onResume shows it.
     */
    public void showFlyPlayer() {
    	if (appState.getMpSection()!= -1) {
    		if (flmp == null) {
    			flmp = (FlyMediaPlayerView)findViewById(R.id.fly_player_view);
   				flmp.initPlayer();
   				flmp.showMinifiedPlayer();
    		}
    	}
      }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Resetting the wrapper makes the rows animate in again each time the screen returns.
		if (config.getMenuRowAnimated().equals("1")) {
			swingLeftInAnimationAdapter.reset();
			swingLeftInAnimationAdapter.notifyDataSetChanged(true);
		} else if (config.getMenuRowAnimated().equals("2")) {
			fadeInAnimationAdapter.reset();
			fadeInAnimationAdapter.notifyDataSetChanged(true);
		} else if (config.getMenuRowAnimated().equals("3")) {
			swingRightInAnimationAdapter.reset();
			swingRightInAnimationAdapter.notifyDataSetChanged(true);
		} else if (config.getMenuRowAnimated().equals("4")) {
			flipAnimationAdapter.reset();
			flipAnimationAdapter.notifyDataSetChanged(true);
		}
		// After a return from the background the configuration is fetched again asynchronously.
		if (appState.wasInBackground)
		{
			new AsyncConfRetrieve(this).execute();
		}
		appState.stopActivityTransitionTimer();
		// A player that already exists is only shown again, without a new initPlayer call.
		if (flmp == null)
			showFlyPlayer();
		else
			flmp.showMinifiedPlayer();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The player is hidden while the screen is paused, and onResume shows it again.
		appState.startActivityTransitionTimer();
		if (flmp != null)
			flmp.hidePlayer();
	}
	
	/**
	 * Consumes every touch, so the pager cannot be swiped.
	 */
	private class OnTouch implements View.OnTouchListener {			
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	}
	
	/**
	 * Passes footer touches to whichever gallery view the style uses, unless interaction is turned
	 * off; it always returns true, so the footer never handles its own touches or scrolls.
	 */
	private class OnTouchFooter implements View.OnTouchListener {			
		public boolean onTouch(View v, MotionEvent event) {
			if (config.getHomeGallery() != null && !config.getHomeGallery().getDisableUserInteractive().equals("1")) {
				if (config.getHomeGallery().getStyle().equals("slideshow")) {
					if (mSlide != null)
						mSlide.dispatchTouchEvent(event);
				} else {
					if (mImagePager != null)
						mImagePager.dispatchTouchEvent(event);
				}
			}
			return true;
		}
	}
}
