// Stand-in for Google Mobile Ads' AdRequest: what an ad is requested with.
package com.google.android.gms.ads;

import android.location.Location;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private final String contentUrl;
    private final Location location;

    private AdRequest(Builder builder) {
        contentUrl = builder.contentUrl;
        location = builder.location;
    }

    public static class Builder {
        private String contentUrl;
        private Location location;

        public Builder setContentUrl(String contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
