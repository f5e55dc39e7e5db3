package app.telemetry;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.Toast;

import com.tornenor.uwbtelemetredji.MainActivity;

/**
 * Service connection class
 */

public class ServiceBinderConnection implements ServiceConnection {
    public final MainActivity activity;
    public ServiceBinderConnection(MainActivity activity) { this.activity = activity; }
    /**
     *Called when a connection to the Service has been established
     * @param name Name of the application component that has been connected
     * @param binder Service binder object
     */
    @Override
    public void onServiceConnected (ComponentName name, IBinder binder){
        // Assumes the service's binder is a DataSink.
        MainActivity.setServiceBinder(activity, (DataSink) binder);
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Called when the service connection is lost, not on a normal unbind.
        Toast.makeText(activity.getApplicationContext(), "Service is disconnected", Toast.LENGTH_SHORT).show();
        // Cleared here, so readers of the binder get null until it reconnects.
        MainActivity.setServiceBinder(activity, null);
    }
}
