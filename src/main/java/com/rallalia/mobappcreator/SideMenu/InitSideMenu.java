/*
 * Builds the app's side navigation drawer from the shared app config and attaches it to a
 * DrawerLayout. The constructor reads layout sizes, font and colours from the config. setupMenu
 * then turns the supplied rows into menu items, fills the list (optionally through an animation
 * adapter) and installs a drawer toggle. That toggle replays the row animation on each opening and
 * slides the main view with the drawer. setupMenu also routes row clicks to the registered
 * callback, sizes the list after layout, adds optional header and footer images and may start the
 * update checker. getActionBarDrawerToggle returns null until setupMenu has run, and setupMenu
 * must run before the drawer is used.
 */
package com.rallalia.mobappcreator.SideMenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallalia.mobappcreator.Adapters.FlipAnimationAdapter;
import com.rallalia.mobappcreator.Adapters.MenuRowAdapter;
import com.rallalia.mobappcreator.HelperClasses.BitmapDrawableTile;
import com.rallalia.mobappcreator.HelperClasses.UpdateCheckerHelper;
import com.rallalia.mobappcreator.JSONConfig;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.R;
import com.rallalia.mobappcreator.ResideMenu.IResideMenuCallback;
import com.rallalia.mobappcreator.Utils;
import com.rallalia.mobappcreator.WebBrowserView;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;
import com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingLeftInAnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingRightInAnimationAdapter;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.rampo.updatechecker.UpdateChecker;

import java.util.ArrayList;

public class InitSideMenu
{
    /**
     * Rebuilt on every setupMenu call; the drawer toggle, click listener, post-layout sizing and
     * SideNavigationAdapter all read this same list, so their view of the menu changes together.
     */
    private ArrayList<SideNavigationItem> menuItems;
    private Context mContext;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle toggle;
    private MainConfig appState;
    private JSONConfig config;
    private IResideMenuCallback callback;
    private BitmapDrawable bmpd;
    /**
     * Only used below Honeycomb: the x offset the main view was left at by the previous slide
     * frame, so the next zero-length TranslateAnimation starts where the last one ended.
     */
    private float lastTranslate = 0.0f;
    /**
     * Last slide progress seen, 0 meaning closed; comparing against it detects the first frame of
     * an opening so the row animation is replayed once per opening, not on every frame.
     */
    private float prevDrawerState;
    /**
     * At most one of these four adapters is created, chosen by the menu-row-animated config code,
     * and only when the menu has rows; the others stay null.
     */
    private SwingLeftInAnimationAdapter swingLeftInAnimationAdapter;
    private SwingRightInAnimationAdapter swingRightInAnimationAdapter;
    private AlphaInAnimationAdapter fadeInAnimationAdapter;
    private FlipAnimationAdapter flipAnimationAdapter;
    private RelativeLayout mainView;
    private String fontFace;
    private int rowHeight;
    private int rowWidth;
    private int relativeYPos;
    private int relativeXPos;
    private int fontSize;
    private int fontColor;
    private int borderOpacity;
    private int borderColor;
    /**
     * Index of the section currently shown; clicking the row with this id closes the drawer
     * without firing the callback, and MenuRowAdapter also receives it.
     */
    private int section_pos;
    private Drawable menuBackgroundDraw;
    private ImageView headerImage;

    /**
     * Reads every metric once so setupMenu and the adapters can use plain fields. The numeric
     * config strings go through Integer.parseInt and Float.valueOf, so a non-numeric value throws
     * NumberFormatException here; a malformed colour makes Color.parseColor throw
     * IllegalArgumentException.
     */
    public InitSideMenu(Context c, DrawerLayout dLayout,
                        ListView dList, int pos)
    {
        // save context
        mContext = c;
        // pos is the id of the currently active section, compared with item ids (which equal row
        // positions) on click.
        section_pos = pos;

        // check main app config
        appState = Utils.getAppConfig(c);

        // save parent view
        mDrawerLayout = dLayout;
        // dList must use DrawerLayout.LayoutParams, since the post-layout step casts its layout
        // params to that type.
        mDrawerList = dList;

        // load side menu configs
        config = appState.getWs().getConfig();

        // load menu background
        menuBackgroundDraw = Utils.loadBackgroundFromFile(c, appState, -1);

        // set prev menu state to closed
        prevDrawerState = 0.0f;

        // set font face
        fontFace = config.getMenuFont();

        // calculate relative row height
        rowHeight = Utils.getRelativeHeight(appState,
                Integer.parseInt(config.getMenuRowHeight()), 1);

        // calculate relative row width
        rowWidth = Utils.getRelativeWidth(appState,
                Integer.parseInt(config.getMenuRowWidth()), 1);

        // calculate relative Y pos
        relativeYPos = Utils.getRelativeHeight(appState,
                Integer.parseInt(config.getMenuPositionY()), 1);

        // calculate relative X pos
        relativeXPos = Utils.getRelativeWidth(appState,
                Integer.parseInt(config.getMenuPositionX()), 1);

        // calculate font size
        fontSize = Integer.parseInt(config.getMenuFontSize());

        // calculate pure font color
        fontColor = Color.parseColor("#" + config.getMenuFontColor());

        // calculate plain border color
        borderOpacity = (int)(Float.valueOf(config.getMenuRowBorderOpacity()) * 255.0f);
        // Builds an ARGB string from opacity plus RGB. ORing 0x100 and dropping the first hex
        // digit forces two digits: opacity 0.5 gives 127, 0x17F, "17f", then "7f"; opacity 0.02
        // gives 5, 0x105, "105", then "05". With colour "FF0000" the result is "#7fFF0000".
        borderColor = Color.parseColor("#" + Integer.toHexString(borderOpacity | 0x100).substring(1) +
                config.getMenuRowBorderColor());

        // set bitmap pattern tiles
        bmpd = new BitmapDrawableTile(mContext.getResources(),
                R.drawable.background_tile);
        // Repeating both axes tiles the small pattern across the whole row background instead of
        // stretching it.
        bmpd.setTileModeX(Shader.TileMode.REPEAT);
        bmpd.setTileModeY(Shader.TileMode.REPEAT);

    }

    /**
     * Each entry of menu must hold at least two strings: index 0 the row text and index 1 an icon
     * URL or null. Row ids are the list positions, so the callback receives the position of the
     * clicked row.
     */
    public void setupMenu(ArrayList<String[]> menu)
    {

        // A fresh list each call, so calling setupMenu again does not append duplicate rows.
        menuItems = new ArrayList<SideNavigationItem>();

        // configure menu list
        mDrawerList.setDivider(null);
        mDrawerList.setVerticalScrollBarEnabled(false);
        mDrawerList.setHorizontalScrollBarEnabled(false);

        // setBackground exists from API 16; older devices fall back to the older
        // setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            mDrawerLayout.setBackground(menuBackgroundDraw);
        } else
        {
            mDrawerLayout.setBackgroundDrawable(menuBackgroundDraw);
        }

        // remove background overlay
        mDrawerLayout.setScrimColor(Color.TRANSPARENT);

        // drawer toggle that replays row animations and slides the main view with the menu
        toggle = new ActionBarDrawerToggle((Activity)mContext, /* host Activity */
            mDrawerLayout, /* DrawerLayout object */
            R.string.open, /* "open navigation drawer" description for accessibility */
            R.string.close/* "close navigation drawer" description for accessibility */)
        {
            // slideOffset runs from 0 (closed) to 1 (open). The replay branch fires only when the
            // previous value was 0 and progress has grown, which is the first frame of an opening.
            // It needs a non-empty menu because the animation adapters exist only then. Each frame
            // shifts the main view by the drawer width plus its X offset times progress, so
            // content is pushed aside rather than covered.
            @Override
            public void onDrawerSlide(View drawerView, float progress)
            {
                // call only on menu transition, and only with rows (an empty menu has no animation adapter)
                if (prevDrawerState == 0.0f && progress > prevDrawerState && menuItems.size() > 0)
                {
                    // Replay Menu items Animation
                    if (config.getMenuRowAnimated().equals("1"))
                    {
                        swingLeftInAnimationAdapter.reset();
                        swingLeftInAnimationAdapter.notifyDataSetChanged(true);
                    } else if (config.getMenuRowAnimated().equals("2"))
                    {
                        fadeInAnimationAdapter.reset();
                        fadeInAnimationAdapter.notifyDataSetChanged(true);
                    } else if (config.getMenuRowAnimated().equals("3"))
                    {
                        swingRightInAnimationAdapter.reset();
                        swingRightInAnimationAdapter.notifyDataSetChanged(true);
                    } else if (config.getMenuRowAnimated().equals("4"))
                    {
                        flipAnimationAdapter.reset();
                        flipAnimationAdapter.notifyDataSetChanged(true);
                    }

                    Log.d("MobAppCreator", "InitSideMenu - onDrawerSlide - started opening ");
                }

                // Stored after the check so the next frame compares against this one; once the
                // drawer has fully closed and reports 0, the next opening replays again.
                prevDrawerState = progress;

                // Looked up on every frame from the drawer layout by id; R.id.main_view must be a
                // RelativeLayout inside it or the cast fails.
                mainView = (RelativeLayout)mDrawerLayout.findViewById(R.id.main_view);

                // For a list 300 px wide, relativeXPos 20 and progress 0.5, the main view moves
                // (300 + 20) * 0.5 = 160 px.
                float moveFactor = (mDrawerList.getWidth() + relativeXPos) * progress;


                // setTranslationX exists from API 11 and moves the view itself, so no previous
                // position needs tracking on this branch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
                    //Android 3.0+
                    mainView.setTranslationX(moveFactor);

                } else
                {

                    // Pre-Honeycomb views can only be shifted by an animation, so each frame runs
                    // an instant translate from the last offset to the new one.
                    TranslateAnimation anim = new TranslateAnimation(lastTranslate,
                            moveFactor, 0.0f, 0.0f);
                    // Zero duration applies the move at once and fill-after keeps the view drawn
                    // at the end offset until the next frame replaces it.
                    anim.setDuration(0);
                    anim.setFillAfter(true);
                    mainView.startAnimation(anim);

                    lastTranslate = moveFactor;

                }

                // Lets ActionBarDrawerToggle update its own drawer indicator from the same
                // progress value.
                super.onDrawerSlide(drawerView, progress);


            }

        };

        // add hook to listen to events
        mDrawerLayout.setDrawerListener(toggle);

        // add hook to listen to item clicks
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            // The drawer always closes first, even when no callback is set or the current section
            // is clicked again.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
            {
                // close menu
                mDrawerLayout.closeDrawers();

                // Ids were set from the loop index, so menuItems.get(pos) matches the clicked row
                // as long as no header rows are added to the list.
                if (menuItems.get(pos).getId() != section_pos && callback != null)
                {
                    callback.onSideNavigationItemClick(menuItems.get(pos).getId());
                }


            }

        });


        // build menu items
        for (int i = 0; i < menu.size(); i++)
        {
            // Index 0 is the row text and index 1 the icon; an entry shorter than two elements
            // throws ArrayIndexOutOfBoundsException.
            String textId = menu.get(i)[0];
            String iconURL = menu.get(i)[1];

            SideNavigationItem item = new SideNavigationItem();
            item.setId(i);
            item.setText(textId);

            // Without an icon URL the item keeps its own default icon value, which
            // SideNavigationAdapter treats as no icon.
            if (iconURL != null)
            {
                item.setIcon(iconURL);
            }

            menuItems.add(item);

        }


        // An empty menu leaves the list without an adapter and all animation adapters null;
        // onDrawerSlide checks the size for that reason.
        if (menuItems != null && menuItems.size() > 0)
        {
            // init menu adapter
            MenuRowAdapter mAdapter = new MenuRowAdapter(mContext,
                    menu, section_pos);


            // init side menu animations
            if (config.getMenuRowAnimated().equals("1"))
            {
                // Codes "1" to "4" select swing-left, fade, swing-right and flip animations
                // wrapped around the same MenuRowAdapter; 100 and 300 are passed straight to the
                // library adapter.
                swingLeftInAnimationAdapter = new SwingLeftInAnimationAdapter(mAdapter,
                        100, 300);

                // The library adapters need the list they animate; each wrapper is given it before
                // being set as the list's adapter.
                swingLeftInAnimationAdapter.setAbsListView(mDrawerList);
                mDrawerList.setAdapter(swingLeftInAnimationAdapter);
            } else if (config.getMenuRowAnimated().equals("2"))
            {

                fadeInAnimationAdapter = new AlphaInAnimationAdapter(mAdapter);
                fadeInAnimationAdapter.setAbsListView(mDrawerList);
                mDrawerList.setAdapter(fadeInAnimationAdapter);
            } else if (config.getMenuRowAnimated().equals("3"))
            {

                swingRightInAnimationAdapter = new SwingRightInAnimationAdapter(mAdapter,
                        100, 300);
                swingRightInAnimationAdapter.setAbsListView(mDrawerList);
                mDrawerList.setAdapter(swingRightInAnimationAdapter);
            } else if (config.getMenuRowAnimated().equals("4"))
            {

                flipAnimationAdapter = new FlipAnimationAdapter(mAdapter);
                flipAnimationAdapter.setAbsListView(mDrawerList);
                mDrawerList.setAdapter(flipAnimationAdapter);

            } else
            {
                // Any other code, including an empty string, shows rows with no entry animation.
                mDrawerList.setAdapter(mAdapter);
            }

        }

        // size and position the menu list once it is laid out
        mDrawerList.post(new Runnable()
        {
            // Posted so it runs on the UI thread after the current layout pass, when the list's
            // layout params exist and the sizes reflect the filled menu.
            @Override
            public void run()
            {
                // set layout params
                DrawerLayout.LayoutParams parms =
                        (DrawerLayout.LayoutParams)mDrawerList.getLayoutParams();

                // Row width from config becomes the drawer list width; onDrawerSlide uses that
                // measured width to move the main view.
                parms.width = rowWidth;

                // if menu is smaller then screen, center
                int top_margin = (appState.getDisplayHeight() - Utils.getStatusBarHeight(mContext) -
                        Utils.getRelativeHeight(appState, 48, 1) -
                        (rowHeight * menuItems.size() + relativeYPos)) / 2;

                // Centres the menu vertically when it fits. With a display of 1280, status bar 50,
                // 48 scaling to 72, five rows of 100 and relativeYPos 40: (1280 - 50 - 72 - 540) /
                // 2 = 309, so the top margin is 309. A taller menu gives zero or less and falls
                // back to the configured Y offset.
                if (top_margin > 0)
                {
                    parms.setMargins(relativeXPos, top_margin, 0, 0);
                } else
                {
                    parms.setMargins(relativeXPos, relativeYPos, 0, 0);
                }

                mDrawerList.setLayoutParams(parms);


                // The logged table height uses the raw config row height, not the scaled rowHeight
                // used for the margin.
                Log.d("MobAppCreator", "InitSideMenu - SetupMenu - listview top margin " + top_margin +
                        " table heigt " + Integer.parseInt(config.getMenuRowHeight()) * menuItems.size() +
                        " Xpos " + relativeXPos + " Ypos " + relativeYPos +
                        " actionbar height " + Utils.getRelativeHeight(appState, 48, 1));

            }
        });

        // load menu header if any
        if (config.getMenuHeaderImage() != null && !config.getMenuHeaderImage().equals(""))
        {
            // tempImage loads the header only to learn its pixel width; headerImage is the view
            // actually shown, reloaded at a width chosen from that result.
            final ImageView tempImage = new ImageView(mContext);
            headerImage = new ImageView(mContext);

            // Loading is asynchronous, so the header container is added to the drawer only when
            // this callback delivers a bitmap; on failure nothing is added.
            UrlImageViewHelper.setUrlDrawable(tempImage,
                    Utils.makeImageURL(appState, config.getMenuHeaderImage(), 1, -1, 5000),
                    R.drawable.pixel,
                    new UrlImageViewCallback()
                    {
                        @Override
                        public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache)
                        {
                            if (loadedBitmap != null)
                            {


                                Log.d("MobAppCreator", "InitSideMenu - setupMenu - menuHeaderImage URL " + url);

                                // Width of the first, width-5000 request, compared below with its
                                // relative width to choose how the header is requested again.
                                int finalWidth = loadedBitmap.getWidth();

                                // A 640-wide header that would be enlarged is requested again at
                                // the relative width and fitted to it. Other headers that would be
                                // enlarged are requested at 5000. Anything else is loaded at its
                                // relative width without rescaling.
                                if (finalWidth == 640 && Utils.getRelativeWidth(appState, finalWidth) > finalWidth)
                                {
                                    UrlImageViewHelper.setUrlDrawable(headerImage,
                                            Utils.makeImageURL(appState, config.getMenuHeaderImage(), 1, -1,
                                                    Utils.getRelativeWidth(appState, finalWidth)),
                                            R.drawable.pixel,
                                            new UrlImageViewCallback()
                                            {
                                                @Override
                                                public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache)
                                                {
                                                    if (loadedBitmap != null)
                                                    {
                                                        int finalHeight = loadedBitmap.getHeight();
                                                        int finalWidth = loadedBitmap.getWidth();

                                                        // Keeps the aspect ratio while fitting to the
                                                        // relative width of the 640 source. For example,
                                                        // 640x480 for a relative width of 960 comes as
                                                        // 960x720: a factor of 1.
                                                        float scaleFactor = (float)Utils.getRelativeWidth(appState, 640) / finalWidth;
                                                        int newHeight = (int)(finalHeight * scaleFactor);

                                                        Log.d("MobAppCreator", "InitSideMenu - setupMenu - menuHeaderImage scaled A " +
                                                                "owidth " + finalWidth + " oheight " + finalHeight + " fwidth " +
                                                                Utils.getRelativeWidth(appState, 640) + " fheight " +
                                                                newHeight);

                                                        Bitmap bitmap = Bitmap.createScaledBitmap(loadedBitmap,
                                                                Utils.getRelativeWidth(appState, 640),
                                                                newHeight, true);

                                                        if (bitmap != null)
                                                        {
                                                            headerImage.setImageBitmap(bitmap);
                                                        }
                                                    } else
                                                    {
                                                        Log.d("MobAppCreator", "InitSideMenu - setupMenu - menuHeaderImage could not load " + url);
                                                    }
                                                }
                                            });
                                } else if (Utils.getRelativeWidth(appState, finalWidth) > finalWidth)
                                {
                                    UrlImageViewHelper.setUrlDrawable(headerImage,
                                            Utils.makeImageURL(appState, config.getMenuHeaderImage(), 1, -1,
                                                    5000),
                                            R.drawable.pixel,
                                            new UrlImageViewCallback()
                                            {
                                                @Override
                                                public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache)
                                                {
                                                    if (loadedBitmap != null)
                                                    {
                                                        int finalHeight = loadedBitmap.getHeight();
                                                        int finalWidth = loadedBitmap.getWidth();

                                                        // Scales to the relative width of the delivered
                                                        // width: a 500x300 image with relative width 750
                                                        // gives a factor of 1.5 and a 750x450 bitmap.
                                                        float scaleFactor = (float)Utils.getRelativeWidth(appState, finalWidth) / finalWidth;
                                                        int newHeight = (int)(finalHeight * scaleFactor);

                                                        Log.d("MobAppCreator", "InitSideMenu - setupMenu - menuHeaderImage scaled B " +
                                                                "owidth " + finalWidth + " oheight " + finalHeight + " fwidth " +
                                                                Utils.getRelativeWidth(appState, finalWidth) + " fheight " +
                                                                newHeight);

                                                        Bitmap bitmap = Bitmap.createScaledBitmap(loadedBitmap,
                                                                Utils.getRelativeWidth(appState, finalWidth),
                                                                newHeight, true);

                                                        if (bitmap != null)
                                                        {
                                                            headerImage.setImageBitmap(bitmap);
                                                        }
                                                    } else
                                                    {
                                                        Log.d("MobAppCreator", "InitSideMenu - setupMenu - menuHeaderImage could not load " + url);
                                                    }
                                                }
                                            });
                                } else
                                {
                                    // load image
                                    UrlImageViewHelper.setUrlDrawable(headerImage,
                                            Utils.makeImageURL(appState, config.getMenuHeaderImage(), 1, -1,
                                                    Utils.getRelativeWidth(appState, finalWidth)),
                                            R.drawable.pixel);
                                }


                                // The container is as wide as the list plus its X offset and as
                                // tall as relativeYPos, the strip above where the list starts by
                                // default.
                                LinearLayout ll = new LinearLayout(mContext);
                                DrawerLayout.LayoutParams parms = new DrawerLayout.LayoutParams(
                                        relativeXPos + rowWidth, relativeYPos);

                                // set image ll position
                                parms.setMargins(Utils.getRelativeXPosition(appState, config.getMenuHeaderImagePositionX()),
                                        Utils.getRelativeYPosition(appState, config.getMenuHeaderImagePositionY()), 0, 0);

                                ll.setLayoutParams(parms);
                                // The loads above are asynchronous, so headerImage can be added
                                // here before its reloaded bitmap arrives; it fills in when ready.
                                ll.addView(headerImage);

                                // set image scale type
                                headerImage.setScaleType(ImageView.ScaleType.FIT_START);

                                // add to drawer layout container

                                mDrawerLayout.addView(ll, 0);

                            } else
                            {
                                Log.d("MobAppCreator", "InitSideMenu - setupMenu - menuHeaderImage could not load " + url);
                            }
                        }
                    });

            // check if header image needs to be linked
            if (config.getMenuHeaderLink() != null && !config.getMenuHeaderLink().equals(""))
            {
                // Attached at once, before the image has loaded, so the click works as soon as the
                // header appears.
                headerImage.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // open video player or browser activity
                        if (config.getMenuHeaderLink().startsWith("youtube:"))
                        {
                            // play youtube video.
                            String separated[] = config.getMenuHeaderLink().split(":");
                            String url = "ytv://" + separated[1];

                            Log.d("MobAppCreator", "InitSideMenu - setupMenu - youtube link " + url);

                            // Null action with an explicit class: the URI travels as the intent
                            // data for OpenYouTubePlayerActivity to read.
                            Intent lVideoIntent = new Intent(null, Uri.parse(url),
                                    mContext, OpenYouTubePlayerActivity.class);
                            mContext.startActivity(lVideoIntent);

                        } else
                        {
                            // Any other link is passed to WebBrowserView under the "html_url"
                            // extra.
                            Intent i = new Intent(mContext, WebBrowserView.class);

                            Bundle bundle = new Bundle();
                            bundle.putString("html_url", config.getMenuHeaderLink());

                            i.putExtras(bundle);

                            mContext.startActivity(i);

                        }
                    }
                });
            }
        }

        // add footer
        if (config.getMenuFooterImage() != null && !config.getMenuFooterImage().equals(""))
        {
            // Unlike the header, the footer is loaded synchronously here and must be a
            // BitmapDrawable for the cast below.
            ImageView footerImage = new ImageView(mContext);
            Drawable footerDraw = Utils.loadDrawableFromFile(mContext, appState,
                    Utils.makeImageURL(appState, config.getMenuFooterImage(), 1, -1, 5000));

            // Width and height are both scaled from the drawable's intrinsic size, so the footer
            // follows the same relative scaling as the rest of the menu.
            int footerImageWidth = Utils.getRelativeWidth(appState, footerDraw.getIntrinsicWidth());

            Bitmap bitmap = ((BitmapDrawable)footerDraw).getBitmap();

            if (bitmap != null)
            {
                bitmap = Bitmap.createScaledBitmap(bitmap,
                        footerImageWidth,
                        Utils.getRelativeHeight(appState, footerDraw.getIntrinsicHeight()), true);
            }

            // Same condition as the scaled bitmap being taller than the display, since it was
            // scaled to this height.
            if (bitmap != null &&
                    Utils.getRelativeHeight(appState, footerDraw.getIntrinsicHeight()) >
                            appState.getDisplayHeight())
            {
                // Keeps the bottom part: a 1500 px tall bitmap on a 1280 px display is cut from y
                // = 220 down, 1280 px high, so the footer's lower edge stays visible.
                Bitmap croppedBitmap =
                        Bitmap.createBitmap(bitmap, 0,
                                bitmap.getHeight() - appState.getDisplayHeight(),
                                bitmap.getWidth(), appState.getDisplayHeight());

                if (croppedBitmap != null)
                {
                    footerImage.setImageBitmap(croppedBitmap);
                }

                Log.d("MobAppCreator", "InitSideMenu - setupMenu - footer bitmap width " +
                        croppedBitmap.getWidth() + " height " +
                        croppedBitmap.getHeight());

            } else if (bitmap != null)
            {
                footerImage.setImageBitmap(bitmap);
            }


            // A RelativeLayout wrapper lets ALIGN_PARENT_BOTTOM pin the footer to the drawer's
            // bottom edge.
            RelativeLayout rl = new RelativeLayout(mContext);
            RelativeLayout.LayoutParams parms =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);

            // Inserted at index 0 of the drawer layout, so it is drawn before, and beneath, the
            // children already there.
            parms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            footerImage.setLayoutParams(parms);

            rl.addView(footerImage);

            // add to drawer layout container
            mDrawerLayout.addView(rl, 0);

        }

        // setup update checker
        if (MainConfig.FINAL_APP && config.getUpdateCheckerEnabled().equals("1"))
        {
            // Only runs in builds with MainConfig.FINAL_APP set and when the config enables it;
            // the check count is set on the class before start is called.
            new UpdateChecker((Activity)mContext, new UpdateCheckerHelper());

            UpdateChecker.setSuccessfulChecksRequired(7);
            UpdateChecker.start();

        }

    }

    /**
     * The click listener reads this field on each click, so the callback may be set before or
     * after setupMenu; while it is null, clicks only close the drawer.
     */
    public void setMenuClickCallback(IResideMenuCallback c)
    {
        callback = c;
    }

    /**
     * Returns null until setupMenu has created the toggle.
     */
    public ActionBarDrawerToggle getActionBarDrawerToggle()
    {
        return toggle;
    }

    /**
     * Renders menuItems rows with the tiled pattern background, config font and scaled row height,
     * showing the icon only when one was given.
     */
    private class SideNavigationAdapter extends BaseAdapter
    {

        /**
         * Created from mContext when the adapter is built, and reused to inflate each new row
         * view.
         */
        private LayoutInflater inflater = LayoutInflater.from(mContext);

        public SideNavigationAdapter()
        {
        }

        @Override
        public int getCount()
        {
            return menuItems.size();
        }

        @Override
        public Object getItem(int i)
        {
            return null;
        }

        @Override
        public long getItemId(int i)
        {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent)
        {
            ViewHolder holder;

            // Inflates only when the list has no recycled view; the holder tag keeps the two child
            // lookups off the recycled path.
            if (convertView == null)
            {
                convertView = inflater.inflate(
                        R.layout.side_navigation_item, null);
                holder = new ViewHolder();
                holder.text = (TextView)convertView
                        .findViewById(R.id.side_navigation_item_text);
                holder.icon = (ImageView)convertView
                        .findViewById(R.id.side_navigation_item_icon);
                convertView.setTag(holder);

            } else
            {
                holder = (ViewHolder)convertView.getTag();
            }

            // set bg pattern
            convertView.setBackgroundDrawable(bmpd);

            // set font
            Typeface tf = Typeface.createFromAsset(mContext.getAssets(),
                    "fonts/" + fontFace + ".ttf");

            // Position i indexes menuItems directly; getItem and getItemId are not used to find
            // the item.
            SideNavigationItem item = menuItems.get(i);
            holder.text.setText(item.getText());
            holder.text.setTextSize(fontSize);
            holder.text.setTextColor(fontColor);
            holder.text.setTypeface(tf);
            // The font is read from the assets path fonts/<fontFace>.ttf on every bind;
            // setTextSize with one argument uses scaled pixels.
            holder.text.setHeight(rowHeight);

            // An icon equal to SideNavigationItem.DEFAULT_ICON_VALUE counts as no icon, like null.
            if (item.getIcon() != null && !item.getIcon().equals(SideNavigationItem.DEFAULT_ICON_VALUE))
            {
                holder.icon.setVisibility(View.VISIBLE);

                holder.icon.setImageDrawable(
                        Utils.loadDrawableFromFile(mContext, appState, item.getIcon())
                );
            } else
            {
                // GONE rather than INVISIBLE, so rows without an icon do not keep an empty gap for
                // it.
                holder.icon.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Holds the two child views found once per inflated row, stored as the row's tag.
         */
        class ViewHolder
        {
            TextView text;
            ImageView icon;
        }
    }


}
