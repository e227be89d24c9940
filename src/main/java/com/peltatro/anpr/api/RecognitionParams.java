/*
 * Holds the recognition settings as containers returned live by prop accessors: country codes, the
 * scan area in pixel and relative form, the duplicate lock time and the result-handling flags. The
 * layout grows by appending blocks. The writer always emits everything up to VERSION 7, and
 * readFromParcel reads one block per version, so parcels from older writers still load and leave
 * newer fields at their defaults. copyFrom and CREATOR both reuse that layout. The relative scan
 * area is set and read as a RectF through setRelScanArea and getRelScanArea, and out-of-range
 * coordinates are replaced by 0.0.
 */
package com.peltatro.anpr.api;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.peltatro.anpr.api.types.Container;

import java.util.HashSet;

/**
 * Describes recognition parameters to setup the recognition engine.<br>
 * Used with {@link IAnprEngine#beginRecognition(RecognitionParams)}<br>
 */
public class RecognitionParams implements Parcelable, Cloneable {

    /**
     * The version header tells readFromParcel which appended blocks follow. Each new field needs a
     * higher number and a matching block there.
     */
    public static final int VERSION = 7; // never change version to a smaller number!

    //===============================================================================================
    // Parcelable Implementation
    //===============================================================================================

    public static final Parcelable.Creator<RecognitionParams> CREATOR = new Parcelable.Creator<RecognitionParams>()
    {
        // Goes through the private constructor, so defaults are in place before the parcel values
        // overwrite them.
        public RecognitionParams createFromParcel(Parcel in)
        {return new RecognitionParams(in);}

        public RecognitionParams[] newArray(int size)
        {return new RecognitionParams[size];}
    };

    /**
     * Copies src into this object through a write-then-read round trip. The neighbour-country set
     * is cleared and refilled during the read, so the copy replaces the existing codes rather than
     * merging with them.
     */
    public void copyFrom(RecognitionParams src) {
        // A null source leaves this object unchanged.
        if (src == null) return;
        Parcel tmp = Parcel.obtain();
        src.writeToParcel(tmp, 0);
        // Writing leaves the position at the end; rewinding to 0 makes the read begin at the
        // version int.
        tmp.setDataPosition(0);
        readFromParcel(tmp);
    }

    /**
     * Returns the currently set relative (0.0 .. 1.0) Rect. Defined by {@link #setRelScanArea(android.graphics.RectF rect_)}
     * @return Rect
     */
    public RectF getRelScanArea() {
       // Builds a new RectF on each call, so changing the returned rectangle does not change these
       // params. With the defaults it is (0.0, 0.15, 1.0, 0.85): the full width and the middle 70%
       // of the height.
       return new RectF( mRelScanAreaLeft.value(), mRelScanAreaTop.value(), mRelScanAreaRight.value(), mRelScanAreaBottom.value());
    }

    /**
     * Returns the currently set Rect. Defined by {@link #setScanArea(android.graphics.Rect rect_)}.
     * @deprecated replaced by {@link #getRelScanArea()}
     * @return Rect
     */
    @Deprecated
    public Rect getScanArea() {
        // Returns a fresh Rect like getRelScanArea. All four pixel edges are 0 by default.
        return new Rect( mScanAreaLeft.value(), mScanAreaTop.value(), mScanAreaRight.value(), mScanAreaBottom.value());
    }

    /**
     * The if-blocks are cumulative, one per version. For example, a version-4 parcel fills blocks
     * 1 to 4 and leaves the relative scan area, the store flag and the low-confidence flag as they
     * were.
     */
    public void readFromParcel(Parcel in) {
        int version = in.readInt();
        if (version >= 1) {
            mCountryCode.set(in.readString());
            mAutoCountryCode.set(in.readInt()==1);
            mScanAreaLeft.set(in.readInt());
            mScanAreaTop.set(in.readInt());
            mScanAreaRight.set(in.readInt());
            mScanAreaBottom.set(in.readInt());
        }
        if (version >= 2) {
            mDuplicateResultsLockTimeSec.set(in.readInt());
        }
        if (version >= 3) {
            // The set is stored as a count followed by that many strings. Clearing first makes the
            // read replace the current codes, and a string repeated in the parcel ends up in the
            // HashSet only once.
            int size = in.readInt();
            mNeighbCountryCodes.value().clear();
            for (int i=0; i<size; i++)
            {mNeighbCountryCodes.value().add(in.readString());}
        }
        if (version >= 4) {
            mBroadcastResults.set(in.readInt()==1);
        }
        if (version >= 5) {
            mRelScanAreaLeft.set(in.readFloat());
            mRelScanAreaTop.set(in.readFloat());
            mRelScanAreaRight.set(in.readFloat());
            mRelScanAreaBottom.set(in.readFloat());
        }
        if (version >= 6) {
            mStoreResults.set(in.readInt()==1);
        }
        if (version >= 7) {
            mAcceptLowConfidenceResults.set(in.readInt()==1);
        }
    }

    /**
     * Set the relative scan area on the preview screen. Values outside 0.0 .. 1.0 are replaced by 0.0.
     * @param rect_ relative scan area.
     */
    public void setRelScanArea(RectF rect_) {
        // Each edge is checked on its own against 0.0 to 1.0. For example, RectF(-0.1, 0.2, 1.3,
        // 0.9) stores left 0.0, top 0.2, right 0.0 and bottom 0.9. A NaN edge fails both
        // comparisons and also becomes 0.0, and a null rect throws NullPointerException.
        mRelScanAreaLeft.set( rect_.left>=0.0f && rect_.left<=1.0f ? rect_.left : 0.0f);
        mRelScanAreaRight.set( rect_.right>=0.0f && rect_.right<=1.0f ? rect_.right : 0.0f);
        mRelScanAreaTop.set( rect_.top>=0.0f && rect_.top<=1.0f ? rect_.top : 0.0f);
        mRelScanAreaBottom.set( rect_.bottom>=0.0f && rect_.bottom<=1.0f ? rect_.bottom : 0.0f);
    }

    /**
     * @deprecated replaced by {@link #setRelScanArea(RectF)}
     * @param rect_ scan area.
     */
    @Deprecated
    public void setScanArea(Rect rect_) {
        // Copies the pixel edges as given, with no range check.
        mScanAreaLeft.set(rect_.left);
        mScanAreaRight.set(rect_.right);
        mScanAreaTop.set(rect_.top);
        mScanAreaBottom.set(rect_.bottom);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the full version-7 layout in the order readFromParcel reads it. The deprecated
        // pixel edges are still written because the version-1 block expects them.
        dest.writeInt(VERSION);
        dest.writeString(mCountryCode.value());
        dest.writeInt(mAutoCountryCode.value()?1:0);
        dest.writeInt(mScanAreaLeft.value());
        dest.writeInt(mScanAreaTop.value());
        dest.writeInt(mScanAreaRight.value());
        dest.writeInt(mScanAreaBottom.value());
        dest.writeInt(mDuplicateResultsLockTimeSec.value());
        // The count is taken once and used both for the header and for sizing the array, so the
        // number of strings written matches the count. HashSet iteration order is unspecified, so
        // two equal sets may marshal to different byte orders.
        int size = mNeighbCountryCodes.value().size();
        dest.writeInt(size);
        String[] list_ = mNeighbCountryCodes.value().toArray(new String[size]);
        for (int i=0; i<size; i++)
        {dest.writeString(list_[i]);}
        dest.writeInt(mBroadcastResults.value()?1:0);
        dest.writeFloat(mRelScanAreaLeft.value());
        dest.writeFloat(mRelScanAreaTop.value());
        dest.writeFloat(mRelScanAreaRight.value());
        dest.writeFloat(mRelScanAreaBottom.value());
        dest.writeInt(mStoreResults.value()?1:0);
        dest.writeInt(mAcceptLowConfidenceResults.value()?1:0);
    }

    /**
     * No file descriptors are written, so the content flags are 0.
     */
    @Override
    public int describeContents() {return 0;}

    //endregion
    //===============================================================================================
    // Properties
    //===============================================================================================

    public Container<String> propCountryCode()                    { return mCountryCode; }
    /**
     * As with every accessor here, the container itself is returned, so a set on it takes effect
     * immediately.
     */
    public Container<Boolean> propAutoCountryCode()                { return mAutoCountryCode; }
    /** @deprecated replaced by {@link #setRelScanArea(android.graphics.RectF)} */
    @Deprecated public Container<Integer> propScanAreaLeft()                 { return mScanAreaLeft; }
    /** @deprecated replaced by {@link #setRelScanArea(android.graphics.RectF)} */
    @Deprecated public Container<Integer> propScanAreaTop()                  { return mScanAreaTop; }
    /** @deprecated replaced by {@link #setRelScanArea(android.graphics.RectF)} */
    @Deprecated public Container<Integer> propScanAreaRight()                { return mScanAreaRight; }
    /** @deprecated replaced by {@link #setRelScanArea(android.graphics.RectF)} */
    @Deprecated public Container<Integer> propScanAreaBottom()               { return mScanAreaBottom; }
    /**
     * Returns the live set container, so adding to or removing from its HashSet changes this
     * object directly.
     */
    public Container<HashSet<String>> propNeighbourCountryCodes()      { return mNeighbCountryCodes; }
    public Container<Integer> propDuplicateResultsLockTimeSec()       { return mDuplicateResultsLockTimeSec; }
    public Container<Boolean> propBroadcastResults()          { return mBroadcastResults; }
    public Container<Boolean> propStoreRecognitionResults()          { return mStoreResults; }
    public Container<Boolean> propAcceptLowConfidenceResults()          { return mAcceptLowConfidenceResults; }

    //endregion
    //===============================================================================================
    // Member
    //===============================================================================================

    private Container<Integer> mScanAreaLeft;
    private Container<Integer> mScanAreaTop;
    private Container<Integer> mScanAreaRight;
    private Container<Integer> mScanAreaBottom;
    private Container<Integer> mDuplicateResultsLockTimeSec;
    private Container<Float> mRelScanAreaLeft;
    private Container<Float> mRelScanAreaTop;
    private Container<Float> mRelScanAreaRight;
    private Container<Float> mRelScanAreaBottom;

    /**
     * Initialized at its declaration. Field initializers run before the constructor body, so this
     * container exists before any readFromParcel call.
     */
    private Container<String> mCountryCode = new Container<String>("");
    private Container<Boolean> mAutoCountryCode;
    /**
     * Backed by a HashSet, so the codes are unique and unordered.
     */
    private Container<HashSet<String>> mNeighbCountryCodes;

    private Container<Boolean> mBroadcastResults;
    private Container<Boolean> mStoreResults;
    private Container<Boolean> mAcceptLowConfidenceResults;

    //endregion
    //===============================================================================================
    // Constructors for parcel/binder
    //===============================================================================================

    public RecognitionParams() {
        // Automatic country detection, broadcasting, storing results and accepting low-confidence
        // results are all on by default.
        mAutoCountryCode = new Container<Boolean>(true);
        mScanAreaLeft = new Container<Integer>(0);
        mScanAreaTop = new Container<Integer>(0);
        mScanAreaRight = new Container<Integer>(0);
        mScanAreaBottom = new Container<Integer>(0);
        mNeighbCountryCodes = new Container<HashSet<String>>(new HashSet<String>());
        // A lock time of 0 seconds by default.
        mDuplicateResultsLockTimeSec = new Container<Integer>(0);
        mBroadcastResults = new Container<Boolean>(true);
        mRelScanAreaLeft = new Container<Float>(0.0f);
        // The default relative area cuts 15% off both the top and the bottom, leaving 0.85 - 0.15
        // = 0.70 of the height.
        mRelScanAreaTop = new Container<Float>(0.15f);
        mRelScanAreaRight = new Container<Float>(1.0f);
        mRelScanAreaBottom = new Container<Float>(0.85f);
        mStoreResults = new Container<Boolean>(true);
        mAcceptLowConfidenceResults = new Container<Boolean>(true);
    }

    /**
     * this() must come first so every container exists before readFromParcel sets values on it,
     * and blocks absent from an older parcel keep their defaults.
     */
    private RecognitionParams(Parcel input) {
        this();
        readFromParcel(input);
    }
    //endregion
}
