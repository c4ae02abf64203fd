/*
 * Shows the CustomFragment for a category's sub-categories, and lets the tab host pass that
 * category in once the fragment's views exist.
 */
package gov.britelin.nhsag2021.Custom;

import android.os.Bundle;
import android.view.Window;

import com.galrevan.android.framework.activity.FMFragmentActivity;
import com.galrevan.android.framework.dataobject.DataObject;

import gov.britelin.nhsag2021.R;

public class CustomActivity extends FMFragmentActivity {

    /**
     * Kept so refresh reaches the same instance that initWithRootFragment placed; null until
     * onCreate runs.
     */
    private CustomFragment fg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        fg = new CustomFragment();
        fg.setLayoutResourceId(R.layout.layout_custom);
        initWithRootFragment(fg);
    }

    /**
     * Loads the category's sub-categories; the fragment's views must exist, as after onStart.
     */
    public void refresh(DataObject cate) {
        fg.refresh(cate);
    }
}
