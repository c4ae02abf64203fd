/*
 * Tests the moments tab: the album list, its keyword search, and the album detail screen.
 * openMoments opens the _MOMENT tab and waits until the list has rows, so every test starts from
 * the loaded list. titles() flattens the two-tile rows into album titles by visible tile. top()
 * returns the host's last-added fragment, which the detail test uses to see which screen is in
 * front.
 */
package gov.britelin.nhsag2021.Moments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import gov.britelin.nhsag2021.AppTestSupport;
import gov.britelin.nhsag2021.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MomentsTest extends AppTestSupport {

    private MomentsActivity host;
    private ListView list;

    @Before
    public void openMoments() throws Exception {
        host = host(openTab("_MOMENT"));
        list = host.findViewById(R.id.moments_list_moments);
        waitFor(() -> list.getAdapter().getCount() > 0);
    }

    private Fragment top() {
        List<Fragment> fragments = host.getSupportFragmentManager().getFragments();
        // The last fragment in the manager's list is taken to be the one on screen.
        return fragments.get(fragments.size() - 1);
    }

    /** Album titles in the list, left then right tile of each row (hidden tiles left out). */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A row with an unused second tile hides it, so three albums in two rows give three
            // titles, not four.
            if (row.findViewById(R.id.layout_moments_left).getVisibility() == View.VISIBLE) {
                titles.add(((TextView) row.findViewById(R.id.momentscell_txt_left)).getText().toString());
            }
            if (row.findViewById(R.id.layout_moments_right).getVisibility() == View.VISIBLE) {
                titles.add(((TextView) row.findViewById(R.id.momentscell_txt_right)).getText().toString());
            }
        }
        return titles;
    }

    private void search(String keyword) {
        ((EditText) host.findViewById(R.id.moments_edit_search_keyword)).setText(keyword);
        // The search is applied on the button click, not as the text changes.
        host.findViewById(R.id.moments_btn_search).performClick();
    }

    @Test
    public void listsAlbumsTwoPerRowAndSearchesTitleContentAndCaptions() {
        // Three albums at two per row need two rows.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(Arrays.asList("開幕典禮", "田徑賽場", "水上項目"), titles());

        // 田徑 appears in a title and 聖火 in a photo caption of 開幕典禮 (checked in the detail test). 籃球
        // matches nothing, and an empty keyword brings back all three albums.
        search("田徑");
        assertEquals(Arrays.asList("田徑賽場"), titles());
        search("奮力");
        assertEquals(Arrays.asList("水上項目"), titles());
        search("聖火");
        assertEquals(Arrays.asList("開幕典禮"), titles());
        search("籃球");
        assertEquals(0, list.getAdapter().getCount());
        search("");
        assertEquals(Arrays.asList("開幕典禮", "田徑賽場", "水上項目"), titles());
    }

    @Test
    public void tileOpensAlbumWithItsPhotosAndBackReturns() {
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.momentscell_btn_left).performClick();
        // The detail fragment is swapped in asynchronously, so the test waits until it is on top.
        waitFor(() -> top() instanceof MomentsDetailFragment);

        View detail = top().getView();
        assertEquals("開幕典禮", ((TextView) detail.findViewById(R.id.text_moments_title)).getText().toString());
        assertEquals("全國高中運動會盛大開幕，各縣市代表隊依序進場。",
                ((TextView) detail.findViewById(R.id.text_moments_content)).getText().toString());
        LinearLayout photos = detail.findViewById(R.id.layout_moments_photos);
        List<String> captions = new ArrayList<>();
        // Each child of the photo layout carries one caption, in the album's photo order.
        for (int i = 0; i < photos.getChildCount(); i++) {
            captions.add(((TextView) photos.getChildAt(i).findViewById(R.id.text_moments_photo)).getText().toString());
        }
        assertEquals(Arrays.asList("選手代表宣誓", "聖火點燃主火台", "煙火照亮夜空"), captions);

        // Back returns to a MomentsFragment, whose list is filled again with its two rows.
        detail.findViewById(R.id.n_btn_back).performClick();
        waitFor(() -> top() instanceof MomentsFragment);
        ListView back = top().getView().findViewById(R.id.moments_list_moments);
        waitFor(() -> back.getAdapter().getCount() == 2);
        assertTrue(back.isShown());
    }
}
