// Host-side stand-in: completes Robolectric's host so TabActivity really starts its tabs' activities.
package gov.britelin.nhsag2021.stubs;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric ships fake shadows for TabActivity (getTabHost() returns a detached new TabHost),
 * ActivityGroup (getCurrentActivity() returns a settable field), TabHost (addTab/setCurrentTab only
 * record specs) and TabHost.TabSpec (setIndicator/setContent only record values). Shadows given in
 * robolectric.properties "shadows=" (or @Config(shadows=...)) replace those for the same class; these declare no @Implementation,
 * so the real framework code (LocalActivityManager -> ActivityThread.startActivityNow) runs.
 */
public final class RealTabShadows {
    private RealTabShadows() {}

    /**
     * ShadowActivity.getParent() returns only a shadow field (set by ShadowActivity.setParent);
     * fall back to the real Activity.mParent that ActivityThread.startActivityNow passed to attach().
     */
    @Implements(Activity.class)
    public static class ParentAwareActivity extends ShadowActivity {
        @RealObject private Activity realActivity;

        @Implementation
        @Override
        protected Activity getParent() {
            Activity parent = super.getParent();
            return parent != null ? parent : ReflectionHelpers.getField(realActivity, "mParent");
        }
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ParentAwareActivity {}

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {}

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {}

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {}

    /**
     * ActivityThread.performLaunchActivity (API 35) asks this; the real one needs
     * ActivityThread.mSystemContext (null under Robolectric) and
     * IPackageManager.getSdkSandboxPackageName (unsupported by Robolectric's proxy).
     */
    @Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            // Always false here, while the framework method checks whether the intent targets the
            // SDK sandbox.
            return false;
        }
    }
}
