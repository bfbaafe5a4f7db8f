package com.cyvilor.earthquakeapp;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import usgs.FeedServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does what the phone does for the app: runs the services it starts, delivers what its main
 * thread has queued, and serves the feed (the stand-in on the port that the debug settings name).
 */
public final class Host {
    public static final int FEED_PORT = 18089;

    private Host() {
    }

    /** Sets the device clock, which Robolectric starts near 0, to the real time. */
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

    /** Starts the feed stand-in on the given CSV lines (a header line first in each). */
    public static FeedServer feed(Path dir, String quakesCsv, String citiesCsv) throws Exception {
        Path quakes = Files.writeString(dir.resolve("quakes.csv"), quakesCsv);
        Path cities = Files.writeString(dir.resolve("cities.csv"), citiesCsv);
        return FeedServer.start(FEED_PORT, quakes, cities);
    }
}
