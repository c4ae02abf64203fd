/*
 * Tests the push settings tab against the stub backend. openSettings registers a token, turns type
 * 2 off on the server, stores the token in the app's NotificationManager and opens the _SETTING
 * tab. It then waits for the news toggle to show as selected, which marks that the server state
 * has been read. Each toggle's selected state mirrors one Type<n> field of fcm/gettype, and
 * serverType reads that field back to confirm what the server holds.
 */
package gov.britelin.nhsag2021.Setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;


import gov.britelin.nhsag2021.AppTestSupport;
import gov.britelin.nhsag2021.NotificationManager;
import gov.britelin.nhsag2021.R;
import gov.britelin.nhsag2021.stubs.ApiServer;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingTest extends AppTestSupport {

    private static final String TOKEN = "tok-setting";
    private Activity host;

    /** A registered device with 遊戲 (type 2) already off, then the 推播設定 tab. */
    @Before
    public void openSettings() throws Exception {
        post("fcm/register", "token", TOKEN);
        post("fcm/settype", "token", TOKEN, "type", "2", "status", "off");
        NotificationManager.instance(RuntimeEnvironment.getApplication()).setFCMToken(TOKEN);
        host = host(openTab("_SETTING"));
        waitFor(() -> button(R.id.btn_push_news).isSelected());
    }

    private View button(int id) {
        return host.findViewById(id);
    }

    private static String serverType(int type) throws Exception {
        // The reply's data object holds one field per type, Type1 to Type4 in these tests, with
        // "1" for on and "0" for off.
        return post("fcm/gettype", "token", TOKEN).getJSONObject("data").getString("Type" + type);
    }

    @Test
    public void togglesShowServerStateAndTapTurnsOff() throws Exception {
        // Type 2 was turned off in setup, so its toggle starts unselected while the others start
        // selected.
        assertFalse(button(R.id.btn_push_games).isSelected());
        assertTrue(button(R.id.btn_push_public).isSelected());
        assertTrue(button(R.id.btn_push_covid).isSelected());

        // Tapping the news toggle turns type 1 off on the server. Type 2 stays off and type 3
        // stays on.
        button(R.id.btn_push_news).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the reply is in
        assertFalse(button(R.id.btn_push_news).isSelected());
        assertEquals("0", serverType(1));
        assertEquals("0", serverType(2));
        assertEquals("1", serverType(3));
    }

    @Test
    public void failedChangeRevertsButtonAndShowsReason() throws Exception {
        // The stub fails fcm/settype with status 500. The toggle must go back to selected, the
        // reason must be shown, and type 4 must stay on.
        ApiServer.setFailure("fcm/settype", 500, "稍後再試");
        button(R.id.btn_push_covid).performClick();
        waitFor(() -> alert() != null && "稍後再試".equals(shadowOf(alert()).getMessage().toString()));
        assertTrue(button(R.id.btn_push_covid).isSelected());
        assertEquals("1", serverType(4));
    }
}
