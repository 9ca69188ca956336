/*
 * Small replacement of PagerSlidingTabStrip, written for this project: only the members the app
 * calls (the served version has no getPageListener()).
 */
package com.astuetz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of icon tabs, one per page of a ViewPager whose adapter is an IconTabProvider. A tap on a
 * tab selects its page; an indicator line under the tabs follows the pager's scrolling.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	public interface IconTabProvider {
		int getPageIconResId(int position);
	}

	/**
	 * These are fixed here, while the library takes the indicator colour, the indicator height and
	 * the tab padding from XML attributes and setters.
	 */
	private static final int INDICATOR_COLOR = 0xCCFFFFFF;
	private static final int INDICATOR_HEIGHT_DP = 3;
	private static final int TAB_PADDING_DP = 24;

	private final LinearLayout mTabsContainer;
	private final Paint mIndicatorPaint = new Paint();
	private final PageListener mPageListener = new PageListener();
	private ViewPager mPager;
	private boolean mShouldExpand;

	// The page the indicator starts from and how far (0 to 1) it has moved to the next one.
	private int mCurrentPosition;
	private float mCurrentPositionOffset;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		setWillNotDraw(false);
		mTabsContainer = new LinearLayout(context);
		mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		mIndicatorPaint.setColor(INDICATOR_COLOR);
	}

	/** When true, the tabs share the strip's width equally. */
	public void setShouldExpand(boolean shouldExpand) {
		mShouldExpand = shouldExpand;
		for (int i = 0; i < mTabsContainer.getChildCount(); i++)
			mTabsContainer.getChildAt(i).setLayoutParams(tabLayoutParams());
	}

	/** Builds one tab per page and listens to the pager. */
	public void setViewPager(ViewPager pager) {
		mPager = pager;
		// This replaces any listener the pager had; the library forwards page events to a listener
		// given through its own setOnPageChangeListener, which this stub lacks.
		pager.setOnPageChangeListener(mPageListener);
		// An adapter that is not an IconTabProvider fails this cast here, while the library makes
		// text tabs for such adapters.
		IconTabProvider icons = (IconTabProvider) pager.getAdapter();
		int padding = Math.round(TAB_PADDING_DP * getResources().getDisplayMetrics().density);
		mTabsContainer.removeAllViews();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			final int position = i;
			ImageView tab = new ImageView(getContext());
			tab.setImageResource(icons.getPageIconResId(position));
			tab.setPadding(padding, 0, padding, 0);
			tab.setFocusable(true);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPager.setCurrentItem(position);
				}
			});
			mTabsContainer.addView(tab, tabLayoutParams());
		}
		mCurrentPosition = pager.getCurrentItem();
		mCurrentPositionOffset = 0;
		updateSelectedTab(mCurrentPosition);
	}

	/** The listener that moves the indicator and the selected tab, for a pager's own listener. */
	public ViewPager.OnPageChangeListener getPageListener() {
		return mPageListener;
	}

	private LinearLayout.LayoutParams tabLayoutParams() {
		return mShouldExpand ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
				: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	}

	private void updateSelectedTab(int position) {
		for (int i = 0; i < mTabsContainer.getChildCount(); i++)
			mTabsContainer.getChildAt(i).setSelected(i == position);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		View tab = mTabsContainer.getChildAt(mCurrentPosition);
		if (tab == null)
			return;
		float left = tab.getLeft();
		float right = tab.getRight();
		View next = mTabsContainer.getChildAt(mCurrentPosition + 1);
		if (next != null && mCurrentPositionOffset > 0) {
			left += (next.getLeft() - left) * mCurrentPositionOffset;
			right += (next.getRight() - right) * mCurrentPositionOffset;
		}
		float height = INDICATOR_HEIGHT_DP * getResources().getDisplayMetrics().density;
		canvas.drawRect(left, getHeight() - height, right, getHeight(), mIndicatorPaint);
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			mCurrentPosition = position;
			mCurrentPositionOffset = positionOffset;
			View tab = mTabsContainer.getChildAt(position);
			if (tab != null) {
				// Keeps the indicator's tab in the middle when the tabs are wider than the strip.
				int tabCenter = tab.getLeft() + Math.round(tab.getWidth() * (0.5f + positionOffset));
				scrollTo(tabCenter - getWidth() / 2, 0);
			}
			invalidate();
		}

		@Override
		public void onPageSelected(int position) {
			updateSelectedTab(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE && mPager != null) {
				mCurrentPosition = mPager.getCurrentItem();
				mCurrentPositionOffset = 0;
				invalidate();
			}
		}
	}
}
