package com.obvenix.healthmonitor.ccxmonitor.entity;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;

/**
 * Latitude and longitude are stored as given, with no range check.
 */
public class CcxLatLng extends JsonEntity implements SafeParcelable {

    private final int mVersionCode;

    /**
     * Latitude in degrees.
     *
     * @see #CcxLatLng(double, double)
     */
    public final double latitude;

    /**
     * Longitude in degrees.
     *
     * @see #CcxLatLng(double, double)
     */
    public final double longitude;

    /**
     * Both convenience constructors use version code 1.
     */
    public CcxLatLng(LatLng latlng){
        this(1, latlng.latitude, latlng.longitude);
    }

    /**
     * Constructs a CcxLatLng with the given latitude and longitude, measured in degrees.
     *
     * @param latitude latitude in degrees
     * @param longitude longitude in degrees
     */
    public CcxLatLng(double latitude, double longitude) {
        this(1, latitude, longitude);
    }

    public CcxLatLng(int versionCode, double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.mVersionCode = versionCode;
    }

    /**
     * 0 means the parcel content holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel arg0, int arg1) {

    }

    @Override
    public String toJSON() {
        return super.toJSON();
    }

    /**
     * There is no attribute lookup: every name gives null here, and every date name gives null
     * below.
     */
    @Override
    public String getValue(String attributeName) {
        return null;
    }

    @Override
    public Calendar getDateValue(String attributeName) {
        return null;
    }
}
