/*
 * Drives FMFragmentActivity's fragment stack under Robolectric. A root fragment is shown, a second
 * one is pushed over it, and that one is popped either by popFragment or by the fragment bar's
 * left button. CountingFragment counts lifecycle callbacks. The tests use the counts to check that
 * a push fires viewDidDisappear on the covered fragment and viewDidAppear on the new one. They
 * also check that a pop shows the root's existing view again, with no second viewDidLoad. Every
 * action is followed by settle(), because fragment transactions only commit once the main looper
 * runs.
 */
package com.galrevan.android.framework.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import com.galrevan.android.framework.ui.FMFragment;

import gov.britelin.nhsag2021.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FMFragmentActivityTest {

    public static class CountingFragment extends FMFragment {
        int loads;
        int appears;
        int disappears;
        /**
         * The view handed to viewDidLoad, kept so that a test can check that the view shown after
         * a pop is that same object.
         */
        ViewGroup loaded;

        @Override
        protected void viewDidLoad(ViewGroup view, ViewGroup container, Bundle state) {
            loads++;
            loaded = view;
        }

        @Override
        protected void viewDidAppear(ViewGroup view) {
            appears++;
        }

        @Override
        protected void viewDidDisappear(ViewGroup view) {
            disappears++;
        }
    }

    private FMFragmentActivity activity;
    private final CountingFragment root = fragment();
    private final CountingFragment pushed = fragment();

    private static CountingFragment fragment() {
        CountingFragment fragment = new CountingFragment();
        // This layout contains text_title_news_content, which assertShown looks up to confirm the
        // fragment's own content is in its view.
        fragment.setLayoutResourceId(R.layout.cell_news);
        return fragment;
    }

    /** Fragment transactions commit on the main looper; let any transition finish too. */
    private static void settle() {
        // idleFor moves the looper clock forward one second, so delayed posts such as transition
        // steps also run, not only work that is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void assertShown(CountingFragment fragment) {
        ViewGroup container = activity.findViewById(FMFragmentActivity.fragmentContainerId);
        // The container must hold exactly one child after each step, so a covered fragment's view
        // has to be removed, not just hidden behind the new one.
        assertEquals(1, container.getChildCount());
        assertSame(fragment.view, container.getChildAt(0));
        assertNotNull(fragment.view.findViewById(R.id.text_title_news_content));
        // The fragment bar is expected as the first child of the fragment's view.
        assertSame(fragment.fragmentBar, fragment.view.getChildAt(0));
    }

    @Before
    public void showRoot() {
        activity = Robolectric.buildActivity(FMFragmentActivity.class).setup().get();
        activity.initWithRootFragment(root);
        settle();
        assertShown(root);
    }

    @Test
    public void pushCoversAndPopRestoresRoot() {
        activity.pushFragment(pushed, true);
        settle();
        assertShown(pushed);
        // Pushing calls viewDidDisappear on the root exactly once and viewDidAppear on the pushed
        // fragment exactly once.
        assertEquals(1, root.disappears);
        assertEquals(1, pushed.appears);

        activity.popFragment();
        settle();
        assertShown(root);
        assertSame(root.loaded, root.view); // the view that viewDidLoad set up, not a fresh one
        // Two appearances for the root, one in showRoot and one after the pop, while loads stays
        // at 1.
        assertEquals(2, root.appears);
        assertEquals(1, root.loads);
        assertEquals(1, pushed.disappears);
    }

    @Test
    public void barBackButtonPops() {
        activity.pushFragment(pushed, false);
        settle();
        // The left bar button is expected to pop the fragment just like popFragment does.
        pushed.fragmentBar.getLeftButton().performClick();
        settle();
        assertShown(root);
    }
}
