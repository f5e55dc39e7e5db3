package app.telemetry;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes ".log" lines. Only formatEntryWithStatus builds text here, e.g. "14h02m07: dist:12.3
 * dgpio:1" followed by CRLF.
 */
public class LogSrtWriter extends SrtWriter2{

    public LogSrtWriter(String dirName, String subFile, String pathSubtitle) {
        super(dirName, pathSubtitle, subFile, "log");
    }

    @Override
    public String formatEntry(String value, long elaspedMs) {
        return null;
    }

    @Override
    public String formatEntryWithStatus(String value, String dgpio, long elaspedMs) {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("HH'h'mm'm'ss");

        return String.format(Locale.FRANCE, "%s: dist:%s dgpio:%s\r\n", sdf.format(new Date()), value, dgpio);
    }

}
