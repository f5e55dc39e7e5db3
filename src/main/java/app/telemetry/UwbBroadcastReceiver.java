/*
 * Dispatches service broadcasts by action. A drone-ready status opens a recording session and
 * drains buffered history into it, and a not-ready status closes it. Timeouts, DGPIO levels and
 * distance samples update state kept on the service through its static accessors: the error-logged
 * flag, the last toast time, the last fix time, the last DGPIO level and the last distance. The
 * last toast time and last fix time are shared across branches as throttles. Distance samples go
 * to the debug, SRT and distance writers while a session is active, and into the history buffer
 * while it is not.
 */
package app.telemetry;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.util.log.LogStrings;
import com.tornenor.uwbtelemetredji.MainActivity;
import com.tornenor.uwbtelemetredji.R;
import com.tornenor.uwbtelemetredji.ReadTelemeterUWBData_service;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A {@link BroadcastReceiver} that processes UWB status updates and coordinates
 * I/O writers and UI notifications within {@link ReadTelemeterUWBData_service}.
 */
public class UwbBroadcastReceiver extends BroadcastReceiver {
    public final ReadTelemeterUWBData_service service;

    public UwbBroadcastReceiver(ReadTelemeterUWBData_service service) {
        this.service = service;
    }
    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        // any action other than a timeout clears the logged-error flag
        if (action != "UWB_BT_UWB_RX_TIMEOUT") {
            ReadTelemeterUWBData_service.setErrorLogged(service, false);
        }


        if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            // Missing extras fall back to BluetoothAdapter.ERROR, so the log still shows a value
            // for each state.
            final int cnxState = intent.getIntExtra("android.bluetooth.adapter.extra.CONNECTION_STATE", BluetoothAdapter.ERROR);
            final int cnxStatePrevious = intent.getIntExtra("android.bluetooth.adapter.extra.PREVIOUS_CONNECTION_STATE", BluetoothAdapter.ERROR);
            final BluetoothDevice remoteDevice = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            ReadTelemeterUWBData_service.logStatus(
                    service,action+ " cnxState " + cnxState+" cnxStatePrevious " + cnxStatePrevious+"remoteState " + remoteDevice);

            ReadTelemeterUWBData_service.postStatusToast(service, "timeoutMsg",context );
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            final int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", BluetoothAdapter.ERROR);
            final int statePrevious = intent.getIntExtra("android.bluetooth.adapter.extra.PREVIOUS_STATE", BluetoothAdapter.ERROR);
            ReadTelemeterUWBData_service.logStatus(
                    service,action+ " State " + state+" StatePrevious " + statePrevious);
        }

        if ("UWB_DRONE_STATUS".equals(action)) {

            final boolean drone_ready = intent.getBooleanExtra("status", false);

            if (drone_ready) {
                // A session starts only if none is active, so repeated ready statuses do not
                // reopen files.
                if (!ReadTelemeterUWBData_service.getFileStorage(service).isActive()) {
                    //create a new file
                    // Getting the current date and time
                    Date now = new Date();

                    // Format for the file name
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd_HH'h'mm_ss");

                    // Format the date
                    String fileName = dateFormat.format(now);
                    ReadTelemeterUWBData_service.logStatus(service,"create srt file :" + fileName);
                    // The session must be started before the loop below, because the loop writes
                    // through its distance writer.
                    ReadTelemeterUWBData_service.getFileStorage(service).startSession(fileName, ReadTelemeterUWBData_service.getCity(service), service.getApplicationContext());
                    //read the history to write data

                    final DistanceHistory.HistoryEntry e = ReadTelemeterUWBData_service.getDataBuffer(service).entries.poll();
                    String msg = null;
                    if (e != null) msg = e.text;
                    ReadTelemeterUWBData_service.logStatus(service,"begin write histo" );

                    // The loop ends at the first null poll, which means the queue is exhausted.
                    while (msg != null) {
                        ReadTelemeterUWBData_service.logStatus(service,"write histo " + msg);
                        ReadTelemeterUWBData_service.getFileStorage(service).distWriter.writeLine(msg);
                        final DistanceHistory.HistoryEntry ee = ReadTelemeterUWBData_service.getDataBuffer(service).entries.poll();
                        if (ee != null) msg = ee.text;
                        else msg = null;
                    }
                    ReadTelemeterUWBData_service.logStatus(service,"end write histo" );
                }
            } else {
                // A not-ready status closes the session only if one is open; otherwise it does
                // nothing.
                if (ReadTelemeterUWBData_service.getFileStorage(service).isActive()) {
                    //close the file
                    ReadTelemeterUWBData_service.logStatus(service,"close file");
                    ReadTelemeterUWBData_service.getFileStorage(service).stopSession();
                }
            }
        } else if (action == "UWB_BT_UWB_RX_TIMEOUT") {
            final String msg = intent.getStringExtra("message");
            String fullMsg ="";
            // "mobile" is tested first, so a message containing both words is reported as a drone
            // error.
            if (msg.contains("mobile")) {
                fullMsg = "Drone communication error";
            } else if (msg.contains("anchor")) {
                fullMsg = "Anchor communication error";
            } else {
                fullMsg = "Bluetooth error";
            }
            // The flag keeps a run of consecutive timeouts to one debug line. Any other action
            // clears the flag, so the next timeout after that is logged again.
            if (!ReadTelemeterUWBData_service.isErrorLogged(service)) {
                ReadTelemeterUWBData_service.getFileStorage(service).debugWriter.writeLine(fullMsg);
                ReadTelemeterUWBData_service.setErrorLogged(service, true);
            }
            long ts =SystemClock.elapsedRealtime();
            // This is a 4000 ms throttle shared with the distance toasts. With the last toast at
            // 10000, a timeout at 13000 shows nothing and one at 14500 shows a toast.
            if (ts - ReadTelemeterUWBData_service.getLastToastTime(service) >4000) {
                ReadTelemeterUWBData_service.setLastToastTime(service, ts);
                ReadTelemeterUWBData_service.postStatusToast(service, fullMsg,context );

            }
            if (ReadTelemeterUWBData_service.getFileStorage(service).isActive()) {
                //build the message and send it to the file
                if (ts - ReadTelemeterUWBData_service.getLastFixTime(service) >500) {
                    ReadTelemeterUWBData_service.setLastFixTime(service, ts);

                    ReadTelemeterUWBData_service.getFileStorage(service).distWriter.writeLine(fullMsg);
                }
            }

        } else if ("UWB_BATTERY_STATUS".equals(action)) {
            final double battery = intent.getDoubleExtra("status", 0);
            ReadTelemeterUWBData_service.identityDouble(service, battery);
        } else if ("UWB_DGPIO".equals(action)) {
            final long status = intent.getLongExtra("dgpio", 0);
            // The last DGPIO level appears at the end of each file record.
            ReadTelemeterUWBData_service.setLastDgpio(service, status);
        } else if ("UWB_BT_DIST".equals(action)) {
            // Both values default to 0 when the extra is absent, and the stored values are then
            // read back through the getters.
            ReadTelemeterUWBData_service.setLastDistance(service, intent.getDoubleExtra("distance", 0));
            ReadTelemeterUWBData_service.setLastRadio(service, intent.getDoubleExtra("radio", 0));
            final long signalStrength = intent.getLongExtra("rxpwr", 0);
            // Formats with the default locale. With a distance of 3.456 and a radio value of 87.5,
            // this gives "3.46m;87.50%".
            final String msg = String.format("%.2fm;%.2f%%", ReadTelemeterUWBData_service.getLastDistance(service), ReadTelemeterUWBData_service.getLastRadio(service));
            long ts =SystemClock.elapsedRealtime();

            // append the current distance to the debug log while it is open
            String distanceText = new DecimalFormat("##.##").format(ReadTelemeterUWBData_service.getLastDistance(service));
            String dgpioText = String.valueOf(ReadTelemeterUWBData_service.getLastDgpio(service));
            SrtWriterBase debugWriter = ReadTelemeterUWBData_service.getFileStorage(service).debugWriter;
            if (debugWriter.opened) {
                // The time is measured from the writer's start plus a 3000 ms offset. With
                // startTime 10000 and the clock at 15000, entryTime is 8000.
                long entryTime = SystemClock.elapsedRealtime() - debugWriter.startTime + 3000;
                // The count advances before the entry is built, whether or not the 500 ms gate
                // below lets it be written.
                debugWriter.count++;
                String entry = debugWriter.formatEntryWithStatus(distanceText, dgpioText, entryTime);
                // write at most every 500 ms
                if (Math.abs(entryTime - debugWriter.lastTime) > 500) {
                    try {
                        debugWriter.writer.append(entry);
                        debugWriter.writer.flush();
                        debugWriter.outputStream.flush();
                    } catch (IOException e) {
                        Log.e("Exception", LogStrings.startBuilder("Error: File write failed: ").append(e.toString()).toString());
                        e.fillInStackTrace();
                        // After a write failure the writer is marked closed, so later samples skip
                        // the debug log.
                        debugWriter.opened = false;
                    }
                    debugWriter.lastTime = entryTime;
                }
            }



            if (ReadTelemeterUWBData_service.getFileStorage(service).isActive()) {
                //build the message and send it to the file
                if (ts - ReadTelemeterUWBData_service.getLastFixTime(service) >500) {

                    // Distance is turned into centimetres and truncated toward zero: 3.456 m gives
                    // 345.
                    String distMsg = String.format("%d;%d", (int)(ReadTelemeterUWBData_service.getLastDistance(service)*100.0), signalStrength);
                    // Each distance-file record spans two lines: the sample, then a "Site;" line
                    // with the five site fields.
                    distMsg = distMsg + String.format("\nSite;%s;%s;%s;%s;%s", ReadTelemeterUWBData_service.getCity(service), ReadTelemeterUWBData_service.getAddress(service),ReadTelemeterUWBData_service.getSensInspection(service), ReadTelemeterUWBData_service.getDiameter(service), ReadTelemeterUWBData_service.getMaterial(service));
                    // The calibrated distance is read from the static MainActivity instance and is
                    // also written in centimetres.
                    distMsg = distMsg + String.format(";%d;%d", (int)(MainActivity.instance.getCalibratedDistance()*100.0), ReadTelemeterUWBData_service.getLastDgpio(service));
                    String srtMsg = msg+String.format("\nSite;%s;%s;%s;%s;%s", ReadTelemeterUWBData_service.getCity(service), ReadTelemeterUWBData_service.getAddress(service),ReadTelemeterUWBData_service.getSensInspection(service), ReadTelemeterUWBData_service.getDiameter(service), ReadTelemeterUWBData_service.getMaterial(service));

                    // The SRT record keeps the calibrated distance in metres with two decimals,
                    // unlike the centimetre integers in the distance file.
                    srtMsg = srtMsg+String.format(";%.2fm;%d", (MainActivity.instance.getCalibratedDistance()), ReadTelemeterUWBData_service.getLastDgpio(service));
                    // The fix time is updated only when a record is actually written, so samples
                    // arriving within 500 ms of it are dropped from both files.
                    ReadTelemeterUWBData_service.setLastFixTime(service, ts);
                    ReadTelemeterUWBData_service.getFileStorage(service).srtWriter.writeLine(srtMsg);
                    ReadTelemeterUWBData_service.getFileStorage(service).distWriter.writeLine(distMsg);
                }
                // While recording, the toast uses a custom layout, but the 4000 ms gate is the
                // same one used by the other toasts.
                if (ts - ReadTelemeterUWBData_service.getLastToastTime(service) >4000) {
                    ReadTelemeterUWBData_service.setLastToastTime(service, ts);
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    // Inflating with a null root is acceptable here because the view is handed
                    // straight to the Toast.
                    View layout = inflater.inflate(R.layout.custom_toast_layout, null);



                    TextView toastTextView = layout.findViewById(R.id.toastTextView);
                    toastTextView.setText("dist :" + msg+" ...");


                    Toast toast = new Toast(service.getApplicationContext());

                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setView(layout);
                    toast.show();
                }

            } else {
                if (ts - ReadTelemeterUWBData_service.getLastToastTime(service) >4000) {
                    ReadTelemeterUWBData_service.setLastToastTime(service, ts);
                    ReadTelemeterUWBData_service.postStatusToast(service, "dist :" + msg,context );

                }
                // With no session open, samples are kept in the history buffer at most once per
                // 500 ms, ready to be flushed when the drone reports ready.
                if (ts - ReadTelemeterUWBData_service.getLastFixTime(service) >500) {
                    ReadTelemeterUWBData_service.setLastFixTime(service, ts);
                    ReadTelemeterUWBData_service.logStatus(service,"push to histo " + msg + " " + ts);
                    final DistanceHistory b = ReadTelemeterUWBData_service.getDataBuffer(service);
                    // offer appends at the tail, so peek returns the oldest entry. That oldest
                    // entry is what the age checks below compare against.
                    DistanceHistory.HistoryEntry lastEntry = b.entries.peek();
                    final DistanceHistory.HistoryEntry newEntry = b.new HistoryEntry(ts, msg);
                    Log.v("data history", String.format("add :%d", newEntry.timestamp));
                    // A gap over 600000 ms (10 minutes) from the oldest entry discards the stale
                    // history; the new sample starts a fresh one.
                    if (lastEntry != null && newEntry.timestamp - lastEntry.timestamp > 600000) {
                        Log.v("data history", "data error " + newEntry.timestamp);
                        b.entries.clear();
                    }
                    // drop entries older than the history window
                    while (lastEntry != null && newEntry.timestamp - lastEntry.timestamp > b.timeWindow) {
                        Log.v("data history", String.format("remove t: %d dt:%d", lastEntry.timestamp, newEntry.timestamp - lastEntry.timestamp));
                        b.entries.poll();
                        lastEntry = b.entries.peek();
                    }
                    // The new sample is added only after trimming, so it is never removed by the
                    // age checks for its own insertion.
                    while (!b.entries.offer(newEntry)) {
                        b.entries.poll();
                    }
                }
            }
        }
    }
}
