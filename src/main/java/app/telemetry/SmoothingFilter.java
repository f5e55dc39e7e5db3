/*
 * Exponential smoothing of a stream of readings, where each update moves the kept value a fixed
 * fraction toward the newest input.
 */
package app.telemetry;

public class SmoothingFilter {
    public double dStepsPerUpdate;
    public double dFraction;
    public double dPerStep;
    public int iFirstPass;
    public double dOldValue;
    public double dInputValue;

    public SmoothingFilter(double initial) {
        dStepsPerUpdate = 5.0;
        dFraction = 0.4;
        dPerStep = 0.0;
        iFirstPass = 0;
        dOldValue = 0.0;
        dInputValue = 0.0;

    }
    /**
     * The first call seeds the state with the input, so it returns that input unchanged. Later
     * calls return old + (new - old) * dPerStep.
     */
    public  double update(double dNewValue, long pulse) {

        this.dInputValue = dNewValue;
        if (iFirstPass==0) {
            /*

                 Do some initialization here for the first pass.

            */
            iFirstPass =1;
            // dPerStep = 1 - 0.6^(1/5) ≈ 0.097, so five steps together cover 40% of a gap. For
            // example, old 10 and new 20 gives 10.97.
            this.dPerStep = 1.0d - Math.pow(1.0d - this.dFraction,1.0d / this.dStepsPerUpdate);
            dOldValue = dInputValue;
        }

        /*

             Actual smoothed value calculation...
        */

        this.dOldValue = this.dOldValue+(this.dInputValue - this.dOldValue) * this.dPerStep;
        this.dInputValue = this.dOldValue;
        return this.dInputValue;
    }
}
