/*
 * Parcelable holder of one Intent, written as a version number followed by the fields that version
 * defines. readFromParcel reads the version first and reads the Intent only when it is at least 1,
 * so a parcel with a lower version leaves the field unchanged. copyFrom and the CREATOR both reuse
 * this same read path.
 */
package com.peltatro.anpr.api;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public class SessionParams implements Parcelable, Cloneable {
    public static final int VERSION = 1;

    private Intent mNotifyIconIntent;

    public SessionParams() {}

    /**
     * Copies by writing p into a fresh Parcel, rewinding it to position 0 and reading it back into
     * this object; a null p leaves this unchanged.
     */
    public void copyFrom(SessionParams p) {
        if (p == null)
            return;

        Parcel parcel = Parcel.obtain();
        p.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        readFromParcel(parcel); // copy
    }

    public void readFromParcel(Parcel p) {
        int version = p.readInt();
        if(version >= 1) {
            mNotifyIconIntent = p.readParcelable(ClassLoader.getSystemClassLoader());
        }
    }

    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(VERSION);
        p.writeParcelable(mNotifyIconIntent, 0);
    }

    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SessionParams> CREATOR =
            new Parcelable.Creator<SessionParams>() {
                public SessionParams createFromParcel(Parcel p) {
                    return new SessionParams(p);
                }

                public SessionParams[] newArray(int size) {
                    return new SessionParams[size];
                }
            };

    private SessionParams(Parcel p) {
        readFromParcel(p);
    }

    public Intent getNotifyIconIntent() {
        return mNotifyIconIntent;
    }

    public void setNotifyIconIntent(Intent intent) {
        mNotifyIconIntent = intent;
    }
}
