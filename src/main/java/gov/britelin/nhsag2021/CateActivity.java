/*
 * Loads a list of categories from the server and shows them in a grid, three per row, with tapping
 * an icon opening MainTabActivity at that category's position. onResume starts two independent
 * network flows: it fetches the FCM instance token, stores it and posts it to the server, and in
 * parallel calls requestCate. requestCate arms a 7-second repeating timer and shows a progress
 * dialog; the timer posts message 1 to mainThread, which reports a timeout only if the dialog is
 * still up. The parsed categories, plus fixed local entries, live in arr_cate, which the
 * FMListView data source reads on every bind.
 */
package gov.britelin.nhsag2021;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrevan.android.framework.Commander;
import com.galrevan.android.framework.dataobject.DataObject;
import com.galrevan.android.framework.request.RequestCallback;
import com.galrevan.android.framework.request.RequestHandler;
import com.galrevan.android.framework.request.RequestObject;
import com.galrevan.android.framework.ui.FMIndexPath;
import com.galrevan.android.framework.ui.FMListView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The raw JSON of the last successful category load (receive_data) is handed unchanged to
 * MainTabActivity together with the tapped index, so the index must match the position in that
 * data plus the locally appended entries.
 */
public class CateActivity extends Activity {
    /* Field */
    public List<DataObject> arr_cate = new ArrayList<DataObject>();

    /**
     * Replaced on every requestCate call; mainThread's timeout check and each request callback
     * read whichever dialog is current.
     */
    private ProgressDialog dialog;
    private FMListView listCate = null;
    private ListCateViewHolder holder;
    /* Send & Receive data */
    private String receive_data = "";

    /* ImageLoader */
    private DisplayImageOptions options;
    /**
     * ImageLoader is a process-wide singleton, initialised in onCreate before any cell can call
     * displayImage.
     */
    private ImageLoader imageLoader;
    /**
     * One shared listener for all icons, so the fade-in bookkeeping spans every row.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    /**
     * Positions matter: 0 is used for _MOMENT and _CURERA, 1 for _PLACE and 2 for _SETTING, both
     * in getItemView and in the items requestCate appends.
     */
    private int[] arr_default_icon = new int[] {
            R.mipmap.btn03, R.mipmap.btn06,
            R.mipmap.btnset};
    /**
     * Only indices 0 and 1 are read, giving fixed labels for _MOMENT and _PLACE in place of the
     * server's name field.
     */
    private String[] arr_default_txt = new String[] { "精彩時刻", "場館資訊"};

    /**
     * Replaced in requestCate because a cancelled java.util.Timer cannot schedule new tasks.
     */
    private Timer timer = new Timer();
    /**
     * One-based position of the _ACT entry in arr_cate, set in requestCate; requestActivityTime
     * subtracts 1 to turn it into the list index.
     */
    private int act_index = 0;

    /* 訊息Listener */
    private Handler mainThread = new Handler()
    {
        // Runs on the thread that created this Handler, the activity's main thread, so the Timer
        // background thread never touches views directly; only what == 1 is acted on.
        @Override
        public void handleMessage (Message msg)
        {
            /* Request timeout */
            if (msg.what == 1)
            {
                // Stops further 7-second ticks; any other tasks on this timer, such as
                // goCheckToken's, stop with it.
                timer.cancel();
                // A finished request has already cancelled the dialog, so a tick arriving after
                // success passes silently and only a request still pending after 7 seconds
                // produces the network alert.
                if (dialog.isShowing())
                {
                    dialog.cancel();
                    Constants.ErrorAlertDialog(CateActivity.this, "提示", "請確認您的網路連線狀態!", null, "確定", null, null);
                }
            }
        }
    };

    /**
     * Runs on every return to the screen, so both the token registration and the category reload
     * repeat each time; requestCate starts at once and does not wait for the token task.
     */
    @Override
    protected void onResume() {
        super.onResume();
        /* Regist FCM Token*/
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                // Without a token nothing is stored or sent to the server, but the category load
                // below proceeds regardless.
                if (!task.isSuccessful()) {
                    Log.w("Morgan", "getInstanceId failed", task.getException());
                    Constants.ErrorAlertDialog(CateActivity.this, "提示", "您的裝置無法取得Google推播憑證", "取消", "確定", null, null);
                    return;
                }
                /* Get new Instance ID token*/
                String token = task.getResult().getToken();
                Log.e("Morgan", "token is here " + token);
                // The token is kept locally through NotificationManager before the server
                // registration, so it is stored even if that request fails.
                NotificationManager.instance(CateActivity.this).setFCMToken(token);
                requestRegistNewVersionFCM(token);
            }
        });
        /* Request Categorys*/
        requestCate();
    }

    /**
     * Cancelling here stops the timer thread from posting timeout messages to a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Safe to call on an already-cancelled Timer; the call has no further effect.
        timer.cancel();
    }

    /* Override onCreate method */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The font-scale override below must run before setContentView so the inflated layout uses
        // the changed metrics.
        super.onCreate(savedInstanceState);
        /* Activity Theme */
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        /* canel user font scale */
        Configuration configuration = getResources().getConfiguration();
        configuration.fontScale = (float) 1.0; //0.85 small size, 1 normal size, 1,15 larger, 1.3 super large

        // Real display metrics are read so the override only changes scaledDensity while keeping
        // the device's density.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // With fontScale fixed at 1.0, scaledDensity equals density, so sp-sized text renders at
        // the same size as dp, whatever the user chose in system settings.
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        // densityDpi is taken from the display's horizontal xdpi, truncated to an int, before
        // updateConfiguration applies both values.
        configuration.densityDpi = (int) getResources().getDisplayMetrics().xdpi;
        getBaseContext().getResources().updateConfiguration(configuration, metrics);

        /* Load the activity view */
        setContentView(R.layout.layout_cate);

        /* init mobile image loader */
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.exchange_p04)
                .showImageForEmptyUri(R.mipmap.exchange_p04) .showImageOnFail(R.mipmap.exchange_p04)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        // The same exchange_p04 placeholder covers loading, an empty URI and a failed load, and
        // images are cached in memory and on disk using RGB_565 bitmaps.
        imageLoader = ImageLoader.getInstance();
        ImageLoaderConfiguration configs = new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(options).build();
        // init is called on the singleton each time onCreate runs, with the options built above as
        // defaults.
        imageLoader.init(configs);

        // Both callbacks are assigned once here; reloadData in requestCate then pulls rows from
        // arr_cate through this data source.
        listCate = (FMListView)findViewById(R.id.cate_listview);
        // Row taps do nothing; navigation is wired on each icon's click listener inside
        // getItemView.
        listCate.delegate = new FMListView.Delegate() {

            @Override
            public void didSelectRowAtIndexPath (View itemView, FMIndexPath indexPath)
            {
            }
        };
        // The list is a single flat run of rows with no section header views; getSectionView
        // returns null.
        listCate.dataSource = new FMListView.DataSource() {
            @Override
            public int numberOfSectionsInListView (FMListView.FMBaseAdapter adapter)
            {
                return 0;
            }

            /* Three categories per row */
            @Override
            public int numberOfRowsInSection (FMListView.FMBaseAdapter adapter, int section)
            {
                // Ceiling division: 7 categories give 7 / 3 = 2 with remainder 1, so 3 rows; 6
                // give exactly 2; an empty list gives 0 rows.
                int cnt = arr_cate.size()/3;
                if (arr_cate.size() % 3 != 0) cnt += 1;
                return cnt;
            }

            @Override
            public View getSectionView (FMListView listView, View convertView, int section)
            {
                return null;
            }

            // Binds one row holding up to three categories, hiding the slots past the end of
            // arr_cate.
            @Override
            public View getItemView (FMListView listView, View convertView, FMIndexPath indexPath)
            {
                // The holder caches the nine child views on the row's tag so recycled rows skip
                // findViewById; the activity-level holder field is simply overwritten per bind.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.cell_cate, null);
                    holder = new ListCateViewHolder();

                    holder.imgIconLeft = (ImageView) convertView.findViewById(R.id.cate_img_left);
                    holder.imgIconMiddle = (ImageView) convertView.findViewById(R.id.cate_img_middle);
                    holder.imgIconRight = (ImageView) convertView.findViewById(R.id.cate_img_right);

                    holder.txtLeft = (TextView) convertView.findViewById(R.id.cate_txt_left);
                    holder.txtMiddle = (TextView) convertView.findViewById(R.id.cate_txt_middle);
                    holder.txtRight = (TextView) convertView.findViewById(R.id.cate_txt_right);

                    holder.linearLeft = (LinearLayout) convertView.findViewById(R.id.cate_linear_left);
                    holder.linearMiddle = (LinearLayout) convertView.findViewById(R.id.cate_linear_middle);
                    holder.linearRight = (LinearLayout) convertView.findViewById(R.id.cate_linear_right);

                    convertView.setTag(holder);
                }
                else {
                    // A recycled row keeps the visibility and text of whatever row it showed
                    // before, which is why each slot below is reset explicitly.
                    holder = (ListCateViewHolder) convertView.getTag();
                }

                for (int i=0; i<3; i++) {
                    // Maps row and slot to the list position; row 2, slot 1 is index 7.
                    int index = (indexPath.row * 3) + i;
                    // Because the row count is a ceiling, slot 0 is always in range. With 7 items,
                    // row 2 shows index 6 on the left, then index 7 hits this branch with i == 1
                    // and hides the middle and right slots.
                    if (index >= arr_cate.size()) {
                        Log.e("Morgan", "index" + i);
                        if (i == 0) {
                        }
                        else if (i == 1) {
                            // Blanking the text as well as hiding stops a recycled row from
                            // keeping a stale label.
                            holder.linearMiddle.setVisibility(View.INVISIBLE);
                            holder.txtMiddle.setText("");
                            holder.linearRight.setVisibility(View.INVISIBLE);
                            holder.txtRight.setText("");
                        }
                        else {
                            holder.linearRight.setVisibility(View.INVISIBLE);
                            holder.txtRight.setText("");
                        }
                        // Later slots are also past the end, so the loop stops here.
                        break;
                    }
                    // This lookup relies on the range check just above having passed.
                    DataObject item = arr_cate.get(index);
                    if (arr_cate.size() < index + 1) {
                        if (i == 0) {
                            holder.linearLeft.setVisibility(View.INVISIBLE);
                            holder.linearMiddle.setVisibility(View.INVISIBLE);
                            holder.linearRight.setVisibility(View.INVISIBLE);
                        }
                        else if (i == 1) {
                            holder.linearMiddle.setVisibility(View.INVISIBLE);
                            holder.linearRight.setVisibility(View.INVISIBLE);
                        }
                        else {
                            holder.linearRight.setVisibility(View.INVISIBLE);
                        }
                        break;
                    }
                    /* Set View visible */
                    ImageView imgIcon;
                    TextView txt;
                    // Slots that are shown are made visible again, undoing any hiding from an
                    // earlier use of this recycled row.
                    if (i == 0) {
                        holder.linearLeft.setVisibility(View.VISIBLE);
                        imgIcon = holder.imgIconLeft;
                        txt = holder.txtLeft;
                    }
                    else if (i == 1) {
                        holder.linearMiddle.setVisibility(View.VISIBLE);
                        imgIcon = holder.imgIconMiddle;
                        txt = holder.txtMiddle;
                    }
                    else {
                        holder.linearRight.setVisibility(View.VISIBLE);
                        imgIcon = holder.imgIconRight;
                        txt = holder.txtRight;
                    }
                    /* Button OnClick Event */
                    imgIcon.setTag(index);
                    // The index travels on the view's tag, so the click reads the position of the
                    // row's latest binding, not a value captured when the listener was made.
                    imgIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick (View view)
                        {
                            // This index is the list position and is the value given to
                            // MainTabActivity as "index".
                            int index = (int)view.getTag();
                            // The _ACT entry first asks the server to confirm the event period;
                            // every other category opens MainTabActivity at once.
                            if (arr_cate.get(index).getVariable("main_cate_id").equals("_ACT")) {
                                // The handler is looked up by name from Commander's registry for
                                // each tap, and the listener added here receives that request's
                                // status changes.
                                RequestHandler rh = (RequestHandler) Commander.instance().handlerWithName("fm.request");
                                RequestObject request = new RequestObject();
                                request.setUrl(Constants.API_POST_TIMECHECK);
                                request.setMethod(RequestObject.METHOD.POST);
                                rh.addListener(new RequestCallback() {
                                    @Override
                                    public void detectRequestStatus(RequestHandler requestHandler, RequestStatus requestStatus) {
                                        if (requestStatus == RequestStatus.Finish) {
                                            String reason;
                                            try {
                                                JSONObject json = new JSONObject(requestHandler.getReceiveString());
                                                int code = json.getInt("code");
                                                if (code != 200) { /* Error Reason */
                                                    // The server may send the two characters
                                                    // backslash-n; each becomes a blank line (two real
                                                    // newlines) in the alert.
                                                    reason = json.getString("reason").replace("\\n", "\n\n"); //Handle "\n", if it is from API side
                                                    Constants.ErrorAlertDialog(CateActivity.this, "提示", reason, "確定", null, null, null).show();
                                                }
                                                else {
                                                    // The android intro text is saved through
                                                    // AccountManager before MainTabActivity starts, so
                                                    // the next screen can read it.
                                                    if (json.has("intro")) {
                                                        JSONObject intro = json.getJSONObject("intro");
                                                        AccountManager.saveIntro(CateActivity.this, intro.getString("android"));
                                                    }
                                                    Intent intent = new Intent(CateActivity.this, MainTabActivity.class);
                                                    Bundle bundle = new Bundle();
                                                    bundle.putInt("index", index);
                                                    // The raw category response goes along so
                                                    // MainTabActivity can rebuild the list it was opened
                                                    // from.
                                                    bundle.putString("data", receive_data);
                                                    intent.putExtras(bundle);
                                                    startActivity(intent);
                                                }
                                            } catch (Exception e) {
                                                Constants.ErrorAlertDialog(CateActivity.this, "提示", "請確認您的網路連線狀態!", null, "確定", null, null);
                                            }
                                        } else if (requestStatus == RequestStatus.NoNetworkConnection) {
                                            Constants.ErrorAlertDialog(CateActivity.this, "提示", "請確認您的網路連線狀態!", null, "確定", null, null);
                                        } else if (requestStatus == RequestStatus.Fail) {
                                            Constants.ErrorAlertDialog(CateActivity.this, "提示", "請確認您的網路連線狀態!", null, "確定", null, null);
                                        }
                                    }
                                });
                                // The request starts after the listener is attached, so no status
                                // is missed.
                                rh.request(request);
                            }
                            else {
                                // Same extras as the _ACT success path, without the server check.
                                Intent intent = new Intent(CateActivity.this, MainTabActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putInt("index", index);
                                bundle.putString("data", receive_data);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        }
                    });
                    /* Set Default Icon*/
                    if (item.getVariable("main_cate_id").equals("_PLACE")) {
                        // _PLACE and _MOMENT use bundled icons and fixed labels and ignore the
                        // item's img and name values.
                        int defaultIcon = arr_default_icon[1];
                        imgIcon.setImageDrawable(getResources().getDrawable(defaultIcon));
                        txt.setText(arr_default_txt[1]);
                    }
                    else if (item.getVariable("main_cate_id").equals("_MOMENT")) {
                        int defaultIcon = arr_default_icon[0];
                        imgIcon.setImageDrawable(getResources().getDrawable(defaultIcon));
                        txt.setText(arr_default_txt[0]);
                    }
                    else if (item.getVariable("main_cate_id").equals("_CURERA")) {
                        // _CURERA shows its name with the same bundled icon as _MOMENT.
                        txt.setText(item.getVariable("name").toString());
                        imgIcon.setImageDrawable(getResources().getDrawable(arr_default_icon[0]));
                    }
                    else if (item.getVariable("main_cate_id").equals("_SETTING")) {
                        txt.setText(item.getVariable("name").toString());
                        int defaultIcon = arr_default_icon[2];
                        imgIcon.setImageDrawable(getResources().getDrawable(defaultIcon));
                    }
                    else if (item.getVariable("main_cate_id").equals("_ACT")) {
                        txt.setText(item.getVariable("name").toString());
                        imgIcon.setImageDrawable(getResources().getDrawable(R.mipmap.btn13));
                    }
                    else {
                        txt.setText(item.getVariable("name").toString());
                        // Only server categories without a special id load their icon from the img
                        // URL, using the shared fade-in listener.
                        imageLoader.displayImage(item.getVariable("img").toString(), imgIcon, options, animateFirstListener);
                    }
                }
                return convertView;
            }
        };
    }

    /**
     * Shows a progress dialog, arms the timeout timer and fetches the category list; on success it
     * rebuilds arr_cate and redraws the list.
     */
    private void requestCate ()
    {
        /*create timer instance, in place of the one an earlier load left running*/
        timer.cancel();
        // A daemon timer keeps its thread from holding the process open; the first tick comes
        // after 7 seconds and repeats every 7 seconds until mainThread cancels it.
        timer = new Timer(true);
        /*timer settings : set a schedule to make it work*/
        timer.schedule(new MyTimerTask(), 7000, 7000);
        // A dialog left over from an earlier call, such as a previous onResume, is dismissed
        // before the new one appears.
        if (dialog != null) dialog.cancel();
        dialog = Constants.ProgressDialog(this, "資料讀取中...請稍候");
        dialog.show();

        // The response arrives in the callback below; the dialog is dismissed on Finish,
        // NoNetworkConnection and Fail alike.
        RequestHandler rh = (RequestHandler) Commander.instance().handlerWithName("fm.request");
        RequestObject request = new RequestObject();
        request.setUrl(Constants.API_GET_MAIN_CATE);
        request.setMethod(RequestObject.METHOD.GET);
        rh.addListener(new RequestCallback() {
            @Override
            public void detectRequestStatus(RequestHandler requestHandler, RequestStatus requestStatus) {
                if (requestStatus == RequestStatus.Finish) {
                    // Dismissed before parsing, so a later timer tick sees no showing dialog and
                    // raises no timeout alert, even if parsing fails.
                    dialog.cancel();
                    try {
                        String reason;
                        // Kept as the raw string even when code is not 200 or parsing fails later.
                        receive_data = requestHandler.getReceiveString();
                        JSONObject json = new JSONObject(requestHandler.getReceiveString());

                        int code = json.getInt("code");
                        if (code == 200) { /*Success*/
                            // Cleared only on success, so on an error code the previous categories
                            // stay on screen.
                            arr_cate.clear();
                            JSONArray array = json.getJSONArray("data");
                            // Each element must have all three keys as strings; getString throws
                            // on a missing one, the catch below only logs, and arr_cate keeps the
                            // items copied so far without a reload.
                            String[] arr_index = new String[] { "main_cate_id", "img", "name" };
                            for (int i=0; i<array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                DataObject item = new DataObject();
                                for (int j=0; j<arr_index.length; j++) {
                                    String index = arr_index[j];
                                    item.setVariable(index, object.getString(index));
                                }
                                arr_cate.add(item);
                            }
                            // The fixed entries follow the server items in this order: _ACT (if
                            // enabled), then _CURERA, then _SETTING; the index passed to
                            // MainTabActivity depends on it.
                            if (Constants.boolShowActivity) {
                                DataObject item = new DataObject();
                                item.setVariable("main_cate_id", "_ACT");
                                item.setVariable("img", R.mipmap.btn13);
                                item.setVariable("name", "好禮活動");
                                arr_cate.add(item);
                                // Size after adding, so one past _ACT's index: with 4 server items
                                // _ACT sits at 4 and act_index is 5.
                                act_index = arr_cate.size();
                            }

                            // _CURERA and _SETTING are always appended, so a successful load never
                            // leaves the list empty.
                            DataObject item = new DataObject();
                            item.setVariable("main_cate_id", "_CURERA");
                            item.setVariable("img", arr_default_icon[0]);
                            item.setVariable("name", "系統登入");
                            arr_cate.add(item);

                            DataObject item1 = new DataObject();
                            item1.setVariable("main_cate_id", "_SETTING");
                            item1.setVariable("img", arr_default_icon[2]);
                            item1.setVariable("name", "推播設定");
                            arr_cate.add(item1);
                            Log.e("Morgan", "===============");
                            // Called on the request callback's thread, after arr_cate is fully
                            // rebuilt.
                            listCate.reloadData();
                        } else { /* Error Reason */
                            // The server's reason text is shown as it stands, without the newline
                            // conversion used for the time check.
                            reason = json.get("reason").toString();
                            Constants.ErrorAlertDialog(CateActivity.this, "提示", reason, "取消", "確定", null, null);
                        }
                    } catch (Exception e) {
                        // Parse failures only reach the log; the user gets no alert and sees
                        // whatever arr_cate held before.
                        Log.e("requestCate", "json" + e.toString());
                    }
                } else if (requestStatus == RequestStatus.NoNetworkConnection) {
                    dialog.cancel();
                    Constants.ErrorAlertDialog(CateActivity.this, "提示", "請確認您的網路連線狀態!", null, "確定", null, null);
                } else if (requestStatus == RequestStatus.Fail) {
                    dialog.cancel();
                    Constants.ErrorAlertDialog(CateActivity.this, "提示", "請確認您的網路連線狀態!", null, "確定", null, null);
                }
            }
        });
        rh.request(request);
    }

    /**
     * Shares the activity timer, so it must run while that timer is live; java.util.Timer.schedule
     * throws IllegalStateException once the timer is cancelled, as happens on timeout or
     * onDestroy.
     */
    private void goCheckToken()
    {
        // No delay and a 500 ms period: posts message 2 to mainThread twice a second until the
        // timer is cancelled.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 2;
                mainThread.sendMessage(msg);
            }
        }, 0, 500);
    }

    /**
     * Sends the device type and FCM token to the registration endpoint; on success the response is
     * only logged.
     */
    private void requestRegistNewVersionFCM (final String final_token)
    {
        String url = Constants.API_POST_FCM_REGIST;
        // Captured for the dialog inside the callback, where this would refer to the anonymous
        // listener.
        final Activity act = this;
        RequestHandler rh = (RequestHandler) Commander.instance().handlerWithName("fm.request");
        RequestObject request = new RequestObject();
        // The server receives the fixed value android plus the token obtained in onResume.
        request.addParameter("device", "android");
        request.addParameter("token", final_token);
        request.setUrl(url);
        request.setMethod(RequestObject.METHOD.POST);

        rh.addListener(new RequestCallback() {
            @Override
            public void detectRequestStatus(RequestHandler requestHandler, RequestStatus requestStatus) {
                if (requestStatus == RequestStatus.Finish) {

                    try {
                        Log.e("Morgan", "fcm register" + requestHandler.getReceiveString());
                    } catch (Exception e) {
                        Log.e("Quinn","Get news data error reason = "+e.toString());
                    }
                } else if(requestStatus == RequestStatus.NoNetworkConnection || requestStatus == RequestStatus.Fail) {

                    // The retry button runs the whole registration again; the cancel button has no
                    // listener.
                    Constants.ErrorAlertDialog(act, "提示", "請確認您的網路連線狀態", "取消", "重試", null,  new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Uses the same token each time, and repeated failures produce a new
                            // dialog on each attempt.
                            requestRegistNewVersionFCM(final_token);
                        }
                    }).show();
                }
            }
        });
        rh.request(request);
    }

    /**
     * Posts the event time check and opens MainTabActivity at the _ACT position when the server
     * returns code 200.
     */
    private void requestActivityTime()
    {
        RequestHandler rh = (RequestHandler) Commander.instance().handlerWithName("fm.request");
        RequestObject request = new RequestObject();
        request.setUrl(Constants.API_POST_TIMECHECK);
        request.setMethod(RequestObject.METHOD.POST);
        rh.addListener(new RequestCallback() {
            @Override
            public void detectRequestStatus(RequestHandler requestHandler, RequestStatus requestStatus) {
                if (requestStatus == RequestStatus.Finish) {
                    try {
                        JSONObject json = new JSONObject(requestHandler.getReceiveString());
                        int code = json.getInt("code");
                        if (code == 200) {
                            Intent intent = new Intent(CateActivity.this, MainTabActivity.class);
                            Bundle bundle = new Bundle();
                            // Converts the one-based act_index to the list position; with
                            // act_index 5 this passes 4. It relies on requestCate having added
                            // _ACT.
                            bundle.putInt("index", act_index - 1);
                            bundle.putString("data", receive_data);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                        // Runs after startActivity and whatever the code, so the intro is saved
                        // even on a non-200 response.
                        if (json.has("intro")) {
                            JSONObject intro = json.getJSONObject("intro");
                            AccountManager.saveIntro(CateActivity.this, intro.getString("android"));
                        }
                    } catch (Exception e) {
                        // Any parse error, including a missing code field, is reported as a
                        // connection problem.
                        Constants.ErrorAlertDialog(CateActivity.this, "提示", "請確認您的網路連線狀態!", null, "確定", null, null);
                    }
                } else if (requestStatus == RequestStatus.NoNetworkConnection) {
                    Constants.ErrorAlertDialog(CateActivity.this, "提示", "請確認您的網路連線狀態!", null, "確定", null, null);
                } else if (requestStatus == RequestStatus.Fail) {
                    Constants.ErrorAlertDialog(CateActivity.this, "提示", "請確認您的網路連線狀態!", null, "確定", null, null);
                }
            }
        });
        rh.request(request);
    }

    /**
     * Holds the views of the three slots in one row; kept as a tag on the row view and fetched
     * again whenever that view is recycled.
     */
    static class ListCateViewHolder
    {
        ImageView imgIconLeft;
        ImageView imgIconMiddle;
        ImageView imgIconRight;

        TextView txtLeft;
        TextView txtMiddle;
        TextView txtRight;

        LinearLayout linearLeft;
        LinearLayout linearMiddle;
        LinearLayout linearRight;
    }

    /**
     * Runs on the Timer's background thread, so it only posts a message and leaves the UI work to
     * mainThread.
     */
    public class MyTimerTask extends TimerTask
    {
        @Override
        public void run () {
            // Message 1 is the one value mainThread treats as a timeout.
            Message msg = new Message();
            msg.what = 1;
            mainThread.sendMessage(msg);
        }
    }

    /**
     * Fades in a downloaded icon only the first time its URI is shown, and later displays of the
     * same URI appear without animation.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so it lasts across rows, reloads and activity instances for the life of the
         * process, growing by one entry per distinct URI; the synchronized wrapper guards each
         * single call.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        AnimateFirstDisplayListener() {}

        @Override
        public void onLoadingComplete (String imageUri, View view, Bitmap loadedImage)
        {
            // Failed loads deliver no bitmap and leave the fail placeholder without animation.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    // Runs a 500 ms fade-in on the image view already holding the loaded bitmap,
                    // then records the URI so it fades only once.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
