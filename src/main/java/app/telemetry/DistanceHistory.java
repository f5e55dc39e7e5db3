package app.telemetry;

import java.util.LinkedList;

/**
 * Holds a time-bounded queue of distance samples captured by the service.
 */
public class DistanceHistory {

    /**
     * The receiver treats this as a time window in milliseconds, not a maximum entry count.
     */
    public int capacity;
    /**
     * The oldest entry is at the head.
     */
    public LinkedList<HistoryEntry> entries;

    public DistanceHistory(int capacity) {
        this.capacity = capacity;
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
