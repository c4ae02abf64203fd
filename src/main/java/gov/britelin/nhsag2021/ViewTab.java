/*
 * Holds one tab cell inflated from the cell_tab layout with no parent view; getView returns that
 * same ViewGroup each time.
 */
package gov.britelin.nhsag2021;

import android.app.Activity;
import android.view.ViewGroup;

import com.galrevan.android.framework.dataobject.DataObject;

public class ViewTab {

    private ViewGroup v;

    public ViewTab(Activity act, DataObject cate){

        this.v = (ViewGroup) act.getLayoutInflater().inflate(R.layout.cell_tab, null);

    }

    public ViewGroup getView(){
        return this.v;
    }
}
