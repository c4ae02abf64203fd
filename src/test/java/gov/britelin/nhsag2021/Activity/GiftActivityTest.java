/*
 * Drives the "_ACT" points tab end to end against the ApiServer backend: registering, SMS
 * verification, the profile, redeeming, signing in, and going straight to the profile when a phone
 * is already saved. Each test opens the tab and then waits for top(), the newest fragment in the
 * host's fragment manager, to be the expected screen and resumed before typing into or clicking
 * its views. Alerts are read and pressed through the newest AlertDialog, and the main looper is
 * idled so that work posted by a click runs before any assertion. Accounts created with post() act
 * as a second device, so the server's state can be checked against what the app shows.
 */
package gov.britelin.nhsag2021.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.fragment.app.Fragment;


import gov.britelin.nhsag2021.AccountManager;
import gov.britelin.nhsag2021.AppTestSupport;
import gov.britelin.nhsag2021.Constants;
import gov.britelin.nhsag2021.R;
import gov.britelin.nhsag2021.stubs.ApiServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GiftActivityTest extends AppTestSupport {

    /**
     * Holds the static flag's value from before the test so that restoreFlag can put it back and
     * other test classes see what they expect.
     */
    private Boolean shownBefore;
    private Context ctx;
    /**
     * Set by open() and null until then, so every helper that goes through top() needs open() to
     * have run first.
     */
    private SigninActivity host;

    @Before
    public void showActivityTab() {
        shownBefore = Constants.boolShowActivity;
        // openTab adds "_ACT" to its index list only while this flag is true; without it indexOf
        // would return -1.
        Constants.boolShowActivity = true;
        ctx = RuntimeEnvironment.getApplication();
        // What CateActivity saves from doTimeCheck before opening the tab
        AccountManager.saveIntro(ctx, "集點活動\r\n詳情請見<a href='https://example.com/rule'>活動辦法</a>");
    }

    /**
     * Runs even when a test fails, so the changed static flag never leaks into later tests.
     */
    @After
    public void restoreFlag() {
        Constants.boolShowActivity = shownBefore;
    }

    private void open() throws Exception {
        // openTab works out the tab's index from the home grid reply, and host() casts the tab's
        // current activity to SigninActivity.
        host = host(openTab("_ACT"));
    }

    private Fragment top() {
        List<Fragment> fragments = host.getSupportFragmentManager().getFragments();
        // The last added fragment is taken as the visible screen. Returning null when there is
        // none lets waitFor conditions using instanceof evaluate to false instead of throwing.
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }

    private String text(int id) {
        // Throws if no fragment is showing or if the id is not a TextView, so callers wait for the
        // right screen first.
        return ((TextView) top().getView().findViewById(id)).getText().toString();
    }

    private void type(int id, String value) {
        ((TextView) top().getView().findViewById(id)).setText(value);
    }

    private void click(int id) {
        top().getView().findViewById(id).performClick();
        // Idling runs the dialogs and fragment changes that the click posted; replies handled on
        // other threads still need waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        AlertDialog alert = alert();
        // Returns null when no alert is showing, so "x".equals(message()) can be polled safely
        // inside waitFor.
        return alert == null ? null : shadowOf(alert).getMessage().toString();
    }

    private static void press(int button) {
        // Throws if no alert is showing, which fails the test at the point where a dialog was
        // expected.
        alert().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the link inside the rule text as LinkMovementMethod does: the first ClickableSpan at
     * the touched offset runs (text has no width to touch in this graphics mode).
     */
    private void tapRuleLink() {
        TextView rule = top().getView().findViewById(R.id.text_rule);
        Spanned text = (Spanned) rule.getText();
        // getSpans(at, at) returns the spans that cover this single offset; [0] throws if the link
        // text carries no ClickableSpan.
        int at = text.toString().indexOf("活動辦法");
        text.getSpans(at, at, ClickableSpan.class)[0].onClick(rule);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rule link asks before it leaves the app, and opens the page only on 確定. */
    private void ruleLinkConfirmsBeforeOpening() {
        tapRuleLink();
        assertEquals("此動作將會離開離開 APP，開啟網頁", message());
        // Nothing may start before the dialog is confirmed.
        assertNull(shadowOf(host).getNextStartedActivity());
        press(AlertDialog.BUTTON_NEUTRAL); // 確定
        // The started intent carries the href from the intro saved in showActivityTab.
        assertEquals("https://example.com/rule", shadowOf(host).getNextStartedActivity().getDataString());
    }

    /** Registers an account on the backend directly; returns its invite code. */
    private static String account(String name, String phone, String invite) throws Exception {
        post("doRegister", "name", name, "phone", phone, "register_code", invite);
        // Verification uses the code ApiServer holds for this phone, so the account is complete
        // and gets a ShareCode.
        JSONObject reply = post("doVerify", "phone", phone, "verify", ApiServer.smsCode(phone), "type", "regist");
        return reply.getJSONObject("data").getString("ShareCode");
    }

    @Test
    public void firstVisitRegistersVerifiesShowsProfileAndRedeems() throws Exception {
        String friendCode = account("林大明", "0922000111", "");
        open();
        // With no access time saved, the tab starts on RegisterFragment.
        waitFor(() -> top() instanceof RegisterFragment && top().isResumed());
        // Opening the tab records an access time, which later visits use to show sign-in instead.
        assertNotNull(AccountManager.getAccessTime(ctx));
        ruleLinkConfirmsBeforeOpening();

        click(R.id.btn_signin);
        assertEquals("請輸入姓名", message());
        type(R.id.edit_name, "王小華");
        click(R.id.btn_signin);
        assertEquals("請輸入手機號碼", message());
        type(R.id.edit_phone, "0912345678");
        type(R.id.edit_invite, friendCode);
        click(R.id.btn_confirm);
        // btn_confirm toggles the agreement tick, so two clicks leave it unticked and the next
        // sign-in shows the agreement message.
        click(R.id.btn_confirm); // ticked, then unticked again
        click(R.id.btn_signin);
        assertEquals("請確認閱讀並同意活動辦法和隱私權保護政策", message());
        click(R.id.btn_confirm);
        click(R.id.btn_signin);

        waitFor(() -> top() instanceof VerifyFragment && top().isResumed());
        waitFor(() -> text(R.id.text_countdown).startsWith("倒數"));
        // Strips every non-digit character; for example a text holding 88 gives 88, inside the 80
        // to 90 window that allows for time already elapsed.
        int left = Integer.parseInt(text(R.id.text_countdown).replaceAll("\\D", ""));
        assertTrue("countdown " + left, left > 80 && left <= 90);
        assertEquals(friendCode, text(R.id.text_invite));
        type(R.id.edit_verify, ApiServer.smsCode("0912345678"));
        click(R.id.btn_verify);
        // The verify request finishes off the main thread, so the reply dialog is polled for.
        waitFor(() -> "註冊成功".equals(message()));
        press(AlertDialog.BUTTON_NEUTRAL);

        waitFor(() -> top() instanceof InfoFragment && !text(R.id.text_point).isEmpty());
        assertEquals("姓名：王小華", text(R.id.text_name));
        assertEquals("手機：0912345678", text(R.id.text_phone));
        assertEquals("點數：0", text(R.id.text_point));
        // The invite code went to the server (the friend got a point) ...
        assertEquals(1, post("doGetProfile", "phone", "0922000111").getJSONObject("data").getInt("Point"));
        // ... and the one shown is the server's: a new friend can register with it
        account("張三", "0955000333", text(R.id.text_invite).replace("您的邀請碼：", ""));

        click(R.id.btn_redeem);
        waitFor(() -> top() instanceof RedeemFragment && top().isResumed());
        click(R.id.btn_redeem);
        assertEquals("您確定已領取到現場禮嗎？\n確定後將無法取消", message());
        press(AlertDialog.BUTTON_NEGATIVE); // 確定
        waitFor(() -> "領取成功".equals(message()));
        press(AlertDialog.BUTTON_NEGATIVE);

        // Back on the profile, reloaded: the new point, and no second redeem
        waitFor(() -> top() instanceof InfoFragment && text(R.id.btn_redeem).equals("已領取完成"));
        assertEquals("點數：1", text(R.id.text_point));
        // The profile has already been redeemed, so clicking again leaves InfoFragment on top.
        click(R.id.btn_redeem);
        assertTrue(top() instanceof InfoFragment);
    }

    @Test
    public void signInFormChecksAccountAndCode() throws Exception {
        account("陳小美", "0933000222", "");
        // A saved access time makes the tab open on SigninFragment instead of RegisterFragment.
        AccountManager.saveAccessTime(ctx, "earlier visit");
        open();
        waitFor(() -> top() instanceof SigninFragment && top().isResumed());
        ruleLinkConfirmsBeforeOpening();

        click(R.id.btn_signin);
        assertEquals("請輸入姓名", message());
        type(R.id.edit_name, "陳小美");
        click(R.id.btn_signin);
        assertEquals("請輸入手機號碼", message());
        type(R.id.edit_phone, "0900000000");
        click(R.id.btn_signin);
        waitFor(() -> "查無此帳號".equals(message()));

        type(R.id.edit_phone, "0933000222");
        click(R.id.btn_signin);
        waitFor(() -> top() instanceof VerifyFragment && top().isResumed());
        // Kept so that the countdown can still be read after the profile covers the verify screen.
        TextView countdown = top().getView().findViewById(R.id.text_countdown);
        assertEquals("確定登入", text(R.id.btn_verify));
        type(R.id.edit_verify, "12345");
        click(R.id.btn_verify);
        waitFor(() -> "驗證碼錯誤".equals(message()));

        type(R.id.edit_verify, ApiServer.smsCode("0933000222"));
        click(R.id.btn_verify);
        waitFor(() -> "登入成功".equals(message()));
        press(AlertDialog.BUTTON_NEUTRAL);
        waitFor(() -> top() instanceof InfoFragment && top().isResumed());
        assertEquals("姓名：陳小美", text(R.id.text_name));
        assertTrue(AccountManager.isActLogin(ctx));

        // The code's countdown stops while its screen is covered and runs once a second again on return
        String away = countdown.getText().toString();
        // Waits 1.5 s of real time; if the timer had kept running while the screen was covered,
        // the text would differ.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(away, countdown.getText().toString());

        long back = System.currentTimeMillis();
        // Back pops the profile and returns to the verify screen, which restarts its countdown.
        host.onBackPressed();
        waitFor(() -> top() instanceof VerifyFragment && top().isResumed());
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        // 90 shows at once, then one less each second
        int ticks = 91 - Integer.parseInt(text(R.id.text_countdown).replaceAll("\\D", ""));
        // The upper bound is whole seconds since going back plus one for the initial 90; for
        // example, reading 88 after 2.6 s gives 3 ticks, within the bound of 3.
        assertTrue("ticks " + ticks, ticks >= 1 && ticks <= (System.currentTimeMillis() - back) / 1000 + 1);
    }

    @Test
    public void signedInUserGoesStraightToProfile() throws Exception {
        // With both an access time and a phone saved, the tab skips sign-in and shows the profile
        // for that phone.
        AccountManager.saveAccessTime(ctx, "earlier visit");
        AccountManager.savePhone(ctx, "0944000444");
        open();
        waitFor(() -> top() instanceof InfoFragment && top().isResumed());
        assertEquals("手機：0944000444", text(R.id.text_phone));
    }
}
