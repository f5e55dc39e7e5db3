/*
 * Makes one connection attempt, off the calling thread, for a given address and name. It returns
 * with no broadcast if the adapter is off; otherwise it resolves the device into manager.device,
 * gets a socket from createSocket and blocks in connect. Success starts a ReaderThread, broadcasts
 * the connected status and sets BluetoothLink.connected. A failure in socket creation or in
 * connect broadcasts Connection Failed, except when closing the failed socket throws.
 */
package app.telemetry;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.IOException;

public class ConnectThread extends Thread {
    public final String address;
    public final String deviceName;
    public final BluetoothLink manager;

    public ConnectThread(final BluetoothLink manager, final String address, final String deviceName){
        super();
        this.manager = manager;
        this.address = address;
        this.deviceName = deviceName;
    }

    @Override
    public void run(){

        BluetoothSocket bluetoothSocket = null;

        if ( ! manager.adapter.isEnabled() )
            return ;

        manager.device = manager.adapter.getRemoteDevice(address);

        boolean error = false;
        try {
            bluetoothSocket = manager.createSocket(manager.device);
        } catch (IOException e) {

            // Toasts need a thread with a Looper: shown from the main one.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(manager.context, "Socket creation failed ", Toast.LENGTH_SHORT).show());
            manager.broadcastCnxStatus("Connection Failed", false);
            return ;
        }
        try {
            bluetoothSocket.connect();
        } catch (IOException e) {

            // If close itself throws, a toast is shown instead of the failure broadcast.
            try {
                bluetoothSocket.close();
                manager.broadcastCnxStatus("Connection Failed", false);
            } catch (IOException e2) {

                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(manager.context, "Socket creation failed", Toast.LENGTH_SHORT).show());
            }
            error = true;
        }

        if ( ! error )
        {
            // The reader belongs to manager, but it reconnects through BluetoothLink.instance.
            manager.readerThread = manager.new ReaderThread(bluetoothSocket, BluetoothLink.instance, address, deviceName);
            manager.readerThread.start();
            manager.broadcastCnxStatus("Connected to: " + deviceName, true);
            BluetoothLink.connected = true ;
        }
    }
}
