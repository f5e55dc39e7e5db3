/*
 * Checks the two ways MainActivity reaches its set-up state after PhoneStart.launch: with the
 * permissions already held, no prompt appears and set-up runs at once; without them, the prompt
 * comes first and nothing is bound until the grant. Both paths end in assertSetUp.
 */
package com.tornenor.uwbtelemetredji;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import phone.PhoneStart;

/** The start, with the permissions held or granted at the prompt. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Set-up means the activity holds the very binder the launch handed to bindService, the
     * service was started by class name, and the paired and subtitle buttons have listeners.
     */
    private static void assertSetUp(MainActivity activity) {
        assertSame(PhoneStart.service.get().binder, activity.serviceBinder);
        assertEquals(ReadTelemeterUWBData_service.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.pairedButton.hasOnClickListeners());
        assertTrue(activity.subtitleButton.hasOnClickListeners());
    }

    @Test
    public void startsLandscapeWithActionBarAndBindsTheServiceWhenPermissionsAreHeld() {
        // Granted before the launch, so the activity finds them held when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.requiredPermissions);
        MainActivity activity = PhoneStart.launch().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertTrue(activity.findViewById(R.id.rootView).isShown());
        // Null shows the activity never asked for a permission.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertSetUp(activity);
    }

    @Test
    public void asksForThePermissionsAndSetsUpOnceGranted() {
        MainActivity activity = PhoneStart.launch().get();
        assertEquals("Need to grant the permissions!", ShadowToast.getTextOfLatestToast());
        assertEquals(12345, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(MainActivity.requiredPermissions, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Until the grant, nothing is bound.
        assertNull(activity.serviceBinder);
        PhoneStart.grantAtPrompt(activity);
        assertSetUp(activity);
    }
}
