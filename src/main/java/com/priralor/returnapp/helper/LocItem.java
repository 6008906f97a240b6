/*
 * Holds one saved location, the unit that Helper edits and Preferences stores as JSON inside the
 * list.
 */
package com.priralor.returnapp.helper;

import com.google.android.gms.maps.model.LatLng;

public class LocItem {

    private String name = "";
    private String note = "";
    /**
     * No setter here sets latlng, note or imagePath; their values arrive when Gson rebuilds items
     * from the stored JSON.
     */
    private LatLng latlng;
    private long time = 0;
    /**
     * Gson maps fields by their names, so renaming addess or imageThubPath would orphan values
     * already saved under those keys.
     */
    private String addess;
    private String imagePath = null;
    private String imageThubPath = null;

    public LocItem(String name) {
        this.name = name;
    }

    public String getAddress() {
        return addess;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getImageThumbPath() {
        return imageThubPath;
    }

    public LatLng getLatLng() {
        return latlng;
    }

    public String getName() {
        return name;
    }

    public String getNote() {
        return note;
    }

    public long getTime() {
        return time;
    }

    public void setAddress(String addess) {
        this.addess = addess;
    }

    public void setImageThumbPath(String imageThubPath) {
        this.imageThubPath = imageThubPath;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
