package app.telemetry;

import android.app.PictureInPictureParams;
import android.graphics.Point;
import android.os.Build;
import android.util.Rational;

/**
 * Builds {@link PictureInPictureParams} with a fixed aspect ratio.
 */
public class PipAspectHelper {

    /** Builder used for PiP parameters. */
    public PictureInPictureParams.Builder pipBuilder;

    /**
     * Field initializers run before the constructor body, so the constructor always uses 13:8;
     * changing these later does not alter pipBuilder.
     */
    public int aspectWidth = 13;
    public int aspectHeight = 8;


    public PipAspectHelper(android.support.v7.app.AppCompatActivity activity) {
        PictureInPictureParams.Builder pipBuilder = null;
        // Below API 26 pipBuilder stays null, so callers must check it before use.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //get the display size
            activity.getWindowManager().getDefaultDisplay().getSize(new Point());
            //setup the aspect ratio for picture-in-picture
            Rational aspectRatio = new Rational(aspectWidth, aspectHeight);
            pipBuilder = new PictureInPictureParams.Builder();
            pipBuilder.setAspectRatio(aspectRatio).build();
        }
        this.pipBuilder = pipBuilder;
    }
}
