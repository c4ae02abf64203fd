/*
 * Shows albums fetched from a web API as a list whose rows each hold two items, with a keyword
 * search done locally. viewDidAppear sets up the image loader, the search controls and the list's
 * data source, then calls requestMomentsData. The request callback caches the response's data
 * array in json_Stringdata and hands it to parseMomentsData, which fills arr_data and reloads the
 * list. doSearch re-parses that cached string against the current keyword without a new request. A
 * timer closes the progress dialog after seven seconds through the mainThread handler, and tapping
 * a half-row pushes a detail fragment with that album's DataObject.
 */
package gov.britelin.nhsag2021.Moments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import gov.britelin.nhsag2021.CateActivity;
import gov.britelin.nhsag2021.Constants;
import gov.britelin.nhsag2021.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class MomentsFragment extends FMFragment {
	/* view objects tag */
	private Activity act = null; 
	/**
	 * Each row of this list shows two entries of arr_data, left and right.
	 */
	private FMListView moments_listview = null; 

	private Button btn_search; // search button
	private EditText edit_keyword; // keyword edit text
	
	private ProgressDialog dialog; // progress diloag
	/**
	 * Shared by requestMomentsData, which replaces it on every request, and the mainThread
	 * handler, which cancels it on its first tick.
	 */
	private Timer timer; // timer
	
	/**
	 * Reassigned on every getItemView call, so it only refers to the row currently being bound.
	 */
	private ListMomentsViewHolder holder; // listview view holder
	/**
	 * Holds the albums that passed the keyword filter; button tags store indexes into it, and
	 * parseMomentsData only appends, so callers clear it before a re-parse.
	 */
	private ArrayList<DataObject> arr_data = new ArrayList<DataObject>(); // listview data
	
	/**
	 * The raw data array string from the last successful response, kept so doSearch can filter
	 * again without another request.
	 */
	private String json_Stringdata; // response string data
	
	/* image tag */
	private DisplayImageOptions options;
    private ImageLoader imageLoader;
	/**
	 * Every image view bound in getItemView is appended here, so a recycled row's views can appear
	 * more than once.
	 */
	private List<ImageView> imgCollection = new ArrayList<ImageView>();

    /**
     * [Override] View did appear
     */
	@Override
	protected void viewDidAppear(ViewGroup rootView) {
		super.viewDidAppear(rootView);
		
		// hide fragment bar
		this.fragmentBar.setVisibility(View.GONE);

		// get activity
		this.act = getActivity();
		
		// init image loader
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.mipmap.default_img) // default image
		.showImageForEmptyUri(R.mipmap.default_img) // default image
		.showImageOnFail(R.mipmap.default_img) // default image
    	.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		// The loader is a process-wide singleton and is initialised with options as its default
		// display settings.
		imageLoader = ImageLoader.getInstance();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(act)
		.defaultDisplayImageOptions(options)
		.build();
		imageLoader.init(config); 

		json_Stringdata = "";
		
		/** search button */
		this.btn_search = (Button) rootView.findViewById(R.id.moments_btn_search);
		this.btn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doSearch();
			}
		});
		
		/** keyword edit text */
		this.edit_keyword = (EditText) rootView.findViewById(R.id.moments_edit_search_keyword);
		this.edit_keyword.setText("");
		this.edit_keyword.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down of Enter is consumed, so the release and every other key still
				// reach the text field as usual.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					// search when Enter is pressed
					doSearch();
					return true;
				}
				return false;
			}
		});

		/** moments listview */
		this.arr_data.clear();
		this.moments_listview = (FMListView) rootView.findViewById(R.id.moments_list_moments);
		// Row selection does nothing; taps are handled by the per-half buttons set up in
		// getItemView.
		this.moments_listview.delegate = new FMListView.Delegate() {
			@Override
			public void didSelectRowAtIndexPath(View view, FMIndexPath indexPath) {
				
			}
		};
		this.moments_listview.dataSource = new FMListView.DataSource() {
			@Override
			public View getItemView(FMListView listView,
					View row, FMIndexPath index) {
				
				// Once 20 views are tracked, recycleMemory trims the list down to the 10 most
				// recent before this row is bound.
				if (imgCollection.size() >= 20) {
					recycleMemory();
				}
				
				// A new row is inflated and its holder cached in the view tag; a recycled row gets
				// its holder back from that tag.
				if (row == null) {
					row = act.getLayoutInflater().inflate(R.layout.cell_moments, null);
					holder = new ListMomentsViewHolder();
					
					holder.layout_left = (LinearLayout) row.findViewById(R.id.layout_moments_left);
					holder.layout_right = (LinearLayout) row.findViewById(R.id.layout_moments_right);

					holder.btn_left = (Button) row.findViewById(R.id.momentscell_btn_left);
					holder.btn_right = (Button) row.findViewById(R.id.momentscell_btn_right);

					holder.img_left = (ImageView) row.findViewById(R.id.momentscell_img_left);
					holder.img_right = (ImageView) row.findViewById(R.id.momentscell_img_right);
					
					holder.txt_left = (TextView) row.findViewById(R.id.momentscell_txt_left);
					holder.txt_right = (TextView) row.findViewById(R.id.momentscell_txt_right);
					
					/** Set view tag */
					row.setTag(holder);
				} else {
					holder = (ListMomentsViewHolder) row.getTag();
				}
				
				// Row r shows entries 2r and 2r+1, so row 3 shows entries 6 and 7.
				int start = index.row * 2; // one cell has two object
				
				// reset to default
				holder.layout_left.setVisibility(View.GONE);
				// Both halves start hidden because a recycled row may still show an earlier row's
				// content; with an odd count the last row's right half stays hidden.
				holder.layout_right.setVisibility(View.GONE);
				
				// reset to default
				holder.btn_left.setEnabled(false);
				// Buttons start disabled so an empty half cannot be tapped.
				holder.btn_right.setEnabled(false);
				
		        for (int i = start ; i < start+2 ; i++) {
		        	/** check data */
		        	if (i < arr_data.size()) {
		        		DataObject obj = arr_data.get(i);
		        		// start is always even, so the first entry of a row goes left and the
		        		// second goes right.
		        		if (i % 2 == 0) { // left
			        		holder.layout_left.setVisibility(View.VISIBLE); // set visible
			        		holder.txt_left.setText(obj.getVariable("title").toString());
			        		
			        		String url = obj.getVariable("cover").toString();
			    			imageLoader.displayImage(url, holder.img_left, options, animateFirstListener);
			    			imgCollection.add(holder.img_left);
			    			
			    			holder.btn_left.setEnabled(true);
			    			// The entry's index in arr_data is stored on the button and read back
			    			// by gotoMomentsDetail.
			    			holder.btn_left.setTag(i);
			    			holder.btn_left.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									gotoMomentsDetail(view);
								}
							});
		        		}
		        		else { // right
		        			holder.layout_right.setVisibility(View.VISIBLE); // set visible
		        			holder.txt_right.setText(obj.getVariable("title").toString());
		        			
			        		String url = obj.getVariable("cover").toString();
			    			imageLoader.displayImage(url, holder.img_right, options, animateFirstListener);
			    			imgCollection.add(holder.img_right);
			    			
			    			holder.btn_right.setEnabled(true);
			    			holder.btn_right.setTag(i);
			    			holder.btn_right.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									gotoMomentsDetail(view);
								}
							});
		        		}
		        	}
				}
		        
				return row;
			}
			@Override
			public int numberOfSectionsInListView(FMListView.FMBaseAdapter adapter) {
				return 0;
			}
			// The count rounds up, so 5 entries give 3 rows, the last showing only its left half.
			@Override
			public int numberOfRowsInSection(FMListView.FMBaseAdapter adapter,
					int section) {
				// listview 每一格有兩個data , 所以所有data長度除兩在無條件進位得到長度
				return (arr_data.size() % 2 == 0) ? arr_data.size() / 2 : (arr_data.size() / 2) + 1 ;
			}
			@Override
			public View getSectionView(FMListView listView, View row,
					int section) {
				// No section header view is supplied.
				return null;
			}
		};

		/** request moments data */
		requestMomentsData();

		// back button
		rootView.findViewById(R.id.n_btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// goto CateActivity
				Intent intent = new Intent(act, CateActivity.class);
    			// 设置Intent.FLAG_ACTIVITY_CLEAR_TOP 单一顶部activity模式
    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    			// These flags bring an existing CateActivity back to the top, finishing the
    			// activities above it instead of starting a second instance.
    			startActivity(intent);
			}
		});
	}
	
	/**
	 * push to moments detail view
	 * @param view
	 */
	protected void gotoMomentsDetail(View view) {
		// The tag holds the Integer set at bind time; it indexes the current arr_data, so it
		// matches only while the list has not been re-filtered since that row was bound.
		int idx = Integer.parseInt(view.getTag().toString());
		DataObject obj = arr_data.get(idx);
		MomentsDetailFragment detailFragment = (MomentsDetailFragment) new MomentsDetailFragment().setLayoutResourceId(R.layout.layout_moments_detail);
		detailFragment.setData(obj);
		getFragmentActivity().pushFragment(detailFragment, false);
	}

	/**
	 * request moments data
	 */
	protected void requestMomentsData() {
		/** progress dialog */
		// set anr style, time is 7 sec; a retry stops the previous timer first
		if (this.timer != null) {
			this.timer.cancel();
		}
		// A daemon timer whose first tick comes after 7000 ms; it would repeat every 7000 ms, but
		// the handler cancels it on that first tick.
		this.timer = new Timer(true);
		this.timer.schedule(new MyTimerTask(), 7000, 7000);

		// Kept in a field so both the request callback and the timer handler can close it.
		this.dialog = Constants.ProgressDialog(act, "資料載入中...請稍候");
		this.dialog.show(); // show progress dialog

		String url = Constants.API_GET_ALBUM;
		RequestHandler requestHandler = (RequestHandler) Commander.instance()
				.handlerWithName("fm.request");
		RequestObject requestObject = new RequestObject();
		requestObject.setUrl(url);
		requestObject.setMethod(RequestObject.METHOD.GET);
		// The callback is registered before request is sent so it is in place for the result.
		requestHandler.addListener(new RequestCallback() {
			@Override
			public void detectRequestStatus(RequestHandler handler,
					RequestStatus status) {
				if (status == RequestStatus.Finish) {
					try {
						// cancel progress dialog
						dialog.cancel();

						// response json object
						JSONObject root = new JSONObject(handler.getReceiveString());
						// Success is judged by the code field in the JSON body; any other value
						// shows the body's reason text in an alert.
						int resultCode = root.getInt("code");
						if (resultCode == 200) { // success
							// The data string is cached before parsing, so a later search reuses
							// it; parsing reads the keyword already typed.
							json_Stringdata = root.getString("data");
							parseMomentsData(root.getString("data"));
						}
						else {
							// error message
							String errorMessage = root.getString("reason");
							// alert dialog
							Constants.ErrorAlertDialog(act, "提示", errorMessage, "確定", null, null, null).show();
						}
					} catch (Exception e) {
						// Malformed JSON or a missing code, data or reason field is only logged,
						// leaving the list as it was.
						Log.e("Bram","Get moments data error reason = " + e.toString());
					}
				} else if (status == RequestStatus.NoNetworkConnection ||
						status ==  RequestStatus.Fail) {
					// cancel progress dialog
					dialog.cancel();
					
					// The retry button calls requestMomentsData again, which restarts the timer
					// and shows a new progress dialog.
					Constants.ErrorAlertDialog(act, "提示",
							"請確認您的網路連線狀態", "取消", "重試", null, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// try to get data again
									requestMomentsData();
								}
							}).show();
				}
			}
		});
		requestHandler.request(requestObject);

	}

	/**
	 * parse moments data
	 * @param jsonStringData
	 */
	protected void parseMomentsData(String jsonStringData) {
		// The keyword is read at parse time, so the first load is also filtered if the field
		// already holds text.
		String keyword = this.edit_keyword.getText().toString(); // keyword search
		
		try {

			// The data is a JSON array with one object per album.
			JSONArray root = new JSONArray(jsonStringData);

			// album的json欄位
			List<String> fieldArray = Arrays.asList("title", "content", "cover");

			for(int i = 0; i < root.length(); i++) {
				// object container
				Boolean isObjectMatch = false;
				DataObject obj = new DataObject();
				JSONObject jsonObject = root.getJSONObject(i);
				for (String fieldValue : fieldArray) {
					// get throws when a field is missing, which ends the whole parse in the catch
					// below; albums already added stay in arr_data but the list is not reloaded.
					obj.setVariable(fieldValue, jsonObject.get(fieldValue));
				}
				
				// keyword search
				if (!keyword.isEmpty()) {
					// Matching is a case-sensitive substring test; an album matches when its
					// title, its content or any photo's photo_content contains the keyword.
					if (jsonObject.getString("title").contains(keyword)) isObjectMatch = true;
					if (jsonObject.getString("content").contains(keyword)) isObjectMatch = true;
				}
				
				// photos的json欄位
				List<String> photosFieldArray = Arrays.asList("photo_content", "url");
				// data array container
				ArrayList<DataObject> objectsArray = new ArrayList<DataObject>();
				// json array object
				JSONArray photosArray = new JSONArray(jsonObject.getString("photos"));
				// The photos value is read as a string and parsed again as an array of photo
				// objects.
				for (int j = 0; j < photosArray.length(); j++) {
					DataObject photosObject = new DataObject();
					JSONObject photosJSONObject = photosArray.getJSONObject(j);

					for (String photosField : photosFieldArray) {
						photosObject.setVariable(photosField, photosJSONObject.get(photosField));
					}
					
					// keyword search
					if (!keyword.isEmpty()) {
						if (photosJSONObject.getString("photo_content").contains(keyword)) isObjectMatch = true;
					}
					
					// add to collection
					objectsArray.add(photosObject);
				}
				// The parsed photo list travels with the album into the detail fragment.
				obj.setVariable("photos", objectsArray);
				
				// An empty keyword keeps every album; otherwise only matching ones are added.
				if (keyword.isEmpty() || isObjectMatch)
				this.arr_data.add(obj);
			}

			// reload listview
			this.moments_listview.reloadData();
		} catch (Exception e) {
			Log.e("Bram","parse moments json data error reason = " + e.toString());
		}
	}

	/**
	 * do search
	 */
	protected void doSearch() {
		// Cleared first because parseMomentsData appends to the existing entries.
		this.arr_data.clear();
		parseMomentsData(this.json_Stringdata);
	}
	
	/**
	 * on destroy
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Detaches drawable callbacks from every image view still tracked.
		recycleAllMemory();
	}
	
	/**
	 * recycling memory
	 */
	private void recycleMemory() {
		// The bound is recomputed each pass and remove(i--) keeps i at 0, so entries are dropped
		// from the front; starting at size 20 it stops at size 10, keeping the 10 newest views.
		for (int i = 0; i < imgCollection.size()-10; i++) {
			ImageView imageView = imgCollection.get(i);
			if (imageView.getBackground() != null) {
				imageView.getBackground().setCallback(null);
				imageView.getBackground().setCallback(null); 
			}
			if (imageView.getDrawable() != null) {
				imageView.getDrawable().setCallback(null);
			}
			imgCollection.remove(i--);
		}
	}
	
	/**
	 * recycling all memory
	 */
	public void recycleAllMemory() {
		// remove(i--) keeps i at 0 while the list shrinks, so the loop runs until the list is
		// empty.
		for (int i = 0; i < imgCollection.size(); i++) {
			ImageView imageView = imgCollection.get(i);
			if (imageView != null &&
					imageView.getDrawable() != null) {
				imageView.getDrawable().setCallback(null);
			}
			if (imageView != null &&
					imageView.getBackground() != null) {
				imageView.getBackground().setCallback(null); 
			}
			imgCollection.remove(i--);
		}
	}

	// my timer task class
	public class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			// send message to main handler
			Message msg = new Message();
			msg.what = 1;
			// Timer ticks run on the timer's own thread, so the dialog is handled through this
			// handler rather than here.
			mainThread.sendMessage(msg);
		}
	}

	// main handler
	private Handler mainThread = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 1 stops the timer so it acts once and closes the dialog if the request has
			// not yet finished; the request itself keeps running.
			switch (msg.what) {
			case 1: {
				// cancel timer
				timer.cancel();
				// if is showing, close
				if (dialog.isShowing())
					dialog.cancel();
			}
				break;
			}
		}
	};
	
    // image animator
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
        
    	/**
    	 * Static, so an image fades in only the first time its URI is shown by any instance while
    	 * the process lives.
    	 */
    	static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    // Fades the loaded image in over 500 ms.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
    
	// listview view holder class
	static class ListMomentsViewHolder {
		/**
		 * Each field pair holds the left and right half of one row.
		 */
		LinearLayout layout_left, layout_right;
		Button btn_left, btn_right;
		ImageView img_left, img_right;
		TextView txt_left, txt_right;
	}

}
