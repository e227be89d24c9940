/*
 * Holds the camera and recording settings as mutable containers, each returned live by a prop
 * accessor, so callers change a setting by setting a value on that container. writeToParcel and
 * readFromParcel define one versioned binary layout, and CREATOR, copyFrom and equals all build on
 * it. Copying writes a source into a scratch parcel and reads it back into this object, and
 * equality compares the marshalled bytes of two objects. The no-argument constructor must run
 * before any read, because readFromParcel only sets values on containers the constructor created,
 * and fields an older parcel lacks keep those defaults.
 */
package com.peltatro.anpr.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.peltatro.anpr.api.types.Container;

import java.util.Arrays;

/**
 * Describes device parameters to setup the camera.<br>
 * Used with {@link IAnprEngine#setup(DeviceParams)}<br>
 */
public class DeviceParams implements Parcelable, Cloneable {

    //===============================================================================================
    // static (Public)
    //===============================================================================================

    /** Demo camera. */
    public static final int DEMO_CAMERA		 	= 0;
    /** Camera facing away from the device. */
    public static final int BACK_CAMERA			= 1;
    /** Camera facing towards the device. */
    public static final int FRONT_CAMERA		= 2;
    /** Input from a mp4 file. (for demo purpose only) */
    public static final int INPUT_MP4			= 3;
    /** Input from a external camera. (see {@link DeviceParams#propExtCameraName()}) */
    public static final int INPUT_EXT_CAMERA	= 4;

    /**
     * Flash mode.<br>
     * Flash will not turn on.
     */
    public static final int FLASH_MODE_OFF			= 0;

    /**
     * Flash mode.<br>
     * Flash will turn on in case lighting conditions are poor.
     */
    public static final int FLASH_MODE_AUTO		    = 1;

    /**
     * Flash mode.<br>
     * Flash will always turn on.
     */
    public static final int FLASH_MODE_ON		    = 2;

    /**
     * Capture mode.<br>
     * Image will be captured with sensors maximum resolution (Jpeg).
     */
    public static final int CAPTURE_MODE_STILL	    = 0;

    /**
     * Capture mode.<br>
     * Image will be captured with video resolution (Yuv).
     */
    public static final int CAPTURE_MODE_VIDEO	    = 1;

    /** Automatic rotation in background. */
    public static final int DYNAMIC					= -1;

    /** Fixed rotation. */
    public static final int FIXED_PORTRAIT		    = 0;

    /** Fixed rotation. */
    public static final int FIXED_LANDSCAPE		    = 90;

    /** Fixed rotation. */
    public static final int FIXED_PORTRAIT_INVERSE	= 180;

    /** Fixed rotation. */
    public static final int FIXED_LANDSCAPE_INVERSE = 270;

    /** WVGA (768x480) video recording resolution. */
    public static final String VIDEO_RES_WVGA          = "768x480";

    /** HD (1280x720) video recording resolution. */
    public static final String VIDEO_RES_HD            = "1280x720";

    /** Full HD (1920x1080) video recording resolution. */
    public static final String VIDEO_RES_FULLHD        = "1920x1080";

    /** High record video profile id. */
    public static final int REC_PROFILE_HIGH         = 0;

    /** Medium record video profile id. */
    public static final int REC_PROFILE_MEDIUM       = 1;

    /** Low record video profile id. */
    public static final int REC_PROFILE_LOW          = 2;

    //endregion
    //===============================================================================================
    // static (Private)
    //===============================================================================================

    private static final int VERSION = 2;
    //endregion

    //===============================================================================================
    // Parcelable Implementation
    //===============================================================================================

    public static final Parcelable.Creator<DeviceParams> CREATOR = new Parcelable.Creator<DeviceParams>()
    {
        // Goes through the private parcel constructor, so defaults are in place first and are then
        // overwritten by what the parcel holds.
        public DeviceParams createFromParcel(Parcel in)
        {return new DeviceParams(in);}

        // Only allocates the array; every slot starts as null.
        public DeviceParams[] newArray(int size)
        {return new DeviceParams[size];}
    };

    /**
     * @return <code>true</code> if the capture mode is {@link #CAPTURE_MODE_STILL}.
     */
    public boolean isCaptureHighResImage() {
        // CAPTURE_MODE_STILL is 0. The constructor sets CAPTURE_MODE_VIDEO, so a new object
        // returns false until the capture mode is changed.
        return mCaptureMode.value() == CAPTURE_MODE_STILL;
    }

    /**
     * Replaces each parceled value of this object with the one in src through a write-then-read
     * round trip. The containers themselves stay the same objects, because readFromParcel only
     * calls set on them, so references from the prop accessors keep working after the copy.
     */
    public void copyFrom(DeviceParams src) {
        // A null source leaves this object unchanged.
        if (src == null) return;
        Parcel tmp = Parcel.obtain();
        src.writeToParcel(tmp, 0);
        // Writing leaves the data position at the end. Rewinding to 0 makes the read start at the
        // version int instead of past the last value.
        tmp.setDataPosition(0);
        readFromParcel(tmp);
    }

    /**
     * Two objects are equal when their parcel bytes match exactly, so the version header and every
     * written field must agree. Floats are compared by their written bit patterns rather than
     * numerically.
     */
    @Override
    public boolean equals(Object o) {
        // Passes for DeviceParams and for any subclass of it.
        if (!DeviceParams.class.isAssignableFrom(o.getClass())) return false;
        Parcel p = Parcel.obtain();
        writeToParcel(p, 0);
        Parcel p2 = Parcel.obtain();
        DeviceParams b = ((DeviceParams) o);
        b.writeToParcel(p2, 0);
        return Arrays.equals(p.marshall(), p2.marshall());
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The leading int decides which
     * blocks are present, so a version-1 parcel fills everything up to the flash mode and leaves
     * the external camera name as it was.
     */
    public void readFromParcel(Parcel in) {
        int version = in.readInt();
        if (version >= 1) {
            mCameraType.set(in.readInt());
            mVideoResolution.set(in.readString());
            mRotation.set(in.readInt());
            // The record-video flag treats any nonzero int as true, while the flags below require
            // exactly 1. writeToParcel only emits 0 or 1, so both read its output the same way.
            mRecordVideo.set(in.readInt()!=0);
            mVideoFolderName.set(in.readString());
            mMaxVideoFileLengthSec.set(in.readInt());
            mTotalVideoStorageLengthSec.set(in.readInt());
            mCaptureMode.set(in.readInt());
            mPitchAngle.set(in.readFloat());
            mYawAngle.set(in.readFloat());
            mUseOrientationSensor.set(in.readInt()==1);
            mStoreGpsInJpeg.set(in.readInt()==1);
            mStoreAnprResultsInJpeg.set(in.readInt()==1);
            mStoreLocationInformation.set(in.readInt()==1);
            mAudioRecProfileId.set(in.readInt());
            mVideoRecProfileId.set(in.readInt());
            mZoomFactor.set(in.readFloat());
            mShowInformation.set(in.readInt()==1);
            mFlashMode.set(in.readInt());
        }
        // The version-2 block comes after all version-1 fields. A new field needs its own
        // higher-version block here, must be appended at the end of writeToParcel, and needs a
        // higher VERSION, or readers and writers fall out of step.
        if (version >= 2) {
            mExtCameraName.set(in.readString());
        }

    }

    /**
     * Always writes the current VERSION header, then every version-1 field, then the version-2
     * field, in the same order the reader expects. Booleans go out as 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(VERSION);
        dest.writeInt(mCameraType.value());
        dest.writeString(mVideoResolution.value());
        dest.writeInt(mRotation.value());
        dest.writeInt(mRecordVideo.value()?1:0);
        dest.writeString(mVideoFolderName.value());
        dest.writeInt(mMaxVideoFileLengthSec.value());
        dest.writeInt(mTotalVideoStorageLengthSec.value());
        dest.writeInt(mCaptureMode.value());
        dest.writeFloat(mPitchAngle.value());
        dest.writeFloat(mYawAngle.value());
        dest.writeInt(mUseOrientationSensor.value()?1:0);
        dest.writeInt(mStoreGpsInJpeg.value()?1:0);
        dest.writeInt(mStoreAnprResultsInJpeg.value()?1:0);
        dest.writeInt(mStoreLocationInformation.value()?1:0);
        dest.writeInt(mAudioRecProfileId.value());
        dest.writeInt(mVideoRecProfileId.value());
        dest.writeFloat(mZoomFactor.value());
        dest.writeInt(mShowInformation.value()?1:0);
        dest.writeInt(mFlashMode.value());
        dest.writeString(mExtCameraName.value());
    }

    /**
     * No file descriptors or other special objects are written, so the content flags are 0.
     */
    @Override
	public int describeContents() {return 0;}

    //endregion
    //===============================================================================================
    // Properties
    //===============================================================================================

    public Container<Integer> propCameraType()                     { return mCameraType; }
    /**
     * Like every accessor here, this returns the stored container itself, so a set on it changes
     * this object immediately.
     */
    public Container<String> propVideoResolution()                 { return mVideoResolution; }
    public Container<Integer> propRotation()                 { return mRotation; }
    public Container<Boolean> propRecordVideo()                 { return mRecordVideo; }
    public Container<String> propInputMp4File()                  { return mInputMp4File; }
    public Container<String> propVideoFolderName()               { return mVideoFolderName; }
    public Container<Integer> propMaxVideoFileLengthSec()          { return mMaxVideoFileLengthSec; }
    public Container<Integer> propTotalVideoStorageLengthSec()     { return mTotalVideoStorageLengthSec; }
    public Container<Integer> propAudioRecProfileId()                { return mAudioRecProfileId; }
    public Container<Integer> propVideoRecProfileId()                { return mVideoRecProfileId; }
    public Container<Integer> propCaptureMode()                     { return mCaptureMode; }
    public Container<Boolean> propStoreGpsInJpeg()                     { return mStoreGpsInJpeg; }
    public Container<Boolean> propStoreAnprResultsInJpeg()            { return mStoreAnprResultsInJpeg; }
    public Container<Boolean> propUseOrientationSensor()                { return mUseOrientationSensor; }
    public Container<Boolean> propStoreLocationInformation()               { return mStoreLocationInformation; }
    public Container<Float> propZoomFactor()                { return mZoomFactor; }
    public Container<Integer> propFlashMode()                { return mFlashMode; }
    public Container<Boolean> propShowInformation()                { return mShowInformation; }
    public Container<String> propExtCameraName()                { return mExtCameraName; }

    //endregion
    //===============================================================================================
    // Member
    //===============================================================================================

    private Container<Integer> mCameraType;
    /**
     * Every setting lives in a container that only the constructor assigns. After that, only the
     * values inside the containers change.
     */
    private Container<String> mVideoResolution;
    private Container<Integer> mRotation;
    private Container<Boolean> mRecordVideo;
    private Container<String> mVideoFolderName;
    private Container<String> mInputMp4File;
    private Container<Integer> mMaxVideoFileLengthSec;
    private Container<Integer> mTotalVideoStorageLengthSec;
    private Container<Integer> mVideoRecProfileId;
    private Container<Integer> mAudioRecProfileId;

    private Container<Integer> mCaptureMode;
    private Container<Float> mPitchAngle;
    private Container<Float> mYawAngle;
    private Container<Boolean> mUseOrientationSensor;
    private Container<Boolean> mStoreGpsInJpeg;
    private Container<Boolean> mStoreAnprResultsInJpeg;
    private Container<Boolean> mStoreLocationInformation;
    private Container<Float> mZoomFactor;

    private Container<Boolean> mShowInformation;
    private Container<Integer> mFlashMode;

    /**
     * Only filled from parcels of version 2 or later.
     */
    private Container<String> mExtCameraName;

    //endregion
    //===============================================================================================
    // Constructors for parcel/binder
    //===============================================================================================

    public DeviceParams() {
        // The defaults are the back camera with automatic rotation, WVGA video, recording off,
        // video capture mode, zoom 1.0, flash off and the GPS, ANPR-result and location storage
        // flags on.
        mCameraType = new Container<Integer>(BACK_CAMERA);
        mVideoResolution = new Container<String>(VIDEO_RES_WVGA);
        mRotation = new Container<Integer>(DYNAMIC);
        mRecordVideo = new Container<Boolean>(false);
        mVideoFolderName = new Container<String>("SDT_ANPRVideos");
        mInputMp4File = new Container<String>("/mnt/sdcard/anpr/MOV01554.MP4");
        // One hour per video file: 60*60 = 3600 seconds.
        mMaxVideoFileLengthSec = new Container<Integer>(60*60);
        // Eight hours of stored video in total: 60*60*8 = 28800 seconds.
        mTotalVideoStorageLengthSec = new Container<Integer>(60*60*8);
        mVideoRecProfileId = new Container<Integer>(REC_PROFILE_HIGH);
        mAudioRecProfileId = new Container<Integer>(0);
        mCaptureMode = new Container<Integer>(CAPTURE_MODE_VIDEO);
        mPitchAngle = new Container<Float>(0.0f);
        mYawAngle = new Container<Float>(0.0f);
        mUseOrientationSensor = new Container<Boolean>(false);
        mStoreGpsInJpeg = new Container<Boolean>(true);
        mStoreAnprResultsInJpeg = new Container<Boolean>(true);
        mStoreLocationInformation = new Container<Boolean>(true);
        mZoomFactor = new Container<Float>(1.0f);
        mShowInformation = new Container<Boolean>(false);
        mFlashMode = new Container<Integer>(FLASH_MODE_OFF);
        // Empty by default. A version-1 parcel keeps this value because it carries no camera name.
        mExtCameraName = new Container<String>("");
    }

    /**
     * this() runs first so every container exists before readFromParcel calls set on it, and
     * fields absent from an older parcel keep their defaults.
     */
    private DeviceParams(Parcel input) {
        this();
        readFromParcel(input);
    }
    //endregion
}
