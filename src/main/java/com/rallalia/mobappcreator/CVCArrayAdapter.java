/*
 * Adapter that draws list rows from String[] items, where index 0 is the label and index 1 is an
 * image source. The constructor reads colours, opacities, font and title size from the stored
 * config once. getView then applies them to a freshly inflated cvc_row. Category lists with style
 * "2" show only a full-width image loaded from a URL. Every other row gets alternating background
 * colours, the title font, an optional icon and a coloured border.
 */
package com.rallalia.mobappcreator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class CVCArrayAdapter extends ArrayAdapter<String[]> {

	private final Context context;
	private final ArrayList<String[]> labels;
	private MainConfig appState;
	private JSONConfig config;

	/**
	 * Row heights before scaling; a cellHeight other than "-1" replaces both.
	 */
	private int row_height_classic = 50;
	private int row_height_image = 70;

	private Typeface titleTF;

	private String oddBackColor;
	private String evenBackColor;
	private String titleColor;
	private String titleFontFace;
	private int opacity;
	private int borderOpacity;
	private String borderColor;
	private int titleFontSize;

	private boolean isMenu;
	private String catStyle;

	public CVCArrayAdapter(Context context, ArrayList<String[]> labels,
			boolean isMenu, String cellHeight, String categoryStyle) {
		super(context, R.layout.cvc_row, labels);
		this.context = context;
		this.labels = labels;
		this.isMenu = isMenu;
		this.catStyle = categoryStyle;
		appState = Utils.getAppConfig(context);
		config = appState.getWs().getConfig();

		// Load the values from the config. file
		oddBackColor = "#" + config.getRowOddColor();
		evenBackColor = "#" + config.getRowEvenColor();
		titleColor = "#" + config.getTitleFontColor();
		titleFontFace = config.getTitleFont();
		// Config opacity is a 0–1 fraction scaled to a 0–255 alpha, e.g. "0.5" gives 127 after
		// truncation.
		opacity = (int) (Float.valueOf(config.getRowOpacity()) * 255);
		borderOpacity = (int) (Float.valueOf(config.getBorderOpacity()) * 255);
		// OR-ing 0x100 forces three hex digits so dropping the first keeps two with any leading
		// zero: 10 gives "10a" then "0a", 255 gives "ff". Prefixed to a six-digit colour this
		// forms #AARRGGBB.
		String s = Integer.toHexString(borderOpacity | 0x100).substring(1);
		borderColor = "#" + s + config.getBorderColor();
		titleFontSize = Integer.parseInt(config.getTitleFontSize());

		if (cellHeight.equals("-1") == false) {
			row_height_classic = Integer.parseInt(cellHeight);
			row_height_image = Integer.parseInt(cellHeight);
		}

		// A title font with no matching .ttf under assets/fonts falls back to Verdana.
		try {
			if (Arrays.asList(context.getAssets().list("fonts"))
					.contains(titleFontFace + ".ttf") == false)
				titleFontFace = "Verdana";
		} catch (IOException e) {
			e.printStackTrace();
		}
		titleTF = Typeface.createFromAsset(context.getAssets(), "fonts/"
				+ titleFontFace + ".ttf");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each call inflates a new row; convertView is not reused.
		View rowView = inflater.inflate(R.layout.cvc_row, parent, false);

		ImageView imageView = (ImageView) rowView.findViewById(R.id.logo);
		TextView textView = (TextView) rowView.findViewById(R.id.label);
		LinearLayout border = (LinearLayout) rowView.findViewById(R.id.border);

		// Image-only style: the border is hidden and the image height is scaled through Utils,
		// with R.drawable.pixel shown until the URL loads.
		if ((!isMenu && catStyle.equals("2"))) {
			ImageView iv = (ImageView) rowView.findViewById(R.id.bg);
			border.setVisibility(View.GONE);
			iv.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, Utils
							.getRelativeHeight(appState, row_height_image, 1)));
			UrlImageViewHelper.setUrlDrawable(iv, labels.get(position)[1],
					R.drawable.pixel);
		} else {

			// Change row color depending on if it's odd or even
			if (position % 2 == 0)
				rowView.setBackgroundColor(Color.parseColor(oddBackColor));
			else
				rowView.setBackgroundColor(Color.parseColor(evenBackColor));

			// Apply the background opacity to the cell
			rowView.getBackground().setAlpha(opacity);

			// Set the font color of the text
			textView.setTextColor(Color.parseColor(titleColor));

			textView.setText(labels.get(position)[0]);
			textView.setTypeface(titleTF);
			textView.setHeight(Utils.getRelativeHeight(appState,
					row_height_classic, 1));
			// Menus keep the layout's text size; only category lists use the configured title
			// size.
			if (!isMenu)
				textView.setTextSize(titleFontSize);

			// The "view all" row spans the display width with centred text and no icon.
			if (labels.get(position)[0].equals(context.getResources().getString(
					R.string.view_all))) {
				LinearLayout.LayoutParams textParms = new LinearLayout.LayoutParams(
						appState.getDisplayWidth(),
						LinearLayout.LayoutParams.WRAP_CONTENT);
				textView.setLayoutParams(textParms);
				textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
				imageView.setVisibility(View.GONE);
			} else {
				LinearLayout.LayoutParams textParms = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				textParms.setMargins(Utils.getRelativeWidth(appState, 10, 1), 0, 0, 0);
				textView.setLayoutParams(textParms);
			}

			// Icon box is 28×28 before scaling, with a left margin matching the text's.
			LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
					Utils.getRelativeWidth(appState, 28, 1), Utils.getRelativeHeight(appState, 28, 1));

			parms.setMargins(Utils.getRelativeWidth(appState, 10, 1), 0, 0, 0);
			imageView.setLayoutParams(parms);

			// Menu icons load from local files through Utils, list icons from URLs; an empty
			// source hides the icon.
			if (labels.get(position)[1].equals("") == false) {
				if (isMenu)
					imageView
							.setImageDrawable(Utils.loadImageFromFile(context,
									appState, labels.get(position)[1]));
				else
					UrlImageViewHelper.setUrlDrawable(imageView,
							labels.get(position)[1], R.drawable.pixel);
			} else
				imageView.setVisibility(View.GONE);

			// Set the border color of the cell
			border.setBackgroundColor(Color.parseColor(borderColor));
		}
		return rowView;
	}
}
