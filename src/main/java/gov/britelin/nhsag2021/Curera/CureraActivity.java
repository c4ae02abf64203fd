/*
 * Opens a titleless screen whose single root fragment is a CureraFragment inflating layout_curera.
 */
package gov.britelin.nhsag2021.Curera;

import android.os.Bundle;
import android.view.Window;

import com.galrevan.android.framework.activity.FMFragmentActivity;

import gov.britelin.nhsag2021.R;

public class CureraActivity extends FMFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before initWithRootFragment, which calls setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        initWithRootFragment(new CureraFragment().setLayoutResourceId(R.layout.layout_curera));
    }
}
