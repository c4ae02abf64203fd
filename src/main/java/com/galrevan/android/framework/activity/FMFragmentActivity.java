package com.galrevan.android.framework.activity;

import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.galrevan.android.framework.ui.FMFragment;

/**
 * Hosts a stack of FMFragments in one container: the root fragment first, then each pushed
 * fragment replaces the shown one and goes on the back stack.
 */
public class FMFragmentActivity extends FragmentActivity {
	/**
	 * Fixed view id of the container that holds the shown fragment.
	 */
	protected static final int fragmentContainerId = 39017562;

	/**
	 * Call before pushFragment: it creates the container whose fixed id every later transaction
	 * targets. The root is not put on the back stack, so popFragment can never remove it.
	 */
	public void initWithRootFragment(FMFragment fragment) {
		FrameLayout container = new FrameLayout(this);
		container.setId(fragmentContainerId);
		setContentView(container);

		getSupportFragmentManager().beginTransaction()
				.replace(fragmentContainerId, fragment)
				.commit();
	}

	public void pushFragment(FMFragment fragment, boolean animated) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (animated) {
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		}
		// The pushed fragment replaces the shown one, and its back stack entry lets popFragment or
		// the back key bring the previous fragment back.
		transaction.replace(fragmentContainerId, fragment)
				.addToBackStack(null)
				.commit();
	}

	public void popFragment() {
		getSupportFragmentManager().popBackStack();
	}
}
