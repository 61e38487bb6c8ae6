// Stand-in for Google Maps' CameraUpdate (Play services are not served here): a move the
// stand-in GoogleMap applies to its camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	final LatLng target;
	final float zoom;
	final LatLngBounds bounds;
	final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}

	/**
	 * A null target or a NaN zoom keeps the camera's own. Bounds centre the camera and take the
	 * largest zoom (256 px world tiles, Mercator latitudes) that shows them inside the padded map,
	 * which, as with the real map, needs a laid out map.
	 */
	CameraPosition applyTo(CameraPosition from, int width, int height) {
		if (bounds == null) {
			return new CameraPosition(target != null ? target : from.target, Float.isNaN(zoom) ? from.zoom : zoom);
		}
		if (width == 0 || height == 0) throw new IllegalStateException("Map size can't be 0");
		double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
		double latFraction = (mercator(bounds.northeast.latitude) - mercator(bounds.southwest.latitude)) / (2 * Math.PI);
		double z = Math.min(Math.log((width - 2 * padding) / (256 * lngFraction)), Math.log((height - 2 * padding) / (256 * latFraction))) / Math.log(2);
		return new CameraPosition(bounds.getCenter(), (float) Math.max(2, Math.min(21, z)));
	}

	private static double mercator(double lat) {
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
	}
}
