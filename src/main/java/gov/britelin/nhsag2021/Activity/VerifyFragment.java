/*
 * Shows a verification-code screen for signing in or registering, with a 90-second countdown that
 * limits how long an entered code is accepted. The caller passes type, name, phone and invite
 * values through setData before the view appears. viewDidAppear fills the labels, wires the
 * buttons and starts a Timer whose background task posts to the mainThread Handler, which redraws
 * the countdown and decrements second. Pressing verify checks the input, then POSTs phone, code
 * and type through the framework's shared request handler. On success the account fields are
 * stored through AccountManager and, once the user confirms, an InfoFragment is pushed.
 */
package gov.britelin.nhsag2021.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrevan.android.framework.Commander;
import com.galrevan.android.framework.request.RequestCallback;
import com.galrevan.android.framework.request.RequestHandler;
import com.galrevan.android.framework.request.RequestObject;
import com.galrevan.android.framework.ui.FMFragment;

import gov.britelin.nhsag2021.AccountManager;
import gov.britelin.nhsag2021.CateActivity;
import gov.britelin.nhsag2021.Constants;
import gov.britelin.nhsag2021.R;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class VerifyFragment extends FMFragment {
    /**
     * Compared against "signin" and "regist". It must be non-null before viewDidAppear runs, since
     * that method calls strType.equals.
     */
    private String strType;
    private String strName;
    private String strPhone;
    private String strInvite;
    /**
     * Remaining seconds, shared by the countdown ticks in mainThread and the expiry check in
     * isDataValid.
     */
    private int second;
    private Activity act = null;
    private TextView text_name = null;
    private TextView text_phone = null;
    private TextView text_invite = null;
    private TextView text_countdown = null;
    private Button btn_verify = null;
    private EditText edit_verify = null;
    private LinearLayout linear_invite = null;
    private View view_invite = null;
    private View view_base = null;
    private ProgressDialog dialog;
    private Timer timer;

    @Override
    protected void viewDidLoad(ViewGroup view, ViewGroup container, Bundle savedInstanceState) {
        super.viewDidLoad(view, container, savedInstanceState);
    }

    /**
     * Only stores the values and redraws nothing, so it has to be called before viewDidAppear,
     * which copies strName, strPhone and strInvite into the labels.
     */
    public void setData(String strType, String strName, String strPhone, String strInvite) {
        this.strType = strType;
        this.strName = strName;
        this.strPhone = strPhone;
        this.strInvite = strInvite;
    }

    @Override
    protected void viewDidAppear(ViewGroup view) {
        super.viewDidAppear(view);
        fragmentBar.setVisibility(View.GONE);
        act = getActivity();

        view.findViewById(R.id.n_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // CLEAR_TOP together with SINGLE_TOP returns to an existing CateActivity in the
                // task and finishes the activities above it, instead of stacking a new copy.
                Intent intent = new Intent(act, CateActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        text_name = (TextView) view.findViewById(R.id.text_name);
        text_name.setText(strName);
        text_phone = (TextView) view.findViewById(R.id.text_phone);
        text_phone.setText(strPhone);
        text_invite = (TextView) view.findViewById(R.id.text_invite);
        text_invite.setText(strInvite);
        text_countdown = (TextView) view.findViewById(R.id.text_countdown);
        linear_invite = (LinearLayout) view.findViewById(R.id.linear_invite);
        view_invite = view.findViewById(R.id.view_invite);
        view_base = view.findViewById(R.id.view_base);

        btn_verify = (Button) view.findViewById(R.id.btn_verify);
        btn_verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request is sent only when the code field is filled and the countdown has not
                // run out.
                if (isDataValid())
                    reqeustVerify();
            }
        });
        edit_verify = (EditText) view.findViewById(R.id.edit_verify);

        // For "signin" the button label changes and the invite row is collapsed. Any other type,
        // including "regist", keeps the invite section visible.
        if (strType.equals("signin")) {
            btn_verify.setText("確定登入");
            hideInviteSection();
        }

        // The code is treated as valid for 90 ticks of one second. Each appearance resets the
        // count and starts a new timer; viewDidDisappear cancels the one before.
        second = 90;
        doCountdown();
    }

    @Override
    protected void viewDidDisappear(ViewGroup view) {
        super.viewDidDisappear(view);
        // Assumes viewDidAppear ran first, because timer is only assigned in doCountdown. Stopping
        // it here keeps ticks from updating a hidden view.
        timer.cancel();
    }

    /**
     * Collapses the invite row and its divider to zero height and zero weight. It then gives
     * view_base a height of 0 with weight 643, so it takes the freed space in the weighted parent
     * layout.
     */
    private void hideInviteSection() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        params.weight = 0;
        linear_invite.setLayoutParams(params);

        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        params.weight = 0;
        view_invite.setLayoutParams(params);

        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        params.weight = (float) 643.0;
        view_base.setLayoutParams(params);
    }

    /**
     * Shows an alert and returns false when the code field is empty or second has reached 0.
     * Because mainThread shows the value before decrementing, the tick that displays 1 leaves
     * second at 0, and submissions are refused from then on.
     */
    private boolean isDataValid() {
        // if edit_verify is blank
        if (edit_verify.getText().toString().equals("")) {
            Constants.ErrorAlertDialog(act, "提示", "請輸入簡訊驗證碼",
                    "確定", null, null, null).show();
            return false;
        }
        // if verify code expired
        if (second <= 0) {
            Constants.ErrorAlertDialog(act, "提示", "驗證碼已過期，請重新驗證",
                    "確定", null, null, null).show();
            return false;
        }
        return true;
    }

    /**
     * Each call opens a new progress dialog and stores it in dialog, which the callback closes.
     * The retry button on a network failure calls this method again with the same phone and type
     * and whatever is in the code field at that time.
     */
    private void reqeustVerify() {
        dialog = Constants.ProgressDialog(act, "驗證中...請稍候");
        dialog.show();

        String url = Constants.API_POST_VERIFY;
        RequestHandler handler = (RequestHandler) Commander.instance().handlerWithName("fm.request");
        RequestObject obj = new RequestObject();
        obj.addParameter("phone", strPhone);
        obj.addParameter("verify", edit_verify.getText().toString());
        obj.addParameter("type", strType);
        obj.setUrl(url);
        obj.setMethod(RequestObject.METHOD.POST);
        handler.addListener(new RequestCallback() {
            @Override
            public void detectRequestStatus(RequestHandler h, RequestStatus s) {
                // Only Finish, NoNetworkConnection and Fail are acted on; any other status leaves
                // the progress dialog showing.
                if (s == RequestStatus.Finish) {
                    try {
                        // The dialog is closed before parsing so a malformed reply does not leave
                        // it open. A parse error is logged and shown as a failed attempt.
                        dialog.cancel(); //close dialog
                        JSONObject objReceive = new JSONObject(h.getReceiveString());

                        int nCode = objReceive.getInt("code");
                        // Any code other than 200 shows the server's reason text and returns
                        // before anything is saved.
                        if (nCode != 200) {
                            String strMsg = objReceive.getString("reason");
                            Constants.ErrorAlertDialog(act, "提示", strMsg,
                                    "確定", null, null, null).show();
                            return;
                        }

                        //Save account data
                        JSONObject data = new JSONObject(objReceive.getString("data"));
                        // The data value is read as a string and parsed as its own JSONObject.
                        // Name, Phone, ShareCode and RegistTime are then stored as strings and
                        // Point as an int.
                        AccountManager.saveName(act, data.getString("Name"));
                        AccountManager.savePhone(act, data.getString("Phone"));
                        AccountManager.saveInviteCode(act, data.getString("ShareCode"));
                        AccountManager.saveRegisterTime(act, data.getString("RegistTime"));
                        // All five fields must be present. A missing key throws after the earlier
                        // saves have already been written; the catch then clears the phone, so
                        // the partial account does not count as signed in.
                        AccountManager.savePoint(act, data.getInt("Point"));

                        //Turn page
                        if (strType.equals("regist")) {
                            // Both branches push the same InfoFragment with layout_info. Only the
                            // message differs, and the push waits until the user presses the
                            // dialog's button.
                            Constants.ErrorAlertDialog(act, "提示", "註冊成功",
                                    null, "確定", null,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            InfoFragment fInfo = (InfoFragment) new InfoFragment().setLayoutResourceId(R.layout.layout_info);
                                            getFragmentActivity().pushFragment(fInfo, false);
                                        }
                                    }).show();
                        } else {
                            Constants.ErrorAlertDialog(act, "提示", "登入成功",
                                    null, "確定", null,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            InfoFragment fInfo = (InfoFragment) new InfoFragment().setLayoutResourceId(R.layout.layout_info);
                                            getFragmentActivity().pushFragment(fInfo, false);
                                        }
                                    }).show();
                        }
                    } catch (Exception e) {
                        // Any exception while parsing or saving ends here. The error is logged,
                        // the account is logged out through AccountManager, and the network alert
                        // is shown.
                        Log.e("VerifyLog", "Get news data error reason = " + e.toString());
                        AccountManager.instance().doActLogout(act, null);
                        Constants.ErrorAlertDialog(act, "提示", "請確認您的網路連線狀態",
                                "確定", null, null, null).show();
                    }
                } else if (s == RequestStatus.NoNetworkConnection || s == RequestStatus.Fail) {
                    // On a network failure the dialog offers a retry, which starts the whole
                    // request again.
                    dialog.cancel();
                    Constants.ErrorAlertDialog(act, "提示", "請確認您的網路連線狀態",
                            "取消", "重試", null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    reqeustVerify();
                                }
                            }).show();
                }
            }
        });
        handler.request(obj);
    }

    private void doCountdown() {
        // Ticks come from the Timer's own thread, so the task only sends message 1 and leaves
        // every view change to mainThread.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                mainThread.sendMessage(message);
            }
        };
        // Runs at once, then every 1000 ms, so the first frame shows the full 90. A cancelled
        // timer takes no more tasks, so each countdown gets its own.
        timer = new Timer();
        timer.schedule(task, 0, 1000);
    }

    /**
     * Built in a field initializer with the no-argument Handler constructor, so it delivers to the
     * Looper of the thread that creates the fragment. That keeps view updates off the timer
     * thread.
     */
    private Handler mainThread = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The flags overload of Html.fromHtml exists from API 24 (N), and older
                    // devices use the single-argument form. Both render the number in red between
                    // black text.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        text_countdown.setText(Html.fromHtml("<font color=#000000>倒數</font><font color=#ff0000>" + second + "</font><font color=#000000>秒</font>", Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        text_countdown.setText(Html.fromHtml("<font color=#000000>倒數</font><font color=#ff0000>" + second + "</font><font color=#000000>秒</font>"));
                    }
                    // Shows the value first, then decrements. Starting at 90, the screen shows 90
                    // down to 0 over 91 ticks, and the tick that shows 0 drops second to -1 and
                    // cancels the timer.
                    second--;
                    if (second < 0) {
                        timer.cancel();
                    }
                    break;
            }
        }
    };
}
