/*
 * Opens one text file under external storage at construction, then lets subclasses turn each value
 * into an entry that writeLine stamps with the time since opening and writes out at once. The
 * constructor sets opened, file, writer, outputStream and startTime; writeLine reads them and
 * advances count and lastTime; close releases the streams. Subclasses supply formatEntry, which
 * can use count, lastTime and formatTimestamp to build a numbered entry with a start and an end
 * stamp.
 */
package app.telemetry;

import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import app.util.log.LogStrings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Base for writers that append text lines to <external
 * storage>/<dirName>/SRT/<pathSubtitle>/<subFile>.<extension>. While opened is false, writeLine
 * and close do nothing.
 */
public abstract class SrtWriterBase {

    public boolean opened;
    public String tag;
    public OutputStreamWriter writer;
    /**
     * Entries begun since opening; it also counts an entry whose write failed, because it is
     * raised before the write is tried.
     */
    public int count;
    /**
     * Elapsed-realtime reading taken when the file opened; it stays 0 if opening failed.
     */
    public long startTime;
    /**
     * Stamp of the previous entry in the same offset milliseconds as writeLine computes; 0 before
     * the first entry, so the first entry's range starts at 00:00:00,000.
     */
    public long lastTime;
    public File file;
    public FileOutputStream outputStream;

    /**
     * Failures while creating the folder or opening the file are logged and caught here, so a
     * caller learns of them only by reading opened.
     */
    public SrtWriterBase(String dirName, String pathSubtitle, String subFile, String extension) {
        opened = false;
        tag = "FileSrt";
        count =0;
        startTime = 0;
        lastTime = 0;
        // The path ends with a separator, and mkdirs below creates every missing level, so a
        // pathSubtitle that itself contains separators, such as a city and a date, yields nested
        // folders.
        String path = Environment.getExternalStorageDirectory().toString()+ File.separator +dirName + File.separator + "SRT"+File.separator+pathSubtitle+File.separator;
        Log.d(tag, "Dumping "+subFile+" At : " + path);
        File fileTemp = new File(path);

        // If the folder cannot be created, opened stays false and no file is touched.
        if (!fileTemp.exists()) {
            if (!fileTemp.mkdirs()) {
                Log.e(tag, "Error: Failed to Create Log Directory");
                opened = false;
                return;
            }
            else {
                Log.i(tag, "Log Directory Created Trying to Dump Logs");
            }
        }
        else {
            Log.i(tag, "Log Directory Exist Trying to Dump Logs");
        }
        // subFile and extension are joined with a dot, so writers with different extensions can
        // share one folder.
        file = new File(path,subFile+"."+extension);
        // Read before createNewFile. An existing file is appended to, and a new one starts empty.
        boolean append = file.exists();
        try {
            // createNewFile returns false when the file already exists, so the exists check lets
            // an existing file be opened as well; an I/O error throws and lands in the catch
            // below.
            if(file.createNewFile() || file.exists()){
                outputStream = new FileOutputStream(file, append);
                writer = new OutputStreamWriter(outputStream);
                opened = true;
                // Uses the elapsed-realtime clock, so stamps keep counting through deep sleep and
                // ignore wall-clock changes.
                startTime = SystemClock.elapsedRealtime();
                // Resets the previous stamp so the first entry begins at zero rather than at a
                // value left from before.
                lastTime = 0;
            } else {
                Log.e(tag, "Error: Failed to Create srt File");
                opened = false;
            }
        }
        catch(IOException e){
            Log.e("Exception", LogStrings.startBuilder("Error: File opened failed: ").append(e.toString()).toString());
            e.fillInStackTrace();
            opened = false;
        }

        // Logged whether or not opening succeeded.
        String dbg = LogStrings.startBuilder("open file ").append(subFile).toString();
        Log.d(tag, dbg);
    }




    /**
     * Formats milliseconds as SRT-style HH:MM:SS,mmm, with hours not wrapped at 24. For example,
     * 3723456 gives "01:02:03,456".
     */
    public String formatTimestamp(long elaspedMs) {
        return String.format(Locale.FRANCE, "%02d:%02d:%02d,%03d",
                TimeUnit.MILLISECONDS.toHours(elaspedMs),
                TimeUnit.MILLISECONDS.toMinutes(elaspedMs) -
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(elaspedMs)),
                TimeUnit.MILLISECONDS.toSeconds(elaspedMs) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elaspedMs)),
                TimeUnit.MILLISECONDS.toMillis(elaspedMs) -
                TimeUnit.MILLISECONDS.toSeconds(elaspedMs) * 1000);
    }

    /**
     * Builds the complete text of one entry, including its line breaks, from the value and its
     * offset stamp; writeLine appends the result unchanged, so the subclass decides every
     * separator.
     */
    public abstract String formatEntry(String value, long elaspedMs);
    public abstract String formatEntryWithStatus(String dist, String dgpio, long lastInterts);

    /**
     * Stamps, formats and writes one entry; a write error switches the writer off for good, since
     * only the constructor ever sets opened to true.
     */
    public void writeLine(String value) {
        if (!opened) return;
        // Stamps are offset by 3000 ms, so even an immediate first entry reads 00:00:03,000.
        long elaspedMs = SystemClock.elapsedRealtime() - startTime + 3000;
        // Incremented before formatting, so the first entry is numbered 1.
        count++;
        String str = formatEntry(value,elaspedMs);

        String dbg = LogStrings.startBuilder("write ").append(str).toString();
        Log.d(tag, dbg);
        try {
            writer.append(str);
            // Flushed after every line, so each entry reaches the file at once.
            writer.flush();
            outputStream.flush();
        } catch (java.io.IOException e) {
            Log.e("Exception", LogStrings.startBuilder("Error: File write failed: ").append(e.toString()).toString());
            e.fillInStackTrace();
            // After a write error the writer stops accepting lines.
            opened = false;
        }

        // This entry's stamp becomes the start of the next entry's range. It is updated even when
        // the write failed.
        lastTime = elaspedMs;
    }

    /**
     * opened is cleared first, so a second call returns early.
     */
    public void close() {
        if (!opened) return;
        opened = false;
        try {
            // OutputStreamWriter.close also closes the stream it wraps, so outputStream is already
            // closed when its own close runs.
            writer.close();
            outputStream.close();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }


}
