// Stand-in for the map renderer of the Google Play services host behind play-services-maps'
// SupportMapFragment: the fragment shows a plain view and getMapAsync hands out, on the main thread,
// a GoogleMap that keeps what the app sets (see ShadowGoogleMap).
package com.priralor.returnapp.standins;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.google.android.gms.dynamic.OnDelegateCreatedListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(SupportMapFragment.class)
public class ShadowSupportMapFragment {
    private GoogleMap map;

    @Implementation
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A blank, clickable frame takes the place of the real map view, which draws tiles and
        // handles touch.
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setClickable(true);
        ((ShadowGoogleMap) Shadow.extract(map())).attach(view);
        return view;
    }

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map()));
    }

    private GoogleMap map() {
        if (map == null) map = ShadowGoogleMap.withoutHost(GoogleMap.class);
        return map;
    }

    /** The fragment's link to the renderer in Play services (maps 17.0.0 names it zzb): with no host, it never gets one. */
    @Implements(className = "com.google.android.gms.maps.SupportMapFragment$zzb")
    public static class ShadowRendererLink {
        @Implementation
        protected void createDelegate(OnDelegateCreatedListener<?> listener) {}
    }
}
