/*
 * On each timer run, rebuilds the service's foreground notification from the Bluetooth link's
 * latest distance and re-posts it under a fixed id.
 */
package app.telemetry;

import com.tornenor.uwbtelemetredji.ReadTelemeterUWBData_service;

import java.util.Objects;
import java.util.TimerTask;

/**
 * {@link TimerTask} that re-asserts the service as a foreground process.
 */
public class ForegroundNotifyTask extends TimerTask {
    public final ReadTelemeterUWBData_service service;
    public ForegroundNotifyTask(ReadTelemeterUWBData_service service) {
        this.service = service;
    }
    @Override
    public void run() {
        // requireNonNull makes the run fail with a NullPointerException when the service has no
        // helper yet.
        NotificationHelper helper = ReadTelemeterUWBData_service.getNotificationHelper(service);
        Objects.requireNonNull(helper);
        // Reusing id 1001 each time replaces the existing foreground notification rather than
        // adding another.
        service.startForeground(
                1001,
                helper.show(ReadTelemeterUWBData_service.getBluetoothLink(service).lastDistance));
    }

}
