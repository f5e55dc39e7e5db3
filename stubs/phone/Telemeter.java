package phone;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the UWB telemeter, a device that is not rebuilt here: a device bonded in
 * Robolectric's Bluetooth adapter whose RFCOMM socket, a new one at each connection, carries the
 * frames it is given, each ended by CR LF, to the app's reader. It answers nothing by itself and
 * computes nothing. Robolectric gives it to Bluetooth devices (robolectric.properties).
 */
@Implements(value = BluetoothDevice.class, isInAndroidSdk = false)
public class Telemeter extends ShadowBluetoothDevice {
    public BluetoothSocket socket;
    public boolean outOfReach;
    /** The phone's Bluetooth stack refuses to create a socket to it. */
    public boolean socketRefused;

    /** Bonds the telemeter with the phone's adapter. */
    public static Telemeter pair(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        Telemeter telemeter = Shadow.extract(device);
        telemeter.setName(name);
        telemeter.setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return telemeter;
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        if (socketRefused) throw new IOException("socket refused");
        socket = Shadow.newInstanceOf(BluetoothSocket.class);
        if (outOfReach) {
            // a closed socket fails to connect
            socket.close();
        }
        return socket;
    }

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        // The secure request gets the same socket as the insecure one here, where Android asks for
        // an authenticated, encrypted link.
        return createInsecureRfcommSocketToServiceRecord(uuid);
    }

    /** Writes the frames into the socket of the last connection, as the telemeter sends them. */
    public void send(String... frames) throws IOException {
        OutputStream out = shadowOf(socket).getInputStreamFeeder();
        for (String frame : frames) {
            out.write((frame + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        out.flush();
    }
}
