/*
 * A RecyclerView that drops its adapter whenever it is detached from its window.
 */
package com.ralvitro.india;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true to swapAdapter also removes and recycles the item views currently shown,
		// while the adapter is set to null.
		swapAdapter(null, true);
	}

}
