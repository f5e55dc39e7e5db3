/*
 * Shows the stored message as a long toast when run, so a caller can pass it to a handler and have
 * the toast raised there.
 */
package app.telemetry;

import android.widget.Toast;

import com.tornenor.uwbtelemetredji.ReadTelemeterUWBData_service;

/**
 * Runnable that shows a long toast with a predefined message.
 */
public class ToastRunnable implements Runnable {

    public final ReadTelemeterUWBData_service service;
    public final String message;

    public ToastRunnable(ReadTelemeterUWBData_service service, String message) {
        this.service = service;
        this.message = message;
    }

    @Override
    public void run() {
        // The application context is used, so the toast does not depend on any activity being
        // alive.
        Toast.makeText(service.getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
}
