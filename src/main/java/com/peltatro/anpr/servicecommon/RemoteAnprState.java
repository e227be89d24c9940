/*
 * Enumerates the remote recognition states and makes them parcelable by writing each constant's
 * ordinal as one int and reading it back by index.
 */
package com.peltatro.anpr.servicecommon;

import android.os.Parcel;
import android.os.Parcelable;

public enum RemoteAnprState implements Parcelable {
    IDLE,
    SETUP_COMPLETE,
    STARTING_PREVIEW,
    PREVIEW,
    STARTING_RECOGNITION,
    RECOGNITION,
    STOPPING_PREVIEW;

    public static final Parcelable.Creator<RemoteAnprState> CREATOR = new Parcelable.Creator<RemoteAnprState>() {
        @Override // android.os.Parcelable.Creator
        public RemoteAnprState createFromParcel(Parcel in) {
            // Relies on both processes declaring the constants in the same order; an index outside
            // the array throws ArrayIndexOutOfBoundsException.
            return RemoteAnprState.values()[in.readInt()];
        }

        @Override // android.os.Parcelable.Creator
        public RemoteAnprState[] newArray(int size) {
            return new RemoteAnprState[size];
        }
    };

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }
}
