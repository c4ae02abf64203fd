/*
 * Adds a scroll-state listener to HorizontalListView by polling getScrollX every 50 ms on a
 * Handler. A finger move reports TOUCH_SCROLL and cancels any pending poll. Lifting the finger
 * starts polling, which reports FLING while the offset keeps changing, then reports IDLE and stops
 * once two reads match. The constructor also starts one poll.
 */
package gov.britelin.nhsag2021;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

/**
 * HorizontalListView with scroll state listener
 * */
public class MyHorizontalListView extends HorizontalListView {

    private static final String TAG = "MyHorizontalScrollView";

    public MyHorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Field initializers have already run before this constructor body continues, so mHandler
        // and scrollRunnable are set here.
        mHandler.postDelayed(scrollRunnable, 50);
    }

    private ScrollViewListener mScrollViewListener;

    public void setOnScrollViewListener(ScrollViewListener l) {
        this.mScrollViewListener = l;
    }

    private Handler mHandler = new Handler();

    /**
     * Starts far from any normal offset. Example: at offset 0 the first poll sees 0 ≠ -9999999,
     * reports FLING and saves 0; 50 ms later 0 equals 0, so it reports IDLE.
     */
    private int currentX = -9999999;

    private ScrollType scrollType = ScrollType.IDLE;

    // Polls the scroll position every 50 ms until it stops changing
    private Runnable scrollRunnable = new Runnable() {

        @Override
        public void run() {

            Log.e("Morgan", "getScrollX:" + getScrollX() + "currentX:" + currentX);

            if (getScrollX() == currentX) {
                scrollType = ScrollType.IDLE;

                if (mScrollViewListener != null)
                    mScrollViewListener.onScrollChanged(scrollType);

                mHandler.removeCallbacks(this);

                return;
            } else {
                scrollType = ScrollType.FLING;
                if (mScrollViewListener != null)
                    mScrollViewListener.onScrollChanged(scrollType);
            }

            currentX = getScrollX();

            mHandler.postDelayed(this, 50);
        }
    };

    public interface ScrollViewListener {
        void onScrollChanged(ScrollType scrollType);
    }

    public enum ScrollType {
        IDLE, TOUCH_SCROLL, FLING
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {

            case MotionEvent.ACTION_UP:
                // Polls at once. currentX still holds the value from before the drag, so a drag
                // that moved the view reports FLING first.
                mHandler.post(scrollRunnable);
                break;

            case MotionEvent.ACTION_MOVE:
                scrollType = ScrollType.TOUCH_SCROLL;
                if (mScrollViewListener != null)
                    mScrollViewListener.onScrollChanged(scrollType);
                // Cancels the pending poll, so a poll can't report FLING or IDLE in the middle of
                // a drag.
                mHandler.removeCallbacks(scrollRunnable);
                break;

        }

        return super.onTouchEvent(ev);
    }
}
