/*
 * Runs the app end to end for a person to look at rather than to assert. It serves the sample CSV
 * data on the feed port, fixes the device location, and launches Splash through to Home. It then
 * saves a PNG of Home's screen and prints one line per quake row. The feed is stopped in a finally
 * block, so the port is released even when a step throws.
 */
package com.cyvilor.earthquakeapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cyvilor.earthquakeapp.activity.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import usgs.FeedServer;


/**
 * The app's start (README): the feed stand-in on its sample data, then Splash as a phone runs it,
 * followed to Home. Not part of the test run; run with -Dtest=StartApp [-Dlat=.. -Dlon=..].
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        FeedServer feed = FeedServer.start(Host.FEED_PORT,
                Paths.get("stubs/usgs/quakes.csv"), Paths.get("stubs/usgs/cities.csv"));
        try {
            Host.realClock();
            // Latitude and longitude come from -Dlat and -Dlon when given, otherwise from the
            // defaults here; a value that is not a number throws NumberFormatException before Home
            // starts.
            Host.holdLocation(Double.parseDouble(System.getProperty("lat", "37.77")),
                    Double.parseDouble(System.getProperty("lon", "-122.42")));
            Home home = Host.launch().get();

            View screen = home.getWindow().getDecorView();
            // Sized from the decor view after launch, so the screen must already be laid out; a
            // zero width or height would make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/home.png")) {
                // PNG is lossless, so the quality argument has no effect on the file written.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }

            // Laid out at full height, so that every row of the list is bound.
            RecyclerView list = home.findViewById(R.id.quakes_recycler_view);
            // An UNSPECIFIED height lets the list measure as tall as all its rows. The child count
            // afterwards then covers every quake, not only the rows that fit the screen.
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
            System.out.println("Home: " + list.getChildCount() + " quakes");
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println(text(row, R.id.quake_card_place_text) + " | M "
                        + text(row, R.id.quake_card_mag_text) + " | " + text(row, R.id.quake_card_time_text));
            }
            System.out.println("Home screen written to target/home.png");
        } finally {
            feed.stop();
        }
    }

    /**
     * Throws ClassCastException if the id in that row is not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
