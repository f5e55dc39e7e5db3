/*
 * Unit tests for DistanceFilterBank.update, which takes a tag, a distance, a percentage and a time
 * in milliseconds and keeps one smoothed distance and one percentage per tag in primaryValues and
 * secondaryValues.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The distance filter: seeded by the first reading, deaf to readings of 9000 and more. */
@RunWith(RobolectricTestRunner.class)
public class DistanceFilterBankTest {

    @Test
    public void theFirstReadingSeedsAndLaterOnesAreSmoothed() {
        DistanceFilterBank bank = new DistanceFilterBank();
        bank.update("T1", 2.5, 50, 1000);
        assertEquals(2.5, bank.primaryValues.get("T1"), 0);
        assertEquals(50, bank.secondaryValues.get("T1"), 0);
        // 100 ms later a 9.5 reading moves the output only part of the way: 7 × (1 − 0.903) is
        // about 0.68, so the output is about 3.18.
        bank.update("T1", 9.5, 100, 1100);
        // 1 - 0.6^(1/5) of the step
        assertEquals(2.5 + 7 * (1 - Math.pow(0.6, 0.2)), bank.primaryValues.get("T1"), 1e-9);
    }

    @Test
    public void readingsOf9000AndMoreLeaveTheLastOutputs() {
        DistanceFilterBank bank = new DistanceFilterBank();
        // A first reading of 9000 is dropped and does not seed the filter; the later 2.5 reading
        // seeds it instead.
        bank.update("T1", 9000, 50, 1000);
        assertFalse(bank.primaryValues.containsKey("T1"));
        bank.update("T1", 2.5, 50, 1100);
        // The 9500 reading is dropped together with its percentage of 0, so both outputs keep the
        // values from time 1100.
        bank.update("T1", 9500, 0, 1200);
        assertEquals(2.5, bank.primaryValues.get("T1"), 0);
        assertEquals(50, bank.secondaryValues.get("T1"), 0);
    }
}
