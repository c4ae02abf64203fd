/*
 * Hosts a NewsFragment, built with the layout_news layout, as the root fragment. setCate lets
 * callers switch the news category: it records the category in curCate and asks that fragment to
 * refresh.
 */
package gov.britelin.nhsag2021.News;

import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.galrevan.android.framework.activity.FMFragmentActivity;

import gov.britelin.nhsag2021.R;

public class NewsActivity extends FMFragmentActivity {

    private NewsFragment fg;
    public static boolean isChangeTab = false;
    public int curCate ;
    public Boolean popCheck = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Log.e("Robin", "onCreate");
        fg = new NewsFragment();
        fg.setLayoutResourceId(R.layout.layout_news);
        initWithRootFragment(fg);

    }

    /**
     * This can only run after onCreate, because fg is null until then.
     */
    public void setCate(int cate){
        Log.e("Casey", "news_cate :" + cate);
        curCate = cate;
        fg.refresh(cate);
    }
}
