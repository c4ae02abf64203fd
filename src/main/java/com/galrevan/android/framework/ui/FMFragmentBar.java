/*
 * Horizontal title bar built in code: outer spacers, a left button column, a bold centered title
 * and a right button column. Both buttons start as invisible placeholders with fixed ids;
 * setLeftButton and setRightButton swap in a caller's button at the same position, and the getters
 * find the current ones by those ids. createFragmentButton builds buttons styled for the bar.
 */
package com.galrevan.android.framework.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FMFragmentBar extends LinearLayout
{
	/**
	 * The ids let findViewById locate a slot after its button was replaced, because the new button
	 * takes over the same id.
	 */
	public static final int fragmentLeftButtonId = 53761656;
	public static final int fragmentRightButtonId = 141972531;
	public static final int fragmentTitleId = 212594996;

	public FMFragmentBar(Context context) {
		super(context);
		initContentView();
	}
	
	public FMFragmentBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initContentView();
	}
	
	protected void initContentView()
	{
		Context context = getContext();
		this.setOrientation(HORIZONTAL);
		
		//color
		int[] colors = new int[2];
		colors[0] = Color.DKGRAY;
		colors[1] = Color.GRAY;
		// The gradient runs from dark grey at the bottom to grey at the top.
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);				
		setBackgroundDrawable(gd);
		
		addView(new FMLinearLayoutBlankView(context, 14, LinearLayout.HORIZONTAL));
		
		LinearLayout leftLayout = new LinearLayout(context);
		{
			leftLayout.setOrientation(LinearLayout.VERTICAL);
			// Widths come from weights: each column takes 105 and the title 410, so out of 620 the
			// title gets 410 and each column 105.
			LinearLayout.LayoutParams leftLayoutParams = new LinearLayout.LayoutParams(0,
					LayoutParams.MATCH_PARENT,
					105.0f);
			leftLayout.setLayoutParams(leftLayoutParams);
			leftLayout.addView(new FMLinearLayoutBlankView(context, 5, LinearLayout.VERTICAL));

			FMButton leftButton = new FMButton(context);
			LinearLayout.LayoutParams leftEditButtonParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					0,
					22.0f);

			leftButton.setLayoutParams(leftEditButtonParams);
			leftButton.setGravity(Gravity.CENTER);

			// Hidden until replaced; a replacement keeps its own visibility, which is visible by
			// default.
			leftButton.setVisibility(View.INVISIBLE);
			leftButton.setId(fragmentLeftButtonId);

			leftLayout.addView(leftButton);
			leftLayout.addView(new FMLinearLayoutBlankView(context, 5, LinearLayout.VERTICAL));
			addView(leftLayout);				
		}

		TextView title = new TextView(context);
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 410.0f);
		title.setLayoutParams(titleParams);
		title.setTextSize(21);
		title.setTypeface(null, Typeface.BOLD);
		title.setId(fragmentTitleId);
		title.setGravity(Gravity.CENTER);
		addView(title);
	
		LinearLayout rightLayout = new LinearLayout(context);
		{
			rightLayout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams rightAddLayoutParams = new LinearLayout.LayoutParams(0,
					LayoutParams.MATCH_PARENT,
					105.0f);
			rightLayout.setLayoutParams(rightAddLayoutParams);
			rightLayout.addView(new FMLinearLayoutBlankView(context, 5, LinearLayout.VERTICAL));

			FMButton rightButton = new FMButton(context);

			LinearLayout.LayoutParams rightEditButtonParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					0,
					22.0f);

			rightButton.setLayoutParams(rightEditButtonParams);
			rightButton.setGravity(Gravity.CENTER);

			rightButton.setVisibility(View.INVISIBLE);
			rightButton.setId(fragmentRightButtonId);

			rightLayout.addView(rightButton);

			rightLayout.addView(new FMLinearLayoutBlankView(context, 5, LinearLayout.VERTICAL));
			addView(rightLayout);	
		}

		addView(new FMLinearLayoutBlankView(context, 14, LinearLayout.HORIZONTAL));
	}

	public FMButton getLeftButton()
	{
		return (FMButton)findViewById(fragmentLeftButtonId);
	}
	
	public FMButton getRightButton()
	{
		return (FMButton)findViewById(fragmentRightButtonId);
	}

	public TextView getTitleTextView()
	{
		return (TextView)findViewById(fragmentTitleId);
	}
	
	/**
	 * Needs the title view created in initContentView, found by its id on each call.
	 */
	public void setTitle(String title)
	{
		TextView t = (TextView)findViewById(fragmentTitleId);
		t.setText(title);
	}

	public void setLeftButton(FMButton button)
	{
		setButton(fragmentLeftButtonId, button);
	}

	public void setRightButton(FMButton button)
	{
		setButton(fragmentRightButtonId, button);
	}

	/**
	 * Requires a view with this id, as set up in initContentView; the new button takes its parent,
	 * index, id and weight-22 layout, and the old view is removed, so a second call swaps out the
	 * first replacement.
	 */
	private void setButton(int id, FMButton button)
	{
		View a = findViewById(id);
		ViewGroup p = (ViewGroup)a.getParent();
		int index = p.indexOfChild(a);

		button.setId(id);
		button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 22.0F));
		p.removeView(a);
		p.addView(button, index);
	}
	
	/**
	 * listener may be null; a null text leaves the button blank, as FMFragment's back button does.
	 */
	public FMButton createFragmentButton(String text, OnClickListener listener)
	{
		FMButton b = new FMButton(getContext());
		b.setTextSize(14);
		b.setFocusable(true);
		b.setClickable(true);
		b.setOnClickListener(listener);
		b.setTypeface(null, Typeface.BOLD);
		b.setGravity(Gravity.CENTER);
		b.setShadowLayer(0.8f, 1.0f, 1.0f, Color.LTGRAY);

		if (text != null) {
			b.setText(text);
		}
		
		return b;
	}
	
}
