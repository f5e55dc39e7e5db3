/*
 * Takes the distance shown on screen as the calibration reference when the toggle is switched on.
 * It shows the calibration layout, and resets the reference to zero and hides the layout
 * otherwise.
 */
package app.telemetry;

import android.view.View;
import android.widget.CompoundButton;

import com.tornenor.uwbtelemetredji.MainActivity;

public class DistanceToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;

    public DistanceToggleListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Skipped while the view still shows its "xxxx.xxm" placeholder. Text such as "12,34 m"
        // splits to "12,34", becomes "12.34", and parses as 12.34, so a comma decimal separator is
        // accepted.
        if (isChecked && !MainActivity.getDistanceView(activity).getText().equals("xxxx.xxm")) {
            String[] splitData = MainActivity.getDistanceView(activity).getText().toString().split(" ");
            String data_str = splitData[0];
            data_str = data_str.replace(",", ".");
            MainActivity.setCalibratedDistance(activity, Double.parseDouble(data_str));
            MainActivity.getCalibrationLayout(activity).setVisibility(View.VISIBLE);
        } else {
            // Switching off, or switching on over the placeholder, both store 0 and hide the
            // calibration controls.
            MainActivity.setCalibratedDistance(activity, 0d);
            MainActivity.getCalibrationLayout(activity).setVisibility(View.GONE);
        }
    }
}
