/*
 * HorizontalScrollView that reports each scroll change to one optional listener, passing itself
 * with the new offsets l and t and the previous offsets oldl and oldt.
 */
package com.galrevan.android.framework.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class FMHorizontalScrollView extends HorizontalScrollView
{
	public interface OnScrollChangedListener
	{
		void onChanged(FMHorizontalScrollView scrollView, int l, int t, int oldl, int oldt);
	}
	
	private OnScrollChangedListener scrollViewListener = null;

	public FMHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public FMHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FMHorizontalScrollView(Context context) {
		super(context);
	}
	
	/**
	 * Replaces any earlier listener; passing null stops the callbacks.
	 */
	public void setOnScrollChangedListener(OnScrollChangedListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt){
		// The base class runs first, then the listener receives the same four values.
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollViewListener != null){
			scrollViewListener.onChanged(this, l, t, oldl, oldt);
		}
	}
	
}
