/*
 * Builds the home screen of a generated app from a JSON configuration. It shows a paged grid of
 * menu sections and, if configured, a footer image that follows the grid pages by scrolling or in
 * parallax, a linked header image, an image gallery and a floating media player. The gallery is
 * either a swipeable infinite pager or an auto-flipping slideshow. onCreate reads MainConfig and
 * JSONConfig once and wires every view, and the page listener, touch listeners and image callbacks
 * then share fields such as mCount, footerImageWidth, images, links and the animation ids. Gallery
 * taps reach launchClick, which finds the shown index and passes it to performUrlAction to open a
 * section, content item or web page.
 */
package com.rallalia.mobappcreator.GridMenu;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.ContentLauncher;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.HelperClasses.UpdateCheckerHelper;
import com.rallalia.mobappcreator.JSONConfig;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.R;
import com.rallalia.mobappcreator.Utils;
import com.rallalia.mobappcreator.WebBrowserView;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.rampo.updatechecker.UpdateChecker;
import com.thehayro.view.InfinitePagerAdapter;
import com.thehayro.view.InfiniteViewPager;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

/**
 * Activity for the grid home menu; every view is configured once in onCreate, and later behaviour
 * is driven by listeners that read the fields set there.
 */
public class GridMenuActivity extends FragmentActivity {

    /**
     * Application-wide state fetched through Utils.getAppConfig; it supplies display sizes, the
     * web-service config, the player section and the activity transition timer.
     */
    private MainConfig appState;

    /**
     * JSON configuration taken from appState in onCreate; nearly every branch in this class is
     * chosen by comparing its string values.
     */
    private JSONConfig config;

    // Caching
    private Drawable menuBackgroundDraw, footerDraw;

    /**
     * Footer scroll container; its horizontal position is set only by the grid page listener,
     * because OnTouchFooter consumes touches on it.
     */
    private HorizontalScrollView footer;

    /**
     * Footer image width after relative scaling; the parallax branch uses it to spread the extra
     * footer width over the grid pages.
     */
    private int footerImageWidth;

    /**
     * Header image view, assigned before its image loads so the click listener can be attached
     * straight away.
     */
    public ImageView headerImage;

    // Player
    private FlyMediaPlayerView flmp;

    /**
     * Number of grid pages, computed in onCreate and never below one; the parallax factor divides
     * by mCount - 1.
     */
    private int mCount;

    /**
     * Adapter that splits the menu sections into pages of items_per_page entries.
     */
    private MenuFragmentAdapter mAdapter;

    private ViewPager mPager;

    /**
     * Grid items per page, chosen from the menu type string in onCreate.
     */
    private int items_per_page;

    // HomeGallery
    private int inAnimation;
    /**
     * Animation resource ids for the slideshow; the page listeners read them to restore the
     * flipper animations after clearing them.
     */
    private int outAnimation;

    /**
     * True while the infinite pager is shown on top of the slideshow because the user touched it;
     * false while the flipper runs by itself.
     */
    private boolean isPager;
    /**
     * Index last selected in the infinite pager, used to move the flipper to the same image.
     */
    private int actualPage;

    private ViewFlipper mSlide;
    private InfiniteViewPager mImagePager;
    private InfinitePagerAdapter mImageAdapter;

    /**
     * Gallery image names and their link URLs, read as parallel lists: index i of links belongs to
     * image i.
     */
    private ArrayList<String> images;
    private ArrayList<String> links;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window feature requests have to happen before setContentView, which is why the title bar
        // is removed this early.
        getWindow();
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        appState = Utils.getAppConfig(this);

        config = appState.getWs().getConfig();

        // Background drawable loaded from a file; it is shown in bg_img above the plain window
        // color set next.
        menuBackgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(),appState, -1);

        // Setting background color from the JSON
        Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#" + config.getBackgroundColor()));
        // Color.parseColor throws IllegalArgumentException if the configured value plus "#" is not
        // a valid color string.
        getWindow().setBackgroundDrawable(bgDrawColor);

        setContentView(R.layout.gridmenu);

        ImageView bg_img = (ImageView) findViewById(R.id.bg_img);
        bg_img.setImageDrawable(menuBackgroundDraw);
        bg_img.setVisibility(View.VISIBLE);

        // Rows default to one, and items_per_page defaults to three, for any menu type not listed
        // below.
        int rows = 1;

        String menuType = config.getMenuType();

        // Default
        items_per_page = 3;

        // Menu type string mapped to items per page; for example type "10" gives 6 items here and
        // 3 rows below, while type "22" keeps 3 items and gets 3 rows.
        if (menuType.equals("2") || menuType.equals("10")) {
            items_per_page = 6;
        } else if (menuType.equals("3")) {
            items_per_page = 9;
        } else if (menuType.equals("5") || menuType.equals("14")) {
            items_per_page = 12;
        } else if (menuType.equals("8") || menuType.equals("21")) {
            items_per_page = 2;
        } else if (menuType.equals("9") || menuType.equals("12") || menuType.equals("23")) {
            items_per_page = 4;
        } else if (menuType.equals("11") || menuType.equals("13")) {
            items_per_page = 8;
        } else if (menuType.equals("15")) {
            items_per_page = 16;
        } else if (menuType.equals("16")) {
            items_per_page = 5;
        } else if (menuType.equals("17")) {
            items_per_page = 10;
        } else if (menuType.equals("18")) {
            items_per_page = 15;
        } else if (menuType.equals("19")) {
            items_per_page = 20;
        } else if (menuType.equals("20")) {
            items_per_page = 1;
        }

        // Number of rows of the grid (1 by default)
        if (menuType.equals("2") || menuType.equals("9")
                || menuType.equals("13") || menuType.equals("17")
                || menuType.equals("21")) {
            rows = 2;
        } else if (menuType.equals("3") || menuType.equals("10")
                || menuType.equals("14") || menuType.equals("18")
                || menuType.equals("22")) {
            rows = 3;
        } else if (menuType.equals("5") || menuType.equals("11")
                || menuType.equals("15") || menuType.equals("19")
                || menuType.equals("23")) {
            rows = 4;
        }

        int sections_size = appState.getWs().getMenuSectionsSize();
        // Pages are rounded up: 7 sections with 3 per page give 2 full pages plus a remainder of
        // 1, so mCount becomes 3.
        mCount = sections_size / items_per_page;

        int rem = sections_size % items_per_page;
        if (rem > 0) {
            mCount++;
        }

        // There is always at least one page
        if (mCount == 0) {
            // With no sections the division gives 0, so one empty page is forced and the adapter
            // and indicator still have a page to show.
            mCount = 1;
        }

        // Instantiate the PagerAdapter.
        mAdapter = new MenuFragmentAdapter(getSupportFragmentManager(),
                sections_size, items_per_page, mCount);

        LinearLayout lPager = (LinearLayout) findViewById(R.id.gridpager_container);
        // Grid height is 105 units per row plus 20, so 2 rows request 230, converted by
        // Utils.getRelativeHeight before it becomes the container's pixel height.
        float grid_height = Utils.getRelativeHeight(appState, (rows * 105) + 20, 1);
        Log.d("MobAppCreator", "GridMenu - onCreate - grid_height " + grid_height);
        lPager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) grid_height));

        mPager = (ViewPager) findViewById(R.id.gridpager);

        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);

        footer = (HorizontalScrollView) findViewById(R.id.footer_canvas);
        ImageView footerImage = (ImageView) findViewById(R.id.footer_img);

        mPager.setAdapter(mAdapter);

        // The page indicator is bound to the pager only when there is more than one page.
        if (mCount > 1) {
            indicator.setViewPager(mPager);
            indicator.setSnap(true);
            if (config.getMenuPageControl() != null) {
                // Opacity is a 0 to 1 string turned into a 0 to 255 alpha; for example "0.5" gives
                // 127.
                int alpha = (int) (Float.parseFloat(config.getMenuPageControl().getOpacity()) * 255);
                // OR-ing with 0x100 makes a three-digit hex string and substring(1) drops the
                // leading 1, so a small alpha such as 10 still becomes the two digits "0a"; 127
                // becomes "7f".
                String hex = Integer.toHexString(alpha | 0x100).substring(1);
                // The alpha prefix goes in front of the configured RGB, giving #AARRGGBB for both
                // the stroke and the fill color.
                indicator.setStrokeColor(Color.parseColor("#" + hex + config.getMenuPageControl().getNormal()));
                indicator.setFillColor(Color.parseColor("#" + hex + config.getMenuPageControl().getSelected()));
            }
        }

        // The footer image and its page-scroll behaviour are set up only when a non-empty footer
        // image name is configured.
        if (config.getMenuFooterImage() != null
                && !config.getMenuFooterImage().equals("")) {

            footerDraw = Utils.loadDrawableFromFile(getApplicationContext(),
                    appState,Utils.makeImageURL(appState, config.getMenuFooterImage(), 1, -1,
                            5000));

            // The footer bitmap is rescaled to the relative size of its intrinsic size, and
            // footerImageWidth keeps the width used for parallax.
            footerImageWidth = Utils.getRelativeWidth(appState,
                    footerDraw.getIntrinsicWidth());

            // This cast expects the loaded drawable to be a BitmapDrawable; any other drawable
            // type would throw ClassCastException.
            Bitmap bitmap = ((BitmapDrawable) footerDraw).getBitmap();

            if (bitmap != null) {
                bitmap = Bitmap.createScaledBitmap(
                        bitmap,
                        footerImageWidth,
                        Utils.getRelativeHeight(appState,
                                footerDraw.getIntrinsicHeight()), true);
            }

            // If taller than the display, only the bottom part is kept
            if (bitmap != null
                    && Utils.getRelativeHeight(appState,
                    footerDraw.getIntrinsicHeight()) > appState
                    .getDisplayHeight()) {
                // Keeps the bottom part: the crop starts at y = height - displayHeight, so a 2000
                // px image on a 1280 px display keeps rows 720 to 1999.
                Bitmap croppedBitmap = Bitmap.createBitmap(
                        bitmap,
                        0,
                        bitmap.getHeight()
                                - appState.getDisplayHeight(), bitmap.getWidth(),
                        appState.getDisplayHeight());
                if (croppedBitmap != null) {
                    footerImage.setImageBitmap(croppedBitmap);
                }

                Log.d("MobAppCreator",
                        "GridMenu - onCreate - footer bitmap width "
                                + croppedBitmap.getWidth() + " height "
                                + croppedBitmap.getHeight());

            } else if (bitmap != null) {
                footerImage.setImageBitmap(bitmap);
            }

            // All footer touches go through OnTouchFooter, so the user cannot drag the footer
            // directly.
            footer.setOnTouchListener(new OnTouchFooter());

            // The listener is set on the indicator, so footer movement follows grid page changes
            // reported through it.
            indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrolled(int position,
                                           float positionOffset, int positionOffsetPixels) {

                    if (!config.getMenuFooterType().equals("")) {
                        if (config.getMenuFooterType().equals("scroll")) {
                            // Scroll mode moves the footer one display width per page; on an 800
                            // px display, page 1 dragged 100 px scrolls to 900.
                            footer.scrollTo(appState.getDisplayWidth() * position
                                    + positionOffsetPixels, 0);

                        } else if (config.getMenuFooterType().equals(
                                "parallax")) {

                            // Parallax spreads the footer's extra width over the page span: a 1600
                            // px footer, an 800 px display and 3 pages give (1600 - 800) / (800 *
                            // 2) = 0.5.
                            float factor = ((float) footerImageWidth - (float) appState
                                    .getDisplayWidth())
                                    / (float) (appState.getDisplayWidth() * (mCount - 1));

                            // With factor 0.5, reaching the last page (800 * 2 + 0) scrolls to
                            // 800, which brings the footer's right edge to the screen edge.
                            int newPos = (int) ((appState.getDisplayWidth()
                                    * position + positionOffsetPixels) * factor);

                            footer.scrollTo(newPos, 0);
                        }

                    }

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }

        // Loading and processing HeaderImage
        if (config.getMenuHeaderImage() != null
                && !config.getMenuHeaderImage().equals("")) {

            // headerImage is assigned here, before any download finishes, so the click listener
            // below never sees a null view.
            headerImage = (ImageView) findViewById(R.id.menu_header_img);

            // Off-screen ImageView used only to download the header once and read its pixel width;
            // the visible image is then requested again with a width chosen from that result.
            ImageView tempImage = new ImageView(this);

            UrlImageViewHelper.setUrlDrawable(tempImage, Utils.makeImageURL(appState,
                    config.getMenuHeaderImage(), 1, -1,
                    5000),
                    R.drawable.pixel, new UrlImageViewCallback() {
                        @Override
                        public void onLoaded(ImageView imageView,
                                             Bitmap loadedBitmap, String url, boolean loadedFromCache) {

                            if (loadedBitmap != null) {

                                Log.d("MobAppCreator",
                                        "GridMenu - onCreate - menuHeaderImage URL "
                                                + url);

                                // The loaded width chooses one of three branches: exactly 640 and
                                // needing upscaling, any other width needing upscaling, or no
                                // upscaling.
                                int finalWidth = loadedBitmap.getWidth();

                                // 640px wide source that needs upscaling:
                                // request it at the relative width
                                if (finalWidth == 640
                                        && Utils.getRelativeWidth(appState,
                                        finalWidth) > finalWidth) {

                                    // For a 640 px source, the image is requested again at its
                                    // relative width, and the result is scaled to the relative
                                    // width of 640.
                                    UrlImageViewHelper.setUrlDrawable(headerImage,
                                            Utils.makeImageURL(appState,
                                                    config.getMenuHeaderImage(),
                                                    1,
                                                    -1,
                                                    Utils.getRelativeWidth(
                                                            appState, finalWidth)),
                                            R.drawable.pixel,
                                            new UrlImageViewCallback() {

                                                @Override
                                                public void onLoaded(
                                                        ImageView imageView,
                                                        Bitmap loadedBitmap,
                                                        String url,
                                                        boolean loadedFromCache) {
                                                    if (loadedBitmap != null) {

                                                        int finalHeight = loadedBitmap
                                                                .getHeight();
                                                        int finalWidth = loadedBitmap
                                                                .getWidth();
                                                        // The height keeps the aspect ratio; for example, if
                                                        // the relative width of 640 is 960 and 960 x 300
                                                        // arrives, the factor is 1 and the height stays 300,
                                                        // while a 640 x 200 result would give a factor of
                                                        // 1.5 and a height of 300.
                                                        float scaleFactor = (float) Utils
                                                                .getRelativeWidth(appState,
                                                                        640)
                                                                / (float) finalWidth;

                                                        int newHeight = (int) ((float) finalHeight * scaleFactor);

                                                        Log.d("MobAppCreator",
                                                                "GridMenu - onCreate - menuHeaderImage scaled owidth "
                                                                        + finalWidth
                                                                        + " oheight "
                                                                        + finalHeight
                                                                        + " fwidth "
                                                                        + Utils.getRelativeWidth(
                                                                        appState,
                                                                        640)
                                                                        + " fheight "
                                                                        + newHeight);

                                                        Bitmap bitmap = Bitmap
                                                                .createScaledBitmap(
                                                                        loadedBitmap,
                                                                        Utils.getRelativeWidth(
                                                                                appState,
                                                                                640),
                                                                        newHeight,
                                                                        true);
                                                        if (bitmap != null) {
                                                            headerImage
                                                                    .setImageBitmap(bitmap);
                                                        }

                                                    } else {
                                                        Log.d("MobAppCreator",
                                                                "GridMenu - onCreate - menuHeaderImage could not load "
                                                                        + url);
                                                    }

                                                }
                                            });
                                } else if (Utils.getRelativeWidth(appState,
                                        finalWidth) > finalWidth) {
                                    // Needs upscaling

                                    UrlImageViewHelper.setUrlDrawable(headerImage,
                                            Utils.makeImageURL(appState,
                                                    config.getMenuHeaderImage(),
                                                    1, -1,
                                                    5000),
                                            R.drawable.pixel,
                                            new UrlImageViewCallback() {

                                                @Override
                                                public void onLoaded(
                                                        ImageView imageView,
                                                        Bitmap loadedBitmap,
                                                        String url,
                                                        boolean loadedFromCache) {
                                                    if (loadedBitmap != null) {

                                                        int finalHeight = loadedBitmap
                                                                .getHeight();
                                                        int finalWidth = loadedBitmap
                                                                .getWidth();
                                                        // The factor is the relative width over the actual
                                                        // width, so a 500 x 100 bitmap whose relative width
                                                        // is 750 becomes 750 x 150.
                                                        float scaleFactor = (float) Utils
                                                                .getRelativeWidth(appState,
                                                                        finalWidth)
                                                                / (float) finalWidth;

                                                        int newHeight = (int) ((float) finalHeight * scaleFactor);

                                                        Log.d("MobAppCreator",
                                                                "GridMenu - onCreate - menuHeaderImage scaled owidth "
                                                                        + finalWidth
                                                                        + " oheight "
                                                                        + finalHeight
                                                                        + " fwidth "
                                                                        + Utils.getRelativeWidth(
                                                                        appState,
                                                                        finalWidth)
                                                                        + " fheight "
                                                                        + newHeight);

                                                        Bitmap bitmap = Bitmap
                                                                .createScaledBitmap(
                                                                        loadedBitmap,
                                                                        Utils.getRelativeWidth(
                                                                                appState,
                                                                                finalWidth),
                                                                        newHeight,
                                                                        true);
                                                        if (bitmap != null) {
                                                            headerImage
                                                                    .setImageBitmap(bitmap);
                                                        }

                                                    } else {
                                                        Log.d("MobAppCreator",
                                                                "GridMenu - onCreate - menuHeaderImage could not load "
                                                                        + url);
                                                    }

                                                }
                                            });

                                } else {
                                    // Doesn't need upscaling

                                    UrlImageViewHelper.setUrlDrawable(headerImage,
                                            Utils.makeImageURL(appState,	config.getMenuHeaderImage(), 1, -1,
                                                    Utils.getRelativeWidth(appState,finalWidth)),
                                            R.drawable.pixel);

                                }

                                // Position margins are applied only once the first download has
                                // returned a bitmap; if it fails, the header keeps its layout
                                // defaults.
                                android.widget.LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                parms.setMargins(Utils.getRelativeXPosition(
                                        appState, config.getMenuHeaderImagePositionX()),
                                        Utils.getRelativeYPosition(appState,
                                                config.getMenuHeaderImagePositionY()), 0, 0);
                                headerImage.setLayoutParams(parms);

                            } else {
                                Log.d("MobAppCreator",
                                        "GridMenu - onCreate - menuHeaderImage could not load "
                                                + url);
                            }

                        }
                    });

            // The link needs the header image branch above, since headerImage is assigned only
            // there.
            if (config.getMenuHeaderLink() != null
                    && !config.getMenuHeaderLink().equals("")) {
                headerImage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (config.getMenuHeaderLink()
                                .startsWith("youtube:")) {
                            String[] separated = config.getMenuHeaderLink().split(":");
                            String url = "ytv://" + separated[1];

                            Log.d("MobAppCreator", "GridMenu - onCreate - youtube link "
                                    + url);

                            Intent lVideoIntent = new Intent(null, Uri
                                    .parse(url), GridMenuActivity.this,
                                    OpenYouTubePlayerActivity.class);

                            startActivity(lVideoIntent);

                        } else {
                            // Any link not starting with "youtube:" opens in the in-app browser
                            // under the "html_url" key.
                            Intent intent = new Intent(
                                    GridMenuActivity.this,
                                    WebBrowserView.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("html_url", config.getMenuHeaderLink());
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }

                    }
                });
            }
        }

        // Preparing HomeGallery
        if (config.getHomeGallery() != null) {

            // Has images, or has big screen images and runs on a big screen
            if ((config.getHomeGallery().getImages() != null
                    && config.getHomeGallery().getImages().size() > 0)
                    || (appState.getIsBigScreen()
                            && config.getHomeGallery()
                            .getImagesiPhone5() != null && config
                            .getHomeGallery().getImagesiPhone5().size() > 0)) {
                // The gallery is active if the standard image list is non-empty, or if this is a
                // big screen and the big-screen list is non-empty.
                Log.d("MobAppCreator",
                        "GridMenu - onCreate - homeGallery active.");

                isPager = false;
                actualPage = 0;

                mImagePager = (InfiniteViewPager) findViewById(R.id.infinite_viewpager);
                mSlide = (ViewFlipper) findViewById(R.id.slide);

                if (config.getHomeGallery().getImages() != null
                        && config.getHomeGallery().getImages().size() > 0) {
                    images = config.getHomeGallery().getImages();
                    links = config.getHomeGallery().getLinks();
                }

                if (appState.getIsBigScreen()
                        && config.getHomeGallery().getImagesiPhone5() != null
                        && config.getHomeGallery().getImagesiPhone5().size() > 0) {
                    // On a big screen with its own list, that list and its links replace the
                    // standard pair, so the big-screen set takes priority.
                    images = config.getHomeGallery().getImagesiPhone5();
                    links = config.getHomeGallery().getLinksiPhone5();
                }

                // The flipper starts hidden; only the slideshow style makes it visible again,
                // otherwise the infinite pager is shown.
                mSlide.setVisibility(View.GONE);

                mImageAdapter = new ImageAdapter(0, images, links, this);
                mImagePager.setAdapter(mImageAdapter);

                if (config.getHomeGallery().getDisableUserInteractive()
                        .equals("1")) {
                    // With interaction disabled, OnTouch consumes every touch so the pager cannot
                    // be swiped.
                    mImagePager.setOnTouchListener(new OnTouch());
                }

                if (config.getHomeGallery().getStyle().equals("slideshow")) {

                    mSlide.setVisibility(View.VISIBLE);

                    mImagePager.setVisibility(View.GONE);

                    // In slideshow mode the hidden pager still follows the user's swipes, and each
                    // selection moves the flipper to the same image.
                    mImagePager.setOnInfinitePageChangeListener(new InfiniteViewPager.OnInfinitePageChangeListener() {

                        @Override
                        public void onPageSelected(Object position) {
                            actualPage = (Integer) position;
                            // Animations are cleared before setDisplayedChild so the flipper jumps
                            // to the page without playing a transition, then restored for later
                            // automatic flips.
                            mSlide.setOutAnimation(null);
                            mSlide.setInAnimation(null);
                            mSlide.setDisplayedChild(actualPage);
                            mSlide.setInAnimation(
                                    GridMenuActivity.this, inAnimation);
                            mSlide.setOutAnimation(
                                    GridMenuActivity.this, outAnimation);
                        }

                        @Override
                        public void onPageScrolled(Object position,
                                                   float positionOffset, int positionOffsetPixels) {
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                            // When the swipe settles, control goes back to the flipper: it becomes
                            // visible, restarts flipping if there is more than one image, and the
                            // pager hides.
                            if (state == ViewPager.SCROLL_STATE_IDLE) {
                                mSlide.setVisibility(View.VISIBLE);
                                mSlide.setOutAnimation(null);
                                mSlide.setInAnimation(null);

                                if (images.size() > 1) {
                                    mSlide.startFlipping();
                                }

                                mSlide.setInAnimation(
                                        GridMenuActivity.this, inAnimation);
                                mSlide.setOutAnimation(
                                        GridMenuActivity.this, outAnimation);
                                mImagePager
                                        .setVisibility(View.GONE);
                                isPager = false;
                            }
                        }
                    });

                    if (!config.getHomeGallery().getDisableUserInteractive()
                            .equals("1")) {
                        mSlide.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {

                                // On the first touch of a drag, the flipper stops and the pager
                                // takes over at the flipper's current image; all events of the
                                // drag are then forwarded to the pager.
                                if (!isPager) {
                                    isPager = true;

                                    if (images.size() > 1) {
                                        mSlide.stopFlipping();
                                    }

                                    mImagePager
                                            .setCurrentIndicator(mSlide
                                                    .getDisplayedChild());
                                    mImagePager
                                            .setVisibility(View.VISIBLE);
                                    mSlide.setVisibility(View.INVISIBLE);
                                }

                                mImagePager.dispatchTouchEvent(event);

                                // Returning true keeps the gesture on the flipper, which then
                                // relays each event to the pager.
                                return true;
                            }
                        });
                    }

                    for (String imgName : images) {
                        // Each slide URL is built as image render base + "w" + display width + "/"
                        // + user id + "/" + app id + image name, so the size requested depends on
                        // the device width.
                        String imgURL = config.getImageRender() + "w"
                                + appState.getDisplayWidth() + "/"
                                + config.getUserID() + "/"
                                + config.getAppID() + imgName;

                        Log.d("MobAppCreator",
                                "GridMenu - ViewFlipper - Image URL "
                                        + imgURL);

                        ImageView iv = new ImageView(this);
                        // Views are added in list order, so the flipper's child index matches the
                        // index in images and links.
                        mSlide.addView(iv);

                        UrlImageViewHelper.setUrlDrawable(iv, imgURL,
                                R.drawable.pixel,
                                new UrlImageViewCallback() {

                                    @Override
                                    public void onLoaded(ImageView imageView,
                                                         Bitmap loadedBitmap, String url,
                                                         boolean loadedFromCache) {

                                        // The scale type is chosen from the configured position:
                                        // "fit_xy", "center_crop", or CENTER for any other value.
                                        if (config.getHomeGallery()
                                                .getAndroidImagePosition()
                                                .equals("fit_xy")) {
                                            imageView
                                                    .setScaleType(ImageView.ScaleType.FIT_XY);
                                        } else if (config.getHomeGallery()
                                                .getAndroidImagePosition()
                                                .equals("center_crop")) {
                                            imageView
                                                    .setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        } else {
                                            imageView
                                                    .setScaleType(ImageView.ScaleType.CENTER);
                                        }

                                    }
                                });

                    }

                    // Fade is the default transition with a 2000 ms animation; the move
                    // transitions below shorten it to 500 ms.
                    inAnimation = R.anim.fadein;
                    outAnimation = R.anim.fadeout;
                    int animationTime = 2000;

                    String transitionType = config.getHomeGallery()
                            .getTransitionType();

                    if (transitionType.equals("moveInFromTop")) {
                        inAnimation = R.anim.push_down_in;
                        outAnimation = R.anim.push_down_out;
                        animationTime = 500;
                    } else if (transitionType.equals("moveInFromBottom")) {
                        inAnimation = R.anim.push_up_in;
                        outAnimation = R.anim.push_up_out;
                        animationTime = 500;
                    } else if (transitionType.equals("moveInFromRight")) {
                        inAnimation = R.anim.push_left_in;
                        outAnimation = R.anim.push_left_out;
                        animationTime = 500;
                    } else if (transitionType.equals("moveInFromLeft")) {
                        inAnimation = R.anim.push_right_in;
                        outAnimation = R.anim.push_right_out;
                        animationTime = 500;
                    }

                    mSlide.setInAnimation(this, inAnimation);
                    mSlide.setOutAnimation(this, outAnimation);
                    // The flip interval is the configured seconds plus the animation time: "3"
                    // with fade gives 5000 ms, and with a move transition 3500 ms; a value that is
                    // not a number makes parseInt throw NumberFormatException.
                    mSlide.setFlipInterval((Integer.parseInt(config
                            .getHomeGallery().getTransitionTime()) * 1000)
                            + animationTime);

                    // A single image is never flipped, which matches the size checks in the
                    // listeners above.
                    if (images.size() > 1) {
                        mSlide.startFlipping();
                    }

                }
            }
        }

        showFlyPlayer();

        // Checking new app version, UpdateChecker is there if needed.
        if (MainConfig.FINAL_APP && appState.getWs().getConfig()
                .getUpdateCheckerEnabled().equals("1")) {
            // The check runs only in the final app build with the flag set; the successful-check
            // count is set after the checker is constructed and before start.
            new UpdateChecker(this, new UpdateCheckerHelper());
            UpdateChecker.setSuccessfulChecksRequired(7);
            UpdateChecker.start();
        }

    }

    /**
     * Starts playback of a given song index, finding the player view first if showFlyPlayer has
     * not already done so.
     */
    public void startFlyPlayer(int curSong) {
        if (flmp == null) {
            flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
        }

        flmp.initPlayer();
        // Playback is forced and the song index is set before togglePlayer, so the toggle acts on
        // the chosen song.
        flmp.setForcePlay(true);
        flmp.setCurrentSongIndex(curSong);
        flmp.togglePlayer();
    }

    /**
     * Works out which gallery image is shown and runs its link through performUrlAction.
     */
    public void launchClick() {
        int item_clicked = 0;

        // mSlide is set only when the gallery is active, so getHomeGallery is non-null when this
        // condition is evaluated.
        if (mSlide != null && config.getHomeGallery().getStyle().equals("slideshow")) {
            item_clicked = mSlide.getDisplayedChild();
        } else if (mImageAdapter != null) {
            int next_indicator = (Integer) mImageAdapter.getNextIndicator();
            // Next indicator 0 means the current image is the last one
            if (next_indicator == 0) {
                // The pager reports the next index, so the current one is one less, with 0
                // wrapping to the last: with 4 images, next 0 means 3 and next 2 means 1.
                item_clicked = images.size() - 1;
            } else {
                item_clicked = next_indicator - 1;
            }
        }

        Log.d("MobAppCreator", "GridMenu - launchClick - performClick "
                + item_clicked);

        performUrlAction(item_clicked);
    }

    public void performUrlAction(int index) {
        if (links != null) {
            // index must be within links; links.get throws IndexOutOfBoundsException otherwise.
            String url = links.get(index);
            if (!url.equals("")) {
                Log.d("MobAppCreator", "GridMenu - performUrlAction - Item URL: "
                        + url);
                if (url.toLowerCase().startsWith("mobileapp://")) {
                    Uri uri = Uri.parse(url);
                    Intent intent;
                    Log.d("MobAppCreator",
                            "GridMenu - item - host " + uri.getHost());
                    if (uri.getHost().equals("opensection")) {
                        String sectionID = uri.getQueryParameter("sectionID");
                        Log.d("MobAppCreator",
                                "GridMenu - item - opensection - sectionID ["
                                        + sectionID + "]");
                        intent = new Intent(this, ModuleLauncher.class);
                        intent.putExtra("section_pos",
                                appState.getSectionPos(sectionID));
                        startActivity(intent);
                    } else if (uri.getHost().equals("opencontent")) {
                        String contentID = uri.getQueryParameter("contentID");
                        Log.d("MobAppCreator",
                                "GridMenu - item - opencontent - contentID ["
                                        + contentID + "]");
                        intent = new Intent(this, ContentLauncher.class);
                        intent.putExtra("contentID", contentID);
                        startActivity(intent);
                    } else if (uri.getHost().equals("navigate.push")) {
                        String page = uri.getQueryParameter("page");
                        Log.d("MobAppCreator",
                                "GridMenu - item - navigate.push - page ["
                                        + page + "]");
                        intent = new Intent(this, WebBrowserView.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("html_url", page);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            } else {
                Log.d("MobAppCreator",
                        "GridMenu - performUrlAction - empty url on index "
                                + index);
            }
        }
    }

    /**
     * Shows the minified player once when the config has a player section, which the -1 check
     * marks as absent; later calls do nothing once flmp is set.
     */
    public void showFlyPlayer() {
        // There is a player
        if (appState.getMpSection() != -1) {
            if (flmp == null) {
                flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
                flmp.initPlayer();
                flmp.showMinifiedPlayer();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the app is flagged as having been in the background, the configuration is fetched
        // again asynchronously.
        if (appState.wasInBackground) {
            new AsyncConfRetrieve(this).execute();
        }

        // Stopping the timer here pairs with starting it in onPause, so moving between this app's
        // activities is timed only across that gap.
        appState.stopActivityTransitionTimer();

        // The player is created on the first resume if needed; otherwise the existing one is shown
        // again after onPause hid it.
        if (flmp == null) {
            showFlyPlayer();
        } else {
            flmp.showMinifiedPlayer();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        appState.startActivityTransitionTimer();

        // Hide the player while the activity is paused
        if (flmp != null) {
            flmp.hidePlayer();
        }
    }

    /**
     * Consumes every touch, which disables swiping on the gallery pager.
     */
    private class OnTouch implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }

    }

    /**
     * Relays footer touches to whichever gallery view is in use, so a swipe on the footer drives
     * the gallery.
     */
    private class OnTouchFooter implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Touches are relayed only when a gallery is configured and interaction is not
            // disabled.
            if (config.getHomeGallery() != null
                    && !config.getHomeGallery().getDisableUserInteractive()
                    .equals("1")) {
                if (config.getHomeGallery().getStyle()
                        .equals("slideshow")) {
                    if (mSlide != null) {
                        mSlide.dispatchTouchEvent(event);
                    }
                } else if (mImagePager != null) {
                    mImagePager.dispatchTouchEvent(event);
                }
            }

            // Always returns true, so the footer never scrolls from touch and moves only through
            // the grid page listener.
            return true;
        }

    }

}
