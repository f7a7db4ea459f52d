// Stand-in for the Google Maps Android API (play-services-maps), which no registry here serves for the support library.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain in-memory map: it keeps its markers and camera, draws them on its view
 * (MapRendererView) and tells its listeners. Camera changes take effect at once; an animation's
 * callback gets onFinish after the duration (onCancel if another change or stopAnimation comes
 * first), and the camera-idle listener is told after each change settles.
 */
public final class GoogleMap {

    private static final int DEFAULT_ANIMATION_MS = 300;

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final MapRendererView view;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), CameraUpdateFactory.MIN_ZOOM, 0f, 0f);
    private int nextMarkerId;

    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;

    private CancelableCallback runningCallback;
    private Runnable runningFinish;

    private final Marker.Owner markerOwner = new Marker.Owner() {
        @Override
        public void onMarkerRemoved(Marker marker) {
            markers.remove(marker);
            view.invalidate();
        }
    };

    GoogleMap(MapRendererView view) {
        this.view = view;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), density());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + (nextMarkerId++), options, markerOwner);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    /** The markers now on the map (stand-in only: lets the renderer read them). */
    List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public void moveCamera(CameraUpdate update) {
        cancelRunning();
        applyCamera(update);
        handler.post(this::notifyIdle);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, DEFAULT_ANIMATION_MS, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        cancelRunning();
        // The final camera is set at once here, so getCameraPosition already returns the target
        // during the animation; in the Maps API the camera moves gradually over the duration.
        applyCamera(update);
        final CancelableCallback cb = callback;
        Runnable finish = new Runnable() {
            @Override
            public void run() {
                if (runningFinish != this)
                    return;
                runningFinish = null;
                runningCallback = null;
                if (cb != null)
                    cb.onFinish();
                notifyIdle();
            }
        };
        runningCallback = cb;
        runningFinish = finish;
        handler.postDelayed(finish, Math.max(0, durationMs));
    }

    public void stopAnimation() {
        if (cancelRunning())
            handler.post(this::notifyIdle);
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    // Drops a running animation; its callback gets onCancel. Returns whether one was running.
    private boolean cancelRunning() {
        if (runningFinish == null)
            return false;
        handler.removeCallbacks(runningFinish);
        CancelableCallback cb = runningCallback;
        runningFinish = null;
        runningCallback = null;
        if (cb != null)
            cb.onCancel();
        return true;
    }

    private void applyCamera(CameraUpdate update) {
        camera = update.change.apply(camera, view.getWidth(), view.getHeight(), density());
        view.invalidate();
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    private void notifyIdle() {
        if (onCameraIdleListener != null)
            onCameraIdleListener.onCameraIdle();
    }

    // Called by the view while the user drags the map
    void onUserDrag(float dx, float dy) {
        cancelRunning();
        double world = Projection.worldSize(camera.zoom, density());
        double cx = Projection.toWorldX(camera.target.longitude, world) - dx;
        double cy = Projection.toWorldY(camera.target.latitude, world) - dy;
        camera = new CameraPosition(Projection.fromWorld(cx, cy, world), camera.zoom, camera.tilt, camera.bearing);
        view.invalidate();
    }

    // Called by the view when a drag ends
    void onUserDragEnd() {
        notifyIdle();
    }

    // Called by the view on a tap: the topmost marker under it
    void onUserTap(float x, float y) {
        Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (view.markerBounds(marker, projection).contains((int) x, (int) y)) {
                boolean consumed = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
                if (!consumed)
                    moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                return;
            }
        }
    }
}
