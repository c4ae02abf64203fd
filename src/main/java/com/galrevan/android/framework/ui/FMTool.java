/*
 * Static helpers for the layout classes: dp and px conversion, parsing dimension strings such as
 * "320dp" into pixels, climbing the view tree for a usable ancestor size, and the per-axis
 * screen-over-design scale that FMRelativeLayout applies when measuring and laying out.
 */
package com.galrevan.android.framework.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FMTool {
	/**
	 * Accepts surrounding spaces, a digits-and-dots number and a letter unit: " 12.5 dp " gives
	 * group 1 "12.5" and group 3 "dp"; a sign is not accepted.
	 */
	private static final Pattern DimensionPattern =
			Pattern.compile("^\\s*(\\d+(\\.\\d+)*)\\s*([a-zA-Z]+)\\s*$");

	/**
	 * Units are looked up after lower-casing, so "DP" works; any other unit makes
	 * stringToDimension throw NumberFormatException.
	 */
	private static final Map<String, Integer > DimensionConstantLookup =
			Collections.unmodifiableMap(new HashMap<String, Integer>() {
				private static final long serialVersionUID = 1L;

				// mirrors the unit constants used by TypedValue
				{
					this.put("px", TypedValue.COMPLEX_UNIT_PX);
					this.put("dip", TypedValue.COMPLEX_UNIT_DIP);
					this.put("dp", TypedValue.COMPLEX_UNIT_DIP);
					this.put("sp", TypedValue.COMPLEX_UNIT_SP);
					this.put("pt", TypedValue.COMPLEX_UNIT_PT);
					this.put("in", TypedValue.COMPLEX_UNIT_IN);
					this.put("mm", TypedValue.COMPLEX_UNIT_MM);
				}
			});

	public static int px2dp(Context context, int value) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Divides by density and rounds up, so 10 at density 1.5 gives 7.
		return (int) Math.ceil((double) value / metrics.density);
	}

	/**
	 * Truncates after scaling, so 10 at density 1.5 gives 15 and 3 at density 1.5 gives 4.
	 */
	public static int dp2px(Context context, int value) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics);
	}
	
	/**
	 * Climbs while a parent's width exceeds MeasureSpec.EXACTLY and returns the first ancestor
	 * width at or below it.
	 */
	public static int findParentViewWidth(View view) {
		ViewGroup parentView = (ViewGroup) view.getParent();
		if (parentView != null && parentView.getWidth() > View.MeasureSpec.EXACTLY) {
			return findParentViewWidth(parentView);
		} else {
			return parentView.getWidth();
		}
	} 
	
	/**
	 * Height counterpart of findParentViewWidth, with the same climbing rule.
	 */
	public static int findParentViewHeight(View view) {
		ViewGroup parentView = (ViewGroup) view.getParent();
		if (parentView != null && parentView.getHeight() > View.MeasureSpec.EXACTLY) {
			return findParentViewHeight(parentView);
		} else {
			return parentView.getHeight();
		}
	} 

	private static FMDimension stringToDimension(String incomeStr) {
		Matcher m = DimensionPattern.matcher(incomeStr);
		if (!m.matches()) {
			throw new NumberFormatException();
		}

		Float fValue = Float.valueOf(m.group(1));
		Integer unitConstant = DimensionConstantLookup.get(m.group(3).toLowerCase());
		if (unitConstant == null) {
			throw new NumberFormatException();
		}

		return new FMDimension(fValue, unitConstant);
	}

	public static int stringToPixel(String incomeStr, DisplayMetrics displayMetrics){
		FMDimension dimension = stringToDimension(incomeStr);
		// Adds 0.5 before truncating to round: "1dp" at density 0.75 gives 1.25 and then 1, while
		// "0.1px" gives 0, which the branch below turns into 1.
		int piexData = (int)(TypedValue.applyDimension(dimension.unit, dimension.value, displayMetrics)+0.5f);
		if (piexData != 0) { // Return adjusted result if rounding gives a non-zero value
			return piexData;
		} else if (dimension.value == 0) { // Return unadjusted if it is actually zero
			return 0;
		} else if (dimension.value > 0) { // Rounded down to zero, but it isn't, so return 1
			return 1;
		} else {
			return -1; // Rounded up to zero, but it isn't. So return -1
		}
	}

	public static FMSize getDisplayScreenSize(Context ctx) {
		DisplayMetrics metric = ctx.getResources().getDisplayMetrics();
		return FMSize.instance(metric.widthPixels, metric.heightPixels);
	}
	
	/**
	 * A design dimension of 0 or less gives a factor of 1; e.g. a 1080x1920 screen over a 360x640
	 * design gives 3.0 on both axes.
	 */
	public static FMScale getScaleRate(Context ctx, FMSize design) {
		FMSize display = FMTool.getDisplayScreenSize(ctx);
		return FMScale.instance(
				design.width > 0 ? (float) display.width/design.width : 1,
				design.height > 0 ? (float) display.height/design.height : 1);
	}
}
