/*
 * Forwards subtitle-button clicks to MainActivity.onWriteClicked.
 */
package app.telemetry;

import android.view.View;

import com.tornenor.uwbtelemetredji.MainActivity;

public class SubtitleButtonClickListener implements android.view.View.OnClickListener {
    public final MainActivity activity;

    public SubtitleButtonClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        // The clicked view is passed through unchanged.
        MainActivity.onWriteClicked(activity, view);
    }
}
