/*
 * Hides the soft keyboard whenever the attached view is touched.
 */
package app.telemetry;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.tornenor.uwbtelemetredji.MainActivity;

public class HideKeyboardTouchListener implements View.OnTouchListener{

    public final MainActivity activity;

    public HideKeyboardTouchListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        // Returning true consumes the touch, so the view gets no further handling for that event.
        return true;
    }
}
