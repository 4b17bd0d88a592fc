/*
 * Lays its children side by side, each as wide as the layout, and moves between them by scrolling
 * the layout itself. A touch passes first through onInterceptTouchEvent, which takes the gesture
 * once a horizontal move passes the touch slop. onTouchEvent then scrolls with the finger and, on
 * release, picks the target page from the fling velocity or else the nearest page. snapToScreen
 * animates there with a Scroller stepped by a Runnable it posts, and setPage tells the listener
 * only when the page actually changes.
 */
package cn.solrelin.game.plumber2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A horizontal pager: each child is a page as wide as the layout. A drag moves the pages; on
 * release, or a fling, it snaps to a page. Each change of page is told to the
 * OnItemSelectedListener.
 */
public class ScrollLayout extends ViewGroup {
	/**
	 * Fling threshold in pixels per second, because velocity is computed per 1000 ms. A release
	 * faster than this in either direction moves one page, whatever the scroll position.
	 */
	private static final int SNAP_VELOCITY = 600;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private float mLastMotionX;
	private boolean mDragging;
	/**
	 * The page last chosen. onLayout scrolls back to it, and setPage compares against it so the
	 * listener is not told twice about the same page.
	 */
	private int mCurScreen;
	private OnItemSelectedListener mListener;

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		// Skipped during a drag or an animation, which a re-layout would otherwise make jump. When
		// the layout is idle, it realigns the scroll to the current page, for example after the
		// width changes.
		if (!mDragging && mScroller.isFinished()) {
			scrollTo(mCurScreen * width, 0);
		}
	}

	/** Shows page screen at once. */
	public void setCurScreen(int screen) {
		// Clamps to a valid page. With no children the upper bound is -1, and the max turns it
		// into 0.
		screen = Math.max(0, Math.min(screen, getChildCount() - 1));
		mScroller.forceFinished(true);
		scrollTo(screen * getWidth(), 0);
		setPage(screen);
	}

	private void snapToScreen(int screen) {
		screen = Math.max(0, Math.min(screen, getChildCount() - 1));
		int delta = screen * getWidth() - getScrollX();
		// The duration equals the distance in pixels, so a 480 px move takes 480 ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
		postOnAnimation(mScroll);
		setPage(screen);
	}

	private void setPage(int screen) {
		if (screen != mCurScreen) {
			mCurScreen = screen;
			if (mListener != null) {
				mListener.onItemSelected(screen);
			}
		}
	}

	private Runnable mScroll = new Runnable() {
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), 0);
				postOnAnimation(this);
			}
		}
	};

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mVelocityTracker.clear();
			mLastMotionX = ev.getX();
			// A touch that lands while the snap animation is still running is taken over at once,
			// so a moving page can be caught.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				mDragging = true;
			}
			break;
		default:
			// Up and cancel end interception, so the next gesture starts undecided.
			mDragging = false;
			break;
		}
		mVelocityTracker.addMovement(ev);
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		float x = ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.abortAnimation();
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			mDragging = true;
			scrollBy((int) (mLastMotionX - x), 0);
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocity = mVelocityTracker.getXVelocity();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			// A positive velocity means the finger moved right, which leads to the previous page.
			if (velocity > SNAP_VELOCITY) {
				snapToScreen(mCurScreen - 1);
			} else if (velocity < -SNAP_VELOCITY) {
				snapToScreen(mCurScreen + 1);
			} else if (getWidth() > 0) {
				// Rounds to the nearest page, and the width check avoids dividing by zero. With
				// width 480 and scroll 250, (250 + 240) / 480 = 1.
				snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
			}
			break;
		}
		return true;
	}
}
