/*
 * Drives the venue detail screen of the "_PLACE" tab under Robolectric. openDetail opens the tab,
 * waits for its three venues, taps one and returns the rows of the SpaceDetailFragment that lands
 * on top of the tab's child activity. The tests then tap rows and check row titles, dialogs, the
 * in-app web fragment and the intents queued on the tab's ShadowActivity. Permission rows go
 * through grant, which pops the permission request from that queue and answers it on
 * MainTabActivity. Once the permission is granted, tapping the same row again shows a confirm
 * dialog before anything starts.
 */
package gov.britelin.nhsag2021.Space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import gov.britelin.nhsag2021.AppTestSupport;
import gov.britelin.nhsag2021.MainTabActivity;
import gov.britelin.nhsag2021.R;
import gov.britelin.nhsag2021.stubs.ApiServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class SpaceTest extends AppTestSupport {

    /**
     * Set by openDetail and read by top, grant and the tests, so each test calls openDetail before
     * any of them.
     */
    private MainTabActivity mainTab;
    private ShadowActivity tab;
    private SpaceActivity host;

    /** Opens the venue tab and taps the venue's row; returns the detail's rows. */
    private ListView openDetail(int venue) throws Exception {
        mainTab = openTab("_PLACE").get();
        tab = shadowOf((Activity) mainTab);
        // The tab's content runs as MainTabActivity's current child activity; the detail fragments
        // are added to its fragment manager, which top reads.
        host = (SpaceActivity) mainTab.getCurrentActivity();
        ListView list = host.findViewById(R.id.list_spaces);
        // The venue list fills after the tab opens; once it has three rows, venue must be 0, 1 or
        // 2.
        waitFor(() -> list.getAdapter().getCount() == 3);
        // A row view is built through the adapter because performItemClick needs one; position and
        // id are both the venue index.
        list.performItemClick(list.getAdapter().getView(venue, null, list), venue, venue);
        waitFor(() -> top() instanceof SpaceDetailFragment);
        // The detail reuses the id list_spaces for its own rows, looked up in the top fragment's
        // view.
        return top().getView().findViewById(R.id.list_spaces);
    }

    private Fragment top() {
        List<Fragment> fragments = host.getSupportFragmentManager().getFragments();
        // The last fragment is taken as the one on top; with none it gives null, so the instanceof
        // waits just keep polling.
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }

    private static List<String> rowTitles(ListView rows) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build each row fresh, so the titles cover every
            // row, laid out or not, unlike shownTitles.
            View row = rows.getAdapter().getView(i, null, rows);
            titles.add(((TextView) row.findViewById(R.id.text_title)).getText().toString());
        }
        return titles;
    }

    private static void tapRow(ListView rows, int position) {
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        // Running the main looper lets dialogs and fragment changes posted by the click take place
        // before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks that only the permission request was started, then grants what MainTabActivity asked. */
    private void grant(String... permissions) {
        // getNextStartedActivity pops the queue: the permission request must come first and be
        // alone, so no call or map intent started before the grant.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", tab.getNextStartedActivity().getAction());
        assertNull(tab.getNextStartedActivity());
        ShadowActivity.PermissionsRequest request = tab.getLastRequestedPermission();
        // Other permissions may be asked alongside; only the given ones must be among them.
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(permissions)));
        // Granting on the application makes later permission checks pass, so the next tap of the
        // row takes the granted path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // Every requested permission is reported granted, including any not passed in, and the
        // result goes to MainTabActivity rather than to host.
        mainTab.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void detailShowsVenueAndOnlyFilledFields() throws Exception {
        // Venue 1 has no VR video row, which venue 0 shows at position 4, so the rows follow the
        // fields each venue has.
        ListView rows = openDetail(1);
        View detail = top().getView();
        assertEquals("籃球、排球", ((TextView) detail.findViewById(R.id.text_cate)).getText().toString());
        assertEquals("場地：明德綜合體育館", ((TextView) detail.findViewById(R.id.text_pos)).getText().toString());
        assertEquals("地址：台中市西區明德街25號", ((TextView) detail.findViewById(R.id.text_addr)).getText().toString());
        assertEquals(Arrays.asList("撥打電話至 04-2233-0202", "地圖導航", "場地照片", "交通資訊", "餐飲美食", "醫療資訊"),
                rowTitles(rows));
    }

    @Test
    public void phoneRowAsksPermissionThenCallsOrConfirms() throws Exception {
        ListView rows = openDetail(0);
        tapRow(rows, 0);
        // First tap, without the permission: after the grant the call starts straight away, with
        // no confirm dialog.
        grant(Manifest.permission.CALL_PHONE);
        Intent call = tab.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:04-2222-0101", call.getDataString());

        // Granted now: the row asks to leave the app and calls on 確定
        tapRow(rows, 0);
        AlertDialog confirm = alert();
        assertEquals("此動作將會離開本應用程式", shadowOf(confirm).getMessage().toString());
        // The dialog's go-ahead is its neutral button.
        confirm.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tel:04-2222-0101", tab.getNextStartedActivity().getDataString());
    }

    /** The titles of the rows on screen. */
    private static List<String> shownTitles(ListView rows) {
        // Only laid-out children are read, so this is the part of the list on screen; it needs a
        // layout pass first.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.text_title)).getText().toString());
        }
        return titles;
    }

    private static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void mapRowAsksLocationThenOpensDirections() throws Exception {
        ListView rows = openDetail(0);
        // Children exist only after layout; more than two means the map row at position 1 is on
        // screen.
        waitFor(() -> rows.getChildCount() > 2);
        List<String> shown = shownTitles(rows);
        // The on-screen child is clicked directly; the comparison that follows shows that asking
        // for location left the visible rows as they were.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, shownTitles(rows));
        grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Intent map = tab.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // 24.1477, 120.6736 as the floats MainTabActivity takes
        assertEquals("http://maps.google.com/maps?f=d&daddr=24.147699,120.673599&hl=tw", map.getDataString());

        // Granted now: 導航 waits for a fix and routes from it to the venue, once
        tapRow(rows, 1);
        // Granted now, the tap shows the confirm dialog first, and no intent is started until a
        // location arrives.
        alert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLocationManager location = shadowOf(host.getSystemService(LocationManager.class));
        // The GPS fix becomes saddr, printed with six decimals: 24.15 gives 24.150000 and 120.68
        // gives 120.680000.
        location.simulateLocation(fix(LocationManager.GPS_PROVIDER, 24.15, 120.68));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://maps.google.com/maps?f=d&saddr=24.150000,120.680000&daddr=24.147699,120.673599&hl=tw",
                tab.getNextStartedActivity().getDataString());
        location.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 24.16, 120.69));
        shadowOf(Looper.getMainLooper()).idle();
        // A later network fix starts nothing more.
        assertNull(tab.getNextStartedActivity());
    }

    @Test
    public void mapRowWithoutCoordinatesSaysSo() throws Exception {
        ListView rows = openDetail(2); // 海濱游泳池 has no coordinates
        // Venue 2 has no phone row, so position 0 is its map row.
        tapRow(rows, 0);
        assertEquals("找不到場地座標", shadowOf(alert()).getMessage().toString());
        // Only the message is shown; no directions intent is started.
        assertNull(tab.getNextStartedActivity());
    }

    @Test
    public void videoRowOpensBrowserAfterConfirm() throws Exception {
        ListView rows = openDetail(0);
        assertEquals("VR影片", rowTitles(rows).get(4));
        tapRow(rows, 4);
        alert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = tab.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(ApiServer.baseUrl().replace("api/", "page/place1-video.html"), browser.getDataString());
    }

    @Test
    public void webRowShowsPageInAppAndBackReturns() throws Exception {
        ListView rows = openDetail(2);
        assertEquals(Arrays.asList("地圖導航", "場地配置圖", "交通資訊", "住宿資訊"), rowTitles(rows));
        // Position 2 is the traffic row, which opens inside the app as a SpaceDetailWebFragment.
        tapRow(rows, 2);
        waitFor(() -> top() instanceof SpaceDetailWebFragment);
        View page = top().getView();
        assertEquals("海濱游泳池", ((TextView) page.findViewById(R.id.text_space_title)).getText().toString());
        WebView web = page.findViewById(R.id.space_web);
        // The WebView loads the page path swapped in for api/, as with the video row.
        assertEquals(ApiServer.baseUrl().replace("api/", "page/place3-traffic.html"), shadowOf(web).getLastLoadedUrl());

        // Back removes the web page and must leave the detail on top again.
        page.findViewById(R.id.n_btn_back).performClick();
        waitFor(() -> top() instanceof SpaceDetailFragment);
        TextView pos = top().getView().findViewById(R.id.text_pos);
        assertEquals("場地：海濱游泳池", pos.getText().toString());
        // isShown checks that the detail view is visible again, not just still attached.
        assertTrue(pos.isShown());
    }
}
