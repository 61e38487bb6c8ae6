package com.rallalia.mobappcreator.Adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * Row animation "4": each row flips in about its horizontal axis, from edge-on to flat.
 */
public class FlipAnimationAdapter extends AnimationAdapter {

	public FlipAnimationAdapter(BaseAdapter baseAdapter) {
		super(baseAdapter);
	}

	@Override
	public Animator[] getAnimators(ViewGroup parent, View view) {
		return new Animator[] { ObjectAnimator.ofFloat(view, "rotationX", 90, 0) };
	}
}
