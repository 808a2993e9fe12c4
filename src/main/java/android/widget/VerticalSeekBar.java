/*
 * Makes the platform SeekBar upright by giving it swapped geometry: measuring and size changes
 * pass width and height reversed, drawing rotates the canvas, and touches become progress from
 * their Y position without the superclass's touch handling. The stored listener lets this class
 * send the start and stop tracking callbacks itself.
 */
package android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A SeekBar standing upright: the bar is drawn rotated by -90 degrees, so the lowest value is at
 * the bottom. Width and height are swapped for the horizontal SeekBar underneath, and a touch's Y
 * position sets the progress. Layouts name it as {@code <VerticalSeekBar>}.
 */
public class VerticalSeekBar extends SeekBar {

	private OnSeekBarChangeListener listener;

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Swapped so the horizontal bar lays its track along this view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// The superclass measured with swapped specs, so its measured width is really the height;
		// swapping back reports the upright size.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas c) {
		c.rotate(-90);
		// After the -90 rotation x points up; shifting by -height puts x = 0 at the bottom edge,
		// so progress 0 draws there.
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		listener = l;
		super.setOnSeekBarChangeListener(l);
	}

	/**
	 * Sets the progress and moves the thumb with it (the rotated bar places its thumb only when
	 * its size is set).
	 */
	public synchronized void setProgressAndThumb(int progress) {
		setProgress(progress);
		// Routed through the override above, which swaps w and h again before the superclass sees
		// them.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (listener != null) {
				listener.onStartTrackingTouch(this);
			}
			// Y counts from the top: with max 100 and height 400, y = 100 gives 100 - 25 = 75; y =
			// 0 gives max and y = height gives 0.
			setProgressAndThumb(getMax() - (int) (getMax() * event.getY() / getHeight()));
			break;
		case MotionEvent.ACTION_MOVE:
			setProgressAndThumb(getMax() - (int) (getMax() * event.getY() / getHeight()));
			break;
		case MotionEvent.ACTION_UP:
			setProgressAndThumb(getMax() - (int) (getMax() * event.getY() / getHeight()));
			if (listener != null) {
				listener.onStopTrackingTouch(this);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (listener != null) {
				listener.onStopTrackingTouch(this);
			}
			break;
		}
		return true;
	}
}
