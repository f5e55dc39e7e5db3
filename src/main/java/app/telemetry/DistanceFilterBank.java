package app.telemetry;

import android.util.ArrayMap;

/**
 * Maintains per-key smoothing filters for primary/secondary distances and
 * stores their current outputs.
 * <p>
 * Callers should:
 * <ol>
 *     <li>Invoke {@link #update(String, double, double, int)} to refresh all
 *     internal state for a key.</li>
 *     <li>Read the {@code primaryValues}/{@code secondaryValues} maps to obtain
 *     the most recently filtered measurements.</li>
 * </ol>
 * Filters are created lazily the first time a key is seen.
 */
public class DistanceFilterBank {

    public ArrayMap<String, SmoothingFilter> primaryFilters =new ArrayMap<>();
    public ArrayMap<String, SmoothingFilter> secondaryFilters =new ArrayMap<>();
    public double primaryScale = 1.0;
    public double secondaryScale = 1.0;
    public ArrayMap<String,Double>  primaryValues = new ArrayMap<>();
    public ArrayMap<String,Double>  secondaryValues = new ArrayMap<>();


    public void update(String key, double primary, double secondary, int dt) {
        // Filters are created whenever the key has no stored value. A key whose first readings are
        // all 9000 or more gets new filters on every call.
        if (!primaryValues.containsKey(key)) {
            // Scales are read only here, so changing them later affects only new keys.
            primaryFilters.put(key, new SmoothingFilter(primaryScale));
            secondaryFilters.put(key, new SmoothingFilter(secondaryScale));        }
        // A reading of 9000 or more advances neither filter and leaves both previous outputs in
        // place; its secondary value is discarded as well.
        if (primary < 9000) {
            primaryValues.put(key, primaryFilters.get(key).update(primary, dt));
            secondaryValues.put(key, secondaryFilters.get(key).update(secondary, dt));
        }
    }
}
