/*
 * Custom view that draws one circle per page of an attached ViewPager. It registers itself as that
 * pager's page-change listener to track the current page and passes every page event on to an
 * optional outside listener. Size and spacing all derive from a radius of 4dp. setViewPager must
 * come before setCurrentItem, because setCurrentItem moves the bound pager.
 */
package com.caltetor.pcassist.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One circle a page of the bound ViewPager, the current page's filled.
 */
public class CirclePageIndicator extends View implements PageIndicator {
	private static final int PAGE_COLOR = 0xFF888888;
	private static final int CURRENT_PAGE_COLOR = 0xFF33B5E5;

	private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRadius;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mCurrentPage;

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Converts 4dp to pixels: at a density of 2.0 the radius is 8px and the stroke is 8/3,
		// about 2.67px.
		mRadius = 4 * getResources().getDisplayMetrics().density;
		mPaintStroke.setStyle(Paint.Style.STROKE);
		mPaintStroke.setStrokeWidth(mRadius / 3);
		mPaintStroke.setColor(PAGE_COLOR);
		mPaintFill.setStyle(Paint.Style.FILL);
		mPaintFill.setColor(CURRENT_PAGE_COLOR);
	}

	/**
	 * Returns zero when no pager or no adapter is attached, so onDraw then draws nothing.
	 */
	private int getPageCount() {
		PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
		return adapter == null ? 0 : adapter.getCount();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		float spacing = mRadius * 3;
		// Centres the row, with circle centres 3 radii apart. With 3 pages, radius 8 and width
		// 200, the spacing is 24 and the first centre is at (200-48)/2 = 76, followed by 100 and
		// 124.
		float left = (getWidth() - spacing * (count - 1)) / 2;
		float centerY = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * spacing, centerY, mRadius,
					i == mCurrentPage ? mPaintFill : mPaintStroke);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for 3 radii per page (at least one page's worth) plus padding, and resolveSize then
		// fits this to the parent's spec.
		int width = getPaddingLeft() + getPaddingRight() + (int) (Math.max(getPageCount(), 1) * mRadius * 3);
		int height = getPaddingTop() + getPaddingBottom() + (int) (mRadius * 3);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Rebinding the same pager is skipped, so the listener is never added twice.
		if (mViewPager == view)
			return;
		if (mViewPager != null)
			mViewPager.removeOnPageChangeListener(this);
		mViewPager = view;
		mViewPager.addOnPageChangeListener(this);
		// Copies the pager's current page so the filled circle is right without waiting for a page
		// event.
		mCurrentPage = mViewPager.getCurrentItem();
		requestLayout();
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		// Requires a pager bound by setViewPager first.
		mViewPager.setCurrentItem(item);
		mCurrentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		// Calls requestLayout because the measured width depends on the page count.
		requestLayout();
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null)
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		// Only a selection changes the drawing; scroll events are passed on untouched.
		mCurrentPage = position;
		invalidate();
		if (mListener != null)
			mListener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null)
			mListener.onPageScrollStateChanged(state);
	}
}
