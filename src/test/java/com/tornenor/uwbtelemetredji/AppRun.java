package com.tornenor.uwbtelemetredji;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import phone.PhoneStart;

/** Test helper: the app started and granted as PhoneStart does, and waits on its threads. */
public class AppRun {
    public static MainActivity start() {
        MainActivity activity = PhoneStart.launch().get();
        PhoneStart.grantAtPrompt(activity);
        return activity;
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(5);
        }
    }

    /** Taps the list entry at position, as a user does. */
    public static void tapDevice(MainActivity activity, int position) {
        ListView list = activity.devicesListView;
        View entry = list.getAdapter().getView(position, null, list);
        list.performItemClick(entry, position, position);
    }

    /** Switches the telemeter off and waits until the app's link to it has ended. */
    public static void disconnect(MainActivity activity) throws InterruptedException {
        PhoneStart.telemeter.outOfReach = true;
        waitFor(() -> activity.bluetoothStatusView.getText().toString().equals("Connection Failed"));
    }

    /** Paired, then the telemeter's entry; returns once connected. */
    public static MainActivity connect() throws InterruptedException {
        MainActivity activity = start();
        activity.pairedButton.performClick();
        tapDevice(activity, 0);
        waitFor(() -> activity.runServiceButton.isEnabled());
        return activity;
    }
}
