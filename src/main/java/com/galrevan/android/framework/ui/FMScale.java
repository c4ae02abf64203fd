/*
 * Holds a pair of float scale factors, one per axis, made by FMTool.getScaleRate and read by
 * FMRelativeLayout; its Creator rebuilds one by reading width then height as ints from a Parcel.
 */
package com.galrevan.android.framework.ui;

import android.os.Parcel;
import android.os.Parcelable;

public class FMScale {
	public static final Parcelable.Creator<FMScale> CREATOR = new Parcelable.Creator<FMScale>() {
		@Override
		public FMScale createFromParcel(Parcel source) {
			return new FMScale(source);
		}

		@Override
		public FMScale[] newArray(int size) {
			return new FMScale[size];
		}
	};
	public float width = 0.0f;
	public float height = 0.0f;
	
	public static FMScale instance(float width, float height) {
		return new FMScale(width, height);
	}
	
	public FMScale(float width, float height) {
		this.width = width;
		this.height = height;
	}
	
	public FMScale(Parcel source) {
		this.width = source.readInt();
		this.height = source.readInt();
	}
}
