/*
 * Builds the registration screen. When the view appears it binds the inputs, shows the intro text
 * with its links wrapped in a leave-the-app prompt, and marks the name and phone labels with a red
 * asterisk. A checkbox button toggles `boolConfirm`. The sign-in button runs `isDataValid` and
 * then `reqeustRegist`, which posts the name, phone and invite code through the shared
 * "fm.request" handler. A response code of 200 pushes a `VerifyFragment` in "regist" mode carrying
 * the same three inputs. Any other code shows the server's reason, and a network failure offers a
 * retry. Every handler and the validation use fields that are bound in `viewDidAppear`, so that
 * method must run before any click.
 */
package gov.britelin.nhsag2021.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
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
import android.widget.Button;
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

import org.json.JSONObject;

public class RegisterFragment extends FMFragment{

    /**
     * Set from `getActivity()` each time the view appears. It is the context for every dialog and
     * intent this fragment builds, including those created in asynchronous callbacks.
     */
    private Activity act = null;
    private EditText edit_name = null;
    private EditText edit_phone = null;
    private EditText edit_invite = null;
    private Button btn_signin = null;
    private Button btn_confirm = null;
    private Button btn_rule = null;
    private Button btn_privacy = null;
    /**
     * Agreement flag flipped by `btn_confirm`. It starts false, so registration is refused until
     * the box is ticked, and a second tap unticks it again.
     */
    private Boolean boolConfirm = false;
    private TextView text_name = null;
    private TextView text_phone = null;
    private TextView text_rule = null;
    /**
     * Kept in a field so the request callback, which runs later, can cancel the dialog that
     * `reqeustRegist` showed.
     */
    private ProgressDialog dialog ;


    @Override
    protected void viewDidLoad(ViewGroup view, ViewGroup root, Bundle savedInstanceState) {
        super.viewDidLoad(view, root, savedInstanceState);
    }

    @Override
    protected void viewDidAppear(ViewGroup root) {
        super.viewDidAppear(root);
        // Hides the framework's bar, because this layout supplies its own back button.
        fragmentBar.setVisibility(View.GONE);
        act = getActivity();
        View btn_back = root.findViewById(R.id.n_btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(act, CateActivity.class);
                // `CLEAR_TOP` with `SINGLE_TOP` brings an existing `CateActivity` back to the
                // front and finishes the activities above it, instead of stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
        text_name = (TextView) root.findViewById(R.id.text_name);
        text_phone = (TextView) root.findViewById(R.id.text_phone);
        text_rule = (TextView) root.findViewById(R.id.text_rule);
        // Without `LinkMovementMethod`, the `ClickableSpan`s set by `getClickableHtml` would not
        // receive taps.
        text_rule.setMovementMethod(LinkMovementMethod.getInstance());
        // HTML parsing collapses plain line breaks, so each CRLF becomes a paragraph tag. For
        // example, "A\r\nB" becomes "A<p>B" and renders as two paragraphs.
        String str_rule = AccountManager.getIntro(act).replace("\r\n","<p>");
        text_rule.setText(getClickableHtml(str_rule));
        // The two-argument `fromHtml` with `FROM_HTML_MODE_LEGACY` exists only from API 24 (N).
        // Older devices fall back to the one-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            text_name.setText(Html.fromHtml("<font color=#ff0000>*</font><font color=#000000>姓名</font>", Html.FROM_HTML_MODE_LEGACY));
            text_phone.setText(Html.fromHtml("<font color=#ff0000>*</font><font color=#000000>手機</font>", Html.FROM_HTML_MODE_LEGACY));
        } else {
            text_name.setText(Html.fromHtml("<font color=#ff0000>*</font><font color=#000000>姓名</font>"));
            text_phone.setText(Html.fromHtml("<font color=#ff0000>*</font><font color=#000000>手機</font>"));
        }
        edit_name = (EditText) root.findViewById(R.id.edit_name);
        edit_phone = (EditText) root.findViewById(R.id.edit_phone);
        edit_invite = (EditText) root.findViewById(R.id.edit_invite);
        btn_confirm = (Button) root.findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolConfirm = !boolConfirm;
                // The background image is the only visual state of the checkbox, and it is kept in
                // step with `boolConfirm` on every tap.
                v.setBackgroundResource(boolConfirm?R.mipmap.img_checkbox_active:R.mipmap.img_checkbox);
            }
        });
        btn_signin = (Button) root.findViewById(R.id.btn_signin);
        btn_signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is sent only when every check passes. On failure, `isDataValid` has
                // already shown its own alert.
                if(isDataValid()) {
                    // request register
                    reqeustRegist();
                };
            }
        });
        btn_rule = (Button) root.findViewById(R.id.btn_rule);
        btn_rule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Asks for confirmation before the external browser opens. Only the positive
                // button carries a listener, and that listener starts the `ACTION_VIEW` intent.
                Constants.ErrorAlertDialog(act, "提示", "此動作將會離開離開 APP，開啟網頁", "取消", "確定", null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(Constants.URL_RULE));
                        startActivity(intent);
                    }
                }).show();
            }
        });
        btn_privacy = (Button) root.findViewById(R.id.btn_privacy);
        btn_privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Constants.ErrorAlertDialog(act, "提示", "此動作將會離開離開 APP，開啟網頁", "取消", "確定", null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(Constants.URL_PRIVACY));
                        startActivity(intent);
                    }
                }).show();
            }
        });
    }

    /**
     * Checks the name, then the phone, then the agreement, and stops at the first failure, so the
     * user sees one alert at a time. Only an exactly empty string is rejected; input of spaces
     * alone passes.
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
        if(!this.boolConfirm) {
            Constants.ErrorAlertDialog(act, "提示", "請確認閱讀並同意活動辦法和隱私權保護政策", "確定", null, null, null).show();
            return false;
        }
        return true;
    }

    private void reqeustRegist() {
        // The dialog is created and shown before the request starts, so it is already in the field
        // when the callback cancels it.
        dialog = Constants.ProgressDialog(act, "驗證中...請稍候");
        dialog.show();
        // request data
        String request_url = Constants.API_POST_REGISTER;
        // The handler is looked up by name from `Commander`. The callback is added to it before
        // `request` is called, so the Finish status is not missed.
        RequestHandler handler = (RequestHandler) Commander.instance().handlerWithName("fm.request");
        RequestObject request_object = new RequestObject();
        request_object.addParameter("name", this.edit_name.getText().toString());
        request_object.addParameter("phone", this.edit_phone.getText().toString());
        // The invite field is never validated, so this value may be an empty string.
        request_object.addParameter("register_code", this.edit_invite.getText().toString());
        request_object.setUrl(request_url);
        request_object.setMethod(RequestObject.METHOD.POST);
        handler.addListener(new RequestCallback(){
            @Override
            public void detectRequestStatus(RequestHandler handler, RequestCallback.RequestStatus status) {
                // On Finish, the dialog is cancelled and the body is parsed as JSON. Any code
                // other than 200 shows the server's "reason" and stops. For example,
                // {"code":400,"reason":"…"} leaves the user on this screen with that reason in an
                // alert.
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
                        // 註冊成功,接著驗證
                        VerifyFragment verifyFragment = (VerifyFragment) new VerifyFragment().setLayoutResourceId(R.layout.layout_verify);
                        verifyFragment.setData(
                                "regist",
                                edit_name.getText().toString(),
                                edit_phone.getText().toString(),
                                edit_invite.getText().toString());
                        getFragmentActivity().pushFragment(verifyFragment, false);
                    }catch(Exception e){
                        Log.e("Morgan","Get news data error reason = "+e.toString());
                    }
                } else if(status == RequestCallback.RequestStatus.NoNetworkConnection || status == RequestCallback.RequestStatus.Fail){
                    dialog.cancel();
                    Constants.ErrorAlertDialog(act, "提示", "請確認您的網路連線狀態", "取消", "重試", null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A button was clicked
                            reqeustRegist();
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
        // Start, end and flags are read before `removeSpan`, because a removed span no longer
        // reports its position. The `ClickableSpan` then covers the same range, so tapping the
        // link text prompts before it opens the span's URL.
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
     * Parses the HTML and copies it into a mutable builder. It then swaps every `URLSpan` for a
     * confirming `ClickableSpan`. Text without links comes back as styled text only.
     */
    private CharSequence getClickableHtml(String html)
    {
        Spanned spannedHtml = Html.fromHtml(html);
        SpannableStringBuilder clickableHtmlBuilder = new SpannableStringBuilder(spannedHtml);
        // The spans are collected into an array first, so removing and adding spans inside the
        // loop does not change what is iterated.
        URLSpan[] urls = clickableHtmlBuilder.getSpans(0,spannedHtml.length(), URLSpan.class);
        for(final URLSpan span : urls) {
            setLinkClickable(clickableHtmlBuilder, span);
        }
        return clickableHtmlBuilder;
    }
}
