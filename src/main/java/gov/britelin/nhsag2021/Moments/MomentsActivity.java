/*
 * Opens a titleless screen whose single root fragment is a MomentsFragment inflating
 * layout_moments.
 */
package gov.britelin.nhsag2021.Moments;

import android.os.Bundle;
import android.view.Window;

import com.galrevan.android.framework.activity.FMFragmentActivity;

import gov.britelin.nhsag2021.R;

public class MomentsActivity extends FMFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before initWithRootFragment, which calls setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        initWithRootFragment(new MomentsFragment().setLayoutResourceId(R.layout.layout_moments));
    }
}
