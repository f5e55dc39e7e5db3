/*
 * Reacts to the mode spinner by toggling the subtitle button, arming or disarming BluetoothLink
 * through its static flag, and, for the first mode, starting and binding the telemetry service.
 */
package app.telemetry;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.tornenor.uwbtelemetredji.MainActivity;

public class ModeSelectListener implements android.widget.AdapterView.OnItemSelectedListener {
    public final MainActivity activity;

    public ModeSelectListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Mode 0 starts the service first so it keeps running on its own, then binds with
        // BIND_AUTO_CREATE so the activity's serviceConnection receives the binder.
        if (position == 0) {
            MainActivity.getSubtitleButton(activity).setVisibility(View.INVISIBLE);
            BluetoothLink.armed = true;
            activity.startService(MainActivity.getServiceIntent(activity));
            activity.bindService(MainActivity.getServiceIntent(activity), activity.serviceConnection, Context.BIND_AUTO_CREATE);
        } else if (position == 1) {
            MainActivity.getSubtitleButton(activity).setVisibility(View.VISIBLE);
            BluetoothLink.armed = false;
        } else {
            MainActivity.getSubtitleButton(activity).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
}
