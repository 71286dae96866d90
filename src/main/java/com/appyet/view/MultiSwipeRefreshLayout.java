package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout whose pull refreshes only while the shown one of its swipeable children
 * (the list, or the empty view in its place) is scrolled to its top.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
	private int[] swipeableChildren = new int[0];

	public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeableChildren(int... ids) {
		swipeableChildren = ids;
	}

	@Override
	public boolean canChildScrollUp() {
		for (int id : swipeableChildren) {
			View child = findViewById(id);
			if (child != null && child.isShown() && !child.canScrollVertically(-1)) {
				return false;
			}
		}
		return true;
	}
}
