// Stand-in for Google Maps' GoogleMap (Play services are not served here): keeps its markers,
// camera and settings in memory, so they can be read back, and moves without animating.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface CancelableCallback {
		void onFinish();
		void onCancel();
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private OnCameraChangeListener cameraListener;
	private boolean notifying;
	private int width, height;

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(options);
		markers.add(m);
		return m;
	}

	/** Stand-in only: the markers added so far. */
	public List<Marker> getMarkers() { return markers; }

	public CameraPosition getCameraPosition() { return camera; }

	public void moveCamera(CameraUpdate update) {
		camera = update.applyTo(camera, width, height);
		cameraChanged();
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, 0, null);
	}

	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) callback.onFinish();
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) { cameraListener = listener; }

	// The stand-in draws no indoor maps and no location dot.
	public boolean setIndoorEnabled(boolean enabled) { return false; }

	public void setMyLocationEnabled(boolean enabled) { }

	/** Called by SupportMapFragment when its view is laid out: the camera is reported, as a real map does once shown. */
	void onLayout(int width, int height) {
		this.width = width;
		this.height = height;
		cameraChanged();
	}

	// A listener moving the camera from its own callback is not called again from inside it.
	private void cameraChanged() {
		if (cameraListener != null && !notifying) {
			notifying = true;
			try {
				cameraListener.onCameraChange(camera);
			} finally {
				notifying = false;
			}
		}
	}
}
