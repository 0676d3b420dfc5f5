/*
 * Copies one android Location into its time, latitude and longitude, plus a moving flag that
 * starts at 0 and is set afterwards by the caller.
 */
package com.lornerix.safety.gps;

import android.location.Location;

import java.util.Date;

/**
 * One location fix as TrackingController sends it: where, when, and whether the device is moving.
 */
public class Position {

    /**
     * Nothing in this class assigns it, so getId returns 0 for every Position built by the
     * constructor.
     */
    private long id;
    private Date time;
    private double latitude;
    private double longitude;
    private int movingStatus = 0;// 1：运动,0:静止

    public Position(Location location) {
        // Location.getTime is milliseconds since the epoch, so this is the wall-clock time of the
        // fix, not its elapsed-realtime stamp.
        time = new Date(location.getTime());
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    public long getId() {
        return id;
    }

    public Date getTime() {
        return time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getMovingStatus() {
        return movingStatus;
    }

    public void setMovingStatus(int movingStatus) {
        this.movingStatus = movingStatus;
    }
}
