// Stand-in for the geocoding backend behind android.location.Geocoder (on phones a provider app, usually
// Google Play services, which these machines lack): holds the addresses put with addAddress (per test) and
// answers a reverse lookup with those within 100 m of the point, nearest first. Robolectric's own shadow keeps
// its addresses per Geocoder object, which the app creates anew for each lookup.
package com.priralor.returnapp.standins;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Geocoder.class)
public class ShadowGeocoder {
    private static final List<Address> addresses = new ArrayList<>();

    public static void addAddress(Address address) {
        addresses.add(address);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Comparator<Address> byDistance = Comparator.comparingDouble(a -> metres(a, latitude, longitude));
        // Latitude and longitude go unchecked here, unlike android.location.Geocoder, which throws
        // IllegalArgumentException when either is outside its range.
        return addresses.stream().filter(a -> metres(a, latitude, longitude) <= 100).sorted(byDistance)
                .limit(maxResults).collect(Collectors.toList());
    }

    private static float metres(Address address, double latitude, double longitude) {
        float[] result = new float[1];
        Location.distanceBetween(address.getLatitude(), address.getLongitude(), latitude, longitude, result);
        return result[0];
    }

    @Resetter
    public static void reset() {
        addresses.clear();
    }
}
