/*
 * Holds an integer width and height, used for screen and design sizes in pixels; its Creator
 * rebuilds one by reading width then height from a Parcel.
 */
package com.galrevan.android.framework.ui;

import android.os.Parcel;
import android.os.Parcelable;

public class FMSize {
	public static final Parcelable.Creator<FMSize> CREATOR = new Parcelable.Creator<FMSize>() {
		@Override
		public FMSize createFromParcel(Parcel source) {
			return new FMSize(source);
		}

		@Override
		public FMSize[] newArray(int size) {
			return new FMSize[size];
		}
	};
	public int width = 0;
	public int height = 0;
	
	public static FMSize instance(int width, int height) {
		return new FMSize(width, height);
	}
	
	public FMSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	public FMSize(Parcel source) {
		this.width = source.readInt();
		this.height = source.readInt();
	}
}
