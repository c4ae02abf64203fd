/*
 * Shows the signed-in account's profile screen. viewDidAppear fills name, phone, registration time
 * and invite code from AccountManager, wires the back, copy-invite and redeem buttons, then calls
 * reqeustGetProfile. That request posts the phone number to the profile endpoint behind a progress
 * dialog. On success it stores the point balance and both download URLs through AccountManager and
 * sets boolRedeem from GetState; the redeem button reads boolRedeem before pushing RedeemFragment.
 * The copy button uses whichever URLs AccountManager holds at that moment, and a network failure
 * offers a retry that reruns the whole request.
 */
package gov.britelin.nhsag2021.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galrevan.android.framework.Commander;
import com.galrevan.android.framework.request.RequestCallback;
import com.galrevan.android.framework.request.RequestHandler;
import com.galrevan.android.framework.request.RequestObject;
import com.galrevan.android.framework.ui.FMFragment;

import gov.britelin.nhsag2021.AccountManager;
import gov.britelin.nhsag2021.CateActivity;
import gov.britelin.nhsag2021.Constants;
import gov.britelin.nhsag2021.R;

import org.json.JSONObject;

public class InfoFragment extends FMFragment{

    private Activity act = null;
    private TextView text_name = null;
    private TextView text_phone = null;
    private TextView text_regist = null;
    private TextView text_invite = null;
    private TextView text_point = null;

    private Button btn_copy = null;
    private Button btn_redeem = null;

    /**
     * Becomes true once a profile response reports GetState 1; it starts false, so the redeem
     * button pushes RedeemFragment until a response says otherwise.
     */
    private Boolean boolRedeem = false;

    /**
     * Replaced on every profile request and cancelled from inside that request's callback.
     */
    private ProgressDialog dialog;

    public InfoFragment(){

    }

    @Override
    protected void viewDidLoad(ViewGroup mainView, ViewGroup subView, Bundle savedInstanceState) {
        super.viewDidLoad(mainView, subView, savedInstanceState);



    }

    @Override
    protected void viewDidAppear(ViewGroup container) {
        super.viewDidAppear(container);

        // Hide the fragment bar
        this.fragmentBar.setVisibility(View.GONE);
        // Every listener and callback below reads this field, so it has to be set before any of
        // them can run.
        this.act = getActivity();

        container.findViewById(R.id.n_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(act, CateActivity.class);
                // CLEAR_TOP together with SINGLE_TOP reuses a CateActivity already in the task,
                // finishing the activities above it and delivering the intent to it instead of
                // creating a new instance.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        this.text_name = (TextView) container.findViewById(R.id.text_name);
        this.text_name.setText("姓名：" + AccountManager.getName(this.act));

        this.text_phone = (TextView) container.findViewById(R.id.text_phone);
        this.text_phone.setText("手機：" + AccountManager.getPhone(this.act));

        this.text_regist = (TextView) container.findViewById(R.id.text_regist);
        this.text_regist.setText("註冊時間：" + AccountManager.getRegisterTime(this.act));

        this.text_invite = (TextView) container.findViewById(R.id.text_invite);
        this.text_invite.setText("您的邀請碼：" + AccountManager.getInviteCode(this.act));

        // Left unset here; the points line is only filled once the profile response arrives.
        this.text_point = (TextView) container.findViewById(R.id.text_point);

        this.btn_copy = (Button) container.findViewById(R.id.btn_copy);
        this.btn_copy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ClipboardManager clipboard = (ClipboardManager)act.getSystemService(Context.CLIPBOARD_SERVICE);
                // The format has two %s slots, so the Android URL fills the first and the iOS URL
                // the second. Both are whatever the last successful profile response saved.
                ClipData clip = ClipData.newPlainText("Copied Text", String.format("誠摯的邀請您，下載109全中運App，一起來參與關心109年全國中等學校運動會的精彩賽事。\n\nAndroid版下載連結:%s\nIOS版下載連結:%s",AccountManager.getAndroidURL(act),AccountManager.getiOSURL(act)));
                clipboard.setPrimaryClip(clip);
                Toast.makeText(act, "已複製", Toast.LENGTH_SHORT).show();
            }
        });

        this.btn_redeem = (Button) container.findViewById(R.id.btn_redeem);
        this.btn_redeem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opens the redeem screen only while no response has reported the gift as already
                // collected.
                if(boolRedeem == false) {

                    RedeemFragment newFragment = new RedeemFragment();
                    newFragment.setLayoutResourceId(R.layout.layout_redeem);
                    getFragmentActivity().pushFragment(newFragment, false);
                }
            }
        });


        // A fresh request is issued on every viewDidAppear, so points and claim state are re-read
        // each time the screen appears.
        reqeustGetProfile();


    }

    private void reqeustGetProfile(){

        // Each branch of the callback cancels this dialog before reporting anything to the user.
        this.dialog = Constants.ProgressDialog(this.act,"讀取中...請稍候");
        this.dialog.show();

        String strURL = Constants.API_POST_PROFILE;
        // The handler is looked up by the name fm.request, and the listener is attached before
        // request(object) starts the call.
        RequestHandler request = (RequestHandler) Commander
                .instance().handlerWithName("fm.request");
        RequestObject object = new RequestObject();
        object.addParameter("phone", AccountManager.getPhone(this.act));
        object.setUrl(strURL);
        object.setMethod(RequestObject.METHOD.POST);

        request.addListener(new RequestCallback() {

            @Override
            public void detectRequestStatus(RequestHandler rh,
                                            RequestStatus status) {
                // Finish only means a body arrived; the code field in the JSON still decides
                // success.
                if (status == RequestStatus.Finish) {
                    try {

                        dialog.cancel();

                        String strData = rh.getReceiveString();
                        JSONObject jsonRoot = new JSONObject(strData);

                        int code = jsonRoot.getInt("code");

                        // Any code other than 200 shows the server's reason text and returns
                        // before points, claim state or URLs are touched.
                        if(code != 200) {

                            String reason = jsonRoot.getString("reason");

                            Constants.ErrorAlertDialog(act, "提示", reason, "確定", null, null, null).show();

                            return ;
                        }

                        // org.json's getString turns a nested object into its text, so this parse
                        // accepts data sent either as an object or as a string holding one.
                        String data = jsonRoot.getString("data");
                        JSONObject jData = new JSONObject(data);

                        // The balance is saved first, and the label then shows what AccountManager
                        // returns for it.
                        AccountManager.savePoint(act ,jData.getInt("Point"));
                        text_point.setText("點數：" + AccountManager.getPoint(act));

                        // 0:可領取 1:已領取
                        if(jData.getInt("GetState") == 1 ){
                            // 不能領取紀念品
                            btn_redeem.setText("已領取完成");
                            btn_redeem.setBackgroundResource(R.drawable.btn_round_inactive);
                        }

                        // Example: GetState 1 greys the button and sets boolRedeem true. GetState
                        // 0 leaves the button's look as it was and sets it false.
                        boolRedeem = (jData.getInt("GetState") == 1 ? true : false);

                        // The URLs are saved last. If Point or GetState is missing, the exception
                        // skips these lines and the previously saved URLs stay in use for the copy
                        // button.
                        AccountManager.saveiOSURL(act, jData.getString("iOSURL"));
                        AccountManager.saveAndroidURL(act, jData.getString("AndroidURL"));

                    } catch (Exception e) {
                        // Parse errors, including a missing key, are only logged; the dialog was
                        // already cancelled at the top of the try.
                        Log.e("Quinn",
                                "Get news data error reason = " + e.toString());
                    }
                } else if (status == RequestStatus.NoNetworkConnection
                        || status == RequestStatus.Fail) {


                    dialog.cancel();
                    // The listener sits in the second-button slot, so only the retry button reruns
                    // reqeustGetProfile, which shows a new dialog and attaches another listener.
                    Constants.ErrorAlertDialog(act, "提示", "請確認您的網路連線狀態", "取消", "重試", null,
                            new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            reqeustGetProfile();
                        }
                    }).show();
                }
            }
        });

        request.request(object);

    }





}
