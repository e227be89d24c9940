/*
 * Parcelable record of one license, holding product, key, type, status and three timestamps,
 * passed between the service and its clients. writeToParcel puts a version int first and then the
 * fields in a fixed order, and readFromParcel reads them back in that same order, so the two must
 * change together. Status and type are plain ints matched against the named constants below.
 */
package com.peltatro.license;

import android.os.Parcel;
import android.os.Parcelable;

public class LicenseInfo implements Parcelable
{
    /**
     * Used by the Binder proxy to rebuild an instance from a reply parcel.
     */
    public static final Creator<LicenseInfo> CREATOR;
    public static final int LIC_STATUS_ALREADY_ACTIVATED = 5;
    public static final int LIC_STATUS_BLOCKED = 1;
    public static final int LIC_STATUS_EXPIRED = 3;
    public static final int LIC_STATUS_FAKE = 4;
    public static final int LIC_STATUS_INVALID = 0;
    public static final int LIC_STATUS_NO_PURCHASE = 6;
    public static final int LIC_STATUS_VALID = 2;
    public static final int LIC_TYPE_ANDROID_RUNTIME = 431;
    public static final int LIC_TYPE_ANDROID_SINGLE_DEVELOPER = 141;
    public static final int LIC_TYPE_ANDROID_SINGLE_DEVELOPER_UPGRADE = 241;
    public static final int LIC_TYPE_ANDROID_TEAM_DEVELOPER = 161;
    public static final int LIC_TYPE_ANDROID_TEAM_DEVELOPER_UPGRADE = 801;
    public static final int LIC_TYPE_ANDROID_TRIAL = 181;
    public static final int LIC_TYPE_UNKNOWN = 0;
    /**
     * Written as the first int of every parcel, and readers accept any value of 1 or more.
     */
    public static final int VERSION = 4;
    private long mLicenseActivationTs;
    private String mLicenseKey;
    private long mLicenseExpiryTs;
    private int mLicenseStatus;
    private int mLicenseType;
    private String mProductName;
    private long mLicenseUpgradeActivationTs;
    
    static {
        CREATOR = new Creator<LicenseInfo>() {
            public LicenseInfo createFromParcel(final Parcel parcel) {
                return new LicenseInfo(parcel);
            }
            
            public LicenseInfo[] newArray(final int n) {
                return new LicenseInfo[n];
            }
        };
    }
    
    public LicenseInfo() {
        this.mProductName = "";
        this.mLicenseType = 0;
        this.mLicenseStatus = 0;
        this.mLicenseKey = "";
        this.mLicenseExpiryTs = 0L;
        this.mLicenseActivationTs = 0L;
        this.mLicenseUpgradeActivationTs = 0L;
    }
    
    /**
     * Starts from the same defaults as the public constructor, so a parcel whose version is below
     * 1 yields an empty record.
     */
    private LicenseInfo(final Parcel parcel) {
        this.mProductName = "";
        this.mLicenseType = 0;
        this.mLicenseStatus = 0;
        this.mLicenseKey = "";
        this.mLicenseExpiryTs = 0L;
        this.mLicenseActivationTs = 0L;
        this.mLicenseUpgradeActivationTs = 0L;
        this.readFromParcel(parcel);
    }
    
    public int describeContents() {
        return 0;
    }
    
    /**
     * Counts whole days between activation and expiry, treating the timestamps as milliseconds.
     * Integer division truncates toward zero. Example: a difference of 129600000, one and a half
     * days, gives 1, and an expiry before activation gives a negative count.
     */
    public long getDaysLeft() {
        return (this.getLicenseExpiryTs() - this.getLicenseActivationTs()) / 86400000L;
    }
    
    public long getLicenseActivationTs() {
        return this.mLicenseActivationTs;
    }
    
    public long getLicenseExpiryTs() {
        return this.mLicenseExpiryTs;
    }
    
    public String getLicenseKey() {
        return this.mLicenseKey;
    }
    
    public int getLicenseStatus() {
        return this.mLicenseStatus;
    }
    
    public int getLicenseType() {
        return this.mLicenseType;
    }
    
    public long getLicenseUpgradeActivationTs() {
        return this.mLicenseUpgradeActivationTs;
    }
    
    public String getProductName() {
        return this.mProductName;
    }
    
    /**
     * True only for status 2, LIC_STATUS_VALID, so ALREADY_ACTIVATED and every other status give
     * false.
     */
    public boolean isActivated() {
        return this.mLicenseStatus == 2;
    }
    
    public void setLicenseActivationTs(final long mLicenseActivationTs) {
        this.mLicenseActivationTs = mLicenseActivationTs;
    }
    
    public void setLicenseExpiryTs(final long mLicenseExpiryTs) {
        this.mLicenseExpiryTs = mLicenseExpiryTs;
    }
    
    public void setLicenseKey(final String mLicenseKey) {
        this.mLicenseKey = mLicenseKey;
    }
    
    public void setLicenseStatus(final int mLicenseStatus) {
        this.mLicenseStatus = mLicenseStatus;
    }
    
    public void setLicenseType(final int mLicenseType) {
        this.mLicenseType = mLicenseType;
    }
    
    public void setLicenseUpgradeActivationTs(final long mLicenseUpgradeActivationTs) {
        this.mLicenseUpgradeActivationTs = mLicenseUpgradeActivationTs;
    }
    
    public void setProductName(final String mProductName) {
        this.mProductName = mProductName;
    }
    
    /**
     * Reads the version and then the seven fields only if the version is at least 1. Below that,
     * only the version int is consumed and the current values stay. Higher versions are read with
     * this same layout.
     */
    public void readFromParcel(final Parcel parcel) {
        if (parcel.readInt() >= 1) {
            this.mProductName = parcel.readString();
            this.mLicenseType = parcel.readInt();
            this.mLicenseKey = parcel.readString();
            this.mLicenseExpiryTs = parcel.readLong();
            this.mLicenseStatus = parcel.readInt();
            this.mLicenseActivationTs = parcel.readLong();
            this.mLicenseUpgradeActivationTs = parcel.readLong();
        }
    }
    
    @Override
    public void writeToParcel(final Parcel parcel, final int n) {
        parcel.writeInt(4);
        parcel.writeString(this.mProductName);
        parcel.writeInt(this.mLicenseType);
        parcel.writeString(this.mLicenseKey);
        parcel.writeLong(this.mLicenseExpiryTs);
        parcel.writeInt(this.mLicenseStatus);
        parcel.writeLong(this.mLicenseActivationTs);
        parcel.writeLong(this.mLicenseUpgradeActivationTs);
    }
}
