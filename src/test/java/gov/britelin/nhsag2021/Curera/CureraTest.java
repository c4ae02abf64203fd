/*
 * Checks the "_CURERA" tab while logged in: its list loads three records from the backend, and a
 * confirmed logout unregisters the stored FCM token. When logout succeeds, the login flag is
 * cleared, CateActivity is started and the backend no longer knows the token. When the token is
 * unknown to the server, the server's reason is shown and the user stays logged in.
 */
package gov.britelin.nhsag2021.Curera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import gov.britelin.nhsag2021.AccountManager;
import gov.britelin.nhsag2021.AppTestSupport;
import gov.britelin.nhsag2021.CateActivity;
import gov.britelin.nhsag2021.MainTabActivity;
import gov.britelin.nhsag2021.NotificationManager;
import gov.britelin.nhsag2021.R;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CureraTest extends AppTestSupport {

    private Context ctx;
    private MainTabActivity mainTab;
    private ListView list;

    @Before
    public void loggedIn() {
        ctx = RuntimeEnvironment.getApplication();
        // Every test starts logged in, which the tab needs before it lists records or offers
        // logout.
        AccountManager.setLogin(ctx, true);
    }

    private void open() throws Exception {
        mainTab = openTab("_CURERA").get();
        list = mainTab.getCurrentActivity().findViewById(R.id.list_curera);
        // The list fills asynchronously, so open() waits until all three records are in the
        // adapter.
        waitFor(() -> list.getAdapter().getCount() == 3);
    }

    private void confirmLogout() {
        mainTab.getCurrentActivity().findViewById(R.id.btn_logout).performClick();
        assertEquals("確定要登出嗎?", shadowOf(alert()).getMessage().toString());
        // The neutral button confirms the logout, and idling runs the work its click posts.
        alert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsRecordsAndLogsOutWithStoredToken() throws Exception {
        // Registers the token on the backend directly, so the logout has a device to remove.
        post("fcm/register", "token", "tok-curera");
        NotificationManager.instance(ctx).setFCMToken("tok-curera");
        open();
        // Row 1 is the second record, built straight from the adapter without any layout pass.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("裁判：陳美華(女)", ((TextView) row.findViewById(R.id.curera_txt_name)).getText().toString());
        assertEquals("2021/04/18 09:05", ((TextView) row.findViewById(R.id.curera_txt_date)).getText().toString());
        assertEquals("明德綜合體育館", ((TextView) row.findViewById(R.id.curera_txt_place)).getText().toString());

        confirmLogout();
        waitFor(() -> !AccountManager.isLogin(ctx));
        Intent home = shadowOf((Activity) mainTab).getNextStartedActivity();
        assertEquals(CateActivity.class.getName(), home.getComponent().getClassName());
        // The device is gone from the backend
        assertEquals("查無此裝置", post("fcm/gettype", "token", "tok-curera").getString("reason"));
    }

    @Test
    public void logoutWithUnknownTokenShowsReasonAndStaysLoggedIn() throws Exception {
        NotificationManager.instance(ctx).setFCMToken("tok-never-registered");
        open();
        confirmLogout();
        // The server's reason arrives off the main thread, so the dialog message is polled for.
        waitFor(() -> "查無此裝置".equals(shadowOf(alert()).getMessage().toString()));
        assertTrue(AccountManager.isLogin(ctx));
        // A failed logout must not navigate anywhere.
        assertNull(shadowOf((Activity) mainTab).getNextStartedActivity());
    }
}
