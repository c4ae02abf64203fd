/*
 * Plain holder pairing a float value with an int unit; instance is a shorthand constructor and
 * CREATOR rebuilds one from a Parcel.
 */
package com.galrevan.android.framework.ui;

import android.os.Parcel;
import android.os.Parcelable;

public class FMDimension
{
	public float value;
	public int   unit;

	public static FMDimension instance(float aValue, int aUnit){
		return new FMDimension(aValue, aUnit);
	}

   public FMDimension(float aValue, int aUnit){
      value = aValue;
      unit = aUnit;
   }

   /**
    * Reads the float before the int, so a parcel for it must hold value then unit in that order.
    */
   public FMDimension(Parcel in) {
	   value = in.readFloat();
	   unit = in.readInt();
	}

	public static final Parcelable.Creator<FMDimension> CREATOR = new Parcelable.Creator<FMDimension>() 
	{
		public FMDimension createFromParcel(Parcel in) {
			return new FMDimension(in);
		}

		public FMDimension[] newArray(int size) {
			return new FMDimension[size];
		}
	};
}
