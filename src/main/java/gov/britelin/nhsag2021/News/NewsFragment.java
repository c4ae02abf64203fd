/*
 * Fetches the news items of one type from the server and shows them in a list, filtered by a
 * chosen category id and by a keyword typed in the search box; tapping a row opens a detail
 * fragment. refresh is the entry point: it turns the selector into news_type, wires the title,
 * search controls, category picker and list callbacks, then starts the request. A successful
 * response keeps its data as text in json_Stringdata, so later searches and category picks re-run
 * parseNewsJSON on that text without another request. arr_data is shared by the parser, the list
 * data source and the row-tap delegate. A Timer and a main-thread Handler close the loading dialog
 * after a delay, and the host's popCheck flag makes viewDidAppear reload after coming back from a
 * detail screen.
 */
package gov.britelin.nhsag2021.News;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrevan.android.framework.Commander;
import com.galrevan.android.framework.dataobject.DataObject;
import com.galrevan.android.framework.request.RequestCallback;
import com.galrevan.android.framework.request.RequestHandler;
import com.galrevan.android.framework.request.RequestObject;
import com.galrevan.android.framework.ui.FMFragment;
import com.galrevan.android.framework.ui.FMIndexPath;
import com.galrevan.android.framework.ui.FMListView;

import gov.britelin.nhsag2021.CateActivity;
import gov.britelin.nhsag2021.Constants;
import gov.britelin.nhsag2021.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also acts as the list's scroll listener, recording the first visible row index and the top
 * offset of the first child view.
 */
public class NewsFragment extends FMFragment implements AbsListView.OnScrollListener {

    private FMListView list_news = null;
    /**
     * Rows currently shown, rebuilt by parseNewsJSON; list row N is arr_data.get(N), both for
     * drawing and for the tap handler.
     */
    private List<DataObject> arr_data = new ArrayList<DataObject>();
    private List<DataObject> arr_filesdata = new ArrayList<DataObject>();

    /**
     * Holder of the row most recently bound; getItemView reassigns it on every call.
     */
    private ListNewsViewHolder holder;

    private TextView text_cate;
    private Button btn_cate;
    private TextView text_title;
    private EditText edit_search;
    private Button btn_search;
    private LinearLayout layout_cate = null;

    private ProgressDialog dialog;
    private Timer timer;

    /**
     * Category id filter; an empty string means every category. It is set by the picker and is not
     * reset by refresh, so a pick stays in effect across reloads.
     */
    private String selectCateID = "";

    /**
     * Text of the "data" field of the last response with code 200; doSearch re-parses it instead
     * of calling the server.
     */
    private String json_Stringdata;

    /**
     * "1" or "2", derived in refresh. It is sent as the news_type query parameter and compared
     * with Constants.TYPE_UNIT_NEWS and TYPE_GAME_NEWS to choose the title and picker lists.
     */
    private String news_type;

    private Activity act = null;

    private boolean isLastRow = false;

    /**
     * Index of the first visible row; onScroll skips updates while it is 0, so returning to the
     * top keeps the last nonzero index.
     */
    private int listPos = 0;

    /**
     * Pixel top of the first child view, taken each time scrolling comes to rest.
     */
    private int offSetY = 0;


    @Override
    protected void viewDidLoad(ViewGroup rootView, ViewGroup container, Bundle savedInstanceState) {
        // Caches the views of the layout; viewDidAppear looks them up again and adds the
        // listeners.
        super.viewDidLoad(rootView, container, savedInstanceState);

        this.act = this.getActivity();

        text_title = (TextView) rootView.findViewById(R.id.text_title_news);

        edit_search = (EditText) rootView.findViewById(R.id.edit_search_news);

        edit_search.setSingleLine(true);

        list_news = (FMListView) rootView.findViewById(R.id.listview_news);

        text_cate = (TextView) rootView.findViewById(R.id.text_cate_news);
        btn_cate = (Button) rootView.findViewById(R.id.btn_cate_news);

        btn_search = (Button) rootView.findViewById(R.id.btn_search_news);

        layout_cate = (LinearLayout) rootView.findViewById(R.id.layout_cate);

    }

    @Override
    protected void viewDidAppear(ViewGroup rootView) {
        super.viewDidAppear(rootView);
        // Hides the framework's fragment bar; this screen supplies its own title and back button.
        fragmentBar.setVisibility(View.GONE);


        act = this.getActivity();

        text_title = (TextView) rootView.findViewById(R.id.text_title_news);

        edit_search = (EditText) rootView.findViewById(R.id.edit_search_news);

        edit_search.setSingleLine(true);

        list_news = (FMListView) rootView.findViewById(R.id.listview_news);

        text_cate = (TextView) rootView.findViewById(R.id.text_cate_news);
        btn_cate = (Button) rootView.findViewById(R.id.btn_cate_news);

        btn_search = (Button) rootView.findViewById(R.id.btn_search_news);

        layout_cate = (LinearLayout) rootView.findViewById(R.id.layout_cate);

        //backbutton
        View backbutton = rootView.findViewById(R.id.n_btn_back);
        backbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(act, CateActivity.class);
                // With CLEAR_TOP and SINGLE_TOP, an existing CateActivity in the task is brought
                // forward and the activities above it are finished, instead of a new one being
                // stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        // Assumes the host activity is a NewsActivity; any other host throws ClassCastException
        // here.
        NewsActivity a = ((NewsActivity) getFragmentActivity());

        // popCheck is set to true when a row opens a detail fragment, so on return the list is
        // refetched for the host's curCate and the flag is cleared so later appearances do not
        // refetch.
        if (a.popCheck) {

            //週知與新知切换到其他，再切回去要原來的選項
            a.popCheck = false;
            refresh(a.curCate);
        }
    }

    /**
     * Shows a loading dialog and issues a GET with news_type, then rebuilds arr_data from the
     * reply in the callback. Dialog, timer and listener are all created anew on every call,
     * including retries.
     */
    protected void requestNewsData(Boolean paramBoolean) {
        // The timer closes the loading dialog if the request has not finished within 7 seconds.
        // The first run comes at 7000 ms, and the handler cancels the timer on that first run, so
        // the 7000 ms period never produces a second message. A request that comes before that
        // run stops the previous timer first.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer(true);
        timer.schedule(new MyTimerTask(), 7000, 7000);

        dialog = Constants.ProgressDialog(act, "資料載入中...請稍候");
        dialog.show();

        String url_str = Constants.API_GET_NEWS;

        // The HTTP handler comes from the Commander singleton by name, and the callback is added
        // to it before request is called.
        final RequestHandler httpClient = (RequestHandler) Commander.instance().handlerWithName("fm.request");
        RequestObject httpRequest = new RequestObject();
        httpRequest.setUrl(url_str);
        httpRequest.setMethod(RequestObject.METHOD.GET);
        httpRequest.addParameter("news_type", news_type);

        httpClient.addListener(new RequestCallback() {

            @Override
            public void detectRequestStatus(RequestHandler handler, RequestCallback.RequestStatus status) {
                // On Finish the dialog is closed first. Any exception while reading the reply (bad
                // JSON, a missing "code", "data" or "reason" key) is only logged, and the list
                // keeps whatever parseNewsJSON left in it.
                if (status == RequestCallback.RequestStatus.Finish) {

                    try {

                        dialog.cancel();

                        JSONObject responseJsonObject = new JSONObject(handler.getReceiveString());
                        int status_code = responseJsonObject.getInt("code");
                        if (status_code == 200) {

                            // getString returns the value as text, so the array can be parsed
                            // again here and later by doSearch.
                            json_Stringdata = responseJsonObject.getString("data");

                            parseNewsJSON(json_Stringdata);
                            // Redraws the list only after parseNewsJSON has refilled arr_data.
                            list_news.reloadData();

                        } else {
                            String msg = responseJsonObject.getString("reason");
                            // A code other than 200 shows the server's "reason" text and leaves
                            // the list unchanged.
                            Constants.ErrorAlertDialog(act, "提示", msg, "確定", null, null, null).show();
                        }

                    } catch (Exception ex) {
                        Log.e("Robin", "Get news data error reason = " + ex.toString());
                    }

                } else if (status == RequestCallback.RequestStatus.NoNetworkConnection || RequestCallback.RequestStatus.Fail == status) {

                    // Both a missing connection and a failed request close the dialog and offer a
                    // retry.
                    dialog.cancel();

                    Constants.ErrorAlertDialog(act, "提示", "請確認您的網路連線狀態", "取消", "重試",
                            null, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retry runs the whole request again, which restarts the timer
                                    // and shows a fresh dialog.
                                    requestNewsData(false);
                                }
                            }).show();

                }
            }

        });

        httpClient.request(httpRequest);

    }

    /**
     * Clears arr_data and rebuilds it from a JSON array of news objects. Each object is turned
     * into a DataObject before filtering, and only matches are kept. A missing key throws out of
     * the loop, leaving only the rows added before that object.
     */
    protected void parseNewsJSON(String jsonStringData) {

        String CateWord = this.selectCateID;
        // The keyword is read when parsing runs, so a reply that arrives later is filtered by
        // whatever text the box holds at that moment.
        String keyWord = edit_search.getText().toString();

        Log.e("Robin", "cateWord = " + CateWord);
        Log.e("Robin", "keyWord = " + keyWord);


        try {

            arr_data.clear();

            JSONArray array = new JSONArray(jsonStringData);
            // Each of these fields must exist on every item, because getString throws when a key
            // is missing; all are stored as strings.
            String[] keys_news = {"cate_id", "date", "title", "content", "link"};
            String[] keys_files = {"file_name", "url"};
            for (int j = 0; j < array.length(); j++) {

                JSONObject jo_inside = array.getJSONObject(j);

                DataObject dataObj = new DataObject();
                for (String key : keys_news) {
                    dataObj.setVariable(key, jo_inside.getString(key));
                }

                List<String> list_files_array_key = Arrays.asList(keys_files);
                List<DataObject> list_files_array_value = new ArrayList<DataObject>();

                // "files" is read as text and parsed again as an array. Each file object is copied
                // into its own DataObject by file_name and url.
                JSONArray jArray_files = new JSONArray(jo_inside.getString("files"));
                for (int i = 0; i < jArray_files.length(); i++) {

                    DataObject dataObj_files = new DataObject();
                    JSONObject jobject_files = jArray_files.getJSONObject(i);

                    for (String key : list_files_array_key) {
                        // get keeps the raw JSON value type rather than converting it to a string.
                        dataObj_files.setVariable(key, jobject_files.get(key));
                    }

                    list_files_array_value.add(dataObj_files);

                }

                // An item is kept when (the keyword is empty, or its title or content contains the
                // keyword, case-sensitively) and (no category is picked, or its cate_id equals the
                // pick exactly). Example: keyword "final" and category "5" keep an item titled
                // "final round" with cate_id "5", and drop the same item with cate_id "3".
                dataObj.setVariable("files", list_files_array_value);


                //CateWord 也就是cate_id 有下拉式選單

                if (!keyWord.isEmpty()) {

                    //把撈到的資料以關鍵字來查詢

                    //使用關鍵字查詢
                    //CateWord有選資料，那就兩者一起做查詢
                    //title content
                    if (jo_inside.getString("title").contains(keyWord) || jo_inside.getString("content").contains(keyWord)) {

                        //有點下去是來分類，找response裡面的cate_id有無更動
                        //這個是用來查詢
                        if (!CateWord.isEmpty()) {

                            // Keyword matched, so the category is the remaining test.
                            if (jo_inside.getString("cate_id").equals(CateWord)) {
                                arr_data.add(dataObj);
                            }

                        } else {
                            arr_data.add(dataObj);
                        }

                    }


                } else {

                    // With no keyword, only the category filters; with neither set, every item is
                    // added.
                    if (!CateWord.isEmpty()) {

                        if (jo_inside.getString("cate_id").equals(CateWord)) {
                            arr_data.add(dataObj);
                        }

                    } else {
                        //把所有的CateWord丟到arr_data裡面
                        //預設進入時的畫面
                        arr_data.add(dataObj);
                    }

                }

            }

            Log.e("Robin", "arr_data count = " + arr_data.size());

        } catch (Exception ex) {
            Log.e("Robin", "parse news json data error reason = " + ex.toString());
        }
    }

    /**
     * Called by the list as it scrolls; only firstVisibleItem is used.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        if (firstVisibleItem != 0) {
            listPos = firstVisibleItem;
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // When scrolling stops, the first child's top is recorded; it is negative when that row is
        // partly hidden, e.g. -40 when 40 px are above the list's top edge.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            View firstView = list_news.getChildAt(0);
            offSetY = firstView.getTop();

            Log.e("X", "offSetY" + offSetY);
        }


    }

    /**
     * Re-filters the cached reply with the current keyword and category and redraws, with no
     * network call.
     */
    protected void doSearch() {

        Log.e("Robin", "doSearch");

        arr_data.clear();

        parseNewsJSON(json_Stringdata);

        list_news.reloadData();

    }

    /**
     * Maps the selector to news_type (0 gives "1", 1 gives "2") and rebuilds the screen.
     * setViewDisplay reads news_type, so news_type must be set first, and the request runs last,
     * after the list's data source exists.
     */
    public void refresh(int selector) {

        // selector = 0 -->  CateActivity -->cell --> 公告
        // selector = 1 -->  CateActivity -->cell --> 新聞
        // int selector 決定現在鎖定的 服務為何個

        news_type = String.valueOf(selector + 1);

        setViewDisplay();
        setSortingAndSearch();
        setListView();

        requestNewsData(false);
    }


    /**
     * Installs the row-tap delegate and the data source, both backed by arr_data, and registers
     * this fragment for scroll events.
     */
    public void setListView() {


        list_news.delegate = new FMListView.Delegate() {
            @Override
            public void didSelectRowAtIndexPath(View view, FMIndexPath indexPath) {

                // The tapped row index points into arr_data as it stands at tap time.
                DataObject dataObj = arr_data.get(indexPath.row);

                NewsActivity a = ((NewsActivity) getFragmentActivity());
                // Setting popCheck makes viewDidAppear refetch when this fragment shows again; the
                // same flag is passed to pushFragment.
                a.popCheck = true;

                NewsDetailFragment newsdetailfragment = (NewsDetailFragment) new NewsDetailFragment().setLayoutResourceId(R.layout.layout_news_detail);
                // The detail screen takes the current list title and the tapped item's DataObject,
                // including its "files" list.
                newsdetailfragment.setTitle(text_title.getText().toString());
                newsdetailfragment.setNewsData(dataObj);

                getFragmentActivity().pushFragment(newsdetailfragment, a.popCheck);

            }
        };


        list_news.dataSource = new FMListView.DataSource() {

            @Override
            public int numberOfSectionsInListView(FMListView.FMBaseAdapter adapter) {
                return 0;
            }

            @Override
            public int numberOfRowsInSection(FMListView.FMBaseAdapter adapter, int section) {
                // Row count follows arr_data, so every reloadData after a parse reflects the
                // filtered size.
                return arr_data.size();
            }

            @Override
            public View getItemView(FMListView listView, View convertView, FMIndexPath indexPath) {
                // A new row view is inflated and its two text views stored in a holder in its tag;
                // a recycled view reuses that tag instead of looking them up again.
                if (convertView == null) {


                    convertView = act.getLayoutInflater().inflate(R.layout.cell_news, null);

                    holder = new ListNewsViewHolder();
                    holder.txtTitle = (TextView) convertView.findViewById(R.id.text_title_news_content);
                    holder.txtDate = (TextView) convertView.findViewById(R.id.text_time_news_content);

                    convertView.setTag(holder);
                } else {
                    holder = (ListNewsViewHolder) convertView.getTag();
                }


                DataObject dataObj = arr_data.get(indexPath.row);

                holder.txtTitle.setText(String.format("%s", dataObj.getVariable("title").toString()));
                // "date" is parsed as a long Unix time and formatted as yyyy-MM-dd; a non-numeric
                // value throws NumberFormatException from this call.
                holder.txtDate.setText(Constants.convertUnixToDataFormat(Long.parseLong(dataObj.getVariable("date").toString()), "yyyy-MM-dd"));

                // Alternating row colors: even rows (0, 2, ...) white, odd rows (1, 3, ...)
                // #B6F1F2. Recycled views are recolored each time, so they never keep an old row's
                // color.
                if (indexPath.row % 2 == 0) {
                    convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                } else {
                    convertView.setBackgroundColor(Color.parseColor("#B6F1F2"));
                }


                return convertView;
            }

            @Override
            public View getSectionView(FMListView listView, View convertView, int section) {
                return null;
            }


        };

        // Delivers scroll callbacks to onScroll and onScrollStateChanged above.
        list_news.setOnScrollListener(this);


    }


    /**
     * Tapping the category area opens a picker. Its lists depend on news_type at tap time. Labels
     * and ids are parallel lists, matched by index.
     */
    public void setSortingAndSearch() {

        layout_cate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final List<String> tmp_list_annou = Arrays.asList("全部", "一般", "熱門", "報名", "競賽", "活動", "急件", "花絮");
                // Index 0, "全部", pairs with the empty id, which clears the category filter in
                // parseNewsJSON.
                final List<String> id_list_annou = Arrays.asList("", "1", "2", "3", "5", "6", "7", "10");

                final List<String> tmp_list_news = Arrays.asList("全部", "活動", "一般", "花絮", "熱門", "競賽");
                final List<String> id_list_news = Arrays.asList("", "21", "23", "24", "25", "26");

                // When news_type matches neither constant, tapping the area shows no picker.
                if (Constants.TYPE_UNIT_NEWS.equals(news_type)) {

                    Constants.AlertWithMultipleSelect(act, "選擇", tmp_list_annou, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Every listed index does the same thing: it shows the label, stores
                            // the id at that index and re-filters. For example, index 3 shows "報名"
                            // and sets the id to "3".
                            switch (which) {
                                case 0:
                                    text_cate.setText(tmp_list_annou.get(which).toString());
                                    selectCateID = id_list_annou.get(which).toString();
                                    doSearch();
                                    break;
                                case 1:
                                    text_cate.setText(tmp_list_annou.get(which).toString());
                                    selectCateID = id_list_annou.get(which).toString();
                                    doSearch();
                                    break;
                                case 2:
                                    text_cate.setText(tmp_list_annou.get(which).toString());
                                    selectCateID = id_list_annou.get(which).toString();
                                    doSearch();
                                    break;
                                case 3:
                                    text_cate.setText(tmp_list_annou.get(which).toString());
                                    selectCateID = id_list_annou.get(which).toString();
                                    doSearch();
                                    break;
                                case 4:
                                    text_cate.setText(tmp_list_annou.get(which).toString());
                                    selectCateID = id_list_annou.get(which).toString();
                                    doSearch();
                                    break;
                                case 5:
                                    text_cate.setText(tmp_list_annou.get(which).toString());
                                    selectCateID = id_list_annou.get(which).toString();
                                    doSearch();
                                    break;
                                case 6:
                                    text_cate.setText(tmp_list_annou.get(which).toString());
                                    selectCateID = id_list_annou.get(which).toString();
                                    doSearch();
                                    break;
                                case 7:
                                    text_cate.setText(tmp_list_annou.get(which).toString());
                                    selectCateID = id_list_annou.get(which).toString();
                                    doSearch();
                                    break;
                                default:
                                    break;
                            }

                        }
                    }, null).show();


                } else if (Constants.TYPE_GAME_NEWS.equals(news_type)) {

                    Constants.AlertWithMultipleSelect(act, "選擇", tmp_list_news, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Same pattern with the news lists; for example, index 1 shows "活動"
                            // and sets the id to "21".
                            switch (which) {
                                case 0:
                                    text_cate.setText(tmp_list_news.get(which).toString());
                                    selectCateID = id_list_news.get(which).toString();
                                    doSearch();
                                    break;
                                case 1:
                                    text_cate.setText(tmp_list_news.get(which).toString());
                                    selectCateID = id_list_news.get(which).toString();
                                    doSearch();
                                    break;
                                case 2:
                                    text_cate.setText(tmp_list_news.get(which).toString());
                                    selectCateID = id_list_news.get(which).toString();
                                    doSearch();
                                    break;
                                case 3:
                                    text_cate.setText(tmp_list_news.get(which).toString());
                                    selectCateID = id_list_news.get(which).toString();
                                    doSearch();
                                    break;
                                case 4:
                                    text_cate.setText(tmp_list_news.get(which).toString());
                                    selectCateID = id_list_news.get(which).toString();
                                    doSearch();
                                    break;
                                case 5:
                                    text_cate.setText(tmp_list_news.get(which).toString());
                                    selectCateID = id_list_news.get(which).toString();
                                    doSearch();
                                    break;
                                default:
                                    break;

                            }

                        }
                    }, null).show();

                }

            }
        });

    }

    /**
     * Sets the title by news_type and wires both search triggers to doSearch. A news_type matching
     * neither constant leaves the title unchanged.
     */
    public void setViewDisplay() {

        if (news_type.equals(Constants.TYPE_UNIT_NEWS)) {
            text_title.setText("大會公告");
        } else if (news_type.equals(Constants.TYPE_GAME_NEWS)) {
            text_title.setText("大會新聞");
        }

        // The search button re-filters the cached reply with the current box text.
        btn_search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                doSearch();
            }
        });

        edit_search.setHint("關鍵字查詢");
        // Only the Enter key-down event is consumed, so each press runs one search; other keys
        // fall through to the EditText.
        edit_search.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //如果是按Enter鍵才反應
                //其他按鍵不反應
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    //在此加入按下enter後要做的事

                    doSearch();

                    //表示已處理完事件
                    return true;
                }
                //表示未處理完事件
                //會繼續用別的方式來處理
                return false;
            }
        });

    }

    /**
     * Runs on the Timer's own background thread, so it only posts message 1 to mainThread, and the
     * dialog is touched on the thread that owns the Handler.
     */
    public class MyTimerTask extends TimerTask {

        @Override
        public void run() {

            Message message = new Message();
            message.what = 1;
            // The handler below treats what == 1 as the timeout.
            mainThread.sendMessage(message);
        }

    }

    // Closes the loading dialog once the timer fires
    private Handler mainThread = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:

                    // Cancelling here ends the Timer, so the repeat period never fires.
                    timer.cancel();
                    // The reply may already have closed the dialog, so it is cancelled only if
                    // still showing.
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }

                    break;
            }
        }
    };


    /**
     * Caches a row's title and date views in the row view's tag so recycled rows skip
     * findViewById.
     */
    static class ListNewsViewHolder {
        TextView txtTitle;
        TextView txtDate;
    }

}
