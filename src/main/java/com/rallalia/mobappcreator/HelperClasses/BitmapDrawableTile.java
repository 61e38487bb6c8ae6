package com.rallalia.mobappcreator.HelperClasses;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable of a bitmap resource, to be tiled as a pattern (the caller sets the tile modes).
 */
public class BitmapDrawableTile extends BitmapDrawable {

    public BitmapDrawableTile(Resources res, int resId) {
        super(res, BitmapFactory.decodeResource(res, resId));
    }
}
