/*
 * Lays every adapter view out side by side at the row's height and scrolls the row through
 * scrollX, moved by finger drags and OverScroller flings. The data observer and setAdapter mark
 * the cells stale and request layout. onLayout then builds every cell again without recycling,
 * places them and clamps the scroll to the new content width. Because interception is always
 * claimed, onTouchEvent gets every gesture and tells a drag past the touch slop from a tap. A tap
 * becomes an item click on the cell under the finger, and the listener hears a scroll state only
 * when it changes.
 */
package gov.britelin.nhsag2021;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * AdapterView that lays its adapter's views out in one row and scrolls them sideways; a tap on a
 * cell is an item click.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    /**
     * The listener hears TOUCH_SCROLL once a drag passes the slop, FLING while the scroller runs,
     * and IDLE when either ends or the gesture is cancelled.
     */
    public interface OnScrollStateChangedListener {
        enum ScrollState {
            SCROLL_STATE_IDLE, SCROLL_STATE_TOUCH_SCROLL, SCROLL_STATE_FLING
        }

        void onScrollStateChanged(ScrollState scrollState);
    }

    private ListAdapter adapter;
    private OnScrollStateChangedListener scrollStateListener;
    /**
     * Starts IDLE; setScrollState compares against it to skip repeated reports.
     */
    private OnScrollStateChangedListener.ScrollState scrollState = OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE;
    private final OverScroller scroller;
    private VelocityTracker velocityTracker;
    /**
     * Pixels the finger must travel from downX before a move counts as a drag.
     */
    private final int touchSlop;
    private final int minimumFlingVelocity;
    /**
     * downX is the ACTION_DOWN position used for the slop test; lastX is the previous event's x,
     * used for each move's scroll delta.
     */
    private float downX;
    private float lastX;
    private boolean isDragging;
    /**
     * Total width of all cells from the last layout; maxScrollX depends on it.
     */
    private int contentWidth;
    /**
     * Starts true so the first layout builds the cells.
     */
    private boolean isDataChanged = true;

    /**
     * Both a change and an invalidation make the next layout rebuild every cell.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            isDataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            isDataChanged = true;
            requestLayout();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregistering stops the old adapter's changes from forcing layouts here.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        // New data always starts scrolled to the left edge.
        scrollTo(0, 0);
        isDataChanged = true;
        requestLayout();
    }

    public void setOnScrollStateChangedListener(OnScrollStateChangedListener listener) {
        scrollStateListener = listener;
    }

    /**
     * There is no selection: this always returns null, and setSelection ignores its position.
     */
    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    /**
     * Cells are made again only after the data changed; every cell is laid out side by side at
     * the row's height, and the row then scrolls over them.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // getView gets a null convertView, so every cell is newly made; removeAllViewsInLayout and
        // addViewInLayout avoid another layout request during layout.
        if (isDataChanged) {
            isDataChanged = false;
            removeAllViewsInLayout();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                View child = adapter.getView(i, null, this);
                LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    // Cells without params wrap their width and fill the row's height.
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                addViewInLayout(child, -1, params, true);
            }
        }

        int height = bottom - top;
        int x = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The width is unspecified so each cell takes its own width; the height is forced to
            // the row's. Example: a row 120 high with cells 80 and 100 wide puts them at x 0 and
            // 80, so contentWidth is 180.
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            child.layout(x, 0, x + child.getMeasuredWidth(), height);
            x += child.getMeasuredWidth();
        }
        contentWidth = x;
        // Pulls the scroll back into range after the data or the size changed. Example:
        // contentWidth 180 and width 100 give a maximum of 80, so a scrollX of 150 becomes 80.
        scrollTo(clamp(getScrollX()), 0);
    }

    private int maxScrollX() {
        // Zero when the content fits, which disables scrolling and flinging.
        return Math.max(0, contentWidth - getWidth());
    }

    private int clamp(int scrollX) {
        return Math.max(0, Math.min(scrollX, maxScrollX()));
    }

    private void setScrollState(OnScrollStateChangedListener.ScrollState state) {
        if (scrollState == state) return;
        scrollState = state;
        if (scrollStateListener != null) {
            scrollStateListener.onScrollStateChanged(state);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Children never receive touches; taps reach them only as item clicks through
        // clickChildAt.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A tracker is obtained on the first event of a gesture and recycled on up or cancel.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch stops any running fling at once.
                scroller.forceFinished(true);
                downX = lastX = ev.getX();
                isDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once the slop is passed, the rest of the gesture is a drag.
                if (!isDragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    isDragging = true;
                    setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_TOUCH_SCROLL);
                }
                if (isDragging) {
                    // A finger moving left raises scrollX. Example: lastX 200 and a new x of 170
                    // scroll by +30, then clamp.
                    scrollTo(clamp(getScrollX() + (int) (lastX - ev.getX())), 0);
                }
                lastX = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
                if (isDragging) {
                    // Velocity is in pixels per second; it is negated for fling because a leftward
                    // swipe, with negative velocity, must raise scrollX.
                    velocityTracker.computeCurrentVelocity(1000);
                    int velocity = (int) velocityTracker.getXVelocity();
                    // A fling needs both enough speed and content wider than the view; otherwise
                    // the drag ends at IDLE.
                    if (Math.abs(velocity) > minimumFlingVelocity && maxScrollX() > 0) {
                        setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_FLING);
                        scroller.fling(getScrollX(), 0, -velocity, 0, 0, maxScrollX(), 0, 0);
                        postInvalidateOnAnimation();
                    } else {
                        setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE);
                    }
                } else {
                    // Adds scrollX to turn the view x into content x, since cells are laid out
                    // from content x 0. Example: a tap at 50 with scrollX 80 hits x 130, inside a
                    // cell spanning 80 to 180.
                    clickChildAt((int) ev.getX() + getScrollX());
                }
                recycleVelocityTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE);
                recycleVelocityTracker();
                break;
        }
        return true;
    }

    private void recycleVelocityTracker() {
        // Reached only after onTouchEvent has obtained a tracker for this gesture.
        velocityTracker.recycle();
        velocityTracker = null;
    }

    private void clickChildAt(int x) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Left edge inclusive and right exclusive, so a shared border belongs to the right
            // cell; a tap past the last cell clicks nothing.
            if (x >= child.getLeft() && x < child.getRight()) {
                performItemClick(child, i, adapter.getItemId(i));
                return;
            }
        }
    }

    @Override
    public void computeScroll() {
        // Runs each frame while the scroller moves; clamping guards against the content width
        // shrinking mid-fling.
        if (scroller.computeScrollOffset()) {
            scrollTo(clamp(scroller.getCurrX()), 0);
            postInvalidateOnAnimation();
        } else if (scrollState == OnScrollStateChangedListener.ScrollState.SCROLL_STATE_FLING) {
            setScrollState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE);
        }
    }
}
