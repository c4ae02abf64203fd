/*
 * Plain holder grouping a left button, right button and title; create is shorthand for the
 * constructor, and any of the three may be null.
 */
package com.galrevan.android.framework.ui;

public class FMFragmentItem
{
	public FMButton rightButton = null;
	public FMButton leftButton = null;
	public String title = null;
	
	public FMFragmentItem(FMButton leftButton, FMButton rightButton, String title){
		this.rightButton = rightButton;
		this.leftButton = leftButton;
		this.title = title;
	}
	
	public static FMFragmentItem create(FMButton leftButton, FMButton rightButton, String title){
		return new FMFragmentItem(leftButton, rightButton, title);
	}
	
}
