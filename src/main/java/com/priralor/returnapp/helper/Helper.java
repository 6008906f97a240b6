/*
 * Bundles the app's location-item tasks around one Context and a Preferences instance: making an
 * upright photo thumbnail, reverse-geocoding coordinates into an address, formatting coordinates
 * as degrees, minutes and seconds, handing a destination to a navigation app, and loading or
 * saving the item list. Thumbnail and address methods take the list plus an index and write their
 * result into that LocItem, so the caller must still pass the list to saveList for the change to
 * persist.
 */
package com.priralor.returnapp.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.priralor.returnapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Helper {

    public Preferences preferences;
    public Context context;

    /**
     * Reused by every thumbnail write; it holds the stream of the latest call and is closed in
     * that call's finally block.
     */
    public FileOutputStream out;

    public Helper(Context context) {
        this.context = context;
        this.preferences = new Preferences(context);
    }

    /**
     * Scales and crops the photo at the item's image path to width by heigh, turns it upright per
     * its EXIF orientation, writes it as a JPEG named by the current millisecond time plus
     * thumb.jpg into directory, and stores that file's path on the item. The rotated bitmap is
     * returned even when writing fails.
     */
    public Bitmap generateRotatedThumbnail(final ArrayList<LocItem> locItemArrayList, final int index, File directory, int width, int heigh) {

        Bitmap b = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(locItemArrayList.get(index).getImagePath()), width, heigh);

        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            ExifInterface exif = new ExifInterface(locItemArrayList.get(index).getImagePath());
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            Log.e("helper", "Unable to get image exif orientation", e);
            // without the orientation the unrotated thumbnail is returned and nothing is written
            return b;
        }

        // Only the three pure rotation tags map to an angle; any other tag, mirrored ones
        // included, leaves 0. For 90 or 270 the sides swap, so a 200x100 thumbnail comes back
        // 100x200.
        int rotationAngle = 0;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;

        Matrix matrix = new Matrix();
        matrix.postRotate(rotationAngle);
        b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);

        try {
            String timeStamp = String.valueOf(System.currentTimeMillis());
            File thumbPath = new File(directory, timeStamp + "thumb.jpg");

            out = new FileOutputStream(thumbPath);
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
            locItemArrayList.get(index).setImageThumbPath(Uri.fromFile(thumbPath).getPath());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing sits in finally and swallows every Throwable, so a failed open or close
            // never escapes this method.
            try {
                out.close();
            } catch (Throwable ignore) {
            }
        }

        return b;
    }

    /**
     * Asks Geocoder for one result and builds a two-line label: street and house number, then
     * postal code and locality, skipping null parts. For example Main St, 5, 12345, Town gives
     * "Main St 5", a line break, "12345 Town". With no result the no_address text is returned but
     * null is stored on the item; on IOException an empty string is returned and null stored.
     */
    public String getAddress(final LatLng latLng, final ArrayList<LocItem> locItemArrayList, final int index) {
        String address = "";
        try {
            Log.d("helper", "setInfoBox|| latLng saved==>getAddress");
            Geocoder geocoder = new Geocoder(context.getApplicationContext());
            List<Address> addressList = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (addressList.size() >= 1) {
                Address ad = addressList.get(0);
                address = (ad.getThoroughfare() == null ? "" : ad.getThoroughfare() + " ")
                        + (ad.getSubThoroughfare() == null ? (ad.getThoroughfare() == null ? "" : "\n") : ad.getSubThoroughfare() + "\n")
                        + (ad.getPostalCode() == null ? "" : ad.getPostalCode() + " ")
                        + (ad.getLocality() == null ? "" : ad.getLocality());
                locItemArrayList.get(index).setAddress(address);

            } else {
                address = context.getString(R.string.no_address);
                locItemArrayList.get(index).setAddress(null);
            }
        } catch (IOException e) {
            e.printStackTrace();
            locItemArrayList.get(index).setAddress(null);
        }
        return address;
    }

    /**
     * Location.convert on the absolute value gives degrees:minutes:seconds, the fraction of the
     * seconds is cut at the dot, and the sign picks the letter; e.g. latitude 48.8584 gives N
     * 48°51'30". Exactly 0 gets S or W, since only values above 0 count as N or E.
     */
    public String getLatLngString(final LatLng latLng) {
        Log.d("helper", "getLatLngString");

        String latitude, longitude, latitudeString, longitudeString, latitudeSign, longitudeSign;
        String[] latitudeSplit;
        String[] longitudeSplit;
        String[] latitudeSplit2;
        String[] longitudeSplit2;

        latitude = Location.convert(Math.abs(latLng.latitude), Location.FORMAT_SECONDS);
        latitudeSplit = latitude.split(":");
        latitudeSplit2 = latitudeSplit[2].split("\\.");
        // Falls back to the whole seconds field if the split yields no parts.
        if (latitudeSplit2.length == 0) latitudeSplit2 = new String[]{latitudeSplit[2]};
        latitudeSign = latLng.latitude > 0 ? "N " : "S ";
        latitudeString = latitudeSign + latitudeSplit[0] + "°" + latitudeSplit[1] + "'" + latitudeSplit2[0] + "\"";

        longitude = Location.convert(Math.abs(latLng.longitude), Location.FORMAT_SECONDS);
        longitudeSplit = longitude.split(":");
        longitudeSplit2 = longitudeSplit[2].split("\\.");
        if (longitudeSplit2.length == 0) longitudeSplit2 = new String[]{longitudeSplit[2]};
        longitudeSign = latLng.longitude > 0 ? "E " : "W ";
        longitudeString = longitudeSign + longitudeSplit[0] + "°" + longitudeSplit[1] + "'" + longitudeSplit2[0] + "\"";
        return latitudeString+"\n"+longitudeString;
    }

    /**
     * Both an absent key and a stored empty string come back from Preferences as null, so callers
     * get a fresh empty list instead.
     */
    public ArrayList<LocItem> getLocList() {
        ArrayList<LocItem> savedLocItems;

        if (preferences.getLocList() == null) {
            savedLocItems = new ArrayList<>();
        } else {
            savedLocItems = preferences.getLocList();
        }

        return savedLocItems;
    }

    /**
     * The nav type preference picks the target: 1 sends a directions URL straight to the Google
     * Maps activity, 2 uses a third-party app's URI scheme with longitude before latitude and, if
     * that fails, opens its store page through the market scheme and then a web link, and 3 fires
     * a generic geo intent labelled with markerTitel. Any other value does nothing.
     */
    public void navigateToMarker(LatLng latLng, String markerTitel) {
        Log.d("helper", "navigateToMarker");
        String lat = String.valueOf(latLng.latitude);
        String lng = String.valueOf(latLng.longitude);
        int navType = preferences.getNavType();

        switch (navType) {
            case 1:
                Log.d("helper", "case1");
                Intent gmapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?f=d&daddr=" + lat + "," + lng));
                gmapsIntent.setComponent(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));
                context.startActivity(gmapsIntent);
                break;

            case 2:
                Log.d("helper", "case2");
                try {
                    String uri = "com.sygic.aura://coordinate|" + lng + "|" + lat + "|walk";
                    context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(uri)));
                } catch (Exception e) {
                    try {
                        context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.sygic.aura")));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=com.sygic.aura")));
                    }
                }
                break;

            case 3:
                Log.d("helper", "case3");
                Intent gmapsIntent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng + "(" + markerTitel + ")"));
                context.startActivity(gmapsIntent2);
                break;
        }
    }

    /**
     * A null list is stored as an empty JSON array rather than as null.
     */
    public void saveList(ArrayList<LocItem> savedLocItems) {
        if (savedLocItems == null) {
            savedLocItems = new ArrayList<>();
        }
        preferences.saveLocList(savedLocItems);
    }

    /**
     * Falls back to "0.9" if the package cannot be found.
     */
    public static String getAppVersionName(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "0.9";
        }
    }
}
