package phone;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Part of the host: on a phone SystemClock.sleep really waits, while Robolectric's clock only
 * moves on. This waits for real too, then moves the clock on, so that the app's reader thread
 * times the telemeter's silence as a phone does.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class PhoneClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt cuts the real wait short here, where Android's SystemClock.sleep sleeps
            // the full time regardless.
            Thread.currentThread().interrupt();
        }
        ShadowPausedSystemClock.sleep(millis);
    }
}
