package app.telemetry;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.tornenor.uwbtelemetredji.MainActivity;
import com.tornenor.uwbtelemetredji.ReadTelemeterUWBData_service;

public class DeviceClickListener implements android.widget.AdapterView.OnItemClickListener {
    public final MainActivity activity;
    public DeviceClickListener(MainActivity activity) { this.activity = activity; }
    /**
     * Listener for clicking on the item of the bluetooth devices list
     *
     * @param parent   parent AdapterView
     * @param view     current View
     * @param position clicked item position
     * @param id       clicked item row id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With Bluetooth off, only a toast is shown and nothing else changes.
        if (!MainActivity.getBluetoothAdapter(activity).isEnabled()) {
            Toast.makeText(activity.getBaseContext(), "Bluetooth not on", Toast.LENGTH_SHORT).show();
            return;
        } else {
            MainActivity.getBluetoothStatusView(activity).setText("Connecting...");
        }
        String deviceDescription = ((TextView) view).getText().toString();
        // The last 17 characters are the address, as "AA:BB:CC:DD:EE:FF". The name keeps the
        // trailing newline, and an entry shorter than 17 characters throws.
        String deviceAddress = deviceDescription.substring(deviceDescription.length() - 17);
        String deviceName = deviceDescription.substring(0, deviceDescription.length() - 17);
        Log.v("bt cnx",deviceAddress+" "+deviceName);
        // Get the device MAC address, which is the last 17 chars in the View

        ReadTelemeterUWBData_service.LocalBinder serviceBinder = (ReadTelemeterUWBData_service.LocalBinder) MainActivity.getServiceBinder(activity);
        ReadTelemeterUWBData_service.logStatus(serviceBinder.getService(), "binder service: connect to "+deviceName);
        BluetoothLink bluetoothLink = ReadTelemeterUWBData_service.getBluetoothLink(serviceBinder.getService());
        bluetoothLink.connect(deviceAddress, deviceName);
        ReadTelemeterUWBData_service.beginSampling(serviceBinder.getService());
        MainActivity.getBluetoothAdapter(activity).cancelDiscovery();
        // Cleared after connecting, so stale discovery results do not remain listed.
        MainActivity.clearDevices(activity);
    }

}
