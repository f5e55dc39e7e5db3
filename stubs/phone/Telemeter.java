package phone;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import app.telemetry.BluetoothLink;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the UWB telemeter, a device that is not rebuilt here: a device bonded in
 * Robolectric's Bluetooth adapter whose RFCOMM socket carries the frames it is given, each ended by
 * CR LF, to the app's reader. It answers nothing by itself and computes nothing.
 */
public class Telemeter {
    public final BluetoothDevice device;

    public Telemeter(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
    }

    /** The RFCOMM socket that the app connects through. */
    public BluetoothSocket socket() throws IOException {
        return device.createRfcommSocketToServiceRecord(BluetoothLink.sppUuid);
    }

    /** Writes the frames into the socket, as the telemeter sends them. */
    public void send(String... frames) throws IOException {
        OutputStream out = shadowOf(socket()).getInputStreamFeeder();
        for (String frame : frames) {
            out.write((frame + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        out.flush();
    }

    /** Makes the next connection attempt fail, as a telemeter out of reach does. */
    public void refuse() throws IOException {
        shadowOf(socket()).setConnectException(new IOException("telemeter out of reach"));
    }
}
