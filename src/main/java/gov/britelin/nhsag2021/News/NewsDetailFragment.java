/*
 * Shows one news item, held in a DataObject. Callers pass it in through setNewsData, and the
 * toolbar text through setTitle, before viewDidLoad runs. viewDidLoad reads the item's files and
 * link, finds the views and calls setScrollViewData. That method loads the HTML body into a
 * WebView, sets the heading, and appends a row for each attached file, a row for the link and a
 * bottom spacer. Each row's button opens a confirmation dialog; on confirm, the URL goes to
 * whatever app handles an ACTION_VIEW intent. The static isDetailShow flag follows the fragment's
 * appear and disappear callbacks.
 */
package gov.britelin.nhsag2021.News;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galrevan.android.framework.dataobject.DataObject;
import com.galrevan.android.framework.ui.FMFragment;

import gov.britelin.nhsag2021.Constants;
import gov.britelin.nhsag2021.R;

import java.util.ArrayList;

public class NewsDetailFragment extends FMFragment {

    private TextView text_title;
    private TextView m_title; //toolbar title
    private WebView web_content = null;
    private LinearLayout layout_web_content = null;
    private ScrollView scrollView = null;

    private ArrayList<DataObject> arr_files = new ArrayList<>();
    private ProgressDialog dialog;
    private Activity act = null;
    /**
     * This is static, so it is shared by every instance. Its initial value is true, so a read made
     * before any detail page has disappeared reports true.
     */
    public static boolean isDetailShow = true; //NewsDetail is Show

    private String s_link; //link string
    private String title = ""; // toolbar title
    /**
     * This must be set before viewDidLoad. The content, title and link entries are dereferenced
     * there without a null check, so each must be present.
     */
    private DataObject n_data = null; //News data


    @Override
    protected void viewDidDisappear(ViewGroup vg){
        super.viewDidDisappear(vg);
        isDetailShow = false;
    }

    @Override
    protected void viewDidAppear(ViewGroup vg){
        super.viewDidAppear(vg);
        isDetailShow = true;
        // The framework's shared bar is hidden because this layout supplies its own back button
        // and title.
        fragmentBar.setVisibility(View.GONE);

        vg.findViewById(R.id.n_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentActivity().popFragment();
            }
        });

        // This is empty unless setTitle was called before the fragment appeared.
        m_title.setText(title);

    }

    @Override
    protected void viewDidLoad(ViewGroup layout, ViewGroup container, Bundle instanceState){
        super.viewDidLoad(layout, container,instanceState);
        act = getActivity();

        // The files entry may be absent; the resulting null is handled by the check in
        // setScrollViewData.
        arr_files = (ArrayList<DataObject>) this.n_data.getVariable("files");
        s_link = (String)this.n_data.getVariable("link");
        text_title = layout.findViewById(R.id.text_contenttitle_newsdetail);
        m_title = layout.findViewById(R.id.text_title_news_detail);
        web_content = layout.findViewById(R.id.webview_newsdetail);
        layout_web_content = layout.findViewById(R.id.content_newsdetail);
        scrollView = layout.findViewById(R.id.scroll_newsdetail);

        setScrollViewData();

    }

    public void setTitle(String s_title){
        title = s_title;
    }

    public void setNewsData(DataObject data){
        n_data = data;
    }


    protected void setScrollViewData() {
        // The dialog is only created here. It is shown when the WebView starts loading, or
        // cancelled at once when there is no content to load.
        dialog = Constants.ProgressDialog(act,"資料載入中...請稍候");

        if (n_data.getVariable("content").toString().isEmpty()){
            web_content.setVisibility(View.GONE);
            dialog.cancel();
        }else{
            String s_content = n_data.getVariable("content").toString();

            web_content.setBackgroundColor(ContextCompat.getColor(act, R.color.colorClean));
            // The client ties the progress dialog to the page load: it shows the dialog on start
            // and dismisses it on finish.
            web_content.setWebViewClient(new WebViewClient(){

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    dialog.show();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    dialog.dismiss();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Deferring to the default keeps link clicks inside the WebView rather than
                    // sending them out of the app.
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // Only a failed page hides the view; a failed image or other subresource
                    // leaves the loaded content on screen.
                    if (request.isForMainFrame()) {
                        web_content.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                    // A certificate that fails the check is never accepted: the load is cancelled.
                    handler.cancel();
                }
            });

            // With no base URL, relative references in the HTML have nothing to resolve against.
            web_content.loadDataWithBaseURL(null, s_content, "text/html", "UTF-8", null);
        }

        text_title.setText(n_data.getVariable("title").toString());

        if (arr_files != null){
            Log.e("Casey", "arr_files count = " + arr_files.size());
            if (arr_files.size() > 0){
                for (int i = 0; i< arr_files.size();i++){
                    DataObject dor = arr_files.get(i);

                    LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    LinearLayout layout_add = (LinearLayout) inflater.inflate(R.layout.layout_news_files,null);
                    TextView add_title = layout_add.findViewById(R.id.text_content_file_title);
                    Button add_btn = layout_add.findViewById(R.id.btn_content_file);
                    TextView add_content = layout_add.findViewById(R.id.text_content_file_content);

                    // Only the first file row carries the section heading. Later rows blank their
                    // heading cell and shrink it to 1 pixel tall. With three files, row 0 shows
                    // the heading, and rows 1 and 2 show only the file name and button.
                    if (i == 0){
                        add_title.setText("相關檔案");
                    }else{
                        add_title.setText("");
                        add_title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,1,0.1f));
                    }



                    add_content.setText(dor.getVariable("file_name").toString());
                    // The tag stores the row's index into arr_files, so openFile can find the
                    // matching url. For example, the button of the third row carries 2.
                    add_btn.setTag(i);
                    add_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openFile(v);
                        }
                    });

                    layout_web_content.addView(layout_add);
                }

            }
        }
        // The link row is appended after every file row, so it sits below them.
        if (!s_link.isEmpty()){
            LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout layout_add = (LinearLayout) inflater.inflate(R.layout.layout_news_files,null);
            TextView add_title = layout_add.findViewById(R.id.text_content_file_title);
            Button add_btn = layout_add.findViewById(R.id.btn_content_file);
            TextView add_content = layout_add.findViewById(R.id.text_content_file_content);
            add_title.setText("相關連結");
            add_content.setText(s_link);
            add_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openURL(v);
                }
            });

            layout_web_content.addView(layout_add);
        }

        // A 50-pixel-tall empty view at the end adds space below the last row.
        TextView add = new TextView(act);
        add.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,50,0.1f));
        layout_web_content.addView(add);
    }

    protected void openFile(View view){
        // The tag set in setScrollViewData comes back as an Object and is turned back into an
        // index through its string form.
        final int cf_position = Integer.parseInt(view.getTag().toString());
        final String strURL = arr_files.get(cf_position).getVariable("url").toString();

        // The given listener starts the intent. Any exception from startActivity is caught and
        // reported in a second dialog, for example when no app can open the URL.
        AlertDialog confirmAlert = Constants.ErrorAlertDialog(act,"提示", "此動作將會離開離開 APP，開啟網頁", "取消", "確定", null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.e("Robin", strURL);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strURL));
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            Constants.ErrorAlertDialog(act, "提示", "檔案連結有誤", "確定", null, null, null).show();
                        }
                    }
                });
        confirmAlert.show();
    }

    protected void openURL(View view){
        AlertDialog confirmAlert = Constants.ErrorAlertDialog(act,"提示", "此動作將會離開 APP，開啟網頁", "取消", "確定", null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // s_link is read when the dialog is confirmed, so it uses the link loaded
                        // in viewDidLoad.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(s_link));
                        try {
                            startActivity(intent);
                        }catch (Exception e){
                            Constants.ErrorAlertDialog(act, "提示", "連結有誤", "確定", null, null, null).show();
                        }
                    }
                });
        confirmAlert.show();
    }

}
