/*
 * Lists sports venues fetched from the place API and offers actions for each venue. viewDidAppear
 * binds the list's delegate and data source to arr_data, clears that list and calls
 * requestSpaceData. requestSpaceData shows a progress dialog guarded by a 7-second timer, sends a
 * GET through the shared request handler, and passes the response's data array to parseSpaceData,
 * which fills arr_data and reloads the list. Tapping a row pushes a detail fragment.
 * doActionOption builds a numbered dialog for calling, map navigation and opening linked pages;
 * calling and navigation check runtime permissions and ask for confirmation before leaving the
 * app.
 */
package gov.britelin.nhsag2021.Space;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galrevan.android.framework.Commander;
import com.galrevan.android.framework.dataobject.DataObject;
import com.galrevan.android.framework.request.RequestCallback;
import com.galrevan.android.framework.request.RequestHandler;
import com.galrevan.android.framework.request.RequestObject;
import com.galrevan.android.framework.ui.FMFragment;
import com.galrevan.android.framework.ui.FMIndexPath;
import com.galrevan.android.framework.ui.FMListView;

import gov.britelin.nhsag2021.CateActivity;
import gov.britelin.nhsag2021.Constants;
import gov.britelin.nhsag2021.Custom.CustomWebActivity;
import gov.britelin.nhsag2021.GPSLocation;
import gov.britelin.nhsag2021.MainTabActivity;
import gov.britelin.nhsag2021.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpaceFragment extends FMFragment {

    /**
     * Cached in viewDidAppear and used by every later dialog, inflater and intent, so it is null
     * until the view has appeared.
     */
    private Activity act                = null;

    private boolean isRequest           = false;
    private GPSLocation userlocation    = null;
    private FMListView space_listview   = null;
    /**
     * Backing list for the rows: row index n of the list view maps directly to arr_data.get(n),
     * and each item holds the sixteen keys copied in parseSpaceData.
     */
    private ArrayList<DataObject> arr_data = new ArrayList<>();
    /**
     * Reassigned on every getItemView call to the holder of the row being bound.
     */
    private ListSpaceViewHolder holder;
    private Button btnLeft              = null, btnRight = null;
    /**
     * Caches a cell's subviews so a recycled row does not repeat findViewById; it is stored as the
     * row view's tag.
     */
    static class ListSpaceViewHolder {
        TextView txtTitle, txtCate, txtName, txtAddress, txtPhone;
        FrameLayout layout_cell;
    }

    private WebView web;
    private PopupWindow popupWindow;
    private View rootView;

    /**
     * Order matters here: the delegate and data source are set before requestSpaceData runs, so
     * the reloadData call in parseSpaceData has something to bind rows with.
     */
    @Override
    protected void viewDidAppear(final ViewGroup rootView){
        super.viewDidAppear(rootView);
        fragmentBar.setVisibility(View.GONE);

        act = getActivity();

        space_listview = (FMListView) rootView.findViewById(R.id.list_spaces);
        space_listview.delegate = new FMListView.Delegate() {
            @Override
            public void didSelectRowAtIndexPath(View v, FMIndexPath indexPath) {
                // The tapped row index is used directly as the arr_data index, so the data source
                // and the list must stay in step.
                final DataObject item = SpaceFragment.this.arr_data.get(indexPath.row);
                SpaceDetailFragment detail_frag = (SpaceDetailFragment) new SpaceDetailFragment()
                        .setLayoutResourceId(R.layout.layout_space_detail);
                detail_frag.setData(item);
                getFragmentActivity().pushFragment(detail_frag, false);
            }
        };
        space_listview.dataSource = new FMListView.DataSource() {
            @Override
            public int numberOfSectionsInListView(FMListView.FMBaseAdapter listView) {
                return 0;
            }

            @Override
            public int numberOfRowsInSection(FMListView.FMBaseAdapter listView, int section) {
                // Row count follows arr_data, so the list stays empty until parseSpaceData adds
                // items and calls reloadData.
                return SpaceFragment.this.arr_data.size();
            }

            @Override
            public View getItemView(FMListView listView, View convertView, FMIndexPath indexPath) {
                View rowView = convertView;
                // A null convertView means no recycled row is available, so a new cell is inflated
                // and its holder is built once.
                if (rowView == null) {
                    LayoutInflater inflater = SpaceFragment.this.act.getLayoutInflater();
                    rowView = inflater.inflate(R.layout.cell_space, null);
                    holder = new ListSpaceViewHolder();
                    holder.txtTitle = (TextView)rowView.findViewById(R.id.spacecell_txt_title);
                    holder.txtCate = (TextView)rowView.findViewById(R.id.spacecell_txt_cate);
                    holder.txtName = (TextView)rowView.findViewById(R.id.spacecell_txt_name);
                    holder.txtAddress = (TextView)rowView.findViewById(R.id.spacecell_txt_address);
                    holder.txtPhone = (TextView)rowView.findViewById(R.id.spacecell_txt_phone);
                    holder.layout_cell = (FrameLayout)rowView.findViewById(R.id.layout_space_cell);
                    rowView.setTag(holder);
                } else {
                    // A recycled row already carries its holder as a tag, so only the texts and
                    // background change below.
                    holder = (ListSpaceViewHolder)rowView.getTag();
                }
                final DataObject item = SpaceFragment.this.arr_data.get(indexPath.row);
                // Rows alternate colours by index: row 0 gets the white colour, row 1 the other
                // colour, row 2 white again.
                if (indexPath.row % 2 != 0){
                    holder.layout_cell.setBackgroundColor(ContextCompat.getColor(SpaceFragment.this.act,
                            R.color.colorSpaceCellOther));
                } else {
                    holder.layout_cell.setBackgroundColor(ContextCompat.getColor(SpaceFragment.this.act,
                            R.color.colorSpaceCellWhite));
                }
                // Values are raw JSON values, so toString turns a JSON null into the text "null".
                // The title view shows sport_cate and the category view shows title.
                holder.txtTitle.setText(item.getVariable("sport_cate").toString());
                holder.txtCate.setText(item.getVariable("title").toString());
                holder.txtName.setText(item.getVariable("position").toString());
                holder.txtAddress.setText(item.getVariable("address").toString());
                holder.txtPhone.setText(item.getVariable("phone").toString());

                return rowView;
            }

            @Override
            public View getSectionView(FMListView listView, View convertView, int section) {
                return null;
            }
        };

        // Clearing first means the items parsed from this request are the only rows.
        this.arr_data.clear();
        this.requestSpaceData();

        rootView.findViewById(R.id.n_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SpaceFragment.this.act, CateActivity.class);
                // CLEAR_TOP with SINGLE_TOP returns to an existing CateActivity in the task and
                // closes the activities above it, rather than stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                SpaceFragment.this.startActivity(intent);
            }
        });

        // Keeps the root view passed in for use after this method returns.
        this.rootView=rootView;
    }

    @Override
    public void onDestroy() {
        // The web view is created only elsewhere, so this guard covers the case where none was
        // ever made.
        if (web != null) {
            web.destroy();
        }
        super.onDestroy();
    }
    
    /**
     * Opens the given address in CustomWebActivity, which reads it from the "url" extra. The same
     * flags keep a single copy of that activity on top of the task.
     */
    private void showPopup(String url) {
        Intent intent = new Intent(act, CustomWebActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        intent.putExtras(bundle);
        startActivity(intent);
    }


    /**
     *  @brief  顯示場地的操作選項
     */
    protected void doActionOption(final DataObject data) {
        // Each dialog row gets its index from idx. Row 0 is always the venue summary, and each
        // present field takes the next number, so the index a tap reports matches the number
        // stored for that option.
        final Activity act = this.act;
        List<String> options = new ArrayList<>();
        int order_phone, order_pos, order_photo, order_area, order_video, order_deco, order_traffic, order_hotel, order_meal, order_travel, order_hospital;
        // -1 marks an absent option; no dialog index is negative, so an absent option can never
        // match a tap.
        order_photo = order_area = order_video = order_deco = order_traffic = order_hotel = order_meal = order_travel = order_hospital = -1;
        String photo_url,area_url, video_url, deco_url, traffic_url, hotel_url, meal_url, travel_url, hospital_url;
        photo_url=area_url=video_url=deco_url=traffic_url=hotel_url=meal_url=travel_url=hospital_url = null;
        // Summary row at index 0; its values match no stored position (all are 1 or more, or -1),
        // so tapping it does nothing.
        options.add(String.format("競賽項目：%s %s %s\n%s",
                data.getVariable("sport_cate").toString(), data.getVariable("title").toString(), data.getVariable("position").toString(), data.getVariable("address")));
        // Numbering starts at 1 because index 0 is the summary row.
        int idx = 1;
        // Example: with a phone, no position, and both photo and area present, the rows are
        // summary 0, phone 1, photo 2, area 3.
        if(!TextUtils.isEmpty(data.getVariable("phone").toString())) {
            options.add(String.format("%d. 撥打電話至\"%s\"", idx, data.getVariable("phone").toString()));
            order_phone = idx;
            idx++;
        } else { order_phone = -1; }
        if(!TextUtils.isEmpty(data.getVariable("position").toString())) {
            options.add(String.format("%s. 地圖導航", idx));
            order_pos = idx;
            idx++;
        } else { order_pos = -1; }
        // The three branches cover photo only, area only, or both; when both are empty, neither
        // option is added.
        if(!(data.getVariable("photo").toString()).equals("") && (data.getVariable("area").toString()).equals("")){
            options.add(String.format("%d. 場地照片", idx));
            order_photo = idx;
            idx++;
            photo_url = data.getVariable("photo").toString();
        }else if (!(data.getVariable("area").toString()).equals("") && (data.getVariable("photo").toString()).equals("")) {
            options.add(String.format("%d. 場地配置圖", idx));
            order_area = idx;
            idx++;
            area_url = data.getVariable("area").toString();
        }else if (!(data.getVariable("photo").toString()).equals("") && !(data.getVariable("area").toString()).equals("")){
            options.add(String.format("%d. 場地照片", idx));
            order_photo = idx;
            idx++;
            photo_url = data.getVariable("photo").toString();
            options.add(String.format("%d. 場地配置圖", idx));
            order_area = idx;
            idx++;
            area_url = data.getVariable("area").toString();
        }
        if (!(data.getVariable("video").toString()).equals("")) {
            options.add(String.format("%d. VR影片", idx));
            order_video = idx;
            idx++;
            video_url = data.getVariable("video").toString();
        }
        if (!(data.getVariable("decoplan").toString()).equals("")) {
            options.add(String.format("%d. 平面配置圖", idx));
            order_deco = idx;
            idx++;
            deco_url = data.getVariable("decoplan").toString();
        }
        if (!(data.getVariable("traffic").toString()).equals("")) {
            options.add(String.format("%d. 交通資訊", idx));
            order_traffic = idx;
            idx++;
            traffic_url = data.getVariable("traffic").toString();
        }
        if (!(data.getVariable("hotel").toString()).equals("")) {
            options.add(String.format("%d. 住宿資訊", idx));
            order_hotel = idx;
            idx++;
            hotel_url = data.getVariable("hotel").toString();
        }
        if (!(data.getVariable("meal").toString()).equals("")) {
            options.add(String.format("%d. 餐飲美食", idx));
            order_meal = idx;
            idx++;
            meal_url = data.getVariable("meal").toString();
        }
        if (!(data.getVariable("travel").toString()).equals("")) {
            options.add(String.format("%d. 觀光旅遊", idx));
            order_travel = idx;
            idx++;
            travel_url = data.getVariable("travel").toString();
        }
        // Hospital is the last option, so idx is not advanced after it.
        if (!(data.getVariable("hospital").toString()).equals("")) {
            options.add(String.format("%d. 醫療資訊", idx));
            order_hospital = idx;
            hospital_url = data.getVariable("hospital").toString();
        }
        // Copied into finals so the dialog's anonymous listener can capture them.
        final int pos_phone = order_phone;
        final int pos_py = order_pos;
        final int pos_photo = order_photo;
        final int pos_area = order_area;
        final int pos_video = order_video;
        final int pos_deco = order_deco;
        final int pos_traffic = order_traffic;
        final int pos_hotel = order_hotel;
        final int pos_meal = order_meal;
        final int pos_travel = order_travel;
        final int pos_hospital = order_hospital;
        final String url_photo = photo_url;
        final String url_area = area_url;
        final String url_video = video_url;
        final String url_deco = deco_url;
        final String url_traffic = traffic_url;
        final String url_hotel = hotel_url;
        final String url_meal = meal_url;
        final String url_travel = travel_url;
        final String url_hospital = hospital_url;


        // which is the tapped row's index in options, compared against the numbers recorded while
        // building the list.
        Constants.AlertWithMultipleSelect(act, "您要執行？", options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int which) {
                // Calling may go through a permission request or a confirmation dialog before any
                // call starts.
                if(which == pos_phone) {
                    SpaceFragment.this.callCellPhone(data.getVariable("phone").toString());
                } else if(which == pos_py) {
                    // Latitude and longitude are parsed only when navigation is chosen; a
                    // non-numeric value (empty, or "null") gets an alert instead of a map.
                    try {
                        float lat = Float.parseFloat(data.getVariable("latitude").toString());
                        float lon = Float.parseFloat(data.getVariable("longitude").toString());
                        SpaceFragment.this.openMap(data.getVariable("position").toString(),
                                data.getVariable("address").toString(), lat, lon);
                    } catch (NumberFormatException e) {
                        Constants.ErrorAlertDialog(act, "提示", "找不到場地座標", null, "確定", null, null);
                    }
                } else if ( which == pos_photo) {
                    // Photo and area open in an external viewer through ACTION_VIEW, while the
                    // other link options open in CustomWebActivity.
                    if ( url_photo != null) {
                        Uri webpage = Uri.parse(url_photo);
                        Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, webpage);
                        SpaceFragment.this.startActivity(openUrlIntent);
                    }
                } else if ( which == pos_area) {
                    if ( url_area != null) {
                        Uri webpage = Uri.parse(url_area);
                        Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, webpage);
                        SpaceFragment.this.startActivity(openUrlIntent);
                    }
                } else if ( which == pos_video) {
                    if ( url_video != null) {
                        showPopup(url_video);
                    }
                } else if ( which == pos_deco) {
                    if ( url_deco != null) {
                        showPopup(url_deco);
                    }
                } else if ( which == pos_traffic) {
                    if ( url_traffic != null) {
                        showPopup(url_traffic);
                    }
                } else if ( which == pos_hotel) {
                    if ( url_hotel != null) {
                        showPopup(url_hotel);
                    }
                } else if ( which == pos_meal) {
                    if ( url_meal != null) {
                        showPopup(url_meal);
                    }
                } else if ( which == pos_travel) {
                    if ( url_travel != null) {
                        showPopup(url_travel);
                    }
                } else if ( which == pos_hospital) {
                    if ( url_hospital != null) {
                        showPopup(url_hospital);
                    }
                }
            }
        }, null).show();
    }

    /**
     *  @brief  撥打電話
     */
    protected void callCellPhone(final String phone) {
        // Becomes true only on Android 6.0 and above when CALL_PHONE is already granted, and it
        // then allows the confirmation dialog below.
        boolean needUserApprove_Phone = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //6.0才加入動態權限的處理
            int hasCallPhonePermission = ActivityCompat.checkSelfPermission(this.act,
                    Manifest.permission.CALL_PHONE);
            // Without the permission, the request is handed to the parent MainTabActivity with the
            // number. This assumes the hosting activity's parent is a MainTabActivity; otherwise
            // the cast fails.
            if (hasCallPhonePermission != PackageManager.PERMISSION_GRANTED) {
                ((MainTabActivity) getActivity().getParent()).callPhonePermissionAsk(phone);
            } else {
                needUserApprove_Phone=true;
            }
        }
        // Below Android 6.0 the permission comes with the install, so the dialog always shows. On
        // newer versions it shows only once the permission is granted.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M||needUserApprove_Phone) {
            Constants.ErrorAlertDialog(this.act, "提示",
                    "此動作將會離開本應用程式",
                    "取消", "確定", null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int which) {
                            // ACTION_CALL dials at once, without the dialer's own confirmation,
                            // which is why the dialog above asks first.
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                            SpaceFragment.this.act.startActivity(intent);
                        }
                    }).show();
        }
    }

    /**
     *  @brief 開啟地圖
     */
    protected void openMap(final String place_name, final String place_addr,
                           final float lat, final float lon) {
        // Both coarse and fine location are required; if either is missing, the parent activity
        // gets the coordinates to request permission, and this call ends.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this.act, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this.act, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ((MainTabActivity) getActivity().getParent()).openMapPermissionAsk(lat, lon);
                return;
            }
        }
        // Location is fetched only after the user confirms, so declining costs no GPS work.
        Constants.ErrorAlertDialog(this.act, "提示",
                "此動作將會離開本應用程式",
                "取消", "導航", null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int which) {
                        final ProgressDialog dialog = Constants.ProgressDialog(SpaceFragment.this.act, "取得定位中...請稍候");
                        dialog.show();
                        // Stored in a field so the locator stays referenced while it waits for a
                        // fix.
                        SpaceFragment.this.userlocation = new GPSLocation(SpaceFragment.this.getActivity(), false);
                        // The callback is set before StartLocation so that a fix arriving early is
                        // not missed.
                        if (userlocation.isOpenGPS()) {
                            userlocation.setCallback(new GPSLocation.onGPSCallback() {
                                @Override
                                public void onLocation(Location locationResult) {
                                    dialog.cancel();
                                    double obj_lat = locationResult.getLatitude();
                                    double obj_lon = locationResult.getLongitude();
                                    // Start is the device's current fix and destination is the
                                    // venue coordinates passed in; %f gives six decimals, for
                                    // example 23.700000,120.430000.
                                    String UrlStr = String.format("http://maps.google.com/maps?f=d&saddr=%f,%f&daddr=%f,%f&hl=tw",
                                                            obj_lat, obj_lon, lat, lon);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(UrlStr));
                                    SpaceFragment.this.act.startActivity(intent);
                                }

                                @Override
                                public void notFoundLocation() {
                                    // Every callback path cancels the progress dialog before
                                    // showing anything else.
                                    dialog.cancel();
                                    Constants.ErrorAlertDialog(SpaceFragment.this.act, "提示", "找不到定位，請稍後再試",
                                            null, "確定", null, null).show();
                                }
                            });
                            userlocation.StartLocation();
                        } else {
                            // With GPS off, no location is started; the user is offered the system
                            // location settings instead.
                            dialog.cancel();
                            Constants.ErrorAlertDialog(SpaceFragment.this.act, "提示", "請開啟GPS定位",
                                    null, "確定", null,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            SpaceFragment.this.startActivity(intent);
                                        }
                                    }).show();
                        }
                    }
                }).show();
    }

    /**
     * Loading dialog shared between requestSpaceData, its network callback and the timer handler.
     */
    private ProgressDialog dialog;
    private Timer timer;

    /**
     * Runs on the timer's background thread, so it only posts a message; the dialog itself is
     * closed on the handler's thread.
     */
    public class MyTimerTask extends TimerTask {
        public void run() {
            Message message = new Message();
            message.what = 1; // 1：Timer觸發
            mainThread.sendMessage(message);
        }
    }

    /**
     * Created with the no-argument constructor, so it uses the looper of the thread that builds
     * the fragment, normally the main thread, where touching the dialog is allowed.
     */
    private Handler mainThread = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // The task is scheduled to repeat, but cancelling the timer on the first message
                // makes it fire once, 7 seconds after the request starts.
                timer.cancel();
                if(dialog.isShowing()) {
                    dialog.cancel();
                }

            }
        }// end handleMessage
    };// end new Handler

    /**
     *  @brief   連接伺待服器，拿取運動場地資料
     */
    protected void requestSpaceData() {
        // 設定一個timer，7s後關閉載入中的對話框
        // A retry comes back here, so the previous request's timer is stopped first.
        if (timer != null) {
            timer.cancel();
        }
        // Passing true makes the timer's thread a daemon, so it does not keep the process alive.
        timer = new Timer(true);
        timer.schedule(new MyTimerTask(), 7000, 7000);

        // A new dialog replaces the field's previous one, and the timer handler closes this newest
        // one.
        this.dialog = Constants.ProgressDialog(this.act, "資料載入中...請稍候");
        this.dialog.show();
        String url = Constants.API_GET_PLACE;
        // The request handler is looked up by name from the shared Commander, so one handler
        // serves this fragment's requests.
        final RequestHandler handler = (RequestHandler) Commander.instance().handlerWithName("fm.request");
        final RequestObject req = new RequestObject();
        req.setUrl(url);
        req.setMethod(RequestObject.METHOD.GET);
        // The listener is added before request is called so that no status change is missed.
        handler.addListener(new RequestCallback() {
            @Override
            public void detectRequestStatus(RequestHandler requestHandler, RequestStatus requestStatus) {
                if (requestStatus == RequestStatus.Finish) {
                    try {
                        // The dialog is closed before parsing, so a malformed response still
                        // dismisses it; parse errors are only logged.
                        SpaceFragment.this.dialog.cancel();
                        JSONObject json = new JSONObject(requestHandler.getReceiveString());
                        int code = json.getInt("code");
                        // Any code other than 200 shows the server's reason text, and the list
                        // stays as it is.
                        if ( code != 200) {
                            String reason = json.getString("reason");
                            Constants.ErrorAlertDialog(SpaceFragment.this.act, "提示", reason, "確定", null, null, null).show();
                        } else {
                            // The data field is read as text and parsed again as a JSON array in
                            // parseSpaceData.
                            String JsonData = json.getString("data");
                            parseSpaceData(JsonData);
                        }
                    } catch ( Exception e ) {
                        Log.e("Morgan", "Get space data error reason = " + e.toString());
                    }
                } else if ( requestStatus == RequestStatus.NoNetworkConnection || requestStatus == RequestStatus.Fail) {
                    SpaceFragment.this.dialog.cancel();
                    Constants.ErrorAlertDialog(SpaceFragment.this.act, "提示", "請確認您的網路連線狀態",
                            "取消", "重試", null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retrying runs requestSpaceData in full again, with a new
                                    // timer, dialog and request.
                                    requestSpaceData();
                                }
                            }).show();

                }
            }
        });
        // Sends the request. The listener above handles the result.
        handler.request(req);
    }

    /**
     *  @brief  解析運動場地資料
     */
    protected void parseSpaceData(String data) {
        try {
            JSONArray JsonArr;
            JSONObject fieldObj;
            // Throws if data is not a JSON array; the catch below then logs it and leaves the list
            // unchanged.
            JsonArr = new JSONArray(data);
            // Every item must contain all sixteen keys. get throws on a missing key, which ends
            // the whole parse at that item.
            String[] fields = {"title", "sport_cate", "position", "address", "phone", // 5
                               "longitude", "latitude", "photo", "area", "video", // 10
                               "decoplan", "traffic", "hotel", "meal", "travel", "hospital"};
            List<String> fields_keys = Arrays.asList(fields);
            // Items are added to arr_data in server order, which sets their row order.
            for ( int arr_idx = 0; arr_idx < JsonArr.length(); ++arr_idx ) {
                DataObject dataObj = new DataObject();
                fieldObj = JsonArr.getJSONObject(arr_idx);
                for ( String key : fields_keys ) {
                    // The values are stored as they come from JSON (strings, numbers or null), and
                    // readers call toString on them.
                    dataObj.setVariable(key, fieldObj.get(key) );
                }

                // Items added before an error stay in arr_data even when the parse stops early.
                this.arr_data.add(dataObj);
            }
            // Reached only when every item parsed; only then do the new rows appear.
            this.space_listview.reloadData();
        } catch (Exception e) {
            // A parse failure is only logged, with no alert, so the user sees the list unchanged.
            Log.e("Morgan", "parse spaces json data error reason = " + e.toString());
        }
    }
}
