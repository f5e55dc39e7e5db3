/*
 * Wraps one message for a MainActivity so a long toast can be shown wherever the runnable is
 * executed; run must happen on a thread with a looper, as Toast requires.
 */
package app.telemetry;

import android.widget.Toast;

import com.tornenor.uwbtelemetredji.MainActivity;

/**
 * Shows msg as a long toast with the application context when run.
 */
public class ActivityToastRunnable implements Runnable {
    public final MainActivity activity;
    public final String msg;

    public ActivityToastRunnable(MainActivity activity, String msg) {
        this.activity = activity;
        this.msg = msg;
    }
    @Override
    public void run() {
        Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }
}
