// Stand-in for the map renderer of the Google Play services host behind play-services-maps 17.0.0's
// GoogleMap (and its Marker, Circle, Polyline, UiSettings, CameraUpdateFactory and
// BitmapDescriptorFactory): keeps what the app sets and calls back the listeners it registers.
package com.priralor.returnapp.standins;

import android.util.Pair;
import android.view.View;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(GoogleMap.class)
public class ShadowGoogleMap {
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;
    private MapStyleOptions style;
    private final int[] padding = new int[4];
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private UiSettings uiSettings;
    private GoogleMap.OnMapLongClickListener longClickListener;
    private GoogleMap.OnMarkerDragListener dragListener;
    private GoogleMap.OnMapLoadedCallback loadedCallback;
    private View view;

    /** A maps object around a renderer delegate that no host backs: every member the app calls is shadowed. */
    static <T> T withoutHost(Class<T> type) {
        try {
            Constructor<?> constructor = Arrays.stream(type.getDeclaredConstructors())
                    .filter(c -> c.getParameterCount() == 1 && c.getParameterTypes()[0].isInterface()).findFirst().get();
            constructor.setAccessible(true);
            return type.cast(constructor.newInstance(StandIn.of(constructor.getParameterTypes()[0], (method, args) -> null)));
        } catch (ReflectiveOperationException e) {
            throw new LinkageError(type.getName(), e);
        }
    }

    /** Called with the fragment's view: a long press reports the camera target, a layout loads the map. */
    void attach(View mapView) {
        view = mapView;
        // The real map passes the pressed point to onMapLongClick; here every press gives the same
        // point, and the press is consumed only when a listener is set.
        view.setOnLongClickListener(v -> {
            if (longClickListener != null) longClickListener.onMapLongClick(camera.target);
            return longClickListener != null;
        });
        // The real map calls onMapLoaded once its tiles are fetched and drawn; here any layout of
        // the view is enough, and each callback runs at most once.
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> view.post(this::mapLoaded));
    }

    private void mapLoaded() {
        GoogleMap.OnMapLoadedCallback callback = loadedCallback;
        loadedCallback = null;
        if (callback != null) callback.onMapLoaded();
    }

    @Implementation
    protected void setOnMapLoadedCallback(GoogleMap.OnMapLoadedCallback callback) {
        loadedCallback = callback;
        if (view != null && view.isLaidOut()) view.post(this::mapLoaded);
    }

    @Implementation
    protected void setOnMapLongClickListener(GoogleMap.OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    @Implementation
    protected void setOnMarkerDragListener(GoogleMap.OnMarkerDragListener listener) {
        dragListener = listener;
    }

    @Implementation
    protected CameraPosition getCameraPosition() {
        return camera;
    }

    @Implementation
    protected void moveCamera(CameraUpdate update) {
        // maps 17.0.0 names the accessor of the update's wrapped value zzb.
        Object change = ObjectWrapper.unwrap(update.zzb());
        // Only updates made by the two factory methods shadowed below can be read here, while the
        // real GoogleMap takes every CameraUpdate.
        if (change instanceof CameraPosition) {
            camera = (CameraPosition) change;
        } else {
            Pair<?, ?> bounds = (Pair<?, ?>) change;
            camera = fit((LatLngBounds) bounds.first, (Integer) bounds.second);
        }
    }

    @Implementation
    protected void animateCamera(CameraUpdate update) {
        // The camera jumps at once, where the real map animates and reaches the new position only
        // when the animation ends.
        moveCamera(update);
    }

    /** The camera that shows the bounds inside the map view less the map padding and the given padding (px). */
    private CameraPosition fit(LatLngBounds bounds, int boundsPadding) {
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                    + "Most likely, layout has not yet occured for the map view.");
        }
        int width = Math.max(1, view.getWidth() - padding[0] - padding[2] - 2 * boundsPadding);
        int height = Math.max(1, view.getHeight() - padding[1] - padding[3] - 2 * boundsPadding);
        // Web Mercator: the world is 256 dp wide at zoom 0 and doubles with each zoom level.
        double world = 256 * view.getResources().getDisplayMetrics().density;
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) lngSpan += 360;
        double ySpan = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);
        double zoom = Math.min(log2(width * 360 / (world * lngSpan)), log2(height * 2 * Math.PI / (world * ySpan)));
        return CameraPosition.fromLatLngZoom(bounds.getCenter(), (float) Math.max(2, Math.min(21, zoom)));
    }

    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    @Implementation
    protected Marker addMarker(MarkerOptions options) {
        Marker marker = withoutHost(Marker.class);
        ShadowMarker shadow = Shadow.extract(marker);
        shadow.map = this;
        // Only position, rotation, draggability and icon are kept; the real Marker also keeps the
        // title, snippet, anchor, alpha and the other MarkerOptions, which are dropped here.
        shadow.position = options.getPosition();
        shadow.rotation = options.getRotation();
        shadow.draggable = options.isDraggable();
        shadow.icon = options.getIcon();
        markers.add(marker);
        return marker;
    }

    @Implementation
    protected Circle addCircle(CircleOptions options) {
        Circle circle = withoutHost(Circle.class);
        ShadowCircle shadow = Shadow.extract(circle);
        // Only centre and radius are kept; the stroke and fill settings of the options are
        // dropped, unlike the real Circle.
        shadow.center = options.getCenter();
        shadow.radius = options.getRadius();
        circles.add(circle);
        return circle;
    }

    @Implementation
    protected Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = withoutHost(Polyline.class);
        ((ShadowPolyline) Shadow.extract(polyline)).points = new ArrayList<>(options.getPoints());
        polylines.add(polyline);
        return polyline;
    }

    @Implementation
    protected int getMapType() {
        return mapType;
    }

    @Implementation
    protected void setMapType(int type) {
        mapType = type;
    }

    @Implementation
    protected boolean setMapStyle(MapStyleOptions options) {
        style = options;
        // Always true, and the JSON is never parsed, unlike the real map, which returns false when
        // the style cannot be parsed or names unknown features, elements or stylers.
        return true;
    }

    @Implementation
    protected void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    @Implementation
    protected UiSettings getUiSettings() {
        if (uiSettings == null) uiSettings = withoutHost(UiSettings.class);
        return uiSettings;
    }

    /** The markers on the map (removed ones are gone), oldest first. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    /** The style last set; null for the default one. */
    public MapStyleOptions getMapStyle() {
        return style;
    }

    /** Left, top, right, bottom (px). */
    public int[] getPadding() {
        return padding.clone();
    }

    /** Drags a draggable marker to a new position, calling the drag listener as a user's drag does. */
    public void dragMarker(Marker marker, LatLng to) {
        ShadowMarker shadow = Shadow.extract(marker);
        if (!shadow.draggable || shadow.removed) return;
        if (dragListener != null) dragListener.onMarkerDragStart(marker);
        shadow.position = to;
        if (dragListener != null) dragListener.onMarkerDrag(marker);
        if (dragListener != null) dragListener.onMarkerDragEnd(marker);
    }

    @Implements(Marker.class)
    public static class ShadowMarker {
        @RealObject private Marker real;
        private ShadowGoogleMap map;
        private LatLng position;
        private float rotation;
        private boolean draggable;
        private BitmapDescriptor icon;
        private boolean removed;

        @Implementation
        protected void remove() {
            removed = true;
            map.markers.removeIf(marker -> marker == real);
        }

        @Implementation
        protected LatLng getPosition() {
            return position;
        }

        @Implementation
        protected void setPosition(LatLng latLng) {
            position = latLng;
        }

        @Implementation
        protected float getRotation() {
            return rotation;
        }

        @Implementation
        protected void setRotation(float degrees) {
            rotation = degrees;
        }

        @Implementation
        protected boolean isDraggable() {
            return draggable;
        }

        public boolean isRemoved() {
            return removed;
        }

        /** The drawable resource of the icon (BitmapDescriptorFactory.fromResource), 0 for the default marker. */
        public int getIconResource() {
            return icon == null ? 0 : (Integer) ObjectWrapper.unwrap(icon.zzb());
        }
    }

    @Implements(Circle.class)
    public static class ShadowCircle {
        private LatLng center;
        private double radius;

        @Implementation
        protected LatLng getCenter() {
            return center;
        }

        @Implementation
        protected void setCenter(LatLng latLng) {
            center = latLng;
        }

        @Implementation
        protected double getRadius() {
            return radius;
        }

        @Implementation
        protected void setRadius(double metres) {
            radius = metres;
        }
    }

    @Implements(Polyline.class)
    public static class ShadowPolyline {
        private List<LatLng> points;

        @Implementation
        protected List<LatLng> getPoints() {
            return new ArrayList<>(points);
        }

        @Implementation
        protected void setPoints(List<LatLng> latLngs) {
            points = new ArrayList<>(latLngs);
        }
    }

    @Implements(UiSettings.class)
    public static class ShadowUiSettings {
        private boolean gestures = true;

        /**
         * One flag serves all four gestures, so only setAllGesturesEnabled changes them; the real
         * UiSettings keeps each gesture apart.
         */
        @Implementation
        protected void setAllGesturesEnabled(boolean enabled) {
            gestures = enabled;
        }

        @Implementation
        protected boolean isScrollGesturesEnabled() {
            return gestures;
        }

        @Implementation
        protected boolean isZoomGesturesEnabled() {
            return gestures;
        }

        @Implementation
        protected boolean isTiltGesturesEnabled() {
            return gestures;
        }

        @Implementation
        protected boolean isRotateGesturesEnabled() {
            return gestures;
        }
    }

    /** Updates carry the target camera, or the bounds and their padding until the map knows its size. */
    @Implements(CameraUpdateFactory.class)
    public static class ShadowCameraUpdateFactory {
        @Implementation
        protected static CameraUpdate newCameraPosition(CameraPosition position) {
            return update(position);
        }

        @Implementation
        protected static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
            return update(Pair.create(bounds, padding));
        }

        private static CameraUpdate update(Object change) {
            return ReflectionHelpers.callConstructor(CameraUpdate.class,
                    ClassParameter.from(IObjectWrapper.class, ObjectWrapper.wrap(change)));
        }
    }

    @Implements(BitmapDescriptorFactory.class)
    public static class ShadowBitmapDescriptorFactory {
        @Implementation
        protected static BitmapDescriptor fromResource(int resourceId) {
            return new BitmapDescriptor(ObjectWrapper.wrap(resourceId));
        }
    }
}
