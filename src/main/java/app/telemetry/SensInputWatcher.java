/*
 * Copies the direction field's text into the bound service after every edit, as free text, so
 * values such as "amont" are stored exactly as typed.
 */
package app.telemetry;

import android.text.Editable;
import android.text.TextWatcher;

import com.tornenor.uwbtelemetredji.MainActivity;
import com.tornenor.uwbtelemetredji.ReadTelemeterUWBData_service;

/**
 * Carries the inspection direction (sens) to the service, the third field of the records' "Site;" line.
 */
public class SensInputWatcher implements TextWatcher {
    public final MainActivity activity;
    public SensInputWatcher(MainActivity activity) { this.activity = activity; }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
    @Override
    public void afterTextChanged(Editable s) {
        // Fetches the binder and casts it to the service's LocalBinder on each edit, so the
        // activity must already be bound to that service.
        ReadTelemeterUWBData_service.LocalBinder serviceBinder = (ReadTelemeterUWBData_service.LocalBinder) MainActivity.getServiceBinder(activity);
        // The whole text replaces sensInspection, so clearing the field stores an empty string.
        serviceBinder.getService().sensInspection = s.toString();
    }
}
