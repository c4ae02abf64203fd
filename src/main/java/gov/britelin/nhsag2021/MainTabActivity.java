/*
 * Parses the category list from the JSON in the launching intent and adds one tab per category.
 * Each tab's content is an activity picked by the category id, and the tab at the passed index is
 * shown. On the first resume it hands the shown category to that tab's activity when it is a
 * NewsActivity or CustomActivity. It puts itself in Constants.tb and, while asking for
 * permissions, stores the phone number or map point, so onRequestPermissionsResult can place the
 * call or open directions once everything asked for is granted.
 */
package gov.britelin.nhsag2021;

import android.Manifest;
import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.TabHost;

import androidx.core.app.ActivityCompat;

import com.galrevan.android.framework.dataobject.DataObject;

import gov.britelin.nhsag2021.Activity.SigninActivity;
import gov.britelin.nhsag2021.Curera.CureraActivity;
import gov.britelin.nhsag2021.Custom.CustomActivity;
import gov.britelin.nhsag2021.Moments.MomentsActivity;
import gov.britelin.nhsag2021.News.NewsActivity;
import gov.britelin.nhsag2021.Setting.SettingActivity;
import gov.britelin.nhsag2021.Space.SpaceActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One tab per category of the home grid, each holding that section's screen; the tab picked on
 * the home grid is shown.
 */
public class MainTabActivity extends TabActivity {
    /**
     * Request codes that tell the two permission requests apart in onRequestPermissionsResult.
     */
    private static final int REQUEST_CALL_PHONE = 1;
    private static final int REQUEST_OPEN_MAP = 2;

    /**
     * In tab order, so a tab's position indexes this list.
     */
    public List<DataObject> arr_cate = new ArrayList<DataObject>();
    /**
     * Makes the category handover happen on the first resume only, not on every return to this
     * screen.
     */
    private boolean isCateHandedOver = false;
    /**
     * Held from the permission request until its result arrives; the same goes for latitude and
     * longitude.
     */
    private String phone;
    private float latitude;
    private float longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Set before the tabs are built, so their activities can already reach this host.
        Constants.tb = this;

        Bundle bundle = getIntent().getExtras();
        // Expects the extras to carry the category JSON under data and the tab position under
        // index.
        buildCate(bundle.getString("data"));

        TabHost tabHost = getTabHost();
        // Each tab's tag is the category id, and its content launches the activity that
        // hostActivity picks.
        for (DataObject cate : arr_cate) {
            String id = cate.getVariable("main_cate_id").toString();
            tabHost.addTab(tabHost.newTabSpec(id)
                    .setIndicator(new ViewTab(this, cate).getView())
                    .setContent(new Intent(this, hostActivity(id))));
        }
        // The index is a position in arr_cate, the same order as on the home grid.
        tabHost.setCurrentTab(bundle.getInt("index"));
    }

    /**
     * Runs once the shown section's screen is up, so its fragment's views exist.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set before the handover so a later resume skips it.
        if (isCateHandedOver) return;
        isCateHandedOver = true;

        // Tabs were added in list order, so the current tab's position is its index in arr_cate.
        DataObject cate = arr_cate.get(getTabHost().getCurrentTab());
        String id = cate.getVariable("main_cate_id").toString();
        Activity host = getCurrentActivity();
        // A news tab gets the id minus one, so id 1 becomes 0, which needs a numeric id. A custom
        // tab gets the whole category, and any other tab gets nothing.
        if (host instanceof NewsActivity) {
            ((NewsActivity) host).setCate(Integer.parseInt(id) - 1);
        } else if (host instanceof CustomActivity) {
            ((CustomActivity) host).refresh(cate);
        }
    }

    /**
     * The same list as CateActivity's grid: the server's categories, the activity entry while it
     * is shown, then 系統登入 and 推播設定.
     */
    private void buildCate(String data) {
        try {
            // Expects an object whose data array holds entries with all three keys. A parse error
            // stops the loop but keeps the entries added so far, and the local entries below are
            // still appended.
            JSONArray array = new JSONObject(data).getJSONArray("data");
            String[] arr_index = new String[] { "main_cate_id", "img", "name" };
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                DataObject item = new DataObject();
                for (String index : arr_index) {
                    item.setVariable(index, object.getString(index));
                }
                arr_cate.add(item);
            }
        } catch (Exception e) {
            Log.e("MainTab", "json" + e.toString());
        }
        // The activity entry appears only while Constants.boolShowActivity is on.
        if (Constants.boolShowActivity) {
            arr_cate.add(cate("_ACT", "好禮活動"));
        }
        arr_cate.add(cate("_CURERA", "系統登入"));
        arr_cate.add(cate("_SETTING", "推播設定"));
    }

    /**
     * Local entries carry an id and a name but no img.
     */
    private DataObject cate(String id, String name) {
        DataObject item = new DataObject();
        item.setVariable("main_cate_id", id);
        item.setVariable("name", name);
        return item;
    }

    /**
     * Ids are checked in order, and any id not matched here opens CustomActivity.
     */
    private Class<? extends Activity> hostActivity(String id) {
        if (id.equals("_PLACE")) return SpaceActivity.class;
        if (id.equals("_MOMENT")) return MomentsActivity.class;
        if (id.equals("_ACT")) return SigninActivity.class;
        if (id.equals("_CURERA")) return CureraActivity.class;
        if (id.equals("_SETTING")) return SettingActivity.class;
        if (id.equals(Constants.TYPE_UNIT_NEWS) || id.equals(Constants.TYPE_GAME_NEWS)) return NewsActivity.class;
        return CustomActivity.class;
    }

    /**
     * The number is stored first so the permission callback can dial it.
     */
    public void callPhonePermissionAsk(String phone) {
        this.phone = phone;
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CALL_PHONE }, REQUEST_CALL_PHONE);
    }

    public void openMapPermissionAsk(float latitude, float longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        ActivityCompat.requestPermissions(this, new String[] {
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_OPEN_MAP);
    }

    /**
     * Once every asked permission is granted, carries on with the call or the map directions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, as when the request is interrupted, does nothing.
        if (grantResults.length == 0) return;
        // A single denial drops the pending call or map.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return;
        }
        if (requestCode == REQUEST_CALL_PHONE) {
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)));
        } else if (requestCode == REQUEST_OPEN_MAP) {
            // %f writes each coordinate with six decimals, e.g. 25.033 becomes 25.033000, as the
            // destination of a directions link.
            String url = String.format("http://maps.google.com/maps?f=d&daddr=%f,%f&hl=tw", latitude, longitude);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }
}
