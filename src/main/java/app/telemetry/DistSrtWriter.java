/*
 * Formats one distance record per call as a semicolon-separated, CRLF-ended line for the writer
 * set up with the "dist" tag. Each line carries the entry count, two formatted times, the distance
 * value, and the wall-clock time and date.
 */
package app.telemetry;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DistSrtWriter extends SrtWriterBase {

    public DistSrtWriter(String dirName, String subFile, String pathSubtitle) {
        super(dirName, pathSubtitle, subFile, "dist");
    }

    @Override
    public String formatEntryWithStatus(String value, String status, long elapsedMs) {
        return null;
    }

    /**
     * Builds "dist;count;lastTime;elapsed;value;HH:mm:ss;dd.MM.yyyy". The time of day comes from
     * three separate Calendar reads, and the date from the current millisecond clock.
     */
    @Override
    public String formatEntry(String value, long elaspedMs) {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        return String.format(Locale.FRANCE, "dist;%d;%s;%s;%s;%02d:%02d:%02d;%s\r\n",
                count, formatTimestamp(lastTime), formatTimestamp(elaspedMs), value,
                Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
                Calendar.getInstance().get(Calendar.MINUTE),
                Calendar.getInstance().get(Calendar.SECOND), sdf.format(System.currentTimeMillis()));
    }

}
