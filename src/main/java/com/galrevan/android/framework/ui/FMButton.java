/*
 * Button whose background can come from an http URL: setBackgroundDrawable(String) uses a cached
 * bitmap if there is one, otherwise downloads the image, shrinks it to the button's current size,
 * caches the full and the shrunken copy, and passes the result to setBackgroundDrawable(Drawable).
 * That overload turns any drawable with an intrinsic size into a state list. It pairs the normal
 * image with a darkened copy for pressed and focused states, and with the image from
 * setSelectedImage for the selected state. currentUrl is shared by the request and its callback.
 */
package com.galrevan.android.framework.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.galrevan.android.framework.request.RequestCallback;
import com.galrevan.android.framework.request.RequestHandler;
import com.galrevan.android.framework.request.RequestObject;
import com.galrevan.android.framework.utility.BitmapHandler;
import com.galrevan.android.framework.utility.FMFileHandler;

import java.io.ByteArrayOutputStream;

public class FMButton extends Button
{
	View.OnClickListener listener = null;

	private int selectedImageResId = 0;
	/**
	 * Appended to a URL to form the cache name of the shrunken copy, so it is stored apart from
	 * the full download.
	 */
	private String smallImageSuffix = "@@";
	private String currentUrl = null;

	public FMButton(Context context) {
		super(context);
	}
	public FMButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public FMButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * A BitmapDrawable yields its own bitmap; any other drawable is drawn into a new ARGB_8888
	 * bitmap of its intrinsic size, which must be positive for createBitmap to succeed.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
	    if (drawable instanceof BitmapDrawable) {
	        return ((BitmapDrawable)drawable).getBitmap();
	    }

	    Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap); 
	    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	    drawable.draw(canvas);

	    return bitmap;
	}

	@SuppressWarnings("deprecation")
	public void setBackgroundDrawable(String url)
	{	
		// Only URLs starting with "http" are fetched; only the download for the latest one is shown.
		if (url.length() == 0) return;	
		if (!url.startsWith("http")) return;	
		currentUrl = url;

		// use the cached copy if there is one
		final Bitmap b = getCacheBitmap(url);
		if (b != null) {
			setBackgroundDrawable(new BitmapDrawable(getResources(), b));
			return;
		}

		RequestHandler hh = new RequestHandler();
		RequestObject rr = new RequestObject();

		rr.setUrl(url);
		rr.setMethod(RequestObject.METHOD.GET);
		hh.request(rr, new RequestCallback()
		{
			@Override
			public void detectRequestStatus(RequestHandler handler,
					RequestStatus status) {
				
				if (status == RequestStatus.Finish && url.equals(currentUrl))
				{
					byte []data = handler.getReceiveOutputStream().toByteArray();

					// The decode helper receives the context cast to Activity, so the button must
					// live in an Activity context.
					Bitmap bb = BitmapHandler.decodeByteArray((Activity)FMButton.this.getContext(), data);
					if (bb == null) return;

					int w = bb.getWidth();
					int h = bb.getHeight();

					try {
						// shrink to fit the button and cache the small copy
						if (w > FMButton.this.getWidth() || h > FMButton.this.getHeight())
						{
							// Width is fitted first, keeping the aspect ratio, then height if the
							// image is still too tall: a 400x300 image on a 200x100 button becomes
							// 200x150, then 133x100.
							if (w > FMButton.this.getWidth())
							{
								// Before layout the width is 0, so x is infinite and h becomes 0;
								// createScaledBitmap then throws, the catch below leaves the
								// full-size image to be shown, and no small copy is cached.
								float x = (float)w / getWidth();

								w = getWidth();
								h = (int) ((float)h / x);
							}

							if (h > FMButton.this.getHeight())
							{
								float x = (float)h / getHeight();

								h = getHeight();
								w = (int) (w / x);
							}

							bb = Bitmap.createScaledBitmap(bb, w, h, false);

							ByteArrayOutputStream fOut = new ByteArrayOutputStream();
							bb.compress(Bitmap.CompressFormat.PNG, 100, fOut);

							String url2 = url + smallImageSuffix;
							FMFileHandler.writeToCacheFile(getContext(), fOut, url2);
						}
					} catch (Exception ex) {

					}

					if (bb != null) {
						Drawable d = new BitmapDrawable(getContext().getResources(), bb);
						// The full downloaded bytes go under the plain URL, next to the scaled
						// copy written under the suffixed name.
						FMFileHandler.writeToCacheFile(getContext(), handler.getReceiveOutputStream(), url);
						setBackgroundDrawable(d);
					}

				}

			}}
		);
	
	}

	/**
	 * Prefers the scaled copy cached under url plus smallImageSuffix, falls back to the full
	 * download cached under url, and returns null when neither exists.
	 */
	private Bitmap getCacheBitmap(String url)
	{
		String url2 = url +	smallImageSuffix;
		Bitmap b = FMFileHandler.bitmapByCacheName(getContext(), url2);

		System.out.println("XXX = " + url2);

		if (b != null) return b;
		
		b = FMFileHandler.bitmapByCacheName(getContext(), url);
		if (b != null) return b;
		
		return null;
	}

	@SuppressWarnings("deprecation")
	public void setBackgroundDrawable (Drawable d)
	{
		// only drawables with an intrinsic size get the pressed/selected states
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) 
		{	
			// getBitmap hands back the drawable's own bitmap, so it is copied into a mutable
			// bitmap before drawing; otherwise the darkening would land on the source image.
			// getCurrent takes the layer a state list is showing now.
			Bitmap b = drawableToBitmap(d.getCurrent()).copy(Bitmap.Config.ARGB_8888, true);
			Canvas cc = new Canvas(b);

			Paint paint = new Paint();
			PorterDuffColorFilter filter = new PorterDuffColorFilter(0xFFA7A7A7, PorterDuff.Mode.MULTIPLY);
			paint.setColorFilter(filter);
			// Drawing the bitmap onto itself through the MULTIPLY filter scales every channel
			// down, giving the darker copy dt.
			cc.drawBitmap(b, 0, 0, paint);

			BitmapDrawable dt = new BitmapDrawable(getResources(), b);

			// StateListDrawable uses the first entry whose states all match, so order decides:
			// pressed beats selected, and the plain enabled entry must follow the enabled
			// combinations or it would hide them.
			StateListDrawable stateListDrawable = new StateListDrawable();
			stateListDrawable.addState(new int[] {
					android.R.attr.state_pressed,
					android.R.attr.state_enabled
			}, dt);
			
			stateListDrawable.addState(new int[] {
					android.R.attr.state_focused,
					android.R.attr.state_enabled
			}, dt);
			
			if (selectedImageResId != 0) {
				stateListDrawable.addState(new int[] {
					android.R.attr.state_enabled,
					android.R.attr.state_selected
				},
				this.getContext().getResources().getDrawable(selectedImageResId)
				);
			}
			else {
				stateListDrawable.addState(new int[] {
						android.R.attr.state_enabled,
						android.R.attr.state_selected
				}, dt);
			}
			stateListDrawable.addState(new int[] { 
					android.R.attr.state_enabled 
			}, d);
			
			stateListDrawable.addState(new int[] {
					android.R.attr.state_focused
			}, dt);
			
			// The empty state set matches anything, so it is the fallback, e.g. for a disabled,
			// unfocused button.
			stateListDrawable.addState(new int [] {}, d);
			super.setBackgroundDrawable(stateListDrawable);
		}
		else super.setBackgroundDrawable(d);
	}

	public int getSelectedImage()
	{
		return selectedImageResId;
	}
	/**
	 * A resId of 0 changes nothing; the method returns this for chaining.
	 */
	public FMButton setSelectedImage(final int resId)
	{
		if (resId != 0)
		{
			this.selectedImageResId = resId;
			// A background that is no StateListDrawable yet (still downloading, or without a size)
			// takes the selected image when a sized drawable is set through setBackgroundDrawable.
			if (!(this.getBackground() instanceof StateListDrawable)) return this;
			StateListDrawable stateListDrawable = (StateListDrawable) this.getBackground();
			stateListDrawable.addState(new int[] {
					android.R.attr.state_enabled,
					android.R.attr.state_selected
			},
			this.getContext().getResources().getDrawable(this.selectedImageResId)
			);
			this.setBackgroundDrawable(stateListDrawable);
		}
		
		return this;
	}
}
