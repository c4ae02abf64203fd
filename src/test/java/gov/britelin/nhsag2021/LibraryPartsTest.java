/*
 * Tests two reusable view parts: the ad banner adapter and the custom horizontal list. The adapter
 * test feeds three ads whose image URLs point at the stub server's img folder. It checks how
 * positions map onto the ads and that a passed cell is reused. The list test lays the view out at
 * 500×100 px with ten 300 px cells, sends a hand-built touch drag, and records each ScrollType the
 * list reports through its listener.
 */
package gov.britelin.nhsag2021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galrevan.android.framework.dataobject.DataObject;

import gov.britelin.nhsag2021.MyHorizontalListView.ScrollType;
import gov.britelin.nhsag2021.stubs.ApiServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest extends AppTestSupport {

    @Test
    public void adsAdapterLoopsItsAds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<DataObject> ads = new ArrayList<>();
        for (String name : new String[] { "ad1", "ad2", "ad3" }) {
            DataObject ad = new DataObject();
            // The image URL comes from the stub API base with its api/ part swapped for
            // img/<name>.png.
            ad.setVariable("File", ApiServer.baseUrl().replace("api/", "img/" + name + ".png"));
            ads.add(ad);
        }
        ADsAdapter adapter = new ADsAdapter(activity, ads);

        // The adapter reports 300 positions for 3 ads and maps position p to ads[p % 3]. For
        // example, 299 % 3 = 2 and 4 % 3 = 1.
        assertEquals(300, adapter.getCount());
        assertSame(ads.get(2), adapter.getItem(299));
        assertSame(ads.get(1), adapter.getItem(4));
        View cell = adapter.getView(4, null, new FrameLayout(activity));
        ImageView image = cell.findViewById(R.id.img_ad);
        assertNotNull(image.getDrawable());
        // A passed convertView is returned again instead of a new cell being inflated.
        assertSame(cell, adapter.getView(5, cell, new FrameLayout(activity)));
    }

    @Test
    public void horizontalListReportsTouchScrollThenIdle() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MyHorizontalListView list = new MyHorizontalListView(activity, Robolectric.buildAttributeSet().build());
        list.setAdapter(new WideCells(activity));
        // Measuring and laying out fixes the viewport at 500 px, so the 3000 px of cells have room
        // to scroll.
        list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 500, 100);
        List<ScrollType> states = new ArrayList<>();
        list.setOnScrollViewListener(states::add);

        // All events share the down time t. The finger moves left from x=400 to x=100 over 200 ms,
        // which scrolls the content to a positive scrollX.
        long t = SystemClock.uptimeMillis();
        touch(list, t, MotionEvent.ACTION_DOWN, 400);
        touch(list, t + 100, MotionEvent.ACTION_MOVE, 250);
        touch(list, t + 200, MotionEvent.ACTION_MOVE, 100);
        // Each MOVE reports TOUCH_SCROLL, and the DOWN reports nothing.
        assertEquals(Arrays.asList(ScrollType.TOUCH_SCROLL, ScrollType.TOUCH_SCROLL), states);
        assertTrue(list.getScrollX() > 0);

        touch(list, t + 1000, MotionEvent.ACTION_UP, 100);
        // Advancing the main looper 200 ms lets the delayed work after ACTION_UP run, and the last
        // reported state must then be IDLE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(ScrollType.IDLE, states.get(states.size() - 1));
    }

    private static void touch(View view, long time, int action, float x) {
        // y is fixed at 50, the middle of the 100 px tall list, and the meta state is 0.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, 50, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Ten cells 300 px wide, so the row scrolls past its 500 px width. */
    private static class WideCells extends BaseAdapter {
        private final Activity activity;

        WideCells(Activity activity) {
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return 10;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            // Returns a fresh plain View on every call; only its minimum width matters for
            // scrolling.
            View cell = new View(activity);
            cell.setMinimumWidth(300);
            return cell;
        }
    }
}
