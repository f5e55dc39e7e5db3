package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import app.telemetry.BluetoothLink;

import com.tornenor.uwbtelemetredji.MainActivity;
import com.tornenor.uwbtelemetredji.R;
import com.tornenor.uwbtelemetredji.ReadTelemeterUWBData_service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

/**
 * The start: Robolectric plays the phone. It does the host's part and no more: a fresh app process
 * on a phone that has been on a while, Bluetooth on with the stand-in telemeter paired, the service
 * created, started and handed to bindService, the launcher MainActivity taken through its
 * lifecycle, and the permissions granted at the prompt as a user grants them. It prints what the
 * main screen shows. Run with: mvn -q test -Dtest=PhoneStart
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStart {
    public static Telemeter telemeter;
    public static ServiceController<ReadTelemeterUWBData_service> service;

    /** Pairs the stand-in, readies the service and launches MainActivity. */
    public static ActivityController<MainActivity> launch() {
        Application application = RuntimeEnvironment.getApplication();
        // a new app process: no timer, receivers or statics left from an earlier start
        if (service != null && service.get().sampleTimer != null) service.get().sampleTimer.cancel();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        BluetoothLink.connected = false;
        BluetoothLink.armed = false;
        BluetoothLink.dgpioSamples.clear();
        // a phone that has been on for a minute, with Bluetooth on
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        telemeter = Telemeter.pair("UWB-TELEMETER", "00:11:22:33:44:55");
        // Created and started up front with start id 1, where a phone starts the service only when
        // the activity asks for it.
        service = Robolectric.buildService(ReadTelemeterUWBData_service.class).create().startCommand(0, 1);
        // bindService gets the binder that onBind returns for a null Intent, where Android calls
        // onBind with the Intent passed to bindService.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, ReadTelemeterUWBData_service.class), service.get().onBind(null));
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        return activity;
    }

    /** The user grants every permission that the app asks for. */
    public static void grantAtPrompt(MainActivity activity) {
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(activity.getApplication()).grantPermissions(asked);
        int[] granted = new int[asked.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, granted);
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
    }

    @Test
    public void main() {
        MainActivity activity = launch().get();
        grantAtPrompt(activity);
        for (int id : new int[]{R.id.bluetoothStatus, R.id.UWBInfoDist,
                R.id.UWBInfoRadio, R.id.UWBBatteryLevel}) {
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + ((TextView) activity.findViewById(id)).getText());
        }
        System.out.println("devices listed: " + activity.devicesAdapter.getCount());
        for (int i = 0; i < activity.devicesAdapter.getCount(); i++) {
            System.out.println("  " + activity.devicesAdapter.getItem(i).replace("\n", " "));
        }
    }
}
