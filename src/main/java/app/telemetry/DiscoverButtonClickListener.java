/*
 * Holds a MainActivity so the discover button can reach the static onDiscoverClicked handler,
 * which takes the activity as an explicit argument rather than being an instance method.
 */
package app.telemetry;

import android.view.View;

import com.tornenor.uwbtelemetredji.MainActivity;

public class DiscoverButtonClickListener implements android.view.View.OnClickListener {
    public final MainActivity activity;

    public DiscoverButtonClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        // Forwards the click to MainActivity.onDiscoverClicked with the clicked view.
        MainActivity.onDiscoverClicked(activity, view);
    }
}
