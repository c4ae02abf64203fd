/*
 * Tests the announcement and news tabs: filtering by category and keyword, the detail screen with
 * its files, links and web view, and the reload on coming back to the list. open() starts a tab by
 * its type, takes the NewsActivity the tab host shows, and waits for the list to fill. The other
 * helpers read rows back as title and date, pick a category from the dialog list, and count
 * progress dialogs as loads. Two helpers read NewsFragment's private timer by reflection to tell
 * whether a pending load timeout was cancelled. The default zone is restored after each test.
 */
package gov.britelin.nhsag2021.News;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galrevan.android.framework.dataobject.DataObject;

import gov.britelin.nhsag2021.AppTestSupport;
import gov.britelin.nhsag2021.MainTabActivity;
import gov.britelin.nhsag2021.R;
import gov.britelin.nhsag2021.Custom.CustomCategoryTest;
import gov.britelin.nhsag2021.stubs.ApiServer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NewsTest extends AppTestSupport {

    private MainTabActivity mainTab;
    private NewsActivity host;
    private ListView list;
    private TimeZone zone;

    /** Dates are shown in the device's zone; the app is for Taiwan. */
    @Before
    public void taipeiTime() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private void open(String type) throws Exception {
        mainTab = openTab(type).get();
        // The tab host shows NewsActivity as its current child activity, and the list and detail
        // fragments live in that child.
        host = (NewsActivity) mainTab.getCurrentActivity();
        list = host.findViewById(R.id.listview_news);
        waitFor(() -> list.getAdapter().getCount() > 0);
    }

    private Fragment top() {
        List<Fragment> fragments = host.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Each row as "title date". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.text_title_news_content) + " " + text(row, R.id.text_time_news_content));
        }
        return rows;
    }

    private void pickCategory(int item) {
        host.findViewById(R.id.layout_cate).performClick();
        // Tapping layout_cate opens a list dialog. Clicking an item by index and then idling the
        // looper applies the choice.
        shadowOf(alert()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void search(String keyword) {
        ((TextView) host.findViewById(R.id.edit_search_news)).setText(keyword);
        host.findViewById(R.id.btn_search_news).performClick();
    }

    private static long loads() {
        // Counts every ProgressDialog ever shown, open or dismissed, so a rise of one marks one
        // new load.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count();
    }

    /** A load that failed: the page itself, or one of its images. */
    private static WebResourceRequest failed(boolean page) {
        // Every proxy method returns page, so isForMainFrame tells the client whether the whole
        // page or only a sub-resource failed. Only methods that return boolean can be called on
        // it.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> page);
    }

    /** The list's 7 s load timer; a cancelled timer takes no task. */
    private static Timer loadTimer(Fragment news) throws Exception {
        // Reads the fragment's private timer field by reflection.
        Field timer = NewsFragment.class.getDeclaredField("timer");
        timer.setAccessible(true);
        return (Timer) timer.get(news);
    }

    private static boolean cancelled(Timer timer) {
        try {
            // Timer.schedule throws IllegalStateException once the timer is cancelled. Otherwise
            // the empty task is queued 60 s ahead.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 60000);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    @Test
    public void announcementsFilterByCategoryAndKeyword() throws Exception {
        // Type 1 opens the announcements tab, and its rows come in the order the stub returns
        // them.
        open("1");
        assertEquals("大會公告", text(host.getWindow().getDecorView(), R.id.text_title_news));
        assertEquals(Arrays.asList("報名資格審查結果公告 2021-04-10", "競賽規程修正說明 2021-04-12",
                "雷雨特報賽程調整 2021-04-15", "防疫量測體溫須知 2021-04-18"), rows());

        pickCategory(6); // 急件, cate_id 7
        assertEquals("急件", text(host.getWindow().getDecorView(), R.id.text_cate_news));
        assertEquals(Arrays.asList("雷雨特報賽程調整 2021-04-15"), rows());

        // The keyword (in the content of a 一般 item) and the category must both match
        search("口罩");
        assertEquals(0, list.getAdapter().getCount());
        // Back on 全部, the keyword still filters the list, leaving only the item whose content
        // holds it.
        pickCategory(0); // 全部
        assertEquals(Arrays.asList("防疫量測體溫須知 2021-04-18"), rows());
        // A new keyword replaces the old one: 賽 matches two titles within 全部.
        search("賽");
        assertEquals(Arrays.asList("競賽規程修正說明 2021-04-12", "雷雨特報賽程調整 2021-04-15"), rows());
    }

    @Test
    public void newsRowOpensDetailWithFileAndLinkAndBackReloads() throws Exception {
        // Type 2 opens the news tab.
        open("2");
        assertEquals("大會新聞", text(host.getWindow().getDecorView(), R.id.text_title_news));
        List<String> all = Arrays.asList("男子百米決賽破大會紀錄 2021-04-16", "選手村文化之夜登場 2021-04-17",
                "場邊加油團花絮 2021-04-19", "大會閉幕暨總錦標頒獎 2021-04-20");
        assertEquals(all, rows());
        pickCategory(5); // 競賽, cate_id 26
        // Only the first news item belongs to 競賽.
        assertEquals(all.subList(0, 1), rows());

        // The list fragment is kept so its timer can be read after going back.
        Fragment news = top();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The detail must be resumed, not only added, before its views are read.
        waitFor(() -> top() instanceof NewsDetailFragment && top().isResumed());
        View detail = top().getView();
        assertEquals("大會新聞", text(detail, R.id.text_title_news_detail));
        assertEquals("男子百米決賽破大會紀錄", text(detail, R.id.text_contenttitle_newsdetail));
        ViewGroup content = detail.findViewById(R.id.content_newsdetail);
        List<String> extras = new ArrayList<>();
        View fileRow = null;
        for (int i = 0; i < content.getChildCount(); i++) {
            View row = content.getChildAt(i);
            // Only file and link rows have text_content_file_title. The first such row is the file
            // row clicked later.
            if (row.findViewById(R.id.text_content_file_title) != null) {
                extras.add(text(row, R.id.text_content_file_title) + " " + text(row, R.id.text_content_file_content));
                fileRow = fileRow == null ? row : fileRow;
            }
        }
        // Page links on the stub server use its base URL with api/ swapped for page/.
        String page = ApiServer.baseUrl().replace("api/", "page/");
        assertEquals(Arrays.asList("相關檔案 成績表.pdf", "相關連結 " + page + "news-100m.html"), extras);

        // A failed image leaves the content shown, a failed page hides it; a bad certificate cancels
        WebView web = detail.findViewById(R.id.webview_newsdetail);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The error argument is null, and only the request's main-frame flag changes between the
        // two calls.
        client.onReceivedError(web, failed(false), null);
        assertEquals(View.VISIBLE, web.getVisibility());
        client.onReceivedError(web, failed(true), null);
        assertEquals(View.GONE, web.getVisibility());
        // The SSL case uses a shared helper from the custom category tests, which returns how many
        // loads the client cancelled.
        assertEquals(1, CustomCategoryTest.cancelledSslLoads(client, web));

        fileRow.findViewById(R.id.btn_content_file).performClick();
        // The file row opens an alert. Its neutral button starts an ACTION_VIEW intent from the
        // tab host rather than from the child activity.
        alert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf((Activity) mainTab).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(page + "news-100m-result.html", open.getDataString());

        // The load count and the first load's timer are captured before going back, for the
        // comparisons afterwards.
        long loadsBefore = loads();
        Timer firstLoad = loadTimer(news);
        detail.findViewById(R.id.n_btn_back).performClick();
        // The list counts as returned when it is on top, one more progress dialog has been shown,
        // and the latest dialog has closed.
        waitFor(() -> top() instanceof NewsFragment && loads() == loadsBefore + 1
                && !ShadowDialog.getLatestDialog().isShowing());
        // The list screen comes back with its view, filled again for 大會新聞 under the picked 競賽
        View back = top().getView();
        list = back.findViewById(R.id.listview_news);
        assertTrue(list.isShown());
        assertEquals("大會新聞", text(back, R.id.text_title_news));
        assertEquals("競賽", text(back, R.id.text_cate_news));
        assertEquals(all.subList(0, 1), rows());
        // The reload, within 7 s of the first load, stopped the first load's timer
        assertTrue(cancelled(firstLoad));
    }

    @Test
    public void detailOfItemWithoutFilesOpens() throws Exception {
        open("1");
        DataObject item = new DataObject();
        item.setVariable("title", "賽程公告");
        item.setVariable("content", "");
        item.setVariable("link", "");
        // A hand-built item with a title and empty content and link; the detail screen must still
        // open and show the title.
        NewsDetailFragment detail = (NewsDetailFragment) new NewsDetailFragment().setLayoutResourceId(R.layout.layout_news_detail);
        detail.setNewsData(item);
        host.pushFragment(detail, false);
        waitFor(() -> detail.isResumed());
        assertEquals("賽程公告", text(detail.getView(), R.id.text_contenttitle_newsdetail));
    }
}
