/*
 * Shows or hides the parameters panel on each click.
 */
package app.telemetry;

import android.view.View;

import com.tornenor.uwbtelemetredji.MainActivity;

public class ToggleLayoutClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public ToggleLayoutClickListener(MainActivity activity) { this.activity = activity; }
    @Override
    public void onClick(View v) {
        // GONE becomes VISIBLE. VISIBLE or INVISIBLE becomes GONE, so the parameters panel toggles
        // on each click.
        int newVis = MainActivity.getParamsLayout(activity).getVisibility() == View.GONE
                ? View.VISIBLE : View.GONE;
        MainActivity.getParamsLayout(activity).setVisibility(newVis);
    }
}
