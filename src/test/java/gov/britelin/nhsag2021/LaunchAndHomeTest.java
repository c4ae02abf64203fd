/*
 * Robolectric tests for the splash screen and the home category grid, run against the stub API
 * server and the helpers of AppTestSupport. Each test builds an activity, then uses waitFor until
 * a timer, background load or network reply has changed the screen. It then checks the started
 * intent, the grid rows or the alert that was shown. The static helpers alertOf and loadingDialogs
 * scan ShadowDialog's list of shown dialogs and keep only those whose context wraps the given
 * activity, so dialogs from other activities in the run are not counted. Tests that change static
 * Constants fields put them back in finally blocks, because those values outlive the test.
 */
package gov.britelin.nhsag2021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import gov.britelin.nhsag2021.stubs.ApiServer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchAndHomeTest extends AppTestSupport {

    /**
     * Ids of the three label views in one grid row, in left-to-right order; names() reads them in
     * this order to flatten the rows back into category order.
     */
    private static final int[] LABELS = { R.id.cate_txt_left, R.id.cate_txt_middle, R.id.cate_txt_right };

    @Test
    public void splashOpensHomeGridAfterItsTimer() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The splash layout root is the first child of the content frame, and its second child is
        // the title text checked below.
        ViewGroup splash = (ViewGroup) ((ViewGroup) launch.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("109全中運", ((TextView) splash.getChildAt(1)).getText().toString());
        // Nothing has been started right after setup, so the move to the grid must come from a
        // delayed step and not from onCreate.
        assertNull(shadowOf(launch).peekNextStartedActivity());

        waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null);
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(CateActivity.class.getName(), next.getComponent().getClassName());
        // The splash also finishes itself when it hands off to the grid.
        assertTrue(launch.isFinishing());
    }

    @Test
    public void splashLeftAndReturnedToStillOpensHomeGrid() {
        ActivityController<LaunchActivity> splash = Robolectric.buildActivity(LaunchActivity.class).create().start().resume();
        // The splash is stopped before its timer fires and then restarted. No activity may start
        // while it is in the background, and the grid must still open once it comes back.
        splash.pause().stop();
        assertNull(shadowOf(splash.get()).peekNextStartedActivity());
        splash.restart().start().resume();

        waitFor(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        assertEquals(CateActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeGridShowsCategoriesThreeARow() {
        ListView grid = loadedGrid(Robolectric.buildActivity(CateActivity.class).setup().get());

        // Eight categories at three per row take ceil(8/3) = 3 rows, and the last row holds only
        // two tiles.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(Arrays.asList("大會公告", "大會新聞", "場館資訊", "精彩時刻", "賽程賽果", "交通資訊", "系統登入", "推播設定"),
                names(grid));
        View lastRow = grid.getAdapter().getView(2, null, grid);
        // Row 2 has only two tiles, so its right slot is INVISIBLE rather than GONE, and the other
        // tiles keep their column widths.
        assertEquals(View.INVISIBLE, lastRow.findViewById(R.id.cate_linear_right).getVisibility());
    }

    @Test
    public void homeGridFailuresShowAlerts() throws Exception {
        // The stub answers getMainCate with status 500 and a message. The alert shows that message
        // and the grid stays empty.
        ApiServer.setFailure("getMainCate", 500, "維護中");
        CateActivity home = Robolectric.buildActivity(CateActivity.class).setup().get();
        waitFor(() -> alertOf(home) != null);
        assertEquals("維護中", shadowOf(alertOf(home)).getMessage().toString());
        assertEquals(0, ((ListView) home.findViewById(R.id.cate_listview)).getAdapter().getCount());

        // No server behind the address: the request fails and the network alert shows.
        String given = Constants.API_GET_MAIN_CATE;
        // Binding port 0 takes a free port from the OS. Closing it at once leaves an address that
        // refuses connections.
        try (ServerSocket closed = new ServerSocket(0)) {
            Constants.API_GET_MAIN_CATE = "http://127.0.0.1:" + closed.getLocalPort() + "/getMainCate";
        }
        try {
            CateActivity offline = Robolectric.buildActivity(CateActivity.class).setup().get();
            waitFor(() -> alertOf(offline) != null);
            assertEquals("請確認您的網路連線狀態!", shadowOf(alertOf(offline)).getMessage().toString());
        } finally {
            // API_GET_MAIN_CATE is static, so it is restored even when an assertion fails;
            // otherwise later tests would call the dead port.
            Constants.API_GET_MAIN_CATE = given;
        }
    }

    /** Coming back while the grid still loads: one loading dialog, and the new load keeps its full 7 s. */
    @Test
    public void homeGridResumedDuringLoadKeepsOneDialogAndItsTimeout() throws Exception {
        String given = Constants.API_GET_MAIN_CATE;
        // The socket stays open until the end, so the request hangs and only the app's own timeout
        // can end the load.
        ServerSocket silent = new ServerSocket(0); // takes the connection, never answers
        Constants.API_GET_MAIN_CATE = "http://127.0.0.1:" + silent.getLocalPort() + "/getMainCate";
        try {
            ActivityController<CateActivity> controller = Robolectric.buildActivity(CateActivity.class).create().start().resume();
            CateActivity home = controller.get();
            // The start of the first load, used to sleep until just past its 7 s deadline.
            long opened = System.currentTimeMillis();
            Thread.sleep(2000);
            // The activity is paused and resumed 2 s in, which starts a second load. Only one
            // loading dialog may be showing afterwards.
            controller.pause().resume();
            assertEquals(1, loadingDialogs(home));

            // Past the first load's 7 s, before the second's
            Thread.sleep(Math.max(0, opened + 8000 - System.currentTimeMillis()));
            // Idling runs any main-thread work the first timeout would have posted. An alert at
            // this point would mean the first load's timer still fired.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(alertOf(home));
            assertEquals(1, loadingDialogs(home));
            // Only the second load's timeout, near opened + 9000, raises the network alert and
            // closes the loading dialog.
            waitFor(() -> alertOf(home) != null);
            assertEquals("請確認您的網路連線狀態!", shadowOf(alertOf(home)).getMessage().toString());
            assertEquals(0, loadingDialogs(home));

            // Both loads now fail; their alerts come before the next test
            int shown = ShadowDialog.getShownDialogs().size();
            silent.close();
            waitFor(() -> ShadowDialog.getShownDialogs().size() == shown + 2);
        } finally {
            Constants.API_GET_MAIN_CATE = given;
            // Closing an already closed ServerSocket has no effect, so this line also covers a
            // failure that happens before the first close.
            silent.close();
        }
    }

    @Test
    public void resumeStoresAndRegistersPushToken() {
        CateActivity home = Robolectric.buildActivity(CateActivity.class).setup().get();
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();

        // Resuming the grid stores the current token in the app's NotificationManager and
        // registers it with the backend; the backend side is checked through fcm/gettype.
        assertEquals(token, NotificationManager.instance(home).getFCMToken());
        waitFor(() -> getTypeCode(token) == 200);
    }

    @Test
    public void tappingTileOpensItsTab() throws Exception {
        CateActivity home = Robolectric.buildActivity(CateActivity.class).setup().get();
        ListView grid = loadedGrid(home);

        // Row 1's middle tile is category 1*3+1 = 4, and that number becomes the tab index passed
        // to MainTabActivity.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.cate_img_middle).performClick();

        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(4, started.getIntExtra("index", -1));
        // The tab host receives the raw getMainCate reply as the data extra.
        assertEquals(mainCateReply(), started.getStringExtra("data"));
    }

    @Test
    public void activityTileOpensOnlyInsideEventWindow() {
        // With this flag on, 好禮活動 becomes the seventh category, at row 2 left. The static flag is
        // cleared again in finally.
        Constants.boolShowActivity = true;
        try {
            CateActivity home = Robolectric.buildActivity(CateActivity.class).setup().get();
            ListView grid = loadedGrid(home);
            View actTile = grid.getAdapter().getView(2, null, grid).findViewById(R.id.cate_img_left);
            assertEquals("好禮活動", names(grid).get(6));

            actTile.performClick();
            // The tab does not open synchronously on the click. After the asynchronous step it
            // opens at index 6, and AccountManager holds the intro text.
            assertNull(shadowOf(home).peekNextStartedActivity());
            waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(MainTabActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(6, started.getIntExtra("index", -1));
            assertTrue(AccountManager.getIntro(home).startsWith("集點活動期間"));

            // With the stub's event window set to 1000 and 2000, the same tap shows the ended
            // alert and starts nothing.
            ApiServer.setEventWindow(1000, 2000);
            actTile.performClick();
            waitFor(() -> alertOf(home) != null);
            assertEquals("活動已結束", shadowOf(alertOf(home)).getMessage().toString());
            assertNull(shadowOf(home).getNextStartedActivity());
        } finally {
            Constants.boolShowActivity = false;
        }
    }

    /**
     * Returns the grid once its adapter has at least one row, that is, once the category reply has
     * been applied.
     */
    private static ListView loadedGrid(CateActivity home) {
        ListView grid = home.findViewById(R.id.cate_listview);
        waitFor(() -> grid.getAdapter().getCount() > 0);
        return grid;
    }

    /**
     * Reads each row's three labels in order and skips the empty ones from unused slots, so 8
     * tiles in 3 rows give 8 names.
     */
    private static List<String> names(ListView grid) {
        List<String> names = new ArrayList<>();
        for (int row = 0; row < grid.getAdapter().getCount(); row++) {
            View cell = grid.getAdapter().getView(row, null, grid);
            for (int label : LABELS) {
                CharSequence text = ((TextView) cell.findViewById(label)).getText();
                if (text.length() > 0) names.add(text.toString());
            }
        }
        return names;
    }

    /** The latest alert the activity showed, progress dialogs left out (other tests' timers may show theirs). */
    public static AlertDialog alertOf(Activity owner) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks backwards so the most recent matching alert is returned. The dialog's context is a
        // ContextWrapper around the activity, so its base context is compared.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            // ProgressDialog extends AlertDialog, so it has to be excluded explicitly.
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)
                    && ((ContextWrapper) dialog.getContext()).getBaseContext() == owner) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /**
     * Counts this activity's loading dialogs that are still on screen. Dismissed dialogs remain in
     * the shown list but fail isShowing.
     */
    private static int loadingDialogs(Activity owner) {
        int showing = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()
                    && ((ContextWrapper) dialog.getContext()).getBaseContext() == owner) showing++;
        }
        return showing;
    }

    /** The backend's answer code to fcm/gettype for the token; 200 once the token is registered. */
    private static int getTypeCode(String token) {
        try {
            return post("fcm/gettype", "token", token).getInt("code");
        } catch (Exception e) {
            // Errors from post are turned into an AssertionError, so callers can use this helper
            // inside a waitFor condition without handling checked exceptions.
            throw new AssertionError(e);
        }
    }
}
