// Stand-in for Google Maps' Marker (Play services are not served here): what GoogleMap.addMarker
// was given.
package com.google.android.gms.maps.model;

public final class Marker {

	private final MarkerOptions options;

	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public LatLng getPosition() { return options.getPosition(); }
	public String getTitle() { return options.getTitle(); }
}
