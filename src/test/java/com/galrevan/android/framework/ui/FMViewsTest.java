/*
 * Covers several small view helpers. FMTool turns size strings with units into pixels, and
 * converts pixels to dp. FMDimension can be read back from a Parcel. FMImageButton fires its click
 * listener on touch release. FMRelativeLayout scales each child's size and margins by the ratio of
 * the screen to the design size in FMConfig.ini. The metrics tests pass their own DisplayMetrics,
 * while the layout tests read the qualifier-driven metrics of the application context.
 */
package com.galrevan.android.framework.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.Parcel;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** FMTool's unit conversions, FMDimension's parcel, FMImageButton's touch click and FMRelativeLayout's design scaling. */
@RunWith(RobolectricTestRunner.class)
public class FMViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    @Config(qualifiers = "hdpi")
    public void stringToPixelConvertsUnitsAndRounds() {
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.density = 1.5f;
        metrics.xdpi = 320f;
        // With density 1.5 and xdpi 320: "12px" stays 12, 10dp is 10 × 1.5 = 15, 0.5in is 0.5 ×
        // 320 = 160, and 12.7mm is also 0.5in, so also 160.
        assertEquals(12, FMTool.stringToPixel("12px", metrics));
        // Spaces around the string and upper-case units are accepted.
        assertEquals(15, FMTool.stringToPixel(" 10 DP ", metrics));
        assertEquals(160, FMTool.stringToPixel("0.5in", metrics));
        assertEquals(160, FMTool.stringToPixel("12.7mm", metrics));
        // A fraction below one pixel still gives 1, and 1.5px gives 2, while 0px stays 0.
        assertEquals(1, FMTool.stringToPixel("0.4px", metrics));
        assertEquals(2, FMTool.stringToPixel("1.5px", metrics));
        assertEquals(0, FMTool.stringToPixel("0px", metrics));
        // A missing unit, a negative number and an unknown unit all throw NumberFormatException.
        for (String bad : new String[] {"12", "-3dp", "3xx"}) {
            assertThrows(bad, NumberFormatException.class, () -> FMTool.stringToPixel(bad, metrics));
        }
        assertEquals(7, FMTool.px2dp(context, 10)); // density 1.5, rounded up
    }

    @Test
    public void dimensionReadsItsFloatFromAParcel() {
        Parcel parcel = Parcel.obtain();
        // The float comes first and the unit int second, which is the order createFromParcel reads
        // them in.
        parcel.writeFloat(1.5f);
        parcel.writeInt(TypedValue.COMPLEX_UNIT_DIP);
        parcel.setDataPosition(0);
        FMDimension dimension = FMDimension.CREATOR.createFromParcel(parcel);
        assertEquals(1.5f, dimension.value, 0f);
        assertEquals(TypedValue.COMPLEX_UNIT_DIP, dimension.unit);
        parcel.recycle();
    }

    @Test
    public void imageButtonClicksOnRelease() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FMImageButton button = new FMImageButton(activity);
        activity.setContentView(button);
        shadowOf(Looper.getMainLooper()).idle(); // lays the button out
        int[] clicks = {0};
        button.setOnClickListener(v -> clicks[0]++);
        // The press on its own fires no click.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(0, clicks[0]);
        // The release, 50 ms later at the same point, fires one click. The looper is idled first,
        // so a click posted to it also counts.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, clicks[0]);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void relativeLayoutScalesChildFromDesignSize() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // FMConfig.ini designs for 360dp x 640dp
        float scaleX = (float) metrics.widthPixels / Math.round(360 * metrics.density);
        float scaleY = (float) metrics.heightPixels / Math.round(640 * metrics.density);
        FMRelativeLayout layout = new FMRelativeLayout(context);
        View child = new View(context);
        // The child's size and margins are given in design pixels.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(180, 100);
        params.leftMargin = 36;
        params.topMargin = 64;
        layout.addView(child, params);

        layout.measure(MeasureSpec.makeMeasureSpec(metrics.widthPixels, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(metrics.heightPixels, MeasureSpec.EXACTLY));
        layout.layout(0, 0, metrics.widthPixels, metrics.heightPixels);

        // Scaled sizes and positions are truncated by the int cast, for example 180 × scaleX.
        assertEquals((int) (180 * scaleX), child.getMeasuredWidth());
        assertEquals((int) (100 * scaleY), child.getMeasuredHeight());
        assertEquals((int) (36 * scaleX), child.getLeft());
        assertEquals((int) (64 * scaleY), child.getTop());
        // a layout made in code starts from the screen's pixels
        assertEquals((int) (metrics.widthPixels * scaleX), layout.getMeasuredWidth());
        assertEquals((int) (metrics.heightPixels * scaleY), layout.getMeasuredHeight());
    }

    @Test
    public void relativeLayoutSizesNestedAndWrappedLayouts() {
        FMRelativeLayout outer = new FMRelativeLayout(context);
        // The nested layout is built through the attribute-set constructor. The expected 300x400
        // is the parent's exact size, with no scaling applied.
        FMRelativeLayout nested = new FMRelativeLayout(context, Robolectric.buildAttributeSet().build());
        outer.addView(nested, new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        outer.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        assertEquals(300, nested.getMeasuredWidth());
        assertEquals(400, nested.getMeasuredHeight());

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float scaleX = (float) metrics.widthPixels / Math.round(360 * metrics.density);
        FMRelativeLayout wrapped = new FMRelativeLayout(context);
        wrapped.setLayoutParams(new ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        wrapped.addView(new View(context), new RelativeLayout.LayoutParams(180, 100));
        wrapped.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
        // Under AT_MOST, the wrapping layout measures its width as the child's scaled 180 design
        // pixels.
        assertEquals((int) (180 * scaleX), wrapped.getMeasuredWidth());
    }
}
