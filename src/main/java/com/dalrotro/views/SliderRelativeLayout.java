package com.dalrotro.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalrotro.kmcclientrelease.R;

/**
 * A slide-to-unlock strip: the thumb view hides while dragging and the bitmap is drawn at the drag
 * offset.
 */
public class SliderRelativeLayout extends RelativeLayout {

	public static final String TAG = "SliderRelativeLayout";
	public static final int MSG_UNLOCKED = 100;

	private Context context;

	private int mDownX = 0;
	private int mDrawX = 0;
	private Bitmap dragBitmap = null;
	private int locationX = 0;

	private ImageView thumbView = null;

	private Handler handler = null;

	// 滑块更新延时
	private static int BACK_DURATION = 10;

	// 滑块更新X坐标步长
	private static float VE_HORIZONTAL = 0.9f;

	/**
	 * Instantiates a new slider relative layout.
	 *
	 * @param context
	 *            the context
	 */
	public SliderRelativeLayout(Context context) {
		super(context);
		this.context = context;
		initDragBitmap();

	}

	/**
	 * Instantiates a new slider relative layout.
	 *
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public SliderRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initDragBitmap();
	}

	/**
	 * Inits the drag bitmap.
	 */
	public void initDragBitmap() {
		if (null == dragBitmap) {
			dragBitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.thumb);
		}
	}

	/**
	 * Reset.
	 */
	public void reset() {

		locationX = 0;

		// Throws if setMainHandler was never called, since handler starts as null.
		this.handler.postDelayed(imageBackRunnable, BACK_DURATION);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.view.View#onFinishInflate()
	 */
	protected void onFinishInflate() {
		thumbView = (ImageView) findViewById(R.id.thumb);
		super.onFinishInflate();
	}

	/**
	 * Gets the screen width.
	 *
	 * @return the screen width
	 */
	private int getScreenWidth() {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay().getWidth();
	}

	/**
	 * Invalidate drag image.
	 *
	 * @param canvas
	 *            the canvas
	 */
	private void invalidateDragImage(Canvas canvas) {
		// mDrawX is the drag offset from the touch-down point, not an absolute position.
		int realDrawX = mDrawX;
		int dragImageTop = thumbView.getTop();
		// At or left of the start, the real thumb view is shown instead of the drawn bitmap.
		if (realDrawX <= 0) {
			thumbView.setAlpha(255);
		} else {
			thumbView.setAlpha(0);
			// This branch only runs with realDrawX > 0, so this clamp never fires.
			if (realDrawX < 0) {
				realDrawX = 0;
			}
			canvas.drawBitmap(dragBitmap, realDrawX, dragImageTop, null);
		}

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	public boolean onTouchEvent(MotionEvent event) {
		int moveX = (int) event.getX();
		boolean consumed = true;

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			mDownX = moveX;
			// Only a touch that starts on the thumb consumes the gesture; otherwise later move and
			// up events are not delivered here.
			consumed = isActionDown(event);
			break;
		case MotionEvent.ACTION_MOVE:

			locationX = moveX;
			mDrawX = moveX - mDownX;

			invalidate();
			break;
		case MotionEvent.ACTION_UP:

			mDownX = moveX;
			// isUnlocked also sends MSG_UNLOCKED, so it must run only once per release.
			if (!isUnlocked())
				handleActionUpEvent(event);
			break;
		default:
			consumed = super.onTouchEvent(event);
			break;
		}
		return consumed;
	}

	/**
	 * Handle action up event.
	 *
	 * @param event
	 *            the event
	 */
	private void handleActionUpEvent(MotionEvent event) {

		locationX = (int) event.getX();
		// Nothing animates back for a release left of the layout; the thumb stays where it was
		// drawn.
		if (locationX < 0) {

		} else

			this.handler.postDelayed(imageBackRunnable, BACK_DURATION);
	}

	/**
	 * Checks if is action down.
	 * 
	 * @param event
	 *            the event
	 * @return true, if is action down
	 */
	private boolean isActionDown(MotionEvent event) {
		boolean result = true;
		Rect rect = new Rect();
		thumbView.getHitRect(rect);
		// Hit test uses the thumb's bounds in this layout's coordinates, which match the event's.
		result = rect.contains((int) event.getX(), (int) event.getY());
		if (result) {
			thumbView.setAlpha(0);
			invalidate();
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		invalidateDragImage(canvas);
	}

	/**
	 * Checks whether the slider was dragged past 60% of the screen width
	 * while a handler is set; if so, the handler is notified.
	 *
	 * @return true, if unlocked
	 */
	private boolean isUnlocked() {
		boolean result = false;

		// Example: on a 720-pixel screen the drag must exceed 432 pixels to unlock.
		if (mDrawX > getScreenWidth() * 0.6 && null != handler) {
			result = true;
			handler.obtainMessage(MSG_UNLOCKED).sendToTarget();
		}

		return result;
	}

	/**
	 * Sets the main handler.
	 *
	 * @param handler
	 *            the new main handler
	 */
	public void setMainHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Runnable for the slider, use when animate the back operation.
	 */

	private Runnable imageBackRunnable = new Runnable() {

		public void run() {
			if (null != handler) {
				// Example: mDrawX 20 gives inX 11, then 2, then -7, which clamps to 0 for one last
				// frame.
				int inX = (int) (mDrawX - BACK_DURATION * VE_HORIZONTAL);

				if (inX < 0 && mDrawX > 0) {
					mDrawX = 0;
				} else {
					mDrawX = inX;
				}

				// The loop ends once mDrawX goes negative; a value of 0 gets one more frame, which
				// then steps to -9 and stops.
				if (mDrawX < 0) {

				} else {

					handler.postDelayed(imageBackRunnable, BACK_DURATION);
					invalidate();
				}
			}
		}
	};

}
