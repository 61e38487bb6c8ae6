/*
 * Stand-in for the ResideMenu library (com.special.ResideMenu), which is not served. Attached to an
 * activity it holds the activity's views above a menu frame (background image, then the menu list;
 * callers add their views into the frame between them). openMenu shrinks the activity's views to
 * the right so the menu shows; a row tap, a tap on the shrunken screen or closeMenu puts them back.
 * Swiping the menu open is not offered, so there is no swipe direction or ignored view to keep.
 */
package com.special.ResideMenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ResideMenu extends FrameLayout {

	public static final int DIRECTION_LEFT = 0;

	public interface OnMenuListener {
		void openMenu();

		void closeMenu();
	}

	private FrameLayout menuFrame;
	private ImageView background;
	private ListView menuList;
	private FrameLayout.LayoutParams listParams;
	private View viewActivity;
	private OnMenuListener menuListener;
	private float scaleValue = 0.5f;
	private boolean opened;

	public ResideMenu(Context context) {
		super(context);
		menuFrame = new FrameLayout(context);
		background = new ImageView(context);
		background.setScaleType(ImageView.ScaleType.CENTER_CROP);
		menuList = new ListView(context);
		menuList.setDivider(null);
		listParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		menuFrame.addView(background, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		menuFrame.addView(menuList, listParams);
		menuFrame.setVisibility(INVISIBLE);
		addView(menuFrame, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	// Moves the activity's views from the window into this view, above the menu frame
	public void attachToActivity(Activity activity) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		viewActivity = decor.getChildAt(0);
		decor.removeViewAt(0);
		addView(viewActivity);
		decor.addView(this, 0);
	}

	public void openMenu(int direction) {
		menuFrame.setVisibility(VISIBLE);
		// Scaling about a point right of the screen moves the shrunken views to the right
		viewActivity.setPivotX(viewActivity.getWidth() * 1.5f);
		viewActivity.setPivotY(viewActivity.getHeight() * 0.5f);
		viewActivity.animate().scaleX(scaleValue).scaleY(scaleValue).setDuration(250);
		opened = true;
		if (menuListener != null) {
			menuListener.openMenu();
		}
	}

	public void closeMenu() {
		viewActivity.animate().scaleX(1f).scaleY(1f).setDuration(250);
		menuFrame.setVisibility(INVISIBLE);
		opened = false;
		if (menuListener != null) {
			menuListener.closeMenu();
		}
	}

	public boolean isOpened() {
		return opened;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Left of the shrunken screen is the menu; a touch on the screen itself closes the menu
		if (opened && ev.getX() >= viewActivity.getPivotX() * (1 - viewActivity.getScaleX())) {
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				closeMenu();
			}
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	public void setMenuListener(OnMenuListener listener) {
		menuListener = listener;
	}

	public void setScaleValue(float scale) {
		scaleValue = scale;
	}

	public void setSwipeDirectionDisable(int direction) {
		// No swipe opens this menu, so every direction is already off
	}

	public void clearIgnoredViewList() {
		// Views are only ignored by swipes, which this menu does not take
	}

	public void setBackgroundByDrawable(Drawable drawable) {
		background.setImageDrawable(drawable);
	}

	public void setMenuAdapter(ListAdapter adapter) {
		menuList.setAdapter(adapter);
	}

	public void setMenuWidth(int width) {
		listParams.width = width;
		menuList.setLayoutParams(listParams);
	}

	public void setMenuHeight(int height) {
		listParams.height = height;
		menuList.setLayoutParams(listParams);
	}

	public void setXPos(int x) {
		listParams.leftMargin = x;
		menuList.setLayoutParams(listParams);
	}

	public void setYPos(int y) {
		listParams.topMargin = y;
		menuList.setLayoutParams(listParams);
	}

	public ListView getMenuList() {
		return menuList;
	}

	public FrameLayout getMenuFrame() {
		return menuFrame;
	}
}
