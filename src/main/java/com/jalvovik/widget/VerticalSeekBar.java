/*
 * Reuses SeekBar's horizontal drawing by swapping width and height when measuring and sizing and
 * by rotating the canvas when drawing. onTouchEvent does its own tracking from the touch's y. The
 * base touch handling never runs, so touch progress and its callbacks come only through
 * setProgressFromY.
 */
package com.jalvovik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and touched vertically: 0 at the bottom, max at the top. Touches and the
 * progress they set go to its own OnSeekBarChangeListener.
 */
public class VerticalSeekBar extends SeekBar {

	public interface OnSeekBarChangeListener {
		void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);

		void onStartTrackingTouch(VerticalSeekBar seekBar);

		void onStopTrackingTouch(VerticalSeekBar seekBar);
	}

	private OnSeekBarChangeListener mListener;

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Its parameter type differs from SeekBar's, so this overloads the base setter, and only this
	 * listener hears touches.
	 */
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The horizontal bar underneath is laid out on the swapped sides.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measured with the specs swapped, then the result swapped back, so the view's height is
		// the bar's length.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Turns the horizontal drawing a quarter left, so its start is at the bottom.
		canvas.rotate(-90);
		// After the rotation the drawing lies above the view, and moving it by the height brings
		// it back.
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;

		// Any other action returns true without change, so the bar keeps the whole gesture.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mListener != null)
				mListener.onStartTrackingTouch(this);
			setProgressFromY(event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			setProgressFromY(event.getY());
			break;
		case MotionEvent.ACTION_UP:
			setProgressFromY(event.getY());
			if (mListener != null)
				mListener.onStopTrackingTouch(this);
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mListener != null)
				mListener.onStopTrackingTouch(this);
			break;
		}
		return true;
	}

	private void setProgressFromY(float y) {
		int old = getProgress();
		// setProgress keeps the value within 0..max.
		setProgress(getMax() - (int) (getMax() * y / getHeight()));
		// Redraws the thumb at the new place on the rotated bar.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
		// The listener hears only a real change, and fromUser is always true.
		if (mListener != null && getProgress() != old)
			mListener.onProgressChanged(this, getProgress(), true);
	}
}
