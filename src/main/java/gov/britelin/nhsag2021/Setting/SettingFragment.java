/*
 * Lets the user switch four push-notification categories on or off and keeps those switches in
 * step with a server. When the view appears, each category button gets a tag from "1" to "4" and a
 * shared click listener, and reqeustGetPushType posts the device's FCM token to load the saved
 * settings into the buttons' selected state. A click flips the button at once, and
 * reqeustSetPushType posts the token, the tag and "on" or "off"; a reply code other than 200 flips
 * it back. Both requests show a progress dialog kept in the shared dialog field and offer a retry
 * when the network fails.
 */
package gov.britelin.nhsag2021.Setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galrevan.android.framework.Commander;
import com.galrevan.android.framework.request.RequestCallback;
import com.galrevan.android.framework.request.RequestHandler;
import com.galrevan.android.framework.request.RequestObject;
import com.galrevan.android.framework.ui.FMFragment;

import gov.britelin.nhsag2021.CateActivity;
import gov.britelin.nhsag2021.Constants;
import gov.britelin.nhsag2021.NotificationManager;
import gov.britelin.nhsag2021.R;

import org.json.JSONObject;

public class SettingFragment extends FMFragment {

    /**
     * Each request replaces this with a new progress dialog, and the response callbacks cancel the
     * one it holds when they run.
     */
    private ProgressDialog dialog;
    /**
     * Set in viewDidAppear and used as the context for dialogs, the token lookup and intents, so
     * both request methods need the view to have appeared first.
     */
    private Activity act = null;

    private Button btn_news = null;
    private Button btn_games = null;
    private Button btn_public = null;
    private Button btn_covid = null;

    /**
     * Keys read from the "data" object of the get-type reply; index i pairs with arrBtn[i], so
     * both arrays must keep the same length and order, e.g. the value under "Type3" drives
     * btn_push_public.
     */
    private String[] arrType = {"Type1",
                                "Type2",
                                "Type3",
                                "Type4"};
    private int[] arrBtn = {R.id.btn_push_news, //就動新訊
                            R.id.btn_push_games, //遊戲
                            R.id.btn_push_public, //公眾推播
                            R.id.btn_push_covid}; //群眾疫調

    @Override
    protected void viewDidLoad(ViewGroup view, ViewGroup container, Bundle savedInstanceState) {
        super.viewDidLoad(view, container, savedInstanceState);
    }

    @Override
    protected void viewDidAppear(ViewGroup view) {
        super.viewDidAppear(view);
        this.fragmentBar.setVisibility(View.GONE); //設定TopBar為GONE

        act = getActivity();

        // Back returns to CateActivity; CLEAR_TOP with SINGLE_TOP reuses an existing instance in
        // the task and drops the activities above it instead of stacking a new copy.
        view.findViewById(R.id.n_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(act, CateActivity.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(myIntent);
            }
        });

        //就動新訊
        btn_news = view.findViewById(R.id.btn_push_news);
        // The tag is the value reqeustSetPushType posts as "type"; each button's tag is its
        // 1-based position in arrBtn.
        btn_news.setTag("1");
        btn_news.setOnClickListener(btnSwitch);

        //遊戲
        btn_games = view.findViewById(R.id.btn_push_games);
        btn_games.setTag("2");
        btn_games.setOnClickListener(btnSwitch);

        //公眾推播
        btn_public = view.findViewById(R.id.btn_push_public);
        btn_public.setTag("3");
        btn_public.setOnClickListener(btnSwitch);

        //群眾疫調
        btn_covid = view.findViewById(R.id.btn_push_covid);
        btn_covid.setTag("4");
        btn_covid.setOnClickListener(btnSwitch);

        // Loads the saved states only after all four buttons exist and have listeners, since the
        // reply writes into them through arrBtn.
        reqeustGetPushType();
   }

    /**
     * Shared by all four buttons; it inverts the selected state first, so reqeustSetPushType reads
     * the new state to choose "on" or "off". E.g. a selected button becomes unselected and "off"
     * is posted.
     */
    private View.OnClickListener btnSwitch = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Button btn = ((Button)view);
            if(btn.isSelected()) {
                btn.setSelected(false);
            }else {
                btn.setSelected(true);
            }
            reqeustSetPushType(btn);
        }
    };

    /**
     * Posts one switch change using the button's tag and current selected state. On a 200 code
     * nothing more happens because the button already shows the new state; on any other code the
     * selection is inverted back and the server's "reason" is shown.
     */
    private void reqeustSetPushType(Button btn) {
        dialog = Constants.ProgressDialog(act, "處理中...請稍候");
        dialog.show();

        String url = Constants.API_POST_FCM_SETTYPE;

        @SuppressWarnings("unchecked")
        final RequestHandler handler = (RequestHandler)Commander.instance().handlerWithName("fm.request");
        RequestObject request = new RequestObject();
        // The FCM token identifies this device to the server; both requests send it.
        request.addParameter("token", NotificationManager.instance(act).getFCMToken());
        Log.e("Milo", "type:" + btn.getTag().toString());
        request.addParameter("type", btn.getTag().toString());
        if(btn.isSelected()) {
            Log.e("Milo", "status:on");
            request.addParameter("status", "on");
        }else {
            Log.e("Milo", "status:off");
            request.addParameter("status", "off");
        }

        request.setUrl(url);
        request.setMethod(RequestObject.METHOD.POST);

        handler.addListener(new RequestCallback() {
            @Override
            public void detectRequestStatus(RequestHandler requestHandler, RequestStatus status) {
                if(status == RequestStatus.Finish) {
                    try{
                        // The dialog is closed before parsing, so it goes away even when the body
                        // is not valid JSON; such a failure is only logged in the catch, and the
                        // button keeps its flipped state.
                        dialog.cancel();
                        JSONObject jobj = new JSONObject(requestHandler.getReceiveString());

                        Log.e("Milo", "btn type result" + requestHandler.getReceiveString());

                        if(jobj.getInt("code") == 200) {

                        }else {
                            // Undoes the flip made in btnSwitch so the button again shows the
                            // setting the server kept.
                            if (btn.isSelected()) {
                                btn.setSelected(false);
                            } else {
                                btn.setSelected(true);
                            }

                            String strError = jobj.getString("reason");

                            Constants.ErrorAlertDialog(act, "提示", strError, "確定", null, null,
                                    null).show();
                        }
                    } catch (Exception e) {
                        Log.e("Rowan", "Get news data error reason = " + e.toString());
                    }
                }else if(status == RequestStatus.NoNetworkConnection || status == RequestStatus.Fail) {
                    // A failed or offline request leaves the flipped state in place, and retry
                    // calls the method with the same button, so the same on/off value is posted
                    // again.
                    dialog.cancel();

                    Constants.ErrorAlertDialog(act, "提示", "請確認您的網路連線狀態",
                            "取消", "重試", null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    reqeustSetPushType(btn);
                                }
                            }).show();
                }
            }
        });

        handler.request(request);
    }

    /**
     * Reads the saved state of all four categories for this token. A 200 reply must carry a "data"
     * object with one entry per arrType key; a value of "1" selects the matching button and any
     * other value leaves it unselected.
     */
    private void reqeustGetPushType() {
        dialog = Constants.ProgressDialog(act, "處理中...請稍候");
        dialog.show();

        String url = Constants.API_POST_FCM_GETTYPE;

        @SuppressWarnings("unchecked")
        final RequestHandler handler = (RequestHandler)Commander.instance().handlerWithName("fm.request");
        RequestObject request = new RequestObject();

        request.setUrl(url);
        request.addParameter("token", NotificationManager.instance(act).getFCMToken());
        request.setMethod(RequestObject.METHOD.POST);

        handler.addListener(new RequestCallback() {
            @Override
            public void detectRequestStatus(RequestHandler requestHandler, RequestStatus status) {
                if(status == RequestStatus.Finish) {
                    try{
                        dialog.cancel();
                        JSONObject jobj = new JSONObject(requestHandler.getReceiveString());

                        Log.e("Milo", "get status " + requestHandler.getReceiveString());

                        if(jobj.getInt("code") == 200) {
                            JSONObject jobData = jobj.getJSONObject("data");

                            for(int i= 0 ; i < arrType.length; i++) {
                                // getString throws when a key is absent, which jumps to the catch,
                                // so buttons after the missing key keep their previous state.
                                String strStatus = jobData.getString(arrType[i]);

                                // Clearing first means a button selected earlier, e.g. before a
                                // retry, ends up unselected unless its value is exactly "1".
                                view.findViewById(arrBtn[i]).setSelected(false);

                                if(strStatus.equals("1"))
                                    view.findViewById(arrBtn[i]).setSelected(true);
                            }
                        }else {
                            String strError = jobj.getString("reason");

                            Constants.ErrorAlertDialog(act, "提示", strError, "確定", null, null,
                                    null).show();
                        }
                    } catch (Exception e) {
                        Log.e("Rowan", "Get news data error reason = " + e.toString());
                    }
                }else if(status == RequestStatus.NoNetworkConnection || status == RequestStatus.Fail) {
                    dialog.cancel();

                    // Retry calls this method again, which opens a new progress dialog and posts a
                    // fresh request.
                    Constants.ErrorAlertDialog(act, "提示", "請確認您的網路連線狀態",
                            "取消", "重試", null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    reqeustGetPushType();
                                }
                            }).show();
                }
            }
        });

        handler.request(request);
    }
}
