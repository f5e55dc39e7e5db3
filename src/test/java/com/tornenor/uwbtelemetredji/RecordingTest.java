/*
 * Integration tests that run the app with its service and check both the views and the files
 * written under UWBTelemetre/SRT/<city>/<date> and UWBTelemetre/SRT/DEBUG. Time-dependent rules
 * are driven through ShadowSystemClock: halfASecondLater moves the clock past the service's 500 ms
 * gap between records, and history ageing is checked with an 11-minute jump. After each test,
 * switchOff disconnects the telemeter only when the test stored an activity.
 */
package com.tornenor.uwbtelemetredji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import app.telemetry.BluetoothLink;
import phone.PhoneStart;

/** Mode, recording, site fields, debug log and the resumed label through the app as it is joined: screen, stand-in, link, service, files. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private static final String DPOS = "+DPOS:%d,T1,0,0,0,A1,0,0,0,250,100,-85000";
    /**
     * Folder name for today's sessions, compared with the date folder the service writes into.
     */
    private final String today = new SimpleDateFormat("yyyy.MM.dd").format(new Date());
    private MainActivity activity;

    private ReadTelemeterUWBData_service service() {
        return PhoneStart.service.get();
    }

    private void connected() throws Exception {
        activity = AppRun.connect();
        PhoneStart.telemeter.send("");
    }

    /** Lets the service's 500 ms between records pass. */
    private static void halfASecondLater() {
        // Moves only the shadowed clocks, so the service sees 600 ms pass with no real waiting,
        // beyond the 500 ms limit.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
    }

    private void typeSite() {
        // Each setText fires the field's watcher, which copies the value into the service at once,
        // as siteFieldsReachTheService checks.
        activity.cityInput.setText("Lyon");
        activity.addressInput.setText("3 rue Neuve");
        activity.sensInput.setText("amont");
        activity.diameterInput.setText("300");
        activity.materialInput.setText("PVC");
    }

    private void select(int mode) {
        activity.modeSpinner.setSelection(mode);
        // runToEndOfTasks makes the spinner's selection listener run before the test checks its
        // effects.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
    }

    @After
    public void switchOff() throws Exception {
        if (activity != null) AppRun.disconnect(activity);
    }

    @Test
    public void siteFieldsReachTheService() throws Exception {
        connected();
        typeSite();
        assertEquals("Lyon", service().city);
        assertEquals("3 rue Neuve", service().address);
        assertEquals("amont", service().sensInspection);
        assertEquals("300", service().diameter);
        assertEquals("PVC", service().material);
    }

    @Test
    public void modeSelectionArmsOrDisarmsDetection() throws Exception {
        connected();
        // Mode 1 is manual: the write button is shown and detection is disarmed, while mode 0
        // hides the button and sets BluetoothLink.armed.
        select(1);
        assertEquals(View.VISIBLE, activity.subtitleButton.getVisibility());
        assertFalse(BluetoothLink.armed);
        select(0);
        assertEquals(View.INVISIBLE, activity.subtitleButton.getVisibility());
        assertTrue(BluetoothLink.armed);
        // the service went away: automatic binds it again
        select(1);
        // Simulates the service connection dropping; switching back to automatic must bind again,
        // so serviceBinder is not null afterwards.
        activity.serviceConnection.onServiceDisconnected(null);
        select(0);
        assertTrue(BluetoothLink.armed);
        assertNotNull(activity.serviceBinder);
    }

    @Test
    public void historyOlderThanTenMinutesMakesWayForNewSamples() {
        AppRun.start();
        service().bluetoothLink.broadcastDistance(2.5, 50, -85000);
        shadowOf(Looper.getMainLooper()).idle();
        // Eleven minutes is past the ten-minute window, so the first sample is too old once the
        // second arrives and the buffer keeps only the 3.0 m entry.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
        service().bluetoothLink.broadcastDistance(3.0, 50, -85000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, service().dataBuffer.entries.size());
        assertTrue(service().dataBuffer.entries.peek().text.startsWith(String.format("%.2fm", 3.0)));
    }

    @Test
    public void manualRecordingWritesSubtitlesAndDistanceRecords() throws Exception {
        connected();
        select(1);
        typeSite();
        // The first click starts writing and changes the label to Stop writing; the second click
        // at the end stops it and releases both writers.
        activity.subtitleButton.performClick();
        assertEquals("Stop writing", activity.subtitleButton.getText().toString());
        List<Intent> heard = AppRun.heard(activity);
        PhoneStart.telemeter.send(String.format(DPOS, 1000), String.format(DPOS, 1200));
        AppRun.waitFor(() -> AppRun.count(heard, "UWB_BT_DIST") == 2);
        halfASecondLater();
        // The first two frames come within 500 ms, so only the third, after the clock jump, starts
        // entry 2; the wait ends once "\r\n2\r\n" is in the file, which means entry 1 is complete.
        PhoneStart.telemeter.send(String.format(DPOS, 1400));
        AppRun.waitFor(() -> AppRun.file("Lyon/" + today, "srt").contains("\r\n2\r\n"));
        String srt = AppRun.file("Lyon/" + today, "srt");
        // Entry 1 runs from 00:00:00,000 to a stamp under ten seconds, and its text holds the
        // distance, the signal and a Site line built from the five typed fields.
        assertTrue(srt, Pattern.compile("1\r\n00:00:00,000 --> 00:00:0\\d,\\d{3}\r\n"
                + "distance : 2\\.50m;50\\.00%\nSite;Lyon;3 rue Neuve;amont;300;PVC;0\\.00m;0\r\n\r\n2\r\n").matcher(srt).lookingAt());
        String dist = AppRun.file("Lyon/" + today, "dist");
        // The dist file uses semicolon fields: record number, start and end stamps, raw distance
        // 250 and power -85000, then a Site line ending in a time and a date; \n separates lines
        // within a record and \r\n ends it.
        assertTrue(dist, Pattern.compile("dist;1;00:00:00,000;00:00:0\\d,\\d{3};250;-85000\nSite;Lyon;3 rue Neuve;amont;300;PVC;0;0;"
                + "\\d\\d:\\d\\d:\\d\\d;\\d\\d\\.\\d\\d\\.\\d{4}\r\ndist;2;[^\r]*\r\n").matcher(dist).matches());
        activity.subtitleButton.performClick();
        assertEquals("Write subtitles", activity.subtitleButton.getText().toString());
        // Stopping drops both writer references, not just closing the files.
        assertNull(service().fileStorage.srtWriter);
        assertNull(service().fileStorage.distWriter);
    }

    @Test
    public void threeDetectorLevelsOpenASessionThatALowLevelOrAGapCloses() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.requiredPermissions);
        connected();
        typeSite();
        PhoneStart.telemeter.send(String.format(DPOS, 1000));
        // Waits for one buffered sample, so the session opened next has a distance to write, as
        // the 2.50m;50.00% check shows.
        AppRun.waitFor(() -> service().dataBuffer.entries.size() == 1);
        // Three high levels 799 ms apart still count as one run and open a session.
        PhoneStart.telemeter.send("+DGPIO:2000,T1,9000000", "+DGPIO:2799,T1,9000000", "+DGPIO:3598,T1,9000000");
        AppRun.waitFor(() -> activity.subtitleButton.getText().toString().equals("Stop writing"));
        String dist = AppRun.file("Lyon/" + today, "dist");
        assertTrue(dist, dist.startsWith("dist;1;00:00:00,000;00:00:0") && dist.contains(";2.50m;50.00%;"));
        // down to 20% of the threshold nothing changes
        PhoneStart.telemeter.send("+DGPIO:3700,T1,1600000", "+DVDD:3700,T1,3870");
        // The DVDD frame updates the battery view, which shows that the DGPIO before it has been
        // processed too.
        AppRun.waitFor(() -> activity.batteryLevelView.getText().length() > 0);
        assertTrue(service().fileStorage.isActive());
        // 1600000 left the session open and 1599999 closes it, so it closes only strictly below
        // 1600000.
        PhoneStart.telemeter.send("+DGPIO:3800,T1,1599999");
        AppRun.waitFor(() -> activity.subtitleButton.getText().toString().equals("Write subtitles"));
        assertFalse(service().fileStorage.isActive());

        PhoneStart.telemeter.send("+DGPIO:5000,T1,9000000", "+DGPIO:5500,T1,9000000", "+DGPIO:6000,T1,9000000");
        AppRun.waitFor(() -> service().fileStorage.isActive());
        // This level is high but comes 800 ms after the last, and that gap closes the session
        // instead of extending it.
        PhoneStart.telemeter.send("+DGPIO:6800,T1,9000000");
        AppRun.waitFor(() -> !service().fileStorage.isActive());
        assertEquals("Write subtitles", activity.subtitleButton.getText().toString());
    }

    @Test
    public void theDebugLogGetsReadingsAndOneLinePerRunOfTimeouts() throws Exception {
        connected();
        List<Intent> heard = AppRun.heard(activity);
        // Four timeout frames give four UWB_BT_UWB_RX_TIMEOUT broadcasts but three log lines: the
        // two mobile rx timeouts form one run, each DVDD frame ends a run, and each line's wording
        // follows its INFO text.
        PhoneStart.telemeter.send("+DGPIO:900,T1,42", String.format(DPOS, 1000), String.format(DPOS, 1200),
                "+INFO:mobile rx timeout", "+INFO:mobile rx timeout", "+DVDD:1300,T1,3870", "+INFO:anchor timeout",
                "+DVDD:1300,T1,3870", "+INFO:rx timeout");
        AppRun.waitFor(() -> AppRun.count(heard, "UWB_BT_UWB_RX_TIMEOUT") == 4);
        String log = AppRun.file("DEBUG", "log");
        // Each line starts with a time such as 14h05m09 and ends in \r\n; only one reading line is
        // expected, for the last distance with the detector value 42.
        assertTrue(log, Pattern.compile("\\d\\dh\\d\\dm\\d\\d: dist:2\\.5 dgpio:42\r\n"
                + "\\d\\dh\\d\\dm\\d\\d: Drone communication error\r\n"
                + "\\d\\dh\\d\\dm\\d\\d: Anchor communication error\r\n"
                + "\\d\\dh\\d\\dm\\d\\d: Bluetooth error\r\n").matcher(log).matches());
    }

    @Test
    public void onResumeTheButtonLabelFollowsTheServiceRecording() throws Exception {
        activity = AppRun.start();
        ((ReadTelemeterUWBData_service.LocalBinder) activity.serviceBinder).createSrtFile();
        AppRun.controller.pause().resume();
        assertEquals("Stop writing", activity.subtitleButton.getText().toString());
        service().fileStorage.stopSession();
        AppRun.controller.pause().resume();
        assertEquals("Write subtitles", activity.subtitleButton.getText().toString());
        // Cleared because no telemeter was connected here, so switchOff must not wait for a
        // disconnect.
        activity = null;
    }
}
