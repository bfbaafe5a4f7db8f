package com.cyvilor.earthquakeapp;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import com.cyvilor.earthquakeapp.activity.Home;
import com.cyvilor.earthquakeapp.activity.Splash;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import usgs.FeedServer;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does what the phone does for the app: runs the services it starts, delivers what its main
 * thread has queued, and serves the feed (the stand-in on the port that the debug settings name).
 */
public final class Host {
    public static final int FEED_PORT = 18089;

    private Host() {
    }

    /** Sets the framework clock (SystemClock, read by DateUtils), which Robolectric starts near 0, to the real time. */
    public static void realClock() {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs every service the app has asked to start, in order, then delivers the broadcasts. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(controller.get(), intent);
            controller.destroy();
            idle();
        }
    }

    /** A last known location of the device. */
    public static void holdLocation(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Runs Splash as a phone does, the location permission asked answered with grant or not. */
    public static ActivityController<Splash> splash(boolean grant) throws Exception {
        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
        Splash splash = controller.get();
        idle();
        if (shadowOf(splash).getLastRequestedPermission() != null) {
            if (grant) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
            }
            splash.onRequestPermissionsResult(0, new String[]{ACCESS_COARSE_LOCATION},
                    new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        }
        runStartedServices();
        return controller;
    }

    /** Starts the app from Splash, location permission granted, and follows it to Home. */
    public static ActivityController<Home> launch() throws Exception {
        realClock();
        Intent next = shadowOf(splash(true).get()).getNextStartedActivity();
        realClock(); // the time the fetch took passes on the device too
        ActivityController<Home> home = Robolectric.buildActivity(Home.class, next).setup();
        idle();
        return home;
    }

    /** Starts the feed stand-in on the given CSV lines (a header line first in each). */
    public static FeedServer feed(Path dir, String quakesCsv, String citiesCsv) throws Exception {
        Path quakes = Files.writeString(dir.resolve("quakes.csv"), quakesCsv);
        Path cities = Files.writeString(dir.resolve("cities.csv"), citiesCsv);
        return FeedServer.start(FEED_PORT, quakes, cities);
    }
}
