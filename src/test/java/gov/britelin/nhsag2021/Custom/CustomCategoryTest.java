/*
 * Exercises CustomActivity for numbered home categories: its sub-category cells in a
 * HorizontalListView, the WebView page each cell loads, the right-arrow hint, the error path,
 * selection of a sub-tab by a push, and the page's JavaScript bridge that sets reminders. open()
 * records the controller so teardown can pause, stop and destroy the activity, and teardown also
 * resets NotificationManager.nmg so push settings do not carry over between tests. Cells, pages
 * and the bridge all appear asynchronously, so tests wait on child counts or interface
 * registration before asserting.
 */
package gov.britelin.nhsag2021.Custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static gov.britelin.nhsag2021.LaunchAndHomeTest.alertOf;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import gov.britelin.nhsag2021.AppTestSupport;
import gov.britelin.nhsag2021.Constants;
import gov.britelin.nhsag2021.HorizontalListView;
import gov.britelin.nhsag2021.MainTabActivity;
import gov.britelin.nhsag2021.NotificationManager;
import gov.britelin.nhsag2021.R;
import gov.britelin.nhsag2021.stubs.ApiServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomCategoryTest extends AppTestSupport {

    /**
     * Null when a test fails before opening a tab, which teardown allows for.
     */
    private ActivityController<MainTabActivity> tabs;

    /** Pausing the tab stops the fragment's 7 s load timer, which the never-finishing WebView leaves running. */
    @After
    public void closeTabAndForgetPushState() {
        if (tabs != null) tabs.pause().stop().destroy();
        // Resets the static nmg field so that push settings made in one test, such as the
        // go-to-web flags, do not reach the next.
        NotificationManager.nmg = null;
    }

    private ActivityController<MainTabActivity> open(String cateId) throws Exception {
        tabs = openTab(cateId);
        return tabs;
    }

    @Test
    public void subCategoriesShowAsCellsAndTapLoadsTheirPage() throws Exception {
        CustomActivity host = host(open("5"));
        HorizontalListView cells = host.findViewById(R.id.custom_listview);
        WebView web = host.findViewById(R.id.custom_web);
        // Category "5" has five sub-categories, one child view each.
        waitFor(() -> cells.getChildCount() == 5);

        // With more than three cells, the arrow shows that more can be scrolled into view.
        assertEquals(View.VISIBLE, host.findViewById(R.id.arrowright).getVisibility());
        // Page URLs come from baseUrl with "api/" replaced by the page path, and the first cell's
        // page loads on opening.
        assertEquals(ApiServer.baseUrl().replace("api/", "page/schedule-athletics.html"), shadowOf(web).getLastLoadedUrl());
        assertTrue(button(cells, 0).isSelected());

        View second = cells.getChildAt(1);
        // Taps the centre of the second cell in the list's own coordinates, taking the current
        // scroll offset into account.
        tap(cells, second.getLeft() + second.getWidth() / 2f - cells.getScrollX(), cells.getHeight() / 2f);

        assertTrue(button(cells, 1).isSelected());
        assertFalse(button(cells, 0).isSelected());
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("page/schedule-swimming.html"));

        // A PDF link opens in the viewer, which the original link does not then replace
        WebViewClient client = shadowOf(web).getWebViewClient();
        String pdf = ApiServer.baseUrl().replace("api/", "page/rules.pdf");
        // Returning true means the WebView does not load the PDF link itself.
        assertTrue(client.shouldOverrideUrlLoading(web, pdf));
        assertEquals("http://drive.google.com/viewerng/viewer?embedded=true&url=" + pdf, shadowOf(web).getLastLoadedUrl());
        // Certificate errors on these pages are cancelled exactly once and never accepted.
        assertEquals(1, cancelledSslLoads(client, web));
    }

    /** Reports a certificate error to the page's client; returns how often the load was cancelled, failing if it proceeds. */
    public static int cancelledSslLoads(WebViewClient client, WebView web) {
        // A one-element array lets the anonymous handler below change the count.
        int[] cancelled = {0};
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void proceed() {
                throw new AssertionError("a failed certificate was accepted");
            }

            @Override
            public void cancel() {
                cancelled[0]++;
            }
        }, null);
        return cancelled[0];
    }

    @Test
    public void threeOrFewerSubCategoriesHideTheArrow() throws Exception {
        // Category "6" has two sub-categories.
        CustomActivity host = host(open("6"));
        HorizontalListView cells = host.findViewById(R.id.custom_listview);
        waitFor(() -> cells.getChildCount() == 2);
        // INVISIBLE rather than GONE, so the arrow still takes up its space in the layout.
        assertEquals(View.INVISIBLE, host.findViewById(R.id.arrowright).getVisibility());
    }

    @Test
    public void subCategoryErrorShowsReason() throws Exception {
        // Makes getSecondCate answer with status 500 and this reason until reset in startBackend.
        ApiServer.setFailure("getSecondCate", 500, "維護中");
        CustomActivity host = host(open("5"));
        waitFor(() -> alertOf(host) != null);
        assertEquals("維護中", shadowOf(alertOf(host)).getMessage().toString());
        // No progress dialog may stay on screen after the error is shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    @Test
    public void pushOpenedTypePicksItsSubTab() throws Exception {
        NotificationManager push = NotificationManager.instance(RuntimeEnvironment.getApplication());
        push.setIsGo2Web(true);
        // Set before opening, so the activity chooses the sub-tab for this type instead of the
        // first one.
        push.setGo2WebType(Constants.TYPE_GAME_NEWS);

        CustomActivity host = host(open("5"));
        HorizontalListView cells = host.findViewById(R.id.custom_listview);
        waitFor(() -> cells.getChildCount() == 5);

        // Index 2 is the cell for the push type, and it replaces the default selection.
        assertTrue(button(cells, 2).isSelected());
        assertFalse(button(cells, 0).isSelected());
        WebView web = host.findViewById(R.id.custom_web);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("page/schedule-basketball.html"));
        // The flag is consumed, so a later opening starts on the first cell again.
        assertFalse(push.isGo2Web());
    }

    @Test
    public void pageScriptSetsAndCancelsAlarm() throws Exception {
        CustomActivity host = host(open("5"));
        WebView web = host.findViewById(R.id.custom_web);
        // The bridge is added only after the page is set up, so the test waits for it to appear
        // under this name.
        waitFor(() -> shadowOf(web).getJavascriptInterface("JavaScriptReceiver") != null);
        CustomFragment.JavaScriptReceiver page =
                (CustomFragment.JavaScriptReceiver) shadowOf(web).getJavascriptInterface("JavaScriptReceiver");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.getSystemService(Context.ALARM_SERVICE));
        // In seconds, the unit the page passes to registerAlarm.
        long now = System.currentTimeMillis() / 1000;

        // Two hours ahead: the reminder is due one hour before; the page's switch reads it.
        page.registerAlarm("101", "田徑決賽", String.valueOf(now + 7200));
        // The event is at now + 7200 s, so the reminder is at now + 3600 s, times 1000 for
        // milliseconds; the 5 s tolerance absorbs the time that passes between reading the clock
        // and the call.
        assertEquals((now + 3600) * 1000, alarms.peekNextScheduledAlarm().getTriggerAtMs(), 5000);
        // sendID answers by loading a javascript: URL that reports whether an alarm exists for the
        // id.
        page.sendID("101");
        waitFor(() -> "javascript:setSwitchOn();".equals(shadowOf(web).getLastLoadedUrl()));
        page.unregisterAlarm("101");
        assertNull(alarms.peekNextScheduledAlarm());
        page.sendID("101");
        waitFor(() -> "javascript:setSwitchOff();".equals(shadowOf(web).getLastLoadedUrl()));

        page.registerAlarm("101", "田徑決賽", String.valueOf(now + 7200));
        // Firing the alarm posts a notification that carries the event title.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        waitFor(() -> notificationCount(host) == 1);
        Notification shown = shadowOf(host.getSystemService(android.app.NotificationManager.class)).getAllNotifications().get(0);
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("田徑決賽"));

        // An event 60 s in the past sets no alarm and instead shows an alert naming the event.
        page.registerAlarm("102", "游泳決賽", String.valueOf(now - 60));
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals("游泳決賽時間已結束!", shadowOf(alertOf(host)).getMessage().toString());
    }

    private static View button(HorizontalListView cells, int i) {
        return cells.getChildAt(i).findViewById(R.id.btn_custom_cate);
    }

    /**
     * Sends down and up at the same point 50 ms apart, which the list treats as a tap on the cell
     * under it.
     */
    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    private static int notificationCount(Context context) {
        return shadowOf(context.getSystemService(android.app.NotificationManager.class)).size();
    }
}
