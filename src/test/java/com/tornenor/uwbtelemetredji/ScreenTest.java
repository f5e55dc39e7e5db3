/*
 * Drives MainActivity under Robolectric the way a user would and checks what the screen, toasts,
 * Bluetooth adapter and ReadTelemeterUWBData_service show afterwards. Each test starts from
 * PhoneStart.launch, either directly or through AppRun, then presses buttons, sends system
 * broadcasts or walks the lifecycle. Broadcasts and posted work sit on the paused main looper
 * until idle() runs them, so every assertion on their effect comes after idle(). Tests that reach
 * a connection end with AppRun.disconnect.
 */
package com.tornenor.uwbtelemetredji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import phone.PhoneStart;

/** The start, paired and discovered devices, picture-in-picture, settings, keyboard and close through the app as it is joined. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Runs every task already queued on the paused main looper. Broadcast delivery and posted UI
     * work wait there, so an assertion made right after sendBroadcast would not see their effect
     * without this call.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aDeniedPermissionLeavesBluetoothUnsetAndTheScreenCloses() {
        ActivityController<MainActivity> controller = PhoneStart.launch();
        MainActivity activity = controller.get();
        // Only the first requested permission is marked denied. The rest stay 0, which is
        // PERMISSION_GRANTED, so this checks that a single refusal is enough to stop the set-up.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        results[0] = PackageManager.PERMISSION_DENIED;
        // 12345 is the request code the activity asks with, as StartTest checks.
        activity.onRequestPermissionsResult(12345, asked, results);
        idle();
        assertEquals("Missing permissions", ShadowToast.getTextOfLatestToast());
        assertNull(activity.bluetoothAdapter);
        // A null binder means the activity never bound the service.
        assertNull(activity.serviceBinder);
        // as on a phone, unbinding what was never bound throws
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
        // With unbinding set to throw, destroying would fail if it unbound the connection that was
        // never bound, and no stop request may be recorded for a service it never started.
        controller.pause().stop().destroy();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    }

    @Test
    public void withBluetoothOffTheAppAsksToEnableItAndShowsTheAnswer() {
        MainActivity activity = PhoneStart.launch().get();
        // Bluetooth is switched off before the grant, so the set-up that follows the grant must
        // ask to enable it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        PhoneStart.grantAtPrompt(activity);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        // The same request is answered twice; the status text follows the latest result, "Enabled"
        // for RESULT_OK and "Disabled" for RESULT_CANCELED.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertEquals("Enabled", activity.bluetoothStatusView.getText().toString());
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Disabled", activity.bluetoothStatusView.getText().toString());
        // The adapter itself is still off, so listing paired devices is refused with a toast and
        // the list stays empty.
        activity.pairedButton.performClick();
        assertEquals("Bluetooth not on", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.devicesAdapter.isEmpty());
    }

    @Test
    public void discoverListsFoundDevicesAndTappingOneEndsDiscovery() throws Exception {
        MainActivity activity = AppRun.start();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        activity.discoverButton.performClick();
        assertTrue(adapter.isDiscovering());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:55")));
        idle();
        assertEquals(1, activity.devicesAdapter.getCount());
        assertEquals("UWB-TELEMETER\n00:11:22:33:44:55", activity.devicesAdapter.getItem(0));
        // Tapping a device cancels discovery and clears the list before connecting; the run button
        // becomes enabled once the connection is made.
        AppRun.tapDevice(activity, 0);
        assertFalse(adapter.isDiscovering());
        assertTrue(activity.devicesAdapter.isEmpty());
        AppRun.waitFor(() -> activity.runServiceButton.isEnabled());
        // The discover button toggles: a first click starts discovery, a second one cancels it.
        activity.discoverButton.performClick();
        assertTrue(adapter.isDiscovering());
        activity.discoverButton.performClick();
        assertFalse(adapter.isDiscovering());
        AppRun.disconnect(activity);
    }

    /** The views that the user sees, leaves only. */
    private static List<View> shown(View view, List<View> found) {
        // Depth-first over child indexes, so two results can be compared with equals. Groups are
        // never added themselves. A hidden group still drops out, because isShown is false for
        // every view under a parent that is not VISIBLE.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shown(((ViewGroup) view).getChildAt(i), found);
        } else if (view.isShown()) {
            found.add(view);
        }
        return found;
    }

    private static float sp(TextView view, float sp) {
        // getTextSize returns pixels, so an sp size is turned into pixels with the view's display
        // metrics before comparing, within 0.01.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, view.getResources().getDisplayMetrics());
    }

    @Test
    public void pictureInPictureKeepsOnlyDistanceAndSignal() throws Exception {
        final MainActivity activity = AppRun.start();
        // Leaving the app before any connection must not enter picture-in-picture.
        AppRun.controller.userLeaving();
        assertFalse(activity.isInPictureInPictureMode());
        activity.pairedButton.performClick();
        AppRun.tapDevice(activity, 0);
        AppRun.waitFor(() -> activity.runServiceButton.isEnabled());
        // The leaf views shown in the full layout, kept to check that leaving picture-in-picture
        // restores exactly these, in the same order.
        List<View> before = shown(activity.rootLayout, new ArrayList<>());
        activity.runServiceButton.performClick();
        assertTrue(activity.isInPictureInPictureMode());
        // the system tells the activity once the small window is up
        activity.onPictureInPictureModeChanged(true, new Configuration());
        // In the small window only the distance and the signal quality stay shown, at 50 sp and 10
        // sp, and the action bar is hidden.
        assertEquals(List.of(activity.distanceView, activity.signalQualityView), shown(activity.rootLayout, new ArrayList<>()));
        assertEquals(sp(activity.distanceView, 50), activity.distanceView.getTextSize(), 0.01);
        assertEquals(sp(activity.signalQualityView, 10), activity.signalQualityView.getTextSize(), 0.01);
        assertFalse(activity.getSupportActionBar().isShowing());
        activity.onPictureInPictureModeChanged(false, new Configuration());
        // The layout is restored through posted work, so the looper is run before comparing; the
        // distance returns to 90 sp.
        idle();
        assertEquals(before, shown(activity.rootLayout, new ArrayList<>()));
        assertEquals(sp(activity.distanceView, 90), activity.distanceView.getTextSize(), 0.01);
        assertTrue(activity.getSupportActionBar().isShowing());
        AppRun.disconnect(activity);
    }

    @Test
    public void settingsTogglesTheParametersAndTouchingTheBackgroundHidesTheKeyboard() {
        MainActivity activity = AppRun.start();
        InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
        // nothing has the focus yet
        activity.rootLayout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Robolectric keeps the window's focus apart: the user has tapped the city field
        shadowOf(activity).setCurrentFocus(activity.cityInput);
        keyboard.showSoftInput(activity.cityInput, 0);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        // Now that the city field has focus and the keyboard is up, a touch on the background must
        // hide the keyboard.
        activity.rootLayout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        // The parameters start visible: the first click hides them and the second shows them
        // again.
        activity.settingsButton.performClick();
        assertEquals(View.GONE, activity.paramsLayout.getVisibility());
        activity.settingsButton.performClick();
        assertEquals(View.VISIBLE, activity.paramsLayout.getVisibility());
    }

    @Test
    public void closingStopsSamplingNotificationsAndTheSessionAndUnbinds() throws Exception {
        MainActivity activity = AppRun.connect();
        ReadTelemeterUWBData_service service = PhoneStart.service.get();
        // Waits until the service has posted a notification, so closing has one to cancel.
        AppRun.waitFor(() -> !shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        ((ReadTelemeterUWBData_service.LocalBinder) activity.serviceBinder).createSrtFile();
        // Closing the screen alone must cancel the sample timer, clear the notifications, end the
        // file session, stop the service by class name and unbind the same connection the activity
        // holds.
        AppRun.controller.pause().stop().destroy();
        assertNull(service.sampleTimer);
        assertTrue(shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertFalse(service.fileStorage.isActive());
        assertEquals(ReadTelemeterUWBData_service.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(activity.serviceConnection));
        AppRun.disconnect(activity);
        // the stopped service goes and hears the link no more
        PhoneStart.service.destroy();
        // Any value other than 0: lastDgpio still reading 0 afterwards shows no receiver of the
        // destroyed service took it.
        service.bluetoothLink.broadcastDgpio(42);
        idle();
        assertEquals(0, service.lastDgpio);
    }

    @Test
    public void theServiceHearsTheAdapterTurnOff() {
        AppRun.start();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        // The service logs under the tag ReadTelemeterService a message starting with the action
        // and " State ", so a match shows that the receiver it registered heard the change.
        assertTrue(ShadowLog.getLogsForTag("ReadTelemeterService").stream()
                .anyMatch(log -> log.msg.startsWith(BluetoothAdapter.ACTION_STATE_CHANGED + " State ")));
    }
}
