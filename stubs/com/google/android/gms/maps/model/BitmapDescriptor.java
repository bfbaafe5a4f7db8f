// Stand-in for Google Maps' BitmapDescriptor: a marker image, here only the hue of a default marker.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    public float getHue() {
        return hue;
    }
}
