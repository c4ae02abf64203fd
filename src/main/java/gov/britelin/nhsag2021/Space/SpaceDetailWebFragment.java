/*
 * Shows the venue's position text as the title and loads the given url in a WebView with
 * JavaScript enabled. When it appears, it hides the framework bar and makes the back button pop
 * this fragment off the stack.
 */
package gov.britelin.nhsag2021.Space;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.galrevan.android.framework.dataobject.DataObject;
import com.galrevan.android.framework.ui.FMFragment;

import gov.britelin.nhsag2021.R;

/**
 * A venue's web page (traffic, hotels, meals and the like) inside the app, under the venue's name.
 */
public class SpaceDetailWebFragment extends FMFragment {

    private DataObject data = new DataObject();
    private String url;

    /**
     * Must be called before the view loads, since viewDidLoad reads both the venue's position and
     * the url.
     */
    public void setData(DataObject data, String url) {
        this.data = data;
        this.url = url;
    }

    @Override
    protected void viewDidLoad(ViewGroup rootView, ViewGroup container, Bundle savedInstanceState) {
        super.viewDidLoad(rootView, container, savedInstanceState);
        ((TextView) rootView.findViewById(R.id.text_space_title)).setText(data.getVariable("position").toString());

        WebView web = rootView.findViewById(R.id.space_web);
        web.getSettings().setJavaScriptEnabled(true);
        // A WebViewClient keeps links that are followed inside this WebView instead of handing
        // them to a browser.
        web.setWebViewClient(new WebViewClient());
        web.loadUrl(url);
    }

    @Override
    protected void viewDidAppear(ViewGroup rootView) {
        super.viewDidAppear(rootView);
        // The layout has its own back button, so the framework bar is hidden.
        fragmentBar.setVisibility(View.GONE);
        rootView.findViewById(R.id.n_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the venue screen in the same activity rather than finishing it.
                getFragmentActivity().popFragment();
            }
        });
    }
}
