/*
 * Opens CustomWebActivity with a url extra and checks that its WebView loads that URL unchanged.
 * The back key and the back button are handled differently: the key returns false and starts
 * CateActivity while the popup stays open, whereas n_btn_back finishes the popup.
 */
package gov.britelin.nhsag2021.Custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import gov.britelin.nhsag2021.AppTestSupport;
import gov.britelin.nhsag2021.CateActivity;
import gov.britelin.nhsag2021.R;
import gov.britelin.nhsag2021.stubs.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomWebActivityTest extends AppTestSupport {

    @Test
    public void popupShowsPageAndLeavesByBackKeyOrButton() {
        String url = ApiServer.baseUrl().replace("api/", "page/rule.html");
        CustomWebActivity popup = Robolectric.buildActivity(CustomWebActivity.class,
                new Intent().putExtra("url", url)).setup().get();
        WebView web = popup.findViewById(R.id.popup_web);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // Although onKeyDown returns false for back, it still starts CateActivity.
        assertFalse(popup.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Intent home = shadowOf(popup).getNextStartedActivity();
        assertEquals(CateActivity.class.getName(), home.getComponent().getClassName());
        assertFalse(popup.isFinishing());

        popup.findViewById(R.id.n_btn_back).performClick();
        // Only the on-screen button finishes the popup.
        assertTrue(popup.isFinishing());
    }
}
