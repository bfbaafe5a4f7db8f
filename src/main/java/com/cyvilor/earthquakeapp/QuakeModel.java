/*
 * Describes the shape LoganSquare maps the quake feed's JSON onto. The top-level object holds a
 * features list. Each feature nests its id, a properties object with the text, magnitude and time
 * fields, and a geometry object with the coordinates array. Only the annotated public fields are
 * filled from the JSON.
 */
package com.cyvilor.earthquakeapp;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.List;

/**
 * LoganSquare model of the USGS GeoJSON summary feed, holding only the fields QuakesFetcher reads.
 */
@JsonObject
public class QuakeModel {

    /**
     * One entry per quake in the feed, in the order the JSON lists them.
     */
    @JsonField
    public List<Features> features;

    @JsonObject
    public static class Features {
        @JsonField
        public String id;
        @JsonField
        public Properties properties;
        @JsonField
        public Geometry geometry;
    }

    @JsonObject
    public static class Properties {
        @JsonField
        public String place;
        /**
         * A primitive double, so a feature whose JSON has no mag key keeps the default 0.0 rather
         * than null.
         */
        @JsonField
        public double mag;
        @JsonField
        public String url;
        @JsonField
        public String title;
        @JsonField
        public String detail;
        @JsonField
        public long time;
    }

    @JsonObject
    public static class Geometry {
        /**
         * GeoJSON order: longitude, latitude, depth.
         */
        @JsonField
        public double[] coordinates;
    }
}
