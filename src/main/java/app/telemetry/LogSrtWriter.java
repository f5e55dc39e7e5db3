package app.telemetry;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes ".log" lines, each stamped with the time of day and ended by CRLF: formatEntry gives e.g.
 * "14h02m07: Bluetooth error", formatEntryWithStatus "14h02m07: dist:12.3 dgpio:1".
 */
public class LogSrtWriter extends SrtWriterBase{

    public LogSrtWriter(String dirName, String subFile, String pathSubtitle) {
        super(dirName, pathSubtitle, subFile, "log");
    }

    @Override
    public String formatEntry(String value, long elaspedMs) {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("HH'h'mm'm'ss");

        return String.format(Locale.FRANCE, "%s: %s\r\n", sdf.format(new Date()), value);
    }

    @Override
    public String formatEntryWithStatus(String value, String dgpio, long elaspedMs) {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("HH'h'mm'm'ss");

        return String.format(Locale.FRANCE, "%s: dist:%s dgpio:%s\r\n", sdf.format(new Date()), value, dgpio);
    }

}
