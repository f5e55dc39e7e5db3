package app.telemetry;

import java.util.Locale;

/**
 * {@link SrtWriterBase} implementation that formats entries as SRT subtitle blocks.
 */
public class SrtWriter extends SrtWriterBase {
    public SrtWriter(String dirName, String subFile, String pathSubtitle) {
        // The superclass takes the folder before the file name, the reverse of this constructor's order.
        super(dirName, pathSubtitle, subFile, "srt");
    }

    @Override
    public String formatEntry(String msg, long newTime) {
        // Locale.FRANCE fixes number formatting. Each block has the counter, a lastTime-to-newTime
        // range and the text, with CRLF line endings.
        return String.format(Locale.FRANCE, "%d\r\n%s --> %s\r\ndistance : %s\r\n\r\n",count, formatTimestamp(lastTime), formatTimestamp(newTime), msg);
    }
    @Override
    public String formatEntryWithStatus(String msg,String status, long newTime) {
        return null;
    };
}
