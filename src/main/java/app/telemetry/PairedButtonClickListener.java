/*
 * Holds a MainActivity so the Paired button can reach the static onPairedClicked handler; a click
 * fills the device list, as ConnectTest shows with the telemeter's entry.
 */
package app.telemetry;

import android.view.View;

import com.tornenor.uwbtelemetredji.MainActivity;

public class PairedButtonClickListener implements android.view.View.OnClickListener {
    public final MainActivity activity;

    public PairedButtonClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        // Forwards the click to MainActivity.onPairedClicked with the clicked view.
        MainActivity.onPairedClicked(activity, view);
    }
}
