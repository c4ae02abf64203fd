/*
 * Confirms collection of the on-site gift. The redeem button first asks for confirmation, and only
 * the confirming button calls reqeustRedeem. That call posts the account's phone number to the
 * redeem endpoint behind a progress dialog. A 200 code shows a success alert whose button pops
 * this fragment, any other code shows the server's reason, and a network failure offers a retry.
 * The back button goes to CateActivity rather than popping.
 */
package gov.britelin.nhsag2021.Activity;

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

import gov.britelin.nhsag2021.AccountManager;
import gov.britelin.nhsag2021.CateActivity;
import gov.britelin.nhsag2021.Constants;
import gov.britelin.nhsag2021.R;

import org.json.JSONObject;

public class RedeemFragment extends FMFragment{

    private Activity act = null;
    private Button btn_redeem = null;

    private ProgressDialog dialog;

    public RedeemFragment(){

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
        // Every dialog and intent below uses this activity, so it must be set before any button
        // can be pressed.
        this.act = getActivity();

        container.findViewById(R.id.n_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(act, CateActivity.class);
                // CLEAR_TOP with SINGLE_TOP returns to an existing CateActivity and finishes the
                // screens above it, instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        this.btn_redeem = (Button) container.findViewById(R.id.btn_redeem);
        this.btn_redeem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The listener in the sixth argument pairs with the first button label, so only
                // that button sends the request; the second button gets a null listener.
                Constants.ErrorAlertDialog(act, "提示", "您確定已領取到現場禮嗎？\n確定後將無法取消", "確定", "取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        reqeustRedeem();
                    }
                }, null).show();
            }
        });
    }

    private void reqeustRedeem(){

        // Each status branch of the callback cancels this dialog first.
        this.dialog = Constants.ProgressDialog(this.act,"處理中...請稍候");
        this.dialog.show();

        String strURL = Constants.API_POST_REDEEM;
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
                if (status == RequestStatus.Finish) {
                    try {

                        dialog.cancel();

                        String strData = rh.getReceiveString();
                        JSONObject jsonRoot = new JSONObject(strData);
                        int code = jsonRoot.getInt("code");

                        // Any code but 200 shows the server's reason text and leaves this screen
                        // open.
                        if(code != 200) {

                            String reason = jsonRoot.getString("reason");

                            Constants.ErrorAlertDialog(act, "提示", reason, "確定", null, null, null).show();

                            return ;
                        }

                        // popFragment runs only when the success alert's button is pressed,
                        // removing this fragment from the stack.
                        Constants.ErrorAlertDialog(act, "提示", "領取成功", "確定", null, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                getFragmentActivity().popFragment();
                            }
                        }, null).show();

                    } catch (Exception e) {
                        // JSON errors are only logged; no alert is shown and the screen stays as
                        // it is.
                        Log.e("Quinn",
                                "Get news data error reason = " + e.toString());
                    }
                } else if (status == RequestStatus.NoNetworkConnection
                        || status == RequestStatus.Fail) {


                    dialog.cancel();
                    // The listener is in the second-button slot, so only retry reruns
                    // reqeustRedeem, with a new progress dialog and a new listener.
                    Constants.ErrorAlertDialog(act, "提示", "請確認您的網路連線狀態", "取消", "重試", null,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    reqeustRedeem();
                                }
                            }).show();
                }
            }
        });

        request.request(object);

    }





}
