/*
 * Opens the _PLACE tab and checks that the venue screen runs inside MainTabActivity and that its
 * list fills with three rows from the stub server.
 */
package gov.britelin.nhsag2021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import gov.britelin.nhsag2021.Space.SpaceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest extends AppTestSupport {

    @Test
    public void venueTabShowsVenueList() throws Exception {
        ActivityController<MainTabActivity> controller = openTab("_PLACE");
        SpaceActivity host = host(controller);
        // The venue screen is a child activity, so its parent is the tab host.
        assertSame(controller.get(), host.getParent());
        ListView list = host.findViewById(R.id.list_spaces);
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(3, list.getAdapter().getCount());
        // More than two entries in arr_cate show that the category data reached the tab host.
        assertTrue(controller.get().arr_cate.size() > 2);
    }
}
