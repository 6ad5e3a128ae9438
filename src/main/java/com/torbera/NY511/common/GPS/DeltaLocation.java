/*
 * A Parcelable snapshot of a location's longitude and latitude, with its timestamp shifted by a
 * caller-supplied delta in milliseconds.
 */
package com.torbera.NY511.common.GPS;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class DeltaLocation implements Parcelable {
	
	private final double longitude;
    private final double latitude;
    private final long time;

    public DeltaLocation(Location location, long timeDelta) {
        this.longitude = location.getLongitude();
        this.latitude = location.getLatitude();
        // The stored time is the fix's own timestamp plus timeDelta; InstantGPSListener passes now
        // minus fix time, so a fix stamped 1000 and received at 1500 gets delta 500 and time 1500.
        this.time = location.getTime() + timeDelta;
    }

    /**
     * Reads fields in the same order writeToParcel writes them (longitude, latitude, time); both
     * must change together.
     */
    public DeltaLocation(Parcel in) {
        this.longitude = in.readDouble();
        this.latitude = in.readDouble();
        this.time = in.readLong();
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public long getTime() {
        return time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(longitude);
        dest.writeDouble(latitude);
        dest.writeLong(time);
    }

    public static final Creator<DeltaLocation> CREATOR = new Creator<DeltaLocation>() {
        @Override
        public DeltaLocation createFromParcel(Parcel in) {
            return new DeltaLocation(in);
        }

        @Override
        public DeltaLocation[] newArray(int size) {
            return new DeltaLocation[size];
        }
    };
}
