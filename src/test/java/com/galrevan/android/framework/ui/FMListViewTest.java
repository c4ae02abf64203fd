/*
 * Checks how FMListView maps flat adapter positions to FMIndexPath (section, row) pairs through a
 * DataSource. When there are sections, each section starts with a header position whose row is -1,
 * followed by its rows. With zero sections the list is flat, and every position belongs to section
 * 0. Item clicks reach the delegate with the mapped path. Clicks on list header and footer views
 * are not passed on, and the rows after a header view are shifted back by one.
 */
package com.galrevan.android.framework.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FMListViewTest {
    private FMListView list;
    /**
     * Mutable, so a test can change what the data source reports and then call reloadData.
     */
    private int sections = 2;
    private int[] rows = {2, 3};

    @Before
    public void setUp() {
        list = new FMListView(RuntimeEnvironment.getApplication());
        list.setDataSource(new FMListView.DataSource() {
            public int numberOfSectionsInListView(FMListView.FMBaseAdapter adapter) {
                return sections;
            }

            public int numberOfRowsInSection(FMListView.FMBaseAdapter adapter, int section) {
                return rows[section];
            }

            public View getItemView(FMListView listView, View itemView, FMIndexPath path) {
                return label("row " + path.section + "." + path.row);
            }

            public View getSectionView(FMListView listView, View itemView, int section) {
                return label("header " + section);
            }
        });
    }

    private static TextView label(String text) {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        view.setText(text);
        return view;
    }

    private String textAt(int position) {
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    @Test
    public void sectionsAddHeaderPositions() {
        // Two sections of 2 and 3 rows plus one header each give 2 + 3 + 2 = 7 positions.
        // Positions 0 and 3 are the headers.
        String[] paths = {"0.-1", "0.0", "0.1", "1.-1", "1.0", "1.1", "1.2"};
        String[] texts = {"header 0", "row 0.0", "row 0.1", "header 1", "row 1.0", "row 1.1", "row 1.2"};
        assertEquals(7, list.getAdapter().getCount());
        for (int i = 0; i < paths.length; i++) {
            FMIndexPath path = list.adapter.indexPathForPosition(i);
            assertEquals(paths[i], path.section + "." + path.row);
            assertEquals(texts[i], textAt(i));
        }
    }

    @Test
    public void zeroSectionsGiveFlatList() {
        // With sections at 0, rows[0] = 4 is read as the flat row count, with no header positions.
        sections = 0;
        rows = new int[] {4};
        list.reloadData();
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("row 0.0", textAt(0));
        assertEquals("row 0.3", textAt(3));
    }

    @Test
    public void rowClickReachesDelegateWithIndexPath() {
        FMIndexPath[] selected = new FMIndexPath[1];
        View[] target = new View[1];
        list.delegate = (view, path) -> {
            target[0] = view;
            selected[0] = path;
        };
        // Position 5 counts as header 0, rows 0.0 and 0.1, header 1, row 1.0, and then row 1.1.
        View row = list.getAdapter().getView(5, null, list);
        list.performItemClick(row, 5, 5);
        assertSame(row, target[0]);
        assertEquals(1, selected[0].section);
        assertEquals(1, selected[0].row);

        // The list header adds one position in front. The 7 items then fill positions 1 to 7, so
        // the footer is at position 8.
        list.addHeaderView(label("top"));
        list.addFooterView(label("bottom"));
        selected[0] = null;
        list.performItemClick(row, 8, 8); // the footer view
        list.performItemClick(row, 0, 0); // the header view
        // Neither the footer nor the header click reached the delegate.
        assertNull(selected[0]);
        // Position 6 minus the one list header is adapter position 5, which is row 1.1 again.
        list.performItemClick(row, 6, 6); // row 1.1 after the header view
        assertEquals(1, selected[0].section);
        assertEquals(1, selected[0].row);
    }
}
