/*
 * Builds the grid menu's pager: getItem creates a MenuFragment for each page with the page index,
 * section count and items per page as arguments. The fragment lays out rows by cols inflated
 * cells, taking rows from getRows and cols from items_per_page / rows, binds each cell to the
 * section at its position and hides cells past the end. The page count is given by the caller, not
 * computed here.
 */
package com.rallalia.mobappcreator.GridMenu;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallalia.mobappcreator.JSONConfig;
import com.rallalia.mobappcreator.JSONSections;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.R;
import com.rallalia.mobappcreator.Utils;

/**
 * Grid menu pages: page n holds the menu sections from n * items_per_page on, in the rows of the
 * menu type. A tapped section opens through ModuleLauncher; a "RadioVC" one plays in the mini player.
 */
public class MenuFragmentAdapter extends FragmentPagerAdapter {

    /**
     * These values travel in each fragment's arguments, so a fragment can be rebuilt from its
     * Bundle alone.
     */
    private int sections_size;
    private int items_per_page;
    private int mCount;

    public MenuFragmentAdapter(FragmentManager fm, int sections_size, int items_per_page, int count) {
        super(fm);
        this.sections_size = sections_size;
        this.items_per_page = items_per_page;
        this.mCount = count;
    }

    /**
     * FragmentPagerAdapter only calls this when it does not already hold the fragment for that
     * position.
     */
    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        args.putInt("page", position);
        args.putInt("sections_size", sections_size);
        args.putInt("items_per_page", items_per_page);
        MenuFragment fragment = new MenuFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        // Returned as given; nothing checks it against sections_size and items_per_page.
        return mCount;
    }

    /**
     * Rows of the grid per menu type, the same as GridMenuActivity sizes the pager by.
     */
    public static int getRows(String menuType) {
        // Commas on both sides make the match exact: "1" becomes ",1,", which does not match
        // inside ",13," or ",21,". For example "14" becomes ",14,", found in the second list,
        // giving 3; any type not listed gives 1.
        String type = "," + menuType + ",";
        if (",2,9,13,17,21,".contains(type)) {
            return 2;
        } else if (",3,10,14,18,22,".contains(type)) {
            return 3;
        } else if (",5,11,15,19,23,".contains(type)) {
            return 4;
        }
        return 1;
    }

    public static class MenuFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final MainConfig appState = Utils.getAppConfig(getActivity());
            JSONConfig config = appState.getWs().getConfig();
            int items_per_page = getArguments().getInt("items_per_page");
            // Index of this page's first section: page 2 with 6 per page starts at 12.
            int first = getArguments().getInt("page") * items_per_page;
            int rows = getRows(config.getMenuType());
            // Integer division: 8 items per page over 2 rows gives 4 columns.
            int cols = items_per_page / rows;

            LinearLayout grid = new LinearLayout(getActivity());
            grid.setOrientation(LinearLayout.VERTICAL);
            for (int r = 0; r < rows; r++) {
                LinearLayout row = new LinearLayout(getActivity());
                // Height 0 with weight 1 shares the grid's height equally among the rows.
                grid.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
                for (int c = 0; c < cols; c++) {
                    // Row-major position: with first 8 and 4 columns, row 1, column 2 is section
                    // 14.
                    final int pos = first + r * cols + c;
                    View cell = inflater.inflate(R.layout.grid_menu_item, row, false);
                    row.addView(cell);
                    // Cells past the last section keep their place in the grid
                    if (pos >= getArguments().getInt("sections_size")) {
                        cell.setVisibility(View.INVISIBLE);
                        continue;
                    }
                    // The check above keeps pos inside the sections list.
                    JSONSections section = appState.getWs().getSections().get(pos);
                    ((ImageView) cell.findViewById(R.id.logo)).setImageDrawable(Utils.loadDrawableFromFile(getActivity(),
                            appState, Utils.makeImageURL(appState, section.getIcon(), 0, pos)));
                    TextView tv = (TextView) cell.findViewById(R.id.label);
                    tv.setText(section.getName());
                    // The configured font size is parsed for each cell and set in sp.
                    tv.setTextSize(Float.valueOf(config.getMenuFontSize()));
                    tv.setTextColor(Color.parseColor("#" + config.getMenuFontColor()));
                    if (config.getShowMenuLabel().equals("0")) {
                        tv.setVisibility(View.GONE);
                    }

                    cell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The type is read again at tap time from the sections list, using the
                            // captured pos.
                            if (appState.getWs().getSections().get(pos).getType().equals("RadioVC")) {
                                // Records this section as the radio section that the mini player
                                // reads; the cast needs a GridMenuActivity host.
                                appState.setMpSection(pos);
                                ((GridMenuActivity) getActivity()).startFlyPlayer(0);
                            } else {
                                Intent intent = new Intent(getActivity(), ModuleLauncher.class);
                                // ModuleLauncher receives the tapped section's index as
                                // "section_pos".
                                intent.putExtra("section_pos", pos);
                                startActivity(intent);
                            }
                        }
                    });
                }
            }
            return grid;
        }
    }
}
