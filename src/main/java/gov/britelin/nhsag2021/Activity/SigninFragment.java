/*
 * Acts as the entry screen for account access. In `viewDidLoad` it routes by stored state: with no
 * saved access time it pushes `RegisterFragment` and saves the current time. With a saved time and
 * an active login, it pushes `InfoFragment` straight away. When it stays visible, `viewDidAppear`
 * binds a back button to `CateActivity`, the intro text with leave-the-app link prompts, and the
 * sign-in and register buttons. Sign-in checks the name and phone, then posts them through the
 * shared "fm.request" handler. A code of 200 pushes `VerifyFragment` in "signin" mode, any other
 * code shows the server's reason, and a network failure offers a retry.
 */
package gov.britelin.nhsag2021.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

import java.util.Calendar;

import org.json.JSONObject;

public class SigninFragment extends FMFragment{

    /**
     * Set in `viewDidAppear` and used as the context for every dialog and intent, including those
     * created in callbacks.
     */
    private Activity act = null;
    private EditText edit_name = null;
    private EditText edit_phone = null;
    private TextView text_rule = null;
    /**
     * Kept in a field so the asynchronous request callback can cancel it.
     */
    private ProgressDialog dialog ;


    @Override
    protected void viewDidLoad(ViewGroup view, ViewGroup root, Bundle savedInstanceState) {
        super.viewDidLoad(view, root, savedInstanceState);
        // check access time
        String access_time = AccountManager.getAccessTime(getFragmentActivity());
        // A null access time sends the user to registration. The current time is saved right
        // after, so the next load takes the else branch, provided the saved value reads back as
        // non-null.
        if(access_time == null) {
            // 未註冊
            RegisterFragment registFragment = (RegisterFragment) new RegisterFragment().setLayoutResourceId(R.layout.layout_register);
            getFragmentActivity().pushFragment(registFragment, true);
            // save new access time
            AccountManager.saveAccessTime(getFragmentActivity(), Calendar.getInstance().getTime().toString());
        } else {
            // 已註冊
            // check login before
            if(AccountManager.isActLogin(getFragmentActivity())) {
                // go info directly
                InfoFragment infoFragment = (InfoFragment) new InfoFragment().setLayoutResourceId(R.layout.layout_info);
                getFragmentActivity().pushFragment(infoFragment, true);
            }
        }
    }

    @Override
    protected void viewDidAppear(ViewGroup root) {
        super.viewDidAppear(root);
        fragmentBar.setVisibility(View.GONE);
        act = getActivity();

        View btn_back = root.findViewById(R.id.n_btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(act, CateActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
        edit_name = (EditText) root.findViewById(R.id.edit_name);
        edit_phone = (EditText) root.findViewById(R.id.edit_phone);
        text_rule = (TextView) root.findViewById(R.id.text_rule);
        // Needed so the `ClickableSpan`s built by `getClickableHtml` respond to taps.
        text_rule.setMovementMethod(LinkMovementMethod.getInstance());
        // Each CRLF becomes a paragraph tag, because HTML parsing would otherwise merge the lines;
        // "A\r\nB" renders as two paragraphs.
        String str_rule = AccountManager.getIntro(act).replace("\r\n","<p>");
        text_rule.setText(getClickableHtml(str_rule));
        View btn_signin = root.findViewById(R.id.btn_signin);
        btn_signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isDataValid()) {
                    // request signin
                    reqeustSignin();
                };
            }
        });
        View btn_register = root.findViewById(R.id.btn_register);
        btn_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterFragment registFragment = (RegisterFragment) new RegisterFragment().setLayoutResourceId(R.layout.layout_register);
                // Opened from a button here, the register screen is pushed with `false`, while the
                // automatic redirect in `viewDidLoad` passes `true`.
                getFragmentActivity().pushFragment(registFragment, false);
            }
        });
    }

    /**
     * Checks the name, then the phone, and reports only the first empty one. Sign-in has no
     * agreement check, and text of spaces alone passes.
     */
    private boolean isDataValid() {
        // check is valid
        if(this.edit_name.getText().toString().equals("")) {
            Constants.ErrorAlertDialog(act, "提示", "請輸入姓名", "確定", null, null, null).show();
            return false;
        }
        if(this.edit_phone.getText().toString().equals("")) {
            Constants.ErrorAlertDialog(act, "提示", "請輸入手機號碼", "確定", null, null, null).show();
            return false;
        }
        return true;
    }

    private void reqeustSignin() {
        // Shown before the request starts so the callback always has a dialog to cancel.
        dialog = Constants.ProgressDialog(act, "登入中...請稍候");
        dialog.show();
        // request data
        String request_url = Constants.API_POST_SIGNIN;
        // The listener is added before `request` is called so that the Finish status reaches it.
        RequestHandler handler = (RequestHandler) Commander.instance().handlerWithName("fm.request");
        RequestObject request_object = new RequestObject();
        request_object.addParameter("name", this.edit_name.getText().toString());
        request_object.addParameter("phone", this.edit_phone.getText().toString());
        request_object.setUrl(request_url);
        request_object.setMethod(RequestObject.METHOD.POST);
        handler.addListener(new RequestCallback(){
            @Override
            public void detectRequestStatus(RequestHandler handler, RequestCallback.RequestStatus status) {
                // On Finish, the dialog is cancelled and the body parsed. A code other than 200
                // shows the server's "reason" and keeps the user here. For example,
                // {"code":404,"reason":"…"} shows that reason in an alert.
                if( status == RequestCallback.RequestStatus.Finish){
                    try{
                        dialog.cancel();
                        JSONObject jsonObject = new JSONObject(handler.getReceiveString());
                        int code = jsonObject.getInt("code");
                        if(code != 200) {
                            String reason = jsonObject.getString("reason");
                            Constants.ErrorAlertDialog(act, "提示", reason, "確定", null, null, null).show();
                            return;
                        }
                        VerifyFragment verifyFragment = (VerifyFragment) new VerifyFragment().setLayoutResourceId(R.layout.layout_verify);
                        // 登入請求成功,接著驗證
                        verifyFragment.setData("signin",
                                edit_name.getText().toString(),
                                edit_phone.getText().toString(),
                                "");
                        getFragmentActivity().pushFragment(verifyFragment, false);
                    }catch(Exception e){
                        // A body that is not JSON, or lacks "code" or "reason", is only logged.
                        // The dialog has already been cancelled at this point.
                        Log.e("Morgan","Get news data error reason = "+e.toString());
                    }
                } else if(status == RequestCallback.RequestStatus.NoNetworkConnection || status == RequestCallback.RequestStatus.Fail){
                    dialog.cancel();
                    Constants.ErrorAlertDialog(act, "提示", "請確認您的網路連線狀態", "取消", "重試", null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A button was clicked
                            reqeustSignin();
                        }
                    }).show();
                }
            }
        });
        handler.request(request_object);
    }

    // 設定富文字
    private void setLinkClickable(final SpannableStringBuilder clickableHtmlBuilder, final URLSpan urlSpan)
    {
        // Position and flags are captured before `removeSpan`, because a removed span no longer
        // reports them. The new span reuses them so the same text stays linked, now behind a
        // confirmation prompt.
        int start = clickableHtmlBuilder.getSpanStart(urlSpan);
        int end = clickableHtmlBuilder.getSpanEnd(urlSpan);
        int flags = clickableHtmlBuilder.getSpanFlags(urlSpan);
        ClickableSpan clickableSpan = new ClickableSpan()
        {
            public void onClick(View view)
            {
                Constants.ErrorAlertDialog(act, "提示", "此動作將會離開離開 APP，開啟網頁", "取消", "確定", null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(urlSpan.getURL()));
                        startActivity(intent);
                    }
                }).show();
            }
        };
        clickableHtmlBuilder.removeSpan(urlSpan);
        clickableHtmlBuilder.setSpan(clickableSpan, start, end, flags);
    }

    /**
     * Turns the HTML into a mutable spanned copy and replaces each `URLSpan` with a prompting
     * `ClickableSpan`. When the text has no links, it comes back unchanged apart from its HTML
     * styling.
     */
    private CharSequence getClickableHtml(String html)
    {
        Spanned spannedHtml = Html.fromHtml(html);
        SpannableStringBuilder clickableHtmlBuilder = new SpannableStringBuilder(spannedHtml);
        // The array is gathered before the loop so that span edits made inside it do not alter the
        // iteration.
        URLSpan[] urls = clickableHtmlBuilder.getSpans(0,spannedHtml.length(), URLSpan.class);
        for(final URLSpan span : urls) {
            setLinkClickable(clickableHtmlBuilder, span);
        }
        return clickableHtmlBuilder;
    }
}
