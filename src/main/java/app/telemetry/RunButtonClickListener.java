/*
 * Tries to switch the activity into picture-in-picture when the run button is pressed.
 */
package app.telemetry;

import android.view.View;

import com.tornenor.uwbtelemetredji.MainActivity;

public class RunButtonClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public RunButtonClickListener(MainActivity activity) { this.activity = activity; }
    @Override
    public void onClick(View v) {
        // Any exception from enterPip closes the activity instead.
        try {
            activity.enterPip();
        } catch (Exception e) {
            activity.finish();
        }
    }
}
