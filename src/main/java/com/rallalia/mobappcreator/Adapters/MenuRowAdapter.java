/*
 * Builds styled menu rows from the loaded app config, one per String array whose index 0 is the
 * label and index 1 the icon name. The constructor reads every style value once: alpha-prefixed
 * colours, font size, row size, border colour and a typeface from assets. getView then reuses or
 * inflates the row layout and applies those values to it, picking the background by position and
 * label alignment and icons from config flags.
 */
package com.rallalia.mobappcreator.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallalia.mobappcreator.JSONConfig;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.R;
import com.rallalia.mobappcreator.Utils;
import com.nhaarman.listviewanimations.ArrayAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * This adapter builds menu rows from config: alternating row colours, a border, a font with a
 * fallback, label alignment and optional icons. Callers pass section_pos, the row of the current
 * section (-1: none); the rows do not use it.
 */
public class MenuRowAdapter extends ArrayAdapter<String[]> {
	private Context mContext;
	private MainConfig appState;
	private JSONConfig config;
	private int opacity;
	private int fontSize;
	private int rowWidth;
	private int rowHeight;
	private int borderOpacity;
	private String evenBackColor;
	private String oddBackColor;
	private String fontColor;
	private String borderColor;
	private String fontFace;
	private Typeface tf;
	
    public MenuRowAdapter(Context context, ArrayList <String[]> items, int section_pos) { 
    	super(items);
        mContext = context;
		appState = (MainConfig) mContext.getApplicationContext();
		config = appState.getWs().getConfig();
		// Config gives opacity as a fraction; "0.5" * 255 = 127.5, truncated to 127 (hex 7f).
		opacity = (int) (Float.valueOf(config.getMenuRowOpacity()) * 255);
		// OR-ing with 0x100 forces three hex digits so substring(1) keeps two zero-padded ones: 10
		// gives "10a", then "0a". With a six-digit RGB this forms #AARRGGBB for Color.parseColor,
		// as long as the fraction stays within 0 to 1.
		oddBackColor = "#" + Integer.toHexString(0x100 | opacity).substring(1) + config.getMenuRowOddColor();
		evenBackColor = "#" + Integer.toHexString(0x100 | opacity).substring(1) + config.getMenuRowEvenColor();
		// The float font size is truncated: "12.7" becomes 12.
		fontSize = (int) (Float.valueOf(config.getMenuFontSize()) * 1);
		rowWidth = Utils.getRelativeWidth(appState, Integer.parseInt(config.getMenuRowWidth()), 1);
		rowHeight = Utils.getRelativeHeight(appState, Integer.parseInt(config.getMenuRowHeight()), 1);
		fontFace = config.getMenuFont();
		borderOpacity = (int) (Float.valueOf(config.getMenuRowBorderOpacity()) * 255);
		borderColor = "#" + Integer.toHexString(0x100 | borderOpacity).substring(1) + config.getMenuRowBorderColor();

		// A font missing from the assets "fonts" folder falls back to Verdana; if the listing
		// throws, the configured name is kept for createFromAsset below.
		try {
			if (!Arrays.asList(mContext.getAssets().list("fonts")).contains(fontFace + ".ttf"))
				fontFace = "Verdana";
		} catch (IOException e) {
			e.printStackTrace();
		}
		tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/" + fontFace + ".ttf");
		fontColor = "#" + config.getMenuFontColor();
    }
    
    @Override
    public long getItemId(int position) {
        // Arrays hash by identity, so the id follows the array object, not its contents.
        return getItem(position).hashCode();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // A recycled row keeps every setting from its last use, so each one below is set again.
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            rowView = inflater.inflate(R.layout.list_menu_row, parent, false);
        }

        TextView tv = (TextView) rowView.findViewById(R.id.label);
     	ImageView imageView = (ImageView) rowView.findViewById(R.id.logo);
     	
		// Positions start at 0, so the first row (position 0) takes the odd colour.
		if (position % 2 == 0) {
			rowView.setBackgroundColor(Color.parseColor(oddBackColor));
		} else {
			rowView.setBackgroundColor(Color.parseColor(evenBackColor));
		}
		LinearLayout border = (LinearLayout) rowView.findViewById(R.id.border);
		// The border view's background must be a GradientDrawable or this cast throws; the stroke
		// is 1 px wide.
		GradientDrawable bgShape = (GradientDrawable)border.getBackground();
	    bgShape.setStroke(1, Color.parseColor(borderColor));
	    Log.d("MobAppCreator", "MenuRowAdapter - getView - Border color " + borderColor);

     	RelativeLayout rowContainer = (RelativeLayout)rowView.findViewById(R.id.row_container);
        // These params only take effect if row_container sits in a LinearLayout.
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(rowWidth, 
        		rowHeight);
        
     	rowContainer.setLayoutParams(parms);
     	
        tv.setText(getItem(position)[0]);
        tv.setTextSize(fontSize);
        tv.setTypeface(tf);
        tv.setTextColor(Color.parseColor(fontColor));
        
        if (config.getShowMenuLabel().equals("0"))
        	tv.setVisibility(View.GONE);
  
        // "0" aligns left, "1" centres, any other value aligns right; CENTER keeps the text
        // vertically centred.
        if (config.getMenuLabelsAlign().equals("0"))
        	tv.setGravity(Gravity.CENTER | Gravity.LEFT);
        else if (config.getMenuLabelsAlign().equals("1"))
        	tv.setGravity(Gravity.CENTER);
        else
        	tv.setGravity(Gravity.CENTER | Gravity.RIGHT);

    	// Only "1" shows icons; the image source is built from the item's index 1 and the row
    	// position.
    	if (config.getShowMenuIcon().equals("1"))
        	imageView.setImageDrawable(Utils.loadDrawableFromFile(mContext, appState, Utils.makeImageURL(appState, getItem(position)[1], 0, position)));
    	else
        	imageView.setVisibility(View.GONE);

        return rowView;
    }
}
