package app.telemetry;

import java.util.LinkedList;

/**
 * Holds a time-bounded queue of distance samples captured by the service.
 */
public class DistanceHistory {

    /**
     * The time window in milliseconds: older entries are dropped.
     */
    public int timeWindow;
    /**
     * The oldest entry is at the head.
     */
    public LinkedList<HistoryEntry> entries;

    public DistanceHistory(int timeWindow) {
        this.timeWindow = timeWindow;
        this.entries = new LinkedList<>();
    }

    public class HistoryEntry {
        public long timestamp;
        public String text;
        public HistoryEntry(long timestamp, String text) {
            this.timestamp = timestamp;
            this.text = text;
        }
    }

}
