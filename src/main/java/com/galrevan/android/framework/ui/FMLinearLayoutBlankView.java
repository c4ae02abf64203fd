/*
 * A plain View used as weighted filler in a LinearLayout: the weight constructor or setWeight
 * gives it params of zero length along the orientation and MATCH_PARENT across it, so only the
 * weight decides its share of the space.
 */
package com.galrevan.android.framework.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class FMLinearLayoutBlankView extends View {
	public FMLinearLayoutBlankView(Context context) {
		super(context);
	}

	public FMLinearLayoutBlankView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FMLinearLayoutBlankView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public FMLinearLayoutBlankView(Context context, int weight, int orientation) {
		super(context);
		setWeight(weight, orientation);
	}
	
	public void setWeight(int weight, int orientation) {
		// Any orientation other than HORIZONTAL or VERTICAL leaves both sides MATCH_PARENT.
		int width = (orientation == LinearLayout.HORIZONTAL ? 0 : LinearLayout.LayoutParams.MATCH_PARENT);
		int height = (orientation == LinearLayout.VERTICAL ? 0 : LinearLayout.LayoutParams.MATCH_PARENT);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height, weight);
		setLayoutParams(params);
	}
}
