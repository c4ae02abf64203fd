/*
 * Holder for a section and row pair, both 0 by default; instance is a shorthand constructor and
 * CREATOR rebuilds one from a Parcel, reading section then row.
 */
package com.galrevan.android.framework.ui;

import android.os.Parcel;
import android.os.Parcelable;

public class FMIndexPath
{
	public int section = 0;
	public int row = 0;

	public static FMIndexPath instance(int aSection, int aRow){
		return new FMIndexPath(aSection, aRow);
	}

	public FMIndexPath(int aSection, int aRow){
		section = aSection;
		row = aRow;
	}

	public FMIndexPath(Parcel in){
		section = in.readInt();
		row = in.readInt();
	}

	public static final Parcelable.Creator<FMIndexPath> CREATOR = new Parcelable.Creator<FMIndexPath>() 
	{
		public FMIndexPath createFromParcel(Parcel in) {
			return new FMIndexPath(in);
		}

		public FMIndexPath[] newArray(int size) {
			return new FMIndexPath[size];
		}
	};

}
