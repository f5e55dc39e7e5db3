/*
 * Copies the address field's text into the bound service after every edit, so the service holds
 * the latest typed address whenever it builds a record.
 */
package app.telemetry;

import android.text.Editable;
import android.text.TextWatcher;

import com.tornenor.uwbtelemetredji.MainActivity;
import com.tornenor.uwbtelemetredji.ReadTelemeterUWBData_service;

/**
 * Carries the address to the service, the second field of the records' "Site;" line.
 */
public class AddressInputWatcher implements TextWatcher {
    public final MainActivity activity;
    public AddressInputWatcher(MainActivity activity) { this.activity = activity; }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
    @Override
    public void afterTextChanged(Editable s) {
        // Fetches the binder again on every edit and casts it to the service's LocalBinder, so
        // this relies on the activity being bound to that service before the field changes.
        ReadTelemeterUWBData_service.LocalBinder serviceBinder = (ReadTelemeterUWBData_service.LocalBinder) MainActivity.getServiceBinder(activity);
        // The whole text replaces the field each time, so clearing the input stores an empty
        // string rather than keeping the old address.
        serviceBinder.getService().address = s.toString();
    }
}
