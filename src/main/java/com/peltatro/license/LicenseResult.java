/*
 * Parcelable outcome of a license call: a result code, an error text and an embedded LicenseInfo.
 * Its parcel layout is a version int, the code, the text and then the LicenseInfo layout, so
 * reading consumes the nested record in place. copyFrom and setLicenseInfo copy by writing the
 * source to a temporary Parcel and reading it back, which fills the final info field instead of
 * replacing it.
 */
package com.peltatro.license;

import android.os.Parcel;
import android.os.Parcelable;

public class LicenseResult implements Parcelable
{
    public static final Creator<LicenseResult> CREATOR;
    public static final int VERSION = 1;
    private String errorDesc;
    /**
     * Final and always set by every constructor. Its contents change only through readFromParcel
     * or setLicense.
     */
    private final LicenseInfo info;
    private int resultCode;
    
    static {
        CREATOR = new Creator<LicenseResult>() {
            public LicenseResult createFromParcel(final Parcel parcel) {
                return new LicenseResult(parcel);
            }
            
            public LicenseResult[] newArray(final int n) {
                return new LicenseResult[n];
            }
        };
    }
    
    public LicenseResult() {
        this.resultCode = 0;
        this.errorDesc = "";
        this.info = new LicenseInfo();
    }
    
    private LicenseResult(final Parcel parcel) {
        this.resultCode = 0;
        this.errorDesc = "";
        this.info = new LicenseInfo();
        this.readFromParcel(parcel);
    }
    
    /**
     * LicenseError builds its fixed results with this constructor, and info stays an empty
     * LicenseInfo.
     */
    public LicenseResult(final int resultCode, final String errorDesc) {
        this.resultCode = 0;
        this.errorDesc = "";
        this.info = new LicenseInfo();
        this.resultCode = resultCode;
        this.errorDesc = errorDesc;
    }
    
    public LicenseResult(final LicenseResult licenseResult) {
        this.resultCode = 0;
        this.errorDesc = "";
        this.info = new LicenseInfo();
        this.copyFrom(licenseResult);
    }
    
    public void copyFrom(final LicenseResult licenseResult) {
        final Parcel obtain = Parcel.obtain();
        licenseResult.writeToParcel(obtain, 0);
        // Rewinds the temporary parcel so that reading starts at the version int just written.
        obtain.setDataPosition(0);
        this.readFromParcel(obtain);
        obtain.recycle();
    }
    
    public int describeContents() {
        return 0;
    }
    
    /**
     * Compares only result codes, so results with different text or info are equal when their
     * codes match. A null argument throws NullPointerException.
     */
    public boolean equals(final LicenseResult licenseResult) {
        return this.resultCode == licenseResult.getResult();
    }
    
    public String getErrorDesc() {
        return this.errorDesc;
    }
    
    public String getLicense() {
        if (this.info != null) {
            return this.info.getLicenseKey();
        }
        return "";
    }
    
    public final LicenseInfo getLicenseInfo() {
        return this.info;
    }
    
    public int getResult() {
        return this.resultCode;
    }
    
    public void readFromParcel(final Parcel parcel) {
        // A version below 1 leaves code, text and info untouched and consumes only the version
        // int.
        if (parcel.readInt() >= 1) {
            this.resultCode = parcel.readInt();
            this.errorDesc = parcel.readString();
            this.info.readFromParcel(parcel);
        }
    }
    
    public void setErrorDesc(final String errorDesc) {
        this.errorDesc = errorDesc;
    }
    
    public void setLicense(final String licenseKey) {
        if (this.info != null) {
            this.info.setLicenseKey(licenseKey);
        }
    }
    
    public void setLicenseInfo(final LicenseInfo licenseInfo) {
        final Parcel obtain = Parcel.obtain();
        licenseInfo.writeToParcel(obtain, 0);
        obtain.setDataPosition(0);
        this.info.readFromParcel(obtain);
        obtain.recycle();
    }
    
    public void setResult(final int resultCode) {
        this.resultCode = resultCode;
    }
    
    @Override
    public void writeToParcel(final Parcel parcel, final int n) {
        parcel.writeInt(1);
        parcel.writeInt(this.resultCode);
        parcel.writeString(this.errorDesc);
        // The info block goes last with the same flags, matching the read order.
        this.info.writeToParcel(parcel, n);
    }
}
