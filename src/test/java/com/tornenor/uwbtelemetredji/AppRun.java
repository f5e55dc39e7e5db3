/*
 * Test helper that drives the whole app under Robolectric: start launches it through PhoneStart
 * and answers a permission prompt if one was raised, and connect goes on to tap Paired and the
 * first device, then waits until Run is enabled. The link and the service work on their own
 * threads, so waitFor alternates idling the main looper with short sleeps instead of idling once.
 * heard registers a receiver for the link's broadcasts so tests can count them, and file reads
 * what the writers left on disk.
 */
package com.tornenor.uwbtelemetredji;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import app.telemetry.BluetoothLink;

import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import phone.PhoneStart;

/** Test helper: the app started as PhoneStart does, granted at the prompt if it asks, and waits on its threads. */
public class AppRun {
    /**
     * Set by start and kept for the last launch, so tests can pause and resume the same activity
     * that start returned.
     */
    public static ActivityController<MainActivity> controller;

    public static MainActivity start() {
        controller = PhoneStart.launch();
        MainActivity activity = controller.get();
        // The prompt is answered only when the activity asked for a permission while launching;
        // otherwise nothing is granted here.
        if (shadowOf(activity).getLastRequestedPermission() != null) PhoneStart.grantAtPrompt(activity);
        return activity;
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten-second wall-clock limit; fail throws an assertion error, so a condition that never
        // holds ends the test instead of hanging it.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Runs the tasks that the app's threads have posted to the main thread, such as
            // broadcasts and view updates, which would otherwise never execute in the test.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("timed out");
            // The short sleep gives the worker threads time to progress between checks.
            Thread.sleep(5);
        }
    }

    /** The text of the one file with this extension under SRT/folder of the app's folder. */
    public static String file(String folder, String extension) {
        File dir = new File(Environment.getExternalStorageDirectory(), "UWBTelemetre/SRT/" + folder);
        File[] files = dir.listFiles((d, name) -> name.endsWith("." + extension));
        // Returns null when the folder is missing, since listFiles then gives null, or when it
        // holds zero or several matching files, so callers must allow for null until the writer
        // has created its file.
        if (files == null || files.length != 1) return null;
        try {
            return new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Taps the list entry at position, as a user does. */
    public static void tapDevice(MainActivity activity, int position) {
        ListView list = activity.devicesListView;
        // getView builds a fresh row from the adapter, and performItemClick hands it to the list's
        // item-click listener as a real tap would.
        View entry = list.getAdapter().getView(position, null, list);
        list.performItemClick(entry, position, position);
    }

    /** Every broadcast that the app's link sends, in order. */
    public static List<Intent> heard(Context context) {
        List<Intent> heard = new ArrayList<>();
        // Nothing here unregisters the receiver, and the returned list grows as broadcasts arrive,
        // so tests read it through waitFor.
        BluetoothLink.registerReceivers(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, context);
        return heard;
    }

    public static long count(List<Intent> heard, String action) {
        // Matches on the action only and ignores extras.
        return heard.stream().filter(intent -> action.equals(intent.getAction())).count();
    }

    /** Switches the telemeter off and waits until the app's link to it has ended. */
    public static void disconnect(Context context) throws InterruptedException {
        // Listening starts before the telemeter is switched off, so the broadcasts sent in
        // reaction are not missed.
        List<Intent> heard = heard(context);
        PhoneStart.telemeter.outOfReach = true;
        // Both a timeout broadcast and a status broadcast with connected false are needed; a
        // status without the extra counts as connected, because the default passed is true.
        waitFor(() -> count(heard, "UWB_BT_UWB_RX_TIMEOUT") > 0 && heard.stream().anyMatch(intent ->
                "UWB_BT_CNX_STATUS".equals(intent.getAction()) && !intent.getBooleanExtra("connected", true)));
    }

    /** Paired, then the telemeter's entry; returns once connected. */
    public static MainActivity connect() throws InterruptedException {
        MainActivity activity = start();
        activity.pairedButton.performClick();
        tapDevice(activity, 0);
        // Run becomes enabled only after a successful connect, as ConnectTest checks, so it serves
        // as the signal.
        waitFor(() -> activity.runServiceButton.isEnabled());
        return activity;
    }
}
