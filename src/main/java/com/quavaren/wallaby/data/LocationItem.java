package com.quavaren.wallaby.data;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * One place of a location directory. Items sort by their distance from the point last given to
 * setDistance, nearest first; items without a distance keep their order.
 */
public class LocationItem implements Comparable<LocationItem> {

    private final String _name;
    private final String _link;
    private final String _subtitle;
    private final String _description;
    private final String _address;
    private final String _phone;
    private final LatLng _point;
    private final String _imageLink;
    /**
     * In meters, 0 until setDistance.
     */
    private float _distance;

    /**
     * @param id the feed's id of the place, which nothing here needs
     */
    public LocationItem(String id, String name, String link, String subtitle, String description, String address, String phone, LatLng point, String imageLink) {
        _name = name;
        _link = link;
        _subtitle = subtitle;
        _description = description;
        _address = address;
        _phone = phone;
        _point = point;
        _imageLink = imageLink;
    }

    public void setDistance(LatLng from) {
        float[] results = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, _point.latitude, _point.longitude, results);
        _distance = results[0];
    }

    public float getDistance() {
        return _distance;
    }

    public String getName() {
        return _name;
    }

    public String getLink() {
        return _link;
    }

    public String getSubtitle() {
        return _subtitle;
    }

    public String getDescription() {
        return _description;
    }

    public String getAddress() {
        return _address;
    }

    public String getPhone() {
        return _phone;
    }

    public LatLng getPoint() {
        return _point;
    }

    public String getImageLink() {
        return _imageLink;
    }

    @Override
    public int compareTo(LocationItem another) {
        return Float.compare(_distance, another._distance);
    }
}
