/*
 * Supplies pages to an infinite pager over a list of image names, stepping the indicator by one
 * modulo the list size. Each page is a full-size image loaded from a URL, with a placeholder until
 * it arrives. A tap is routed to the host activity, which must be either GridMenuActivity or
 * ListMenu.
 */
package com.rallalia.mobappcreator.GridMenu;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rallalia.mobappcreator.JSONConfig;
import com.rallalia.mobappcreator.ListMenu.ListMenu;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.R;
import com.rallalia.mobappcreator.Utils;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.thehayro.view.InfinitePagerAdapter;

import java.util.ArrayList;

/**
 * Home gallery pages for the infinite pager: the indicator is the index into images (and links),
 * wrapping round at both ends. A tapped image follows its link through the menu activity, which
 * holds the links too.
 */
public class ImageAdapter extends InfinitePagerAdapter<Integer> {

    private ArrayList<String> images;
    private Activity mActivity;
    private MainConfig appState;

    public ImageAdapter(Integer initValue, ArrayList<String> images, ArrayList<String> links, Activity activity) {
        super(initValue);
        this.images = images;
        this.mActivity = activity;
        this.appState = Utils.getAppConfig(activity);
    }

    @Override
    public Integer getNextIndicator() {
        // Wraps forward: with 3 images, indicator 2 gives 0. images must not be empty, as % 0
        // throws ArithmeticException.
        return (getCurrentIndicator() + 1) % images.size();
    }

    @Override
    public Integer getPreviousIndicator() {
        // Adding the size first keeps the result non-negative: with 3 images, 0 gives (0 + 3 - 1)
        // % 3 = 2, whereas (0 - 1) % 3 is -1 in Java.
        return (getCurrentIndicator() + images.size() - 1) % images.size();
    }

    @Override
    public ViewGroup instantiateItem(final Integer indicator) {
        JSONConfig config = appState.getWs().getConfig();
        FrameLayout page = new FrameLayout(mActivity);
        ImageView iv = new ImageView(mActivity);
        // Same scale types as the slideshow's images
        String position = config.getHomeGallery().getAndroidImagePosition();
        // Any value other than fit_xy or center_crop falls back to CENTER.
        iv.setScaleType(position.equals("fit_xy") ? ImageView.ScaleType.FIT_XY
                : position.equals("center_crop") ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER);
        page.addView(iv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // R.drawable.pixel is the placeholder shown until the image has loaded.
        UrlImageViewHelper.setUrlDrawable(iv, Utils.makeImageURL(appState, images.get(indicator), 1, -1,
                appState.getDisplayWidth()), R.drawable.pixel);

        // The final indicator is captured, so each page's listener acts on its own index; a host
        // that is not a GridMenuActivity is cast to ListMenu.
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity instanceof GridMenuActivity) {
                    ((GridMenuActivity) mActivity).launchClick();
                } else {
                    ((ListMenu) mActivity).performUrlAction(indicator);
                }
            }
        });
        return page;
    }
}
