/*
 * A RecyclerView that gives up its adapter each time it is detached from its window, so a detached
 * list keeps no adapter or item views.
 */
package com.dev.app.meryam.fariss;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	
	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true also recycles the item views it already shows.
		swapAdapter(null, true);
	}
}
