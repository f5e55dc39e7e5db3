/*
 * Updates MainActivity's views from broadcasts. Each intent action picks one branch: discovered
 * Bluetooth devices feed the device list, connection status enables the run button, distance and
 * timeout messages refresh the readings and their colours, drone status relabels the subtitle
 * button, and battery voltage is shown with a percentage. Unrecognised actions are ignored.
 */
package app.telemetry;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.tornenor.uwbtelemetredji.MainActivity;
import com.tornenor.uwbtelemetredji.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Custom receiver class extending BroadcastReceiver
 */
public class StatusReceiver extends BroadcastReceiver {
    public final MainActivity activity;
    public StatusReceiver(MainActivity activity) { this.activity = activity; }
    /**
     * Function triggered when a broadcast is sent to the activity
     * @param context activity context
     * @param intent intent used to send data
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // Discovery has found a device. Get the BluetoothDevice
            // object and its info from the Intent.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Entries are "name\naddress". DeviceClickListener reads the 17-character MAC back
            // from the end of this text. A device without a name adds the text "null" before the
            // address.
            MainActivity.getDevicesAdapter(activity).add(device.getName()+"\n"+device.getAddress());
            MainActivity.getDevicesAdapter(activity).notifyDataSetChanged();
        } else if ("UWB_BT_CNX_STATUS".equals(action)) {
            String status_str = intent.getStringExtra("status");
            MainActivity.getBluetoothStatusView(activity).setText(status_str);
            MainActivity.getBluetoothStatusView(activity).setTextColor(Color.BLACK);
            // A missing "connected" extra counts as false, which leaves the run button disabled.
            boolean isCnx = intent.getBooleanExtra("connected", false);
            MainActivity.getRunServiceButton(activity).setEnabled(isCnx);
        } else if ("UWB_BT_DIST".equals(action)) {
            // Missing extras read as 0, which is then displayed as "0.00 m" and "0.00 %".
            double dist = intent.getDoubleExtra("distance", 0d);
            double radio_level = intent.getDoubleExtra("radio", 0d);
            // Formatted in the default locale, so the decimal separator may be a comma.
            // DistanceToggleListener turns it back into a dot before parsing.
            MainActivity.getDistanceView(activity).setText(String.format("%.2f m", dist));
            // Shown relative to the calibration reference. For example, 12.50 with a reference of
            // 10.00 shows "2.50 m". With no reference (0) it equals the raw distance.
            double refDist = dist - MainActivity.readCalibratedDistance(activity);
            MainActivity.getCalibrationDistView(activity).setText(String.format("%.2f m", refDist));
            MainActivity.getCalibrationDistView(activity).setTextColor(Color.BLACK);
            MainActivity.getRadioInfoView(activity).setText(String.format("%.2f %% ", radio_level));
            MainActivity.getRadioInfoView(activity).setTextColor(Color.BLACK);
            MainActivity.getDistanceView(activity).setTextColor(Color.BLACK);
            // A successful reading clears any timeout message that was echoed earlier.
            MainActivity.echoText(activity, "");
        } else if ("UWB_BT_UWB_RX_TIMEOUT".equals(action)) {
            // On timeout the last values stay on screen but turn red, marking them as stale until
            // the next distance broadcast turns them black again.
            MainActivity.getRadioInfoView(activity).setTextColor(Color.RED);
            MainActivity.getDistanceView(activity).setTextColor(Color.RED);
            MainActivity.echoText(activity, intent.getStringExtra("message"));
        } else if ("UWB_DRONE_STATUS".equals(action)) {
            boolean detected = intent.getBooleanExtra("status", false);
            MainActivity.setDroneDetected(activity, detected);
            // The button offers "stop" while the drone is detected or writing.
            if (MainActivity.isDroneDetected(activity) || MainActivity.isWriting(activity)) {
                MainActivity.getSubtitleButton(activity).setText(R.string.btn_subtitle_stop_write);
            } else {
                MainActivity.getSubtitleButton(activity).setText(R.string.btn_subtitle_write);
            }
        } else if ("UWB_BATTERY_STATUS".equals(action)) {
            // The extra is divided by 1000. For example, 3920 gives 3.92 V, which "#.#" rounds to
            // "3.9".
            double voltagefl = intent.getDoubleExtra("battery", 0d) / 1000d;
            DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.FRANCE);
            // Forcing '.' as separator keeps the rounded text parseable by Double.parseDouble
            // whatever the locale.
            decimalFormatSymbols.setDecimalSeparator('.');
            DecimalFormat decimalFormat = new DecimalFormat("#.#", decimalFormatSymbols);
            String rounded = decimalFormat.format(voltagefl);
            double v = Double.parseDouble(rounded);
            int vpc = 0;
            // Only voltages above 3.7 are looked up, using the one-decimal value as the key. For
            // 3.7 and below the percentage shows 0.
            if(v > 3.7)
            {
                vpc = MainActivity.getVoltageMap(activity).get(v);
            }else{
                vpc = 0;
            }
            // The label shows the unrounded voltage plus the percentage, e.g. "3.92 V - n%".
            MainActivity.getBatteryLevelView(activity).setText(String.format("%.2f V - %d%%", voltagefl, vpc));

            MainActivity.getBatteryLevelView(activity).setTextColor(Color.BLACK);

        }
    }
}
