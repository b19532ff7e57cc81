/*
 * Horizontal scroll view that shows the banners one page at a time. setPageIndicator fills a
 * layout with one dot per page. animation moves to the next page, and in banner mode a released
 * touch snaps to the nearest page. page tracks the current page, and the dots are recoloured on
 * every move.
 */
package com.torbevio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A HorizontalScrollView showing the banners one page at a time, with a dot a page.
 */
public class ViewPagerCompatHorizontalScrollView extends HorizontalScrollView {

	private boolean banner;
	private LinearLayout indicator;
	private int pages;
	private int page;

	public ViewPagerCompatHorizontalScrollView(Context context) {
		super(context);
	}

	public ViewPagerCompatHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBanner(boolean enabled) {
		banner = enabled;
		// In banner mode the scroll bar is hidden, since the dots show the position instead.
		setHorizontalScrollBarEnabled(!enabled);
	}

	public void setPageIndicator(LinearLayout l, int count) {
		indicator = l;
		pages = count;
		page = 0;
		if (indicator == null)
			return;
		indicator.removeAllViews();
		// Casts the context to Activity, so the view must be created with an Activity. Dots are
		// 6dp squares with half that as a margin on each side.
		int size = Utilities.getPixelsFromDips((android.app.Activity) getContext(), 6);
		for (int i = 0; i < count; i++) {
			View dot = new View(getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.setMargins(size / 2, 0, size / 2, 0);
			indicator.addView(dot, params);
		}
		// With a single page or none, the dots are hidden.
		indicator.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
		updateIndicator();
	}

	/**
	 * Scrolls to the next page, back to the first after the last.
	 */
	public void animation() {
		// Wraps around: with 3 pages, page 2 goes back to 0.
		if (pages > 1)
			showPage((page + 1) % pages);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = super.onTouchEvent(ev);
		// On release in banner mode, the view snaps to the nearest page and consumes the event.
		// E.g. width 1000 and scrollX 1600 give 1.6, which rounds to page 2.
		if (banner && getWidth() > 0 && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)) {
			showPage(Math.round(getScrollX() / (float) getWidth()));
			return true;
		}
		return result;
	}

	private void showPage(int p) {
		// Clamps to the valid pages; with pages 0 the bounds give -1, then 0.
		page = Math.max(0, Math.min(p, pages - 1));
		smoothScrollTo(page * getWidth(), 0);
		updateIndicator();
	}

	private void updateIndicator() {
		if (indicator == null)
			return;
		for (int i = 0; i < indicator.getChildCount(); i++)
			indicator.getChildAt(i).setBackgroundColor(i == page ? 0xFFFFFFFF : 0x80FFFFFF);
	}
}
