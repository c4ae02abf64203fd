/*
 * ImageButton that handles its own touches: pressing darkens the background with a color filter,
 * releasing or cancelling clears it, and a release inside the view calls the stored click
 * listener.
 */
package com.galrevan.android.framework.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

public class FMImageButton extends ImageButton
{
	View.OnClickListener listener = null;
	
	public FMImageButton(Context context){
		super(context);
		initTouch();
	}
	
	public FMImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTouch();
	}
	
	public FMImageButton(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		initTouch();
	}
	
	/**
	 * The listener is kept because the touch listener consumes every event, so regular click
	 * handling never sees them and the listener must be called from there.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener listener){
		super.setOnClickListener(listener);
		this.listener = listener;
	}
	
	@Override
	public void setImageResource(final int resId)
	{
		super.setImageResource(resId);
	}

	private void initTouch()
	{
		setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					if (FMImageButton.this.getBackground() != null)
						FMImageButton.this.getBackground().setColorFilter(0xFFA7A7A7, PorterDuff.Mode.MULTIPLY);
				}
				
				// A release on the button fires the click; a cancelled touch only restores the look.
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
					if (FMImageButton.this.getBackground() != null)
						FMImageButton.this.getBackground().clearColorFilter();
					
					// The release point must lie inside [0, width) x [0, height); on a
					// 100-pixel-wide button a release at x = 100 gives no click.
					if (listener != null && event.getAction() == MotionEvent.ACTION_UP
							&& event.getX() >= 0 && event.getX() < v.getWidth() && event.getY() >= 0 && event.getY() < v.getHeight())
						listener.onClick(FMImageButton.this);
				}

				if (event.getAction() == MotionEvent.ACTION_DOWN ||
						event.getAction() == MotionEvent.ACTION_UP) 
				{
					FMImageButton.this.postInvalidate();
				}

				// Returning true consumes the whole gesture, so down, up and cancel all reach this
				// listener.
				return true;
			}
		});
	}

}
