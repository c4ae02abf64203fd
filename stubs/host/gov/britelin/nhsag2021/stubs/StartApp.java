// Host-side stand-in for the phone's launcher: starts the stand-in backend, launches the app
// under Robolectric and prints the home grid. Run with: mvn test -Dtest=StartApp
package gov.britelin.nhsag2021.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import gov.britelin.nhsag2021.CateActivity;
import gov.britelin.nhsag2021.LaunchActivity;
import gov.britelin.nhsag2021.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("API: " + ApiServer.start());

        LaunchActivity launch = Robolectric.setupActivity(LaunchActivity.class);
        Intent next = null;
        // The splash waits 2 s on a timer before it opens the home grid.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(launch).getNextStartedActivity();
        }
        System.out.println("Splash opened: " + next.getComponent().getShortClassName());

        ActivityController<CateActivity> controller = Robolectric.buildActivity(CateActivity.class, next).setup();
        ListView grid = controller.get().findViewById(R.id.cate_listview);
        for (int i = 0; i < 100 && grid.getAdapter().getCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        List<String> names = new ArrayList<>();
        int[] labels = { R.id.cate_txt_left, R.id.cate_txt_middle, R.id.cate_txt_right };
        for (int row = 0; row < grid.getAdapter().getCount(); row++) {
            View cell = grid.getAdapter().getView(row, null, grid);
            for (int label : labels) {
                TextView text = cell.findViewById(label);
                if (text.getText().length() > 0) names.add(text.getText().toString());
            }
        }
        System.out.println("Home grid: " + String.join(" | ", names));
    }
}
