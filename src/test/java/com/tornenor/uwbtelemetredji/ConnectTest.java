/*
 * End-to-end Robolectric tests of connecting: the Paired list shows PhoneStart's telemeter by name
 * and address, a tap shows Connecting..., and an enabled Run button marks success, after which
 * sent frames reach the distance and signal views. Two failure paths, a telemeter out of reach and
 * a socket that cannot be created, must both end in Connection Failed with Run still disabled.
 */
package com.tornenor.uwbtelemetredji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import phone.PhoneStart;

/** Connecting and live telemetry as a new user meets them: Paired, the telemeter's entry, then its frames. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Test
    public void connectsToTheTappedTelemeterAndShowsItsDistanceAndSignal() throws Exception {
        MainActivity activity = AppRun.start();
        activity.pairedButton.performClick();
        // Each entry is the device name, a newline, then its address.
        assertEquals("UWB-TELEMETER\n00:11:22:33:44:55", activity.devicesAdapter.getItem(0));
        AppRun.tapDevice(activity, 0);
        assertEquals("Connecting...", activity.bluetoothStatusView.getText().toString());
        AppRun.waitFor(() -> activity.runServiceButton.isEnabled());
        assertEquals("Connected to: UWB-TELEMETER\n", activity.bluetoothStatusView.getText().toString());

        // Distance field 250 and power -85000 must show as 2.50 m and 50.00 %, matching the
        // parser's centimetre and percentage conversions.
        PhoneStart.telemeter.send("+DPOS:1000,T1,0,0,0,A1,0,0,0,250,100,-85000",
                "+DPOS:1200,T1,0,0,0,A1,0,0,0,250,100,-85000");
        AppRun.waitFor(() -> activity.distanceView.getText().toString().equals("2.50 m"));
        assertEquals("50.00 % ", activity.radioInfoView.getText().toString());
        // Waits until the link has ended, so no connection carries over into the next test.
        AppRun.disconnect(activity);
    }

    @Test
    public void aFailedConnectShowsConnectionFailedAndLeavesRunDisabled() throws Exception {
        MainActivity activity = AppRun.start();
        PhoneStart.telemeter.outOfReach = true;
        activity.pairedButton.performClick();
        AppRun.tapDevice(activity, 0);
        AppRun.waitFor(() -> activity.bluetoothStatusView.getText().toString().equals("Connection Failed"));
        assertFalse(activity.runServiceButton.isEnabled());
    }

    @Test
    public void aSocketThatCannotBeCreatedShowsConnectionFailed() throws Exception {
        MainActivity activity = AppRun.start();
        PhoneStart.telemeter.socketRefused = true;
        activity.pairedButton.performClick();
        AppRun.tapDevice(activity, 0);
        AppRun.waitFor(() -> activity.bluetoothStatusView.getText().toString().equals("Connection Failed"));
        // The toast text is compared exactly, trailing space included.
        assertEquals("Socket creation failed ", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.runServiceButton.isEnabled());
    }
}
