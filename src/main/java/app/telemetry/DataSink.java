/*
 * Declares an empty telemetry interface that has no methods or constants.
 */
package app.telemetry;

public interface DataSink {

}
