/*
 * Inherits AddressInputWatcher unchanged, so each edit stores the same full address in the service
 * a second time.
 */
package app.telemetry;

import com.tornenor.uwbtelemetredji.MainActivity;

/**
 * The address field's second watcher: it keeps the address the same way.
 */
public class SecondAddressInputWatcher extends AddressInputWatcher {
    public SecondAddressInputWatcher(MainActivity activity) { super(activity); }
}
