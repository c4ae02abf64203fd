/*
 * ImageView that shows an image from an http URL, using a cached bitmap when one exists and
 * otherwise downloading it through a shared request handler, decoding it and caching the raw bytes
 * under the URL. currentUrl ties each download to the latest call, so older results are dropped.
 * An optional listener hears about each bitmap that is shown, whether from the cache or a
 * download.
 */
package com.galrevan.android.framework.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.galrevan.android.framework.Commander;
import com.galrevan.android.framework.request.RequestCallback;
import com.galrevan.android.framework.request.RequestHandler;
import com.galrevan.android.framework.request.RequestObject;
import com.galrevan.android.framework.utility.FMFileHandler;

public class FMImageView extends ImageView
{
	public interface OnLoadImageLisener {
		void didImageViewLoadImage(FMImageView imageView, Bitmap bitmap);
	}

	View.OnClickListener listener = null;
	private OnLoadImageLisener onLoadImageLisener = null;
	private String currentUrl = null;

	public FMImageView(Context context) {
		super(context);
	}
	public FMImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public FMImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setOnLoadImageLisener(OnLoadImageLisener onLoadImageLisener) {
		this.onLoadImageLisener = onLoadImageLisener;
	}
	
	/**
	 * A BitmapDrawable yields its own bitmap; anything else is drawn into a new bitmap of its
	 * intrinsic size.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
	    if (drawable instanceof BitmapDrawable) {
	        return ((BitmapDrawable) drawable).getBitmap();
	    }

	    Bitmap bitmap = Bitmap.createBitmap(
	            drawable.getIntrinsicWidth(),
	            drawable.getIntrinsicHeight(),
	            Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap); 
	    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	    drawable.draw(canvas);

	    return bitmap;
	}

	/**
	 * Null, empty or non-"http" URLs are ignored; of the downloads started here only the one for
	 * the latest URL is shown.
	 */
	public void setBackgroundDrawable(String url)
	{	
		if (url == null) return;
		if (url.length() == 0) return;	
		if (!url.startsWith("http")) return;	
		currentUrl = url;

		// The result goes to the image drawable, not the background; a cache hit notifies the
		// listener before this method returns.
		Bitmap b = FMFileHandler.bitmapByCacheName(getContext(), url);
		if (b != null) {
			setImageDrawable(new BitmapDrawable(getContext().getResources(), b));
			
			if (onLoadImageLisener != null) {
				onLoadImageLisener.didImageViewLoadImage(this, b);
			}
			
			return;
		}

		// The handler is looked up by name from Commander and cast, so one must be registered
		// under that name.
		RequestHandler hh = (RequestHandler)Commander.instance().handlerWithName("fm.request");
		RequestObject rr = new RequestObject();
		
		rr.setUrl(url);
		rr.setMethod(RequestObject.METHOD.GET);
		hh.request(rr, new RequestCallback()
		{
			@Override
			public void detectRequestStatus(RequestHandler handler, RequestStatus status) {
				
				if (status == RequestStatus.Finish && url.equals(currentUrl))
				{
					byte []data = handler.getReceiveOutputStream().toByteArray();

					// Undecodable data leaves the image unchanged, caches nothing and calls no
					// listener.
					Bitmap bb = BitmapFactory.decodeByteArray(data, 0, data.length);
					
					if (bb != null) {
						Drawable d = new BitmapDrawable(getContext().getResources(), bb);
						FMFileHandler.writeToCacheFile(getContext(), handler.getReceiveOutputStream(), url);
						
						setImageDrawable(d);
						
						if (onLoadImageLisener != null) {
							onLoadImageLisener.didImageViewLoadImage(FMImageView.this, bb);
						}
					}

				}

			}}
		);

	}

}
