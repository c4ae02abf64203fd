/*
 * Loads the url given by setUrl with JavaScript enabled once the view is built. When it appears,
 * it hides the framework's bar and makes the layout's back button finish the host activity.
 */
package gov.britelin.nhsag2021.Custom;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galrevan.android.framework.ui.FMFragment;

import gov.britelin.nhsag2021.R;

/**
 * Shows one web page in the app, with a back button that leaves the screen.
 */
public class CustomWebFragment extends FMFragment {

    private String url;

    /**
     * Must be called before the view loads, since viewDidLoad reads url.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    protected void viewDidLoad(ViewGroup rootview, ViewGroup container, Bundle savedInstanceState) {
        super.viewDidLoad(rootview, container, savedInstanceState);
        WebView web = rootview.findViewById(R.id.popup_web);
        web.getSettings().setJavaScriptEnabled(true);
        // Setting a WebViewClient keeps links that are followed inside this WebView instead of
        // handing them to a browser.
        web.setWebViewClient(new WebViewClient());
        web.loadUrl(url);
    }

    @Override
    protected void viewDidAppear(ViewGroup rootview) {
        super.viewDidAppear(rootview);
        // The layout has its own back button, so the framework bar is hidden.
        fragmentBar.setVisibility(View.GONE);
        rootview.findViewById(R.id.n_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });
    }
}
