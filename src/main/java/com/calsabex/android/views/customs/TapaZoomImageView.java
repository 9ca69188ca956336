/*
 * Feeds every touch to a ScaleGestureDetector (only when zoomable) and to a GestureDetector.
 * Pinches and double taps change the zoom through zoomBy, drags pan while zoomed, and confirmed
 * single taps toggle the hideable view. The zoom lives in mMatrix, which starts from the layout's
 * own image matrix. The view uses the MATRIX scale type only while zoomed, and resetZoom restores
 * the layout's scale type. applyMatrix keeps the picture against the view's edges after every
 * change.
 */
package com.calsabex.android.views.customs;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView that can be zoomed with a pinch or a double tap (when zoomeable), and panned
 * while zoomed. A single tap shows or hides the hideable view, e.g. a bar over the picture.
 */
public class TapaZoomImageView extends ImageView {

	/**
	 * Upper bound for mScale; zoomBy keeps the scale within 1 to MAX_SCALE.
	 */
	private static final float MAX_SCALE = 4f;
	/**
	 * Double taps only zoom from the unzoomed state, so a double tap always takes the scale from 1
	 * to 2.
	 */
	private static final float DOUBLE_TAP_SCALE = 2f;

	private View mHideableView;
	private boolean mIsZoomeable = true;

	/**
	 * The scale type of the layout, used again once the picture is back to its size.
	 */
	private ScaleType mBaseScaleType;
	private Matrix mMatrix = new Matrix();
	/**
	 * The zoom relative to the picture as the layout fits it, 1 when not zoomed.
	 */
	private float mScale = 1f;

	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public TapaZoomImageView(Context context) {
		super(context);
		init(context);
	}

	public TapaZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// Read after the super constructor has run, so this is the scale type from the layout
		// attributes, or ImageView's default when the view is built in code.
		mBaseScaleType = getScaleType();

		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// getScaleFactor is the change since the previous event, so successive calls
				// multiply into mScale.
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});

		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// The rest of the gesture is needed for the taps
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// A single tap is confirmed only when no second tap follows, so a double tap never
				// toggles the view.
				if (mHideableView != null) {
					mHideableView.setVisibility(mHideableView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Returning false leaves the double tap unhandled.
				if (!mIsZoomeable) {
					return false;
				}
				if (mScale > 1f) {
					resetZoom();
				} else {
					zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (mScale > 1f) {
					// distanceX and distanceY are the old position minus the new one, hence the
					// negation, so the picture moves with the finger. When unzoomed, the drag
					// isn't consumed.
					mMatrix.postTranslate(-distanceX, -distanceY);
					applyMatrix();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mIsZoomeable) {
			mScaleDetector.onTouchEvent(event);
		}
		boolean handled = mGestureDetector.onTouchEvent(event);
		// While zoomed or pinched, the picture gets the moves rather than a parent pager
		if (getParent() != null) {
			// Re-evaluated on every event, so once the scale is back to 1 and only one finger is
			// down, the parent can take the drag again.
			getParent().requestDisallowInterceptTouchEvent(mScale > 1f || event.getPointerCount() > 1);
		}
		// ImageView handles the event only when the gesture detector didn't consume it. onDown
		// returns true, so a down event is always consumed.
		return handled || super.onTouchEvent(event);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// A new picture starts unzoomed. mMatrix is still null when the super constructor sets
		// the layout's drawable.
		if (mMatrix != null && mScale > 1f) {
			resetZoom();
		}
	}

	public void setHideableView(View view) {
		mHideableView = view;
	}

	public void setIsZoomeable(boolean isZoomeable) {
		mIsZoomeable = isZoomeable;
		// Turning zoom off while zoomed snaps back to the fitted picture.
		if (!isZoomeable && mScale > 1f) {
			resetZoom();
		}
	}

	/**
	 * Multiplies the zoom, kept between 1 and MAX_SCALE, around the focus point.
	 */
	private void zoomBy(float factor, float focusX, float focusY) {
		Drawable drawable = getDrawable();
		// A drawable without an intrinsic size, such as a plain colour, can't be zoomed, because
		// applyMatrix maps the intrinsic bounds.
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		if (getScaleType() != ScaleType.MATRIX) {
			// Start from the picture as the layout fits it
			mMatrix.set(getImageMatrix());
			setScaleType(ScaleType.MATRIX);
		}
		// Example: with mScale at 3 and a pinch factor of 1.6, the result 4.8 is clamped to 4 and
		// the matrix is scaled by 4/3. A factor that brings the scale to 1 or below resets
		// instead.
		float scale = Math.max(1f, Math.min(mScale * factor, MAX_SCALE));
		if (scale == 1f) {
			resetZoom();
			return;
		}
		// Scaling by the ratio to the current scale keeps mScale equal to the total zoom. The
		// focus is shifted by the padding because the image matrix works inside the padded area.
		mMatrix.postScale(scale / mScale, scale / mScale, focusX - getPaddingLeft(), focusY - getPaddingTop());
		mScale = scale;
		applyMatrix();
	}

	private void resetZoom() {
		mScale = 1f;
		mMatrix.reset();
		// With the matrix cleared and the base scale type back, the layout fits the picture again,
		// and the next zoom copies its image matrix afresh.
		setScaleType(mBaseScaleType);
	}

	/**
	 * Keeps the picture on the view (centred when smaller, no gap at an edge otherwise) and
	 * shows it with the matrix.
	 */
	private void applyMatrix() {
		Drawable drawable = getDrawable();
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		// Mapping the intrinsic bounds through the matrix gives where the picture lands inside the
		// padded area.
		mMatrix.mapRect(rect);
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		// The correction is added to mMatrix itself, so the next pan or zoom starts from the
		// corrected position.
		mMatrix.postTranslate(getFix(rect.left, rect.right, width), getFix(rect.top, rect.bottom, height));
		setImageMatrix(mMatrix);
	}

	/**
	 * The move along one axis that keeps the picture, from start to end, on a view of the given
	 * size.
	 */
	private static float getFix(float start, float end, float size) {
		if (end - start <= size) {
			// Example: a picture 300 wide with its left edge at 50 in a 500-wide view moves by
			// (500-300)/2-50 = 50, to a left edge of 100, which centres it.
			return (size - (end - start)) / 2 - start;
		}
		// A picture wider than the view with a gap at its start, e.g. start at 20, moves back by
		// 20. A gap at the end is closed the same way.
		if (start > 0) {
			return -start;
		}
		if (end < size) {
			return size - end;
		}
		return 0;
	}
}
