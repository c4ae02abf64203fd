package gov.britelin.nhsag2021;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.galrevan.android.framework.utility.Functions;

import gov.britelin.nhsag2021.stubs.ApiServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Shared set-up for the app's tests: the stand-in backend (started before Constants is read),
 * waiting for replies that arrive on other threads, and opening a category's tab.
 */
public abstract class AppTestSupport {

    @Before
    public void startBackend() {
        // The backend is started before anything reads Constants, then cleared so accounts and
        // failures from earlier tests are gone.
        ApiServer.start();
        ApiServer.reset();
    }

    /**
     * Runs the main looper until the condition holds; requests and timers finish on other threads.
     */
    public static void waitFor(BooleanSupplier condition) {
        // At most 200 rounds of 25 ms, so a condition gets about five seconds.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last check, so a condition that came true during the final sleep still passes.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /**
     * Posts a form (name, value, name, value...) to the backend, as a second device would.
     */
    public static JSONObject post(String endpoint, String... pairs) throws Exception {
        StringBuilder form = new StringBuilder();
        // Pairs must have an even count; a name without a value throws
        // ArrayIndexOutOfBoundsException on pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) {
            // Only the values are URL-encoded as UTF-8, so names must already be form-safe.
            form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        HttpURLConnection con = (HttpURLConnection) new URL(ApiServer.baseUrl() + endpoint).openConnection();
        con.setDoOutput(true);
        // Writing a body with doOutput set sends the request as a POST.
        con.getOutputStream().write(form.toString().getBytes("UTF-8"));
        // An HTTP error status makes getInputStream throw instead of returning the error body.
        try (InputStream in = con.getInputStream()) {
            return new JSONObject(new String(Functions.inputStream2ByteArray(in), "UTF-8"));
        }
    }

    /**
     * The newest alert that is not a progress dialog.
     */
    public static AlertDialog alert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            // ProgressDialog is a subclass of AlertDialog, so it has to be excluded explicitly.
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    /**
     * The home grid's reply, as CateActivity hands it to MainTabActivity.
     */
    public static String mainCateReply() throws Exception {
        try (InputStream in = new URL(ApiServer.baseUrl() + "getMainCate").openStream()) {
            return new String(Functions.inputStream2ByteArray(in), "UTF-8");
        }
    }

    /**
     * Opens MainTabActivity on the category's tab, with the home grid's reply, and waits until the
     * tab's host activity is up.
     */
    public static ActivityController<MainTabActivity> openTab(String cateId) throws Exception {
        List<String> ids = new ArrayList<>();
        JSONArray data = new JSONObject(mainCateReply()).getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            ids.add(data.getJSONObject(i).getString("main_cate_id"));
        }
        // The order mirrors the tab bar: grid categories, "_ACT" only while the flag is on, then
        // "_CURERA" and "_SETTING". An unknown id gives index -1.
        if (Constants.boolShowActivity) ids.add("_ACT");
        ids.add("_CURERA");
        ids.add("_SETTING");
        return openTab(ids.indexOf(cateId));
    }

    public static ActivityController<MainTabActivity> openTab(int index) throws Exception {
        Intent intent = new Intent();
        intent.putExtra("index", index);
        intent.putExtra("data", mainCateReply());
        ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class, intent).setup();
        // The tab's host activity comes up after setup returns, so it is polled for.
        waitFor(() -> controller.get().getCurrentActivity() != null);
        return controller;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T host(ActivityController<MainTabActivity> controller) {
        return (T) controller.get().getCurrentActivity();
    }
}
