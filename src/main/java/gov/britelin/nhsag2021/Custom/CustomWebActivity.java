/*
 * Full-screen activity that hosts CustomWebFragment with the layout_popup layout, pointed at the
 * "url" extra of the launching intent. Back returns to CateActivity, reusing an existing instance
 * because of CLEAR_TOP and SINGLE_TOP.
 */
package gov.britelin.nhsag2021.Custom;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.galrevan.android.framework.activity.FMFragmentActivity;

import gov.britelin.nhsag2021.CateActivity;
import gov.britelin.nhsag2021.R;

public class CustomWebActivity extends FMFragmentActivity {

    private CustomWebFragment fg = null;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent=new Intent(CustomWebActivity.this, CateActivity.class);
            // 設置不要刷新將要跳到的界面
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            // Returning false after starting CateActivity skips the default back handling, so this
            // activity is not finished here.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        fg = new CustomWebFragment();
        // The launch intent must carry extras with a "url" string.
        Bundle b=getIntent().getExtras();
        String url=b.getString("url");
        fg.setUrl(url);
        fg.setLayoutResourceId(R.layout.layout_popup);
        this.initWithRootFragment(fg);
    }

}
