package com.tornenor.uwbtelemetredji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Locale;

import app.telemetry.BluetoothLink;
import phone.PhoneStart;

/** Connecting, live telemetry and calibration through the app as it is joined: stand-in, link, service, receivers, screen. */
@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {
    /**
     * Set only by connected(). JUnit makes a new instance per test, so it stays null for a test
     * that never connects, and switchOff then does nothing.
     */
    private MainActivity activity;

    private static String text(android.widget.TextView view) {
        return view.getText().toString();
    }

    /** Connected, with the stream's first, cut line behind it. */
    private MainActivity connected() throws Exception {
        activity = AppRun.connect();
        // An empty frame is just CR LF. It ends the stream's first line, so the frames a test
        // sends next are not read as part of it.
        PhoneStart.telemeter.send("");
        return activity;
    }

    @After
    public void switchOff() throws Exception {
        if (activity != null) AppRun.disconnect(activity);
    }

    @Test
    public void batteryShowsVoltsAndPercent() throws Exception {
        connected();
        PhoneStart.telemeter.send("+DVDD:1000,T1,3870");
        // 3870 is read as millivolts: 3870 / 1000 gives the 3.87 V shown. The percent comes from
        // the app's own mapping.
        AppRun.waitFor(() -> text(activity.batteryLevelView).equals("3.87 V - 40%"));
    }

    @Test
    public void anInfoTimeoutMarksTheReadingsStaleUntilAFreshOne() throws Exception {
        connected();
        // The INFO text goes to the signal quality view and turns the distance and radio readings
        // red. The next DPOS clears the text and turns them black again.
        PhoneStart.telemeter.send("+INFO:anchor rx TimeOut");
        AppRun.waitFor(() -> text(activity.signalQualityView).equals("anchor rx TimeOut"));
        assertEquals(Color.RED, activity.distanceView.getCurrentTextColor());
        assertEquals(Color.RED, activity.radioInfoView.getCurrentTextColor());
        PhoneStart.telemeter.send("+DPOS:1000,T1,0,0,0,A1,0,0,0,250,100,-85000");
        AppRun.waitFor(() -> text(activity.signalQualityView).isEmpty());
        assertEquals(Color.BLACK, activity.distanceView.getCurrentTextColor());
        assertEquals(Color.BLACK, activity.radioInfoView.getCurrentTextColor());
    }

    @Test
    public void reportsAtMostOncePer100DeviceTimeUnitsAndDistOnlyForKnownTags() throws Exception {
        connected();
        List<Intent> heard = AppRun.heard(activity);
        // The second DPOS is only 50 units after the first, under the 100 between reports, so it
        // is filtered but not reported. The DIST names X9, a tag no DPOS has brought, so it gives
        // no distance. Only the DVDD gives a battery report.
        PhoneStart.telemeter.send("+DPOS:1000,T1,0,0,0,A1,0,0,0,250,100,-85000",
                "+DPOS:1050,T1,0,0,0,A1,0,0,0,950,100,-85000",
                "+DIST:1300,X9,950,0,0,0,-85000,0,0",
                "+DVDD:1300,T1,3870");
        // The battery report comes from the last frame, so once it is heard the counts for the
        // frames before it can be read.
        AppRun.waitFor(() -> AppRun.count(heard, "UWB_BATTERY_STATUS") == 1);
        assertEquals(1, AppRun.count(heard, "UWB_BT_DIST"));
        assertEquals("2.50 m", text(activity.distanceView));
        // the filter has moved on with the unreported reading; DIST re-reports it for a known tag
        PhoneStart.telemeter.send("+DIST:1400,T1,950,0,0,0,-85000,0,0");
        // 3.18 m is neither raw value, 2.50 or 9.50, which shows the filtered estimate, not the
        // last reading, is what gets reported.
        AppRun.waitFor(() -> text(activity.distanceView).equals("3.18 m"));
    }

    @Test
    public void aValidImuFrameWhileArmedLeavesTheLinkReading() throws Exception {
        // held permissions: the default mode, automatic, is selected once the screen is laid out
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.requiredPermissions);
        connected();
        // Automatic mode arms the link during the connection.
        assertTrue(BluetoothLink.armed);
        // The IMU frame holds valid values while the link is armed. The DPOS after it still
        // reaches the screen, which shows the link kept reading.
        PhoneStart.telemeter.send("+DIMU:1000,T1,1,2,3,4,5,6,7,8,9",
                "+DPOS:1200,T1,0,0,0,A1,0,0,0,250,100,-85000");
        AppRun.waitFor(() -> text(activity.distanceView).equals("2.50 m"));
    }

    @Test
    public void twoSecondsOfSilenceReconnectsToTheSameTelemeter() throws Exception {
        connected();
        BluetoothSocket first = PhoneStart.telemeter.socket;
        AppRun.waitFor(() -> PhoneStart.telemeter.socket != first && activity.runServiceButton.isEnabled());
        assertFalse(first.isConnected());
        assertTrue(PhoneStart.telemeter.socket.isConnected());
        // The new socket starts a new stream, so its cut first line is ended again before the
        // frame that is checked.
        PhoneStart.telemeter.send("", "+DPOS:3000,T1,0,0,0,A1,0,0,0,250,100,-85000");
        AppRun.waitFor(() -> text(activity.distanceView).equals("2.50 m"));
    }

    @Test
    public void calibrationStoresTheShownDistanceAndShowsTheOffset() throws Exception {
        Locale before = Locale.getDefault();
        // The French locale formats with a decimal comma, which shows the views use the default
        // locale. The locale is restored in finally so other tests keep theirs.
        Locale.setDefault(Locale.FRANCE);
        try {
            connected();
            PhoneStart.telemeter.send("+DPOS:1000,T1,0,0,0,A1,0,0,0,250,100,-85000");
            AppRun.waitFor(() -> text(activity.distanceView).equals("2,50 m"));
            // Checking the toggle stores the distance shown at that moment, 2.50, as the
            // calibration.
            activity.calibrationToggle.setChecked(true);
            assertEquals(2.5, activity.calibratedDistance, 0);
            assertEquals(View.VISIBLE, activity.calibrationLayout.getVisibility());
            PhoneStart.telemeter.send("+DPOS:1200,T1,0,0,0,A1,0,0,0,950,100,-85000");
            // The calibration view shows neither raw reading, 2,50 or 9,50, but a value measured
            // against the stored one.
            AppRun.waitFor(() -> text(activity.calibrationDistView).equals("0,68 m"));
            activity.calibrationToggle.setChecked(false);
            // Unchecking resets the calibration to 0 and hides its layout.
            assertEquals(0, activity.calibratedDistance, 0);
            assertEquals(View.GONE, activity.calibrationLayout.getVisibility());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void theForegroundNotificationCarriesTheDistance() throws Exception {
        connected();
        PhoneStart.telemeter.send("+DPOS:1000,T1,0,0,0,A1,0,0,0,250,100,-85000");
        // The service keeps updating its foreground notification; the title carries the distance
        // with two decimals, 250 giving "Distance 2.50".
        AppRun.waitFor(() -> {
            Notification shown = shadowOf(PhoneStart.service.get()).getLastForegroundNotification();
            return shown != null && "Distance 2.50".equals(shown.extras.getString(Notification.EXTRA_TITLE));
        });
        assertEquals(1001, shadowOf(PhoneStart.service.get()).getLastForegroundNotificationId());
    }
}
