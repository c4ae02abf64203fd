/*
 * Scales its children from a design-size layout to the actual screen. The design width and height
 * come from configuration strings converted to pixels, and FMTool.getScaleRate turns them into
 * per-axis factors of screen over design. onMeasure measures each visible child at scaled sizes,
 * scales TextView text once and derives this layout's own size. onLayout then places every child
 * itself from scaled margins and the ALIGN_PARENT_BOTTOM, ALIGN_PARENT_RIGHT and CENTER_VERTICAL
 * rules. The background is taken off during construction and put back at the end of each measure
 * pass.
 */
package com.galrevan.android.framework.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrevan.android.framework.Configure;

public class FMRelativeLayout extends RelativeLayout {
	/**
	 * Design size in pixels, read from ui.design.width and ui.design.height; a value of 0 or less
	 * makes getScaleRate use a factor of 1 on that axis.
	 */
	private int designWidth = 0;
	private int designHeight = 0;
	
	/**
	 * This layout's own size: the XML layout_width and layout_height (negative for MATCH_PARENT or
	 * WRAP_CONTENT) or, when built in code, the screen size in pixels. Only positive values are
	 * scaled in onMeasure.
	 */
	private int layoutWidth = 0;
	private int layoutHeight = 0;

	/**
	 * Turns true after the first measure pass, so TextView text sizes, which are read back from
	 * the views and multiplied, are scaled only once and not again on each re-measure.
	 */
	private boolean isAdjustment = false;
	
	/**
	 * Background held aside from construction until onMeasure restores it.
	 */
	private Drawable background = null;

	public FMRelativeLayout(Context context) {
		super(context);
		this.initXMLAttributes();
	}

	public FMRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initXMLAttributes(attrs);
	}

	public FMRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initXMLAttributes(attrs);
	}
	
	private void initXMLAttributes(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs, new int[] {
			android.R.attr.layout_width,
			android.R.attr.layout_height
		});
		
		// Missing attributes default to MATCH_PARENT, which is negative and so keeps the
		// scaled-size branch in onMeasure from being taken.
		this.layoutWidth = a.getLayoutDimension(0, LayoutParams.MATCH_PARENT);
		this.layoutHeight = a.getLayoutDimension(1, LayoutParams.MATCH_PARENT);
		
		DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
		
		this.designWidth = FMTool.stringToPixel(
				Configure.instance().getString("ui.design.width"), displayMetrics);
		this.designHeight = FMTool.stringToPixel(
				Configure.instance().getString("ui.design.height"), displayMetrics);
		
		a.recycle();
		
		this.background = this.getBackground();
		this.setBackgroundDrawable(null);
	}

	private void initXMLAttributes() {
		DisplayMetrics display = getContext().getResources().getDisplayMetrics(); 
		int width = display.widthPixels;
		int height = display.heightPixels;
		
		// The screen size is already in pixels.
		this.layoutWidth = width;
		this.layoutHeight = height;

		DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
		
		this.designWidth = FMTool.stringToPixel(
				Configure.instance().getString("ui.design.width"), displayMetrics);
		this.designHeight = FMTool.stringToPixel(
				Configure.instance().getString("ui.design.height"), displayMetrics);
		
		this.background = this.getBackground();
		this.setBackgroundDrawable(null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Both flags are true when the parent's mode is AT_MOST or UNSPECIFIED, the only case in
		// which a WRAP_CONTENT size is taken from the children.
		boolean exactWidth = widthMode != MeasureSpec.EXACTLY;
		boolean exactHeight = heightMode != MeasureSpec.EXACTLY;
        
		FMScale scaleRate = FMTool.getScaleRate(getContext(), FMSize.instance(this.designWidth, this.designHeight));
		// A zero factor, which only arises from a zero screen dimension, falls back to plain
		// RelativeLayout measuring.
		if (scaleRate.width == 0 || scaleRate.height == 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		int height = 0;
		int contentWidth = 0;
		for (int i=0; i<this.getChildCount(); i++) {
        	View view = this.getChildAt(i);
        	if (view.getVisibility() == GONE) continue;
        	
			LayoutParams childLayoutParams = (LayoutParams) view.getLayoutParams();
			
			int width = childLayoutParams.width;
			int childHeight = childLayoutParams.height;

			// Nested FMRelativeLayout children keep their raw positive params, since they scale
			// themselves.
			if (!(view instanceof FMRelativeLayout)) {
				// Positive sizes are design pixels and are multiplied by the factor, e.g. 100 at a
				// rate of 2.0 becomes 200; MATCH_PARENT, WRAP_CONTENT and 0 all take the parent's
				// spec size.
				if (childLayoutParams.width > 0) {
					width = (int) (childLayoutParams.width*scaleRate.width);
				} else {
					width = widthSize;
				}
				if (childLayoutParams.height > 0) {
					childHeight = (int) (childLayoutParams.height*scaleRate.height);
				} else {
					childHeight = heightSize;
				}
			} else {
				if (width <= 0) width = widthSize;
				if (childHeight <= 0) childHeight = heightSize;
			}
			
			if (!this.isAdjustment && view instanceof TextView) {
				TextView textView = (TextView) view;
				
				float fontSize = textView.getTextSize();
				
				// The smaller factor keeps text within both scaled dimensions: with rates 2.0 and
				// 1.5, 14px text becomes 21px.
				fontSize = fontSize*Math.min(scaleRate.width, scaleRate.height);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			}
			
			int widthSpecType;
			// Only WRAP_CONTENT may come out smaller than the given size; every other child is
			// measured exactly at the computed size.
			if (childLayoutParams.width == LayoutParams.WRAP_CONTENT) {
				widthSpecType = MeasureSpec.AT_MOST;
			} else {
				widthSpecType = MeasureSpec.EXACTLY;
			}
			
			int heightSpecType;
			if (childLayoutParams.height == LayoutParams.WRAP_CONTENT) {
				heightSpecType = MeasureSpec.AT_MOST;
			} else {
				heightSpecType = MeasureSpec.EXACTLY;
			}

			// With nothing to wrap within, e.g. a 0 size from an UNSPECIFIED parent, the child is
			// measured UNSPECIFIED and not capped at 0.
			if (heightSpecType == MeasureSpec.AT_MOST && childHeight <= 0) {
				childHeight = 0;
				heightSpecType = MeasureSpec.UNSPECIFIED;
			}

			if (widthSpecType == MeasureSpec.AT_MOST && width <= 0) {
				width = 0;
				widthSpecType = MeasureSpec.UNSPECIFIED;
			}
			
			// 最大幅/高さを再計算する
			view.measure(MeasureSpec.makeMeasureSpec(width, widthSpecType), MeasureSpec.makeMeasureSpec(childHeight, heightSpecType));

			// The tallest and widest child, each with its scaled margins, feed the WRAP_CONTENT
			// sizes below.
			int offsetTop = (int) (childLayoutParams.topMargin*scaleRate.height);
			int offsetBottom = (int) (childLayoutParams.bottomMargin*scaleRate.height);
			height = Math.max(height, view.getMeasuredHeight()+offsetTop+offsetBottom);
			contentWidth = Math.max(contentWidth, view.getMeasuredWidth()
					+(int) (childLayoutParams.leftMargin*scaleRate.width)+(int) (childLayoutParams.rightMargin*scaleRate.width));
        }
        
        if (exactHeight && this.getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
        	heightSize = height;
        	heightSize = Math.max(heightSize, this.getSuggestedMinimumHeight());
        	
        	heightSize = resolveSize(heightSize, heightMeasureSpec);
        } else if (this.layoutHeight > 0) {
        	// 高さ比率で高さを再計算
        	heightSize = (int) (this.layoutHeight*scaleRate.height);
        } else {
        	// Here the size of the measure spec is kept.
        	heightSize = MeasureSpec.getSize(heightMeasureSpec);
        }
        
        if (exactWidth && this.getLayoutParams().width == LayoutParams.WRAP_CONTENT) {
        	// A wrapped width resolves from the widest child with its scaled margins, or the minimum
        	// width.
        	widthSize = contentWidth;
            widthSize = Math.max(widthSize, this.getSuggestedMinimumWidth());
            
        	widthSize = resolveSize(widthSize, widthMeasureSpec);
        	
        } else if (this.layoutWidth > 0) {
        	// 幅比率で幅を再計算
        	widthSize = (int) (this.layoutWidth*scaleRate.width);
        } else {
        	widthSize = MeasureSpec.getSize(widthMeasureSpec);
        }
        
        // values still carrying the EXACTLY mode bit are reduced to their size
        this.isAdjustment = true;
        this.setMeasuredDimension(
        		(widthSize > MeasureSpec.EXACTLY ? widthSize-MeasureSpec.EXACTLY : widthSize),
        		(heightSize > MeasureSpec.EXACTLY ? heightSize-MeasureSpec.EXACTLY : heightSize));
        
		// Restores the background taken off at construction, now that a measured size exists.
		this.setBackgroundDrawable(this.background);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = this.getChildCount();

		FMScale scaleRate = FMTool.getScaleRate(getContext(), FMSize.instance(this.designWidth, this.designHeight));
		if (scaleRate.width == 0 || scaleRate.height == 0)
			return;
		
		for (int i=0; i<count; i++) {
			View view = this.getChildAt(i);
			
			LayoutParams childLayoutParams = (LayoutParams) view.getLayoutParams();
			
			int offsetTop = (int) (childLayoutParams.topMargin*scaleRate.height);
			int offsetLeft = (int) (childLayoutParams.leftMargin*scaleRate.width);
			int offsetRight = (int) (childLayoutParams.rightMargin*scaleRate.width);
			int offsetBottom = (int) (childLayoutParams.bottomMargin*scaleRate.height);
			
			int layoutHeight = view.getMeasuredHeight();
			int layoutWidth = view.getMeasuredWidth();

			// Screen size in pixels, used below to reset left or top edges that land at or past
			// the screen edge.
			FMSize size = FMTool.getDisplayScreenSize(getContext());
			
			int screenWidth;
			// A width above MeasureSpec.EXACTLY is treated as unusable and the parent's width is
			// used instead; height follows the same rule below.
			if (this.getWidth() > MeasureSpec.EXACTLY) {
				screenWidth = ((ViewGroup) this.getParent()).getWidth();
			} else {
				screenWidth = this.getWidth();
			}
			
			int screenHeight;
			if (this.getHeight() > MeasureSpec.EXACTLY) {
				screenHeight = ((ViewGroup) this.getParent()).getHeight();
			} else {
				screenHeight = this.getHeight();
			}

			int viewTop = -1;
			int viewLeft = -1;
			int viewRight = -1;
			int viewBottom = -1;

			int[] anchors = childLayoutParams.getRules();
			
			// Bottom alignment sits the child on the height found by FMTool.findParentViewHeight,
			// starting from this layout.
			if (anchors[RelativeLayout.ALIGN_PARENT_BOTTOM] == RelativeLayout.TRUE) {
				int parentHeight = FMTool.findParentViewHeight(view);
				viewTop = parentHeight-layoutHeight;
				viewBottom = viewTop+layoutHeight;
			}
			
			// Right alignment takes its left edge from the ancestor width but its right edge from
			// screenWidth.
			if (anchors[RelativeLayout.ALIGN_PARENT_RIGHT] == RelativeLayout.TRUE) {
				int parentWidth = FMTool.findParentViewWidth(view);
				viewLeft = parentWidth-layoutWidth;
				viewRight = screenWidth;
			}
			
			if ((childLayoutParams.leftMargin != 0 || childLayoutParams.topMargin != 0) || (childLayoutParams.rightMargin != 0 || childLayoutParams.bottomMargin != 0)) {
				// Horizontal placement prefers a left margin, then a right margin, then right
				// alignment. Example: screenWidth 720, a child 200 wide and rightMargin 20 at rate
				// 1.5 give offsetRight 30, left 490 and right 690.
				if (childLayoutParams.leftMargin > 0) {
					viewLeft = offsetLeft;
					viewRight = offsetLeft+layoutWidth;
				} else if (childLayoutParams.rightMargin > 0) {
					viewLeft = screenWidth-layoutWidth-offsetRight;
					viewRight = screenWidth-offsetRight;
				} else if (anchors[RelativeLayout.ALIGN_PARENT_RIGHT] == RelativeLayout.TRUE) {
					viewLeft = screenWidth-layoutWidth;
				} else {
					// Left stays -1 here and is filled in by the default below.
					viewRight = layoutWidth;
				}
				
				if (anchors[RelativeLayout.CENTER_VERTICAL] == RelativeLayout.TRUE) {
					viewTop = (screenHeight-layoutHeight)/2;
				}
				
				// A negative or unset top becomes 0 before the scaled top margin is added.
				if (viewTop < 0) viewTop = 0;
				if (childLayoutParams.topMargin > 0) {
					viewTop += offsetTop;
				}
				viewBottom = viewTop+layoutHeight;
				
				// A bottom margin only lifts the child when it is aligned to the parent's bottom.
				if (childLayoutParams.bottomMargin > 0) {
					if (anchors[RelativeLayout.ALIGN_PARENT_BOTTOM] == RelativeLayout.TRUE) {
						viewTop -= offsetBottom;
						viewBottom -= offsetBottom;
					}
				}
				
				if (viewLeft >= size.width) {
					viewLeft = 0;
				}
				
				if (viewTop >= size.height) {
					viewTop = 0;
				}
				
				// Edges at or above the EXACTLY value are replaced by the ancestor width or the
				// parent's height.
				if (viewRight >= MeasureSpec.EXACTLY) {
					viewRight = FMTool.findParentViewWidth(view);
				}
				
				if (viewBottom >= MeasureSpec.EXACTLY) {
					viewBottom = ((ViewGroup) this.getParent()).getHeight();
				}
			}

			// Edges still at -1 get defaults: top and left become 0 for MATCH_PARENT or else the
			// unscaled margin, and right and bottom become the measured width and height.
			if (viewTop < 0) {
				viewTop = (childLayoutParams.height == LayoutParams.MATCH_PARENT ? 0 : childLayoutParams.topMargin);
			}

			if (viewLeft < 0) {
				viewLeft = (childLayoutParams.width == LayoutParams.MATCH_PARENT ? 0 : childLayoutParams.leftMargin);
			}

			if (viewRight < 0) {
				viewRight = layoutWidth;
			}

			if (viewBottom < 0) {
				viewBottom = layoutHeight;
			}

			view.layout(viewLeft, viewTop, viewRight, viewBottom);
		}
	}
}
