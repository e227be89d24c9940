/*
 * Holds one license plate recognition, with plate text, country, bounding box, timestamp, frame
 * id, trend and confidence, and carries it between processes as a Parcelable. writeToParcel writes
 * a version number first and then every field in a fixed order, and readFromParcel reads them back
 * in that same order only when the version is at least 1. Only the plate can be given through the
 * public constructor, and among the setters only setFrameId is public.
 */
package com.peltatro.anpr.api;

import android.os.Parcel;
import android.os.Parcelable;

public class AnprResult implements Parcelable {
	
	/**
	 * Written first in each parcel; readFromParcel reads the fields for any version of 1 or more
	 * and otherwise leaves the defaults.
	 */
	public static final int VERSION = 1;
	
	private String	mPlate = "";
	private String	mCountry = "";
	private int 	mX;
	private int 	mY;
	private int 	mWidth;
	private int 	mHeight;
	private long	mTimestamp;
	private int		mFrameId;
	private float	mTrendX = 0;
	private float 	mTrendY = 0;
	private float	mConfidence;

	private void readFromParcel(Parcel in) {
		int version = in.readInt();
		// This order must match writeToParcel exactly, since a Parcel carries values only, not
		// field names.
		if (version >= 1) {
			this.mPlate		  	= in.readString();
			this.mCountry	  	= in.readString();
			this.mX	   			= in.readInt();
			this.mY	   			= in.readInt();
			this.mWidth	   		= in.readInt();
			this.mHeight 		= in.readInt();
			this.mTimestamp	  	= in.readLong();
			this.mFrameId 		= in.readInt();
			this.mTrendX 		= in.readFloat();
			this.mTrendY 		= in.readFloat();
			this.mConfidence	= in.readFloat();
		}
	}
	
	public AnprResult(String plate) {
		setPlate(plate);
	}

	private AnprResult(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(VERSION);
		// A null plate or country is written as an empty string.
		out.writeString(mPlate != null ? mPlate : "");
		out.writeString(mCountry != null ? mCountry : "");
		out.writeInt(mX);
		out.writeInt(mY);
		out.writeInt(mWidth);
		out.writeInt(mHeight);
		out.writeLong(mTimestamp);
		out.writeInt(mFrameId);
		out.writeFloat(mTrendX);
		out.writeFloat(mTrendY);
		out.writeFloat(mConfidence);
	}

	public static final Parcelable.Creator<AnprResult> CREATOR = new Parcelable.Creator<AnprResult>() {
		public AnprResult createFromParcel(Parcel in) {
			return new AnprResult(in);
		}
		
		public AnprResult[] newArray(int size) {
			return new AnprResult[size];
		}
	};
	
	//region @name getters and setters
	public float getConfidence() {
		return mConfidence;
	}

	public String getCountry() {
		return mCountry;
	}
	
	public int getFrameId() {
		return mFrameId;
	}

	public int getHeight() {
		return mHeight;
	}
	
	public String getPlate() {
		return mPlate;
	}
	
	public long getTimestamp() {
		return mTimestamp;
	}
	
	public int getWidth() {
		return mWidth;
	}
	
	public int getX() {
		return mX;
	}
	
	public int getY() {
		return mY;
	}
	
	private void setConfidence(float f) {
		mConfidence = f;
	}
	private void setCountry(String country) {
		this.mCountry = country;
	}
	public void setFrameId(int frameId) {
		this.mFrameId = frameId;
	}
	private void setHeight(int height) {
		this.mHeight = height;
	}
	private void setPlate(String plate) {
		this.mPlate = plate;
	}
	private void setTimestamp(long timestamp) {
		this.mTimestamp = timestamp;
	}
	private void setWidth(int width) {
		this.mWidth = width;
	}
	private void setX(int x) {
		mX = x;
	}
	private void setY(int y) {
		mY = y;
	}
	//endregion
	/**
	 * checks if the license plate of recognized vehicle is the same with the one passed as parameter.
	 * @param plate a string representing the license plate of the vehicle we want to check against
	 * @return true if the license plate is equal with the value passed as parameter, false otherwise
	 */
	public boolean equals(AnprResult plate) {
		// Compares plate text only, so two results at different positions or times are equal when
		// their plates match; a null argument or a null plate here throws NullPointerException.
		return mPlate.equals(plate.getPlate());
	}
}
