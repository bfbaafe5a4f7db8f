package com.cyvilor.earthquakeapp;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cyvilor.earthquakeapp.activity.Home;
import com.cyvilor.earthquakeapp.activity.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import usgs.FeedServer;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static org.robolectric.Shadows.shadowOf;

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
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(Double.parseDouble(System.getProperty("lat", "37.77")));
            here.setLongitude(Double.parseDouble(System.getProperty("lon", "-122.42")));
            here.setTime(System.currentTimeMillis());
            LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
            shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

            Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
            Host.idle();
            // The permission dialog, answered by the user: granted.
            if (ACCESS_COARSE_LOCATION.equals(shadowOf(splash).getLastRequestedPermission().requestedPermissions[0])) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
                splash.onRequestPermissionsResult(0, new String[]{ACCESS_COARSE_LOCATION},
                        new int[]{PackageManager.PERMISSION_GRANTED});
            }
            Host.runStartedServices();

            Intent next = shadowOf(splash).getNextStartedActivity();
            Home home = Robolectric.buildActivity(Home.class, next).setup().get();
            Host.idle();

            View screen = home.getWindow().getDecorView();
            RecyclerView list = home.findViewById(R.id.quakes_recycler_view);
            System.out.println("Home: " + list.getAdapter().getItemCount() + " quakes");
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println(text(row, R.id.quake_card_place_text) + " | M "
                        + text(row, R.id.quake_card_mag_text) + " | " + text(row, R.id.quake_card_time_text));
            }
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/home.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Home screen written to target/home.png");
        } finally {
            feed.stop();
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
