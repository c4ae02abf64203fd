/*
 * Fetches the second-level categories of a main category from a web API, shows them in a
 * horizontal list with a scroll hint arrow, and loads the chosen item's URL in an embedded
 * WebView. Every load is guarded by a progress dialog and a 7-second Timer. The timer posts
 * message 2 to mainThread, which raises a network alert only if the dialog is still showing; a
 * finished page cancels both. Page script can call a bridge to schedule or cancel notification
 * alarms, keyed by an id recorded in Settings. It can also ask for a switch state, which comes
 * back as a javascript: call on the page. webNum and isPressBack let the back button choose
 * between going back in the WebView and finishing the activity.
 */
package gov.britelin.nhsag2021.Custom;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import com.galrevan.android.framework.Commander;
import com.galrevan.android.framework.dataobject.DataObject;
import com.galrevan.android.framework.request.RequestCallback;
import com.galrevan.android.framework.request.RequestHandler;
import com.galrevan.android.framework.request.RequestObject;
import com.galrevan.android.framework.ui.FMFragment;
import com.galrevan.android.framework.utility.Settings;

import gov.britelin.nhsag2021.Constants;
import gov.britelin.nhsag2021.HorizontalListView;
import gov.britelin.nhsag2021.NotificationManager;
import gov.britelin.nhsag2021.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomFragment extends FMFragment {

    /**
     * Replaced by refresh and by onPageStarted; closed by a finished page, a load error, a failed
     * request or the timeout handler.
     */
    private ProgressDialog dialog;
    /**
     * One DataObject per category, holding second_cate_id, name and url as strings; cleared at the
     * start of refresh and refilled only on a code-200 reply.
     */
    private List<DataObject> arr_custom=new ArrayList<>();
    private HorizontalListView listView;
    private CustomAdapter adapter_list=null;
    /**
     * True from refresh until a page finishes or errors, so the first page load after refresh
     * reuses refresh's dialog instead of opening a second one.
     */
    private boolean isRequest=false;
    private ImageView arrowImg;
    private WebView web;
    /**
     * Remembers whether the arrow should come back after a scroll; set false when there are 3 or
     * fewer categories.
     */
    private boolean isShowArrow=true;
    /**
     * Page loads minus back presses since the last category pick. Example: category page gives 1,
     * a followed link gives 2; back then goes back (2>1) and decrements to 1; the next back
     * finishes the activity.
     */
    private int webNum;
    /**
     * Set by the back button so the next onPageFinished decrements webNum instead of incrementing
     * it.
     */
    private boolean isPressBack;
    private Timer timer;
    private int loadingCount;
    /**
     * Built without a Looper argument, so it runs on the thread that creates the fragment; the
     * Timer thread reaches the UI through it.
     */
    private Handler mainThread = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case 2:
                    // The alert appears only when the dialog is still up, so a load that already
                    // finished or failed stays silent.
                    if(dialog.isShowing()){
                        dialog.cancel();
                        Constants.ErrorAlertDialog(getActivity(),"提示","請確認您的網路連線狀態!",null,"確定",null,null);
                    }
                    break;
            }
        }
    };

    @Override
    protected void viewDidDisappear(ViewGroup rootview) {
        super.viewDidDisappear(rootview);
        // timer is null until startCountDown first runs; the catch covers a fragment that
        // disappears before any load.
        try {
            timer.cancel();
        }catch (Exception e){}
    }

    /**
     * Cancels the alarm set by registerAlarmTime. The same request code and an Intent with the
     * same action and receiver class are needed so the PendingIntent matches it. Nothing happens
     * for a null id or an id with no Settings entry; the id must parse as an int.
     */
    private void unregisterAlarmTime(String keyID) {
        if(keyID!=null) {
            if (Settings.get(getActivity(), keyID) != null) {
                int requestCode = Integer.valueOf(keyID);
                AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);

                Intent i = new Intent("singh.ajit.action.DISPLAY_NOTIFICATION");
                i.setClass(getActivity(),AlarmReceiver.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.cancel(pendingIntent);
                // Clearing the entry is what makes sendID report the switch as off.
                Settings.set(getActivity(), keyID, null);
            }
        }
    }

    /**
     * finish_time_stamp is in seconds, matching now/1000. Example: an event 5400 s away gives
     * 5400>=3600, so the "one hour before" message fires in 1800 s. An event 600 s away fires
     * after 1 s with the formatted start time. A past time only shows an alert and registers
     * nothing.
     */
    private void registerAlarmTime(String keyId,String name, String finish_time_stamp) {
        //注册闹钟
        long time_stamp=Long.parseLong(finish_time_stamp);
        long now_time_stamp=Calendar.getInstance().getTimeInMillis() / 1000;
        String messageBody;
        long alarmTime;
        // 准备intent
        Intent intent = new Intent("singh.ajit.action.DISPLAY_NOTIFICATION");
        intent.setClass(getActivity(),AlarmReceiver.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", "109全中運");
        if(time_stamp>now_time_stamp){
            long waitTime=time_stamp-now_time_stamp;
            if(waitTime>=3600){
                messageBody = String.format("%s即將於一小時後舉行!",name);
                alarmTime=waitTime-3600;
            }
            else{
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Date date = new Date(time_stamp * 1000L);
                messageBody = String.format("%s將於%s舉辦!",name,sdf.format(date));
                alarmTime=1;
            }
            bundle.putString("body", messageBody);
            intent.putExtra("data", bundle);
            Date date=new Date();
            // Storing the registration time under keyId marks the alarm as on for sendID and
            // unregisterAlarmTime.
            Settings.set(getActivity(),keyId,String.valueOf(date.getTime()));
            // keyId doubles as the PendingIntent request code, so each id owns one alarm and a
            // re-register replaces it through FLAG_UPDATE_CURRENT.
            Integer offset_code = Integer.parseInt(keyId);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), offset_code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
            // alarmTime秒后启动定时器
            Calendar startCal = Calendar.getInstance();
            // The alarm time is counted in seconds from now, so the cast limits the offset to int
            // seconds.
            startCal.add(Calendar.SECOND, (int)alarmTime);
            long millis = startCal.getTimeInMillis();
            alarmManager.set(AlarmManager.RTC_WAKEUP, millis, pendingIntent);
        }else{
            String message=String.format("%s時間已結束!",name);
            Constants.ErrorAlertDialog(getActivity(),"提示",message,null,"確定",null,null);

        }
    }

    @Override
    protected void viewDidLoad(ViewGroup rootview,ViewGroup container, Bundle savedInstanceState)
    {
        super.viewDidLoad(rootview,container, savedInstanceState);

        //region 取得view
        listView=rootview.findViewById(R.id.custom_listview);
        arrowImg=rootview.findViewById(R.id.arrowright);

        web=rootview.findViewById(R.id.custom_web);
        rootview.findViewById(R.id.n_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPressBack=true;
                // webNum>1 means more than the category's first page has loaded; otherwise back
                // leaves the activity even if WebView history exists from an earlier category.
                if(web.canGoBack()){//表示WebView可以返回
                    if (webNum>1) {//可以返回
                        web.goBack();
                    } else {
                        //不可以返回，关闭Activity
                        getActivity().finish();
                    }
                }else{
                    getActivity().finish();
                }
            }
        });
        //endregion
        webNum=0;
        isPressBack=false;
        loadingCount=0;
    }

    @Override
    protected void viewDidAppear(ViewGroup rootview) {
        super.viewDidAppear(rootview);
        // fragmentBar comes from FMFragment; hiding it leaves only this layout's own back button.
        fragmentBar.setVisibility(View.GONE);
    }

    //region function
    private void startCountDown(){
        // Each call makes a new Timer and the field keeps only the newest, which is the one
        // onPageFinished and viewDidDisappear cancel.
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 2;
                mainThread.sendMessage(message);
            }
        };
        // Fires once after 7000 ms on the Timer thread, posting what=2 to mainThread.
        timer.schedule(timerTask, 7*1000);//7秒後逾時
    }

    /**
     * cate must carry main_cate_id. The response listener runs the whole flow: parse, fill
     * arr_custom, set the arrow, then refreshList. If the JSON parse or a missing key throws, the
     * exception is only logged and the dialog stays until the timeout closes it.
     */
    public void refresh(DataObject cate){
        isRequest=true;
        arr_custom.clear();
        startCountDown();
        dialog=Constants.ProgressDialog(getActivity(),"資料讀取中...請稍候");
        dialog.show();
        Log.e("Shawn","55456465");
        RequestHandler requestHandler = (RequestHandler) Commander.instance().handlerWithName("fm.request");
        RequestObject requestObject = new RequestObject();
        requestObject.setUrl(Constants.API_GET_SECOND_CATE);
        // toString on a missing main_cate_id throws before any request is sent, after the dialog
        // is already showing.
        requestObject.addParameter("main_cate_id",cate.getVariable("main_cate_id").toString());
        requestObject.setMethod(RequestObject.METHOD.GET);

        requestHandler.addListener(new RequestCallback() {
            @Override
            public void detectRequestStatus(RequestHandler requestHandler, RequestCallback.RequestStatus requestStatus) {
                if (requestStatus == RequestCallback.RequestStatus.Finish) {
                    try {
                        Log.e("Jerry",requestHandler.getReceiveString());
                        JSONObject json=new JSONObject(requestHandler.getReceiveString());
                        if(json.getInt("code")==200){
                            arr_custom.clear();
                            JSONArray data=json.getJSONArray("data");
                            // object.getString throws for any item lacking one of these keys,
                            // which aborts the whole list through the outer catch.
                            String[] cateKey=new String[]{"second_cate_id","name","url"};
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject object  =data.getJSONObject(i);
                                DataObject obj=new DataObject();
                                for (int j = 0; j < cateKey.length; j++) {
                                    String key=cateKey[j];
                                    obj.setVariable(key,object.getString(key));
                                }
                                arr_custom.add(obj);
                            }

                            // With 3 or fewer items no scroll hint is shown, and the scroll
                            // listener will not bring the arrow back.
                            if(arr_custom.size()<=3){
                                isShowArrow=false;
                                arrowImg.setVisibility(View.INVISIBLE);
                            }else{
                                isShowArrow=true;
                                arrowImg.setVisibility(View.VISIBLE);
                            }
                            // The dialog is left open here; the first page load's onPageFinished
                            // closes it.
                            refreshList();

                        }else{
                            //取得失敗，顯示原因
                            try {
                                dialog.cancel();
                                String reason = json.get("reason").toString();
                                Constants.ErrorAlertDialog(getActivity(), "提示", reason, "取消", "確定", null, null);
                            } catch (Exception e) {}
                        }
                    }catch (Exception e){
                        Log.e("refresh","json"+e.toString());
                    }
                } else if (requestStatus == RequestCallback.RequestStatus.Fail) {
                    try {
                        dialog.cancel();
                        Constants.ErrorAlertDialog(getActivity(),"提示","請確認您的網路連線狀態!",null,"確定",null,null);
                    }catch (Exception e){

                    }
                }
            }
        });
        requestHandler.request(requestObject);
    }

    /**
     * Rebuilds the adapter with item 0 selected, attaches tap and scroll listeners, then loads one
     * page. An empty arr_custom makes get(0) throw, which refresh's catch logs.
     */
    private void refreshList() {

        adapter_list=null;
        adapter_list = new CustomAdapter(getActivity(),arr_custom);
        adapter_list.setDicSelect(0);
        adapter_list.notifyDataSetChanged();
        listView.setAdapter(adapter_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // getItem returns the adapter's buttons as a list (per this cast); all are cleared
                // before the tapped holder's image is selected.
                List<Button> lastSelect=(List<Button>) adapter_list.getItem(i);
                for (Button btn: lastSelect) {
                    btn.setSelected(false);
                }
                CustomAdapter.ListCustomHolder Holder= (CustomAdapter.ListCustomHolder) view.getTag();
                Holder.imgCate.setSelected(true);
                adapter_list.setDicSelect(i);
                // A new category starts its own back history count, so back from its first page
                // finishes the activity.
                webNum=0;
                DataObject obj=arr_custom.get(i);
                webLoad(obj.getVariable("url").toString());
            }

        });
        listView.setOnScrollStateChangedListener(new HorizontalListView. OnScrollStateChangedListener(){
            @Override
            public void onScrollStateChanged(ScrollState scrollState){
                // The arrow hides while the finger scrolls and returns at idle, but only when
                // isShowArrow allows it.
                if (scrollState==ScrollState.SCROLL_STATE_TOUCH_SCROLL){
                    Log.e("Jerry","SCROLL_STATE_TOUCH_SCROLL");
                    if(isShowArrow){
                        arrowImg.setVisibility(View.INVISIBLE);
                    }
                }
                if(scrollState==ScrollState.SCROLL_STATE_FLING){
                    Log.e("Jerry","SCROLL_STATE_FLING");
                }

                if(scrollState==ScrollState.SCROLL_STATE_IDLE){
                    Log.e("Jerry","SCROLL_STATE_IDLE");
                    if(isShowArrow){
                        arrowImg.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        //标题转跳点选
        if(NotificationManager.instance(getActivity()).isGo2Web()){
            // The flag is cleared first, so a notification jump applies to one list load only.
            NotificationManager.instance(getActivity()).setIsGo2Web(false);
            String webType=NotificationManager.instance(getActivity()).getGo2WebType();
            // Unit news maps to 1, game news to 2, and game posts or any other type to 0;
            // positions 1 and 2 need at least 2 or 3 categories.
            int movePostion=0;
            if(webType.equals(Constants.TYPE_UNIT_NEWS)){
                movePostion=1;
            }else if(webType.equals(Constants.TYPE_GAME_NEWS)){
                movePostion=2;
            }else if(webType.equals(Constants.TYPE_GAME_POST)){
                movePostion=0;
            }

            List<Button> lastSelect=(List<Button>) adapter_list.getItem(movePostion);
            for (Button btn: lastSelect) {
                btn.setSelected(false);
            }
            adapter_list.setDicSelect(movePostion);
            webNum=0;
            DataObject obj=arr_custom.get(movePostion);
            webLoad(obj.getVariable("url").toString());
        }else{
            DataObject obj=arr_custom.get(0);
            webLoad(obj.getVariable("url").toString());
        }
    }

    /**
     * Every call reinstalls the clients, settings and bridge before loadUrl. mHandler also calls
     * it with javascript: URLs to run script in the current page.
     */
    private void webLoad(String url){
        //WebView设置
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView newWebView = new WebView(view.getContext());

                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                });
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });

        WebSettings webSettings = web.getSettings();
        //开启JavaScript支持
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        //開啟DOM storage API功能
        webSettings.setDomStorageEnabled(true);
        //设定支援 file 存取
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(true); // 支援縮放
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webSettings.setTextZoom(100);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //注册供Web端调用的本地方法
        web.addJavascriptInterface(new JavaScriptReceiver(getActivity()), "JavaScriptReceiver");
        //控制网页跳转，不启用系统浏览器
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //解決pdf問題
                String toReadPdfURL = "http://drive.google.com/viewerng/viewer?embedded=true&url=";
                // override URL
                String finalUrl = "";
                // Any URL containing ".pdf" outside the viewer host is reloaded through the viewer
                // prefix with the raw URL appended; already-wrapped URLs pass through, so this
                // does not loop.
                if (url.contains(".pdf") && !url.contains("drive.google.com")) {
                    finalUrl = toReadPdfURL + url;
                    // set the url
                    view.loadUrl(finalUrl);
                    return true; // then it is not handled by default action
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Clears isRequest so later navigations open their own dialog; the catch covers a
                // null timer or dialog.
                try {
                    isRequest=false;
                    dialog.cancel();
                    timer.cancel();
                    if(isPressBack){
                        webNum--;
                        isPressBack=false;
                    }else{
                        webNum++;
                    }
                }catch (Exception e){
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Shows a dialog and timeout only for navigations not already covered by refresh's
                // dialog.
                if(!isRequest&&!dialog.isShowing()){
                    startCountDown();
                    dialog=Constants.ProgressDialog(getActivity(),"資料讀取中...請稍候");
                    dialog.show();
                }

            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // The timer is not cancelled here; when it fires, the dialog is no longer showing,
                // so no alert appears.
                try{
                    isRequest=false;
                    dialog.cancel();
                }catch (Exception e){
                }
            }

            @Override
            public void onReceivedSslError(WebView webView, final SslErrorHandler sslErrorHandler, SslError sslError) {
                // A certificate that fails the check is never accepted: the load is cancelled.
                sslErrorHandler.cancel();
            }
        });

        //加载需要显示的网页
        web.loadUrl(url);
    }
    //endregion

    //region JavaScript Receiver
    public class JavaScriptReceiver {
        Context mContext;

        JavaScriptReceiver(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void registerAlarm(String keyId,String name, String finish_time) {
            Log.e("Jerry","registerAlarm : name :"+name+",time :"+finish_time);
            registerAlarmTime(keyId,name,finish_time);
        }

        @JavascriptInterface
        public void unregisterAlarm(String name) {
            Log.e("Jerry","unregisterAlarm : name :"+name);
            unregisterAlarmTime(name);
        }

        @JavascriptInterface
        public void sendID(String keyId) {
            Log.e("Jerry","sendid : "+keyId);
            // A stored entry means an alarm is registered: message 2 turns the page switch on,
            // message 1 turns it off.
            if (Settings.get(getActivity(), keyId) != null) {
                //切換成on
                Message message = new Message();
                message.what = 2;
                mHandler.sendMessage(message);
            }else{
                //切換成off
                Message message1 = new Message();
                message1.what = 1;
                mHandler.sendMessage(message1);
            }
        }
    }


    /**
     * Runs the page's setSwitchOn or setSwitchOff through web.post, so the script executes on the
     * WebView's thread after queued work.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    Log.e("Jerry","script:javascript:setSwitchOff();");
                    web.post(new Runnable() {
                        @Override
                        public void run() {
                            webLoad("javascript:setSwitchOff();");
                        }
                    });
                    break;
                case 2:
                    Log.e("Jerry","script:javascript:setSwitchOn();");
                    web.post(new Runnable() {
                        @Override
                        public void run() {
                            webLoad("javascript:setSwitchOn();");
                        }
                    });
                    break;
            }


        }
    };
    //endregion

}
