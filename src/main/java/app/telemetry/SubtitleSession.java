/*
 * Manages the output files for one recording session. A dated debug log is opened when the object
 * is built. Then startSession closes any earlier pair and opens a subtitle writer and a distance
 * writer under dirpath/yyyy.MM.dd, and stopSession closes them. Any writer that fails to open is
 * left null, so callers check for null before writing.
 */
package app.telemetry;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import app.util.log.LogStrings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SubtitleSession {
    public SrtWriter srtWriter;
    public DistSrtWriter distWriter;
    public LogSrtWriter debugWriter;
    public String baseDir;

    public SubtitleSession(String baseDir) {
        srtWriter = null;
        distWriter = null;
        debugWriter = null;

        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        String currentDate = sdf.format(new Date());
        this.baseDir = baseDir;
        // The debug log is named after today's date (yyyy.MM.dd.log) in the DEBUG folder. It stays
        // open across sessions, and stopSession never closes it.
        debugWriter = new LogSrtWriter(baseDir, currentDate, "DEBUG");
        // A debug log that failed to open becomes null, and no retry happens later.
        if (!debugWriter.opened) debugWriter = null;
    }

    public boolean startSession(String subFile,String dirpath, Context context) {

        Log.d("dataWriter", "write subtitle " + subFile);
        //already started, stop it
        stopSession();

        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        String currentDate = sdf.format(new Date());
        // For example, dirpath "SUB" gives "SUB" + separator + today's yyyy.MM.dd, shared by both
        // writers.
        String pathDirDate = LogStrings.startBuilder(dirpath).append(File.separator).append(currentDate).toString();

        // getDir returns an app-private directory for dirpath, created if needed, before the
        // writers are made.
        File appDir = context.getDir(dirpath, Context.MODE_PRIVATE);
        if(!appDir.exists()){
            appDir.mkdirs();
        }
        srtWriter = new SrtWriter(baseDir,subFile, pathDirDate);
        if (!srtWriter.opened) srtWriter = null;
        distWriter = new DistSrtWriter(baseDir,subFile, pathDirDate);
        if (!distWriter.opened) distWriter = null;

        // Returns true when at least one writer failed to open, and false when both are active.
        return !isActive();
    }

    /**
     * Closes only the subtitle and distance writers. Calling it with nothing open does nothing.
     */
    public void stopSession() {
        if (srtWriter != null) {
            srtWriter.close();
            srtWriter = null;
        }
        if (distWriter != null) {
            distWriter.close();
            distWriter = null;
        }
    }

    public boolean isActive() {
        return (srtWriter != null && distWriter != null);
    }

}
