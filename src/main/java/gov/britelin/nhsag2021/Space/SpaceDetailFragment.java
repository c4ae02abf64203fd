/*
 * Shows one sports venue's category, place and address and lists the actions it offers: calling
 * its phone, navigating to it, opening its video in a browser, or showing one of its info pages
 * inside the app. setData must run before the view appears, since it stores the venue record and
 * builds the action rows with buildDict, which the list's data source and delegate read by row
 * index. Phone calls and navigation check runtime permissions on Android 6.0 and later and pass
 * the request to the parent MainTabActivity when one is missing; otherwise they confirm leaving
 * the app and launch an outside intent. Navigation first waits for a GPS fix to use as the start
 * point.
 */
package gov.britelin.nhsag2021.Space;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.galrevan.android.framework.dataobject.DataObject;
import com.galrevan.android.framework.ui.FMFragment;
import com.galrevan.android.framework.ui.FMIndexPath;
import com.galrevan.android.framework.ui.FMListView;

import gov.britelin.nhsag2021.Constants;
import gov.britelin.nhsag2021.GPSLocation;
import gov.britelin.nhsag2021.MainTabActivity;
import gov.britelin.nhsag2021.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpaceDetailFragment extends FMFragment {
    private Activity act = null;
    private ProgressDialog dialog;

    /**
     * Venue record from setData; it stays an empty DataObject until setData replaces it.
     */
    private DataObject data = new DataObject();
    private TextView text_cate = null;
    private TextView text_pos = null;
    private TextView text_addr = null;
    private GPSLocation userlocation = null;

    private SpaceDetailWebFragment fg;

    private FMListView listview = null;
    /**
     * Action rows built by buildDict, one per non-empty field, each holding "key", "value" and
     * "type" and, by type, a "name" or coordinates.
     */
    private ArrayList<DataObject> arr_data = new ArrayList<>();

    @Override
    protected void viewDidAppear(ViewGroup view) {
        super.viewDidAppear(view);
        this.fragmentBar.setVisibility(View.GONE); //設定TopBar為GONE

        act = getActivity();

        text_cate = view.findViewById(R.id.text_cate);
        // These reads expect setData to have supplied "sport_cate", "position" and "address".
        text_cate.setText(data.getVariable("sport_cate").toString());

        text_pos = view.findViewById(R.id.text_pos);
        text_pos.setText(String.format("場地：%s", data.getVariable("position").toString()));

        text_addr = view.findViewById(R.id.text_addr);
        text_addr.setText(String.format("地址：%s", data.getVariable("address").toString()));

        listview = view.findViewById(R.id.list_spaces);
        listview.delegate = new FMListView.Delegate() {
            @Override
            public void didSelectRowAtIndexPath(View view, FMIndexPath indexPath) {
                // Rows are dispatched by their "type" string; the row index is the position in
                // arr_data, so the list and this handler see the same order.
                DataObject index_data = arr_data.get(indexPath.row);
                if(index_data.getVariable("type").equals("tel"))
                    callCellPhone(index_data.getVariable("value").toString());
                else if(index_data.getVariable("type").equals("map")) {
                    // Coordinates are stored as strings and parsed here. A non-numeric value
                    // (empty, or "null") gets an alert instead of a map.
                    try {
                        float latitude = Float.parseFloat(index_data.getVariable("latitude").toString());
                        float longitude = Float.parseFloat(index_data.getVariable("longitude").toString());
                        openMap(latitude, longitude);
                    } catch (NumberFormatException e) {
                        Constants.ErrorAlertDialog(act, "提示", "找不到場地座標", null, "確定", null, null);
                    }
                }
                else if(index_data.getVariable("type").equals("video")) {
                    Log.e("Milo", index_data.getVariable("value").toString());
                    callBrowser(index_data.getVariable("value").toString());
                }
                else if(index_data.getVariable("type").equals("web")) {
                    // Info pages stay inside the app: a new web fragment gets the whole venue
                    // record plus this row's URL and is pushed on the fragment stack.
                    fg = (SpaceDetailWebFragment) new SpaceDetailWebFragment()
                            .setLayoutResourceId(R.layout.layout_space_detail_web);
                    fg.setData(data, index_data.getVariable("value").toString());
                    getFragmentActivity().pushFragment(fg, false);
                }

            }
        };
        listview.dataSource = new FMListView.DataSource() {
            @Override
            public int numberOfRowsInSection(FMListView.FMBaseAdapter adapter, int section) {
                // One list row per action from buildDict; the list is empty when the venue has no
                // non-empty fields.
                return arr_data.size();
            }

            @Override
            public int numberOfSectionsInListView(FMListView.FMBaseAdapter adapter) {
                return 0;
            }

            @Override
            public View getItemView(FMListView adapter, View view, FMIndexPath indexPath) {

                // Reuses a recycled row view through the ViewHolder kept in its tag, inflating and
                // wiring a new one only when none is passed in.
                if (view == null) {
                    LayoutInflater layoutInflater = act.getLayoutInflater();
                    view = layoutInflater.inflate(R.layout.cell_space_detail, null);
                    holder = new ListSpaceDetailViewHolder();
                    holder.txtTitle = view.findViewById(R.id.text_title);

                    view.setTag(holder);
                } else {
                    holder = (ListSpaceDetailViewHolder) view.getTag();
                }

                DataObject index_data = arr_data.get(indexPath.row);

                // Phone rows show the number, map rows a fixed label, and video and web rows the
                // label buildDict stored under "name".
                if(index_data.getVariable("type").equals("tel"))
                    holder.txtTitle.setText(String.format("撥打電話至 %s", index_data.getVariable("value").toString()));
                else if(index_data.getVariable("type").equals("map"))
                    holder.txtTitle.setText("地圖導航");
                else if(index_data.getVariable("type").equals("video"))
                    holder.txtTitle.setText(index_data.getVariable("name").toString());
                else if(index_data.getVariable("type").equals("web"))
                    holder.txtTitle.setText(index_data.getVariable("name").toString());

                return view;
            }

            @Override
            public View getSectionView(FMListView adapter, View view, int section) {
                return null;
            }
        };

        view.findViewById(R.id.n_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back pops this fragment off the fragment stack instead of starting an activity.
                getFragmentActivity().popFragment();
            }
        });
    }

    /**
     * Rebuilds the action rows at once, so it needs a complete record before the view appears;
     * calling it again replaces both the record and the rows.
     */
    public void setData(DataObject data) {
        this.data = data;
        this.arr_data = buildDict();
    }

    /**
     * Turns the venue record into action rows in the fixed order of listItemName, skipping any
     * field whose value is the empty string. Phone becomes a tel row, position a map row carrying
     * longitude and latitude, video a video row, and every other key a web row labelled from the
     * map. For example, with phone empty and position, photo and hotel set, the rows are map, then
     * web for photo, then web for hotel. On any exception it logs and returns null.
     */
    private ArrayList<DataObject> buildDict() {
        try {
            Map<String, String> map = new HashMap<>();
            map.put("photo", "場地照片"); //場地相片連結
            map.put("area", "場地配置圖");
            map.put("video", "VR影片");
            map.put("decoplan", "平面配置圖");
            map.put("traffic", "交通資訊");
            map.put("hotel", "住宿資訊");
            map.put("meal", "餐飲美食");
            map.put("travel", "觀光旅遊");
            map.put("hospital", "醫療資訊");

            // The order of this list sets the order of rows on screen; "phone" and "position" have
            // no label in the map because getItemView builds their titles itself.
            List<String> listItemName = Arrays.asList(
                    "phone", "position", "photo", "area", "video", "decoplan", "traffic", "hotel", "meal", "travel", "hospital"
            );
            ArrayList<DataObject> arr = new ArrayList<>();

            for(String key : listItemName) {
                if(!data.getVariable(key).toString().equals("")) {
                    DataObject obj = new DataObject();
                    obj.setVariable("key", key);
                    obj.setVariable("value", data.getVariable(key).toString());

                    if(key.equals("phone")) {
                        obj.setVariable("type", "tel");
                    } else if(key.equals("position")) {
                        obj.setVariable("type", "map");
                        // Coordinates are copied as strings; didSelectRowAtIndexPath parses them
                        // to floats only when the row is tapped.
                        obj.setVariable("longitude", data.getVariable("longitude").toString());
                        obj.setVariable("latitude", data.getVariable("latitude").toString());
                    }
                    else if(key.equals("video")) {
                        obj.setVariable("type", "video");
                        obj.setVariable("name", map.get(key));
                    }
                    else {
                        obj.setVariable("type", "web");
                        obj.setVariable("name", map.get(key));
                    }
                    arr.add(obj);
                }
            }
            return arr;
        } catch (Exception e) {
            Log.e("Ezra", "buildDict error reason = " + e.toString());
            return null;
        }
    }

    static class ListSpaceDetailViewHolder {
        TextView txtTitle;
    }

    /**
     * One holder field shared by getItemView; each call sets it to the holder of the row being
     * filled before using it.
     */
    private ListSpaceDetailViewHolder holder;

    /**
     * Asks the user to confirm leaving the app, then opens the URL with ACTION_VIEW, which Android
     * hands to a browser or another app that can show it.
     */
    protected void callBrowser(String strURL) {
        AlertDialog alertDialog = Constants.ErrorAlertDialog(act, "提示", "此動作將會離開本應用程式", "取消", "確定", null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strURL));
                        startActivity(myIntent);
                    }
                });

        alertDialog.show();
    }

    /**
     * ACTION_CALL dials without a further prompt and needs the CALL_PHONE permission, so on API 23
     * and later without it the number goes to the parent MainTabActivity's callPhonePermissionAsk;
     * with the permission, or below API 23 where it is granted at install, a confirmation dialog
     * comes first.
     */
    protected void callCellPhone(final String phone) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ActivityCompat.checkSelfPermission(act, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ((MainTabActivity)this.getActivity().getParent()).callPhonePermissionAsk(phone);

        }else {
            AlertDialog alertDialog = Constants.ErrorAlertDialog(act, "提示", "此動作將會離開本應用程式", "取消", "確定", null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent myIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                            act.startActivity(myIntent);
                        }
                    });

            alertDialog.show();
        }
    }

    /**
     * Needs both coarse and fine location; if either is missing on API 23 and later, the parent
     * MainTabActivity's openMapPermissionAsk gets the coordinates. Otherwise, after confirmation,
     * it shows a progress dialog, checks that GPS is on and starts a location request whose
     * callback builds the directions URL.
     */
    protected void openMap(final float latitude , final float longitude) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (ActivityCompat.checkSelfPermission(act, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(act, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            ((MainTabActivity)this.getActivity().getParent()).openMapPermissionAsk(latitude, longitude);

        }else {
            AlertDialog alertDialog = Constants.ErrorAlertDialog(act, "提示", "此動作將會離開本應用程式", "取消", "導航", null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            final ProgressDialog tmpdialog = Constants.ProgressDialog(act, "取得定位中...請稍候");
                            tmpdialog.show();

                            // A new GPSLocation is created on each confirmation and kept in
                            // userlocation so the callbacks can stop it.
                            userlocation = new GPSLocation(getActivity(), false);

                            if(userlocation.isOpenGPS()) {
                                // Set before StartLocation is called; both outcomes close the
                                // progress dialog and call EndLocation to stop further updates.
                                userlocation.setCallback(new GPSLocation.onGPSCallback() {

                                    @Override
                                    public void onLocation(Location location) {
                                        tmpdialog.cancel();
                                        userlocation.EndLocation();

                                        // gps 緯度、經度
                                        double lat_ = location.getLatitude();
                                        double lng_ = location.getLongitude();

                                        // Builds a maps directions URL from the device's current
                                        // fix to the tapped venue's coordinates, for example
                                        // daddr=23.700000,120.500000. The %f format writes six
                                        // decimal places.
                                        String url=String.format("http://maps.google.com/maps?f=d&saddr=%f,%f&daddr=%f,%f&hl=tw",
                                                lat_, lng_,
                                                latitude, longitude);

                                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        act.startActivity(myIntent);

                                    }

                                    @Override
                                    public void notFoundLocation() {
                                        tmpdialog.cancel();
                                        userlocation.EndLocation();
                                        Constants.ErrorAlertDialog(act, "提示", "找不到定位，請稍後再試", null, "確定", null, null).show();
                                    }
                                });

                                userlocation.StartLocation();

                            }else {
                                // With GPS off no location request starts; the alert's button
                                // opens the system location settings so the user can turn it on.
                                tmpdialog.cancel();

                                Constants.ErrorAlertDialog(act, "提示", "請開啟GPS定位", null, "確定", null,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                                startActivity(myIntent);
                                            }
                                        }).show();
                            }
                        }
                    });

            alertDialog.show();
        }
    }
}
