package gov.britelin.nhsag2021.Custom;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.galrevan.android.framework.dataobject.DataObject;

import gov.britelin.nhsag2021.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One cell per sub-category, its name on a button that shows whether it is the selected one.
 */
public class CustomAdapter extends BaseAdapter {

    private Activity act = null;
    private List<DataObject> arr_data = null;
    private List<Button> arr_button = new ArrayList<Button>();
    /**
     * Position of the selected cell. It starts at 0, so the first sub-category shows as selected.
     */
    private int dicSelect = 0;

    public CustomAdapter(Activity act, List<DataObject> data) {
        this.act = act;
        this.arr_data = data;
    }

    public void setDicSelect(int dicSelect) {
        this.dicSelect = dicSelect;
    }

    @Override
    public int getCount() {
        // arr_data must not be null.
        return arr_data.size();
    }

    /**
     * The buttons of all cells made so far, so a caller can clear every selection.
     */
    @Override
    public Object getItem(int i) {
        // The list is the same for every position; i is ignored.
        return arr_button;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ListCustomHolder holder;
        // A recycled view may come back for another position, so its text and selection are set
        // again below.
        if (convertView == null) {
            convertView = act.getLayoutInflater().inflate(R.layout.cell_custom, parent, false);
            holder = new ListCustomHolder();
            holder.imgCate = (Button) convertView.findViewById(R.id.btn_custom_cate);
            convertView.setTag(holder);
        } else {
            holder = (ListCustomHolder) convertView.getTag();
        }

        // A cell made again for the same position replaces the old button in the list.
        while (arr_button.size() <= i) {
            // Positions not yet drawn stay null, so a caller walking the list must skip them. A
            // recycled button can sit at both its old and its new position.
            arr_button.add(null);
        }
        arr_button.set(i, holder.imgCate);

        holder.imgCate.setText(arr_data.get(i).getVariable("name").toString());
        // Set on every bind so a recycled button does not keep another position's state.
        holder.imgCate.setSelected(i == dicSelect);
        return convertView;
    }

    static class ListCustomHolder {
        Button imgCate;
    }
}
